/*
 * Describes one stored NPC definition for the network: its numeric id, all its settings, and
 * whether it is marked as a favourite. It does not implement CustomPacketPayload and has no packet
 * type, so it travels only through its stream codec. of copies the fields out of an NpcDefinition
 * and derives the sounds through NpcSoundSettings.of. withFavorite returns a copy that differs
 * only in the favourite flag, since a record cannot be changed in place.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcSummary(long lunaId, String name, boolean nameTagShown, int health, NpcSoundSettings sounds,
        NpcModelSettings model, String tagColor, String category, NpcEquipmentSettings equipment,
        NpcDropSettings dropSettings, NpcMovementSettings movement, NpcBossBarSettings bossBar,
        NpcTraitsSettings traits, NpcCombatSettings combat, List<String> allianceIds,
        NpcSpawnSettings spawn, NpcJobSettings jobs, NpcEditAccess editAccess, boolean favorite) {
    /**
     * Uses the same list layout as CreateNpcPayload: a VarInt count, then each id as a UTF-8
     * string, decoded into an ArrayList.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);
    /**
     * The wire layout is CreateNpcPayload's layout with lunaId added first as a VarLong and
     * favorite added last as one boolean byte. The decoder's left-to-right constructor arguments
     * must follow the encoder exactly.
     */
    public static final StreamCodec<ByteBuf, NpcSummary> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                // A VarLong keeps small ids short: an id below 128 takes one byte, while the
                // largest or negative values take ten.
                ByteBufCodecs.VAR_LONG.encode(buf, v.lunaId);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.name);
                ByteBufCodecs.BOOL.encode(buf, v.nameTagShown);
                ByteBufCodecs.VAR_INT.encode(buf, v.health);
                NpcSoundSettings.STREAM_CODEC.encode(buf, v.sounds);
                NpcModelSettings.STREAM_CODEC.encode(buf, v.model);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.tagColor);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.category);
                NpcEquipmentSettings.STREAM_CODEC.encode(buf, v.equipment);
                NpcDropSettings.STREAM_CODEC.encode(buf, v.dropSettings);
                NpcMovementSettings.STREAM_CODEC.encode(buf, v.movement);
                NpcBossBarSettings.STREAM_CODEC.encode(buf, v.bossBar);
                NpcTraitsSettings.STREAM_CODEC.encode(buf, v.traits);
                NpcCombatSettings.STREAM_CODEC.encode(buf, v.combat);
                ALLIANCES.encode(buf, v.allianceIds);
                NpcSpawnSettings.STREAM_CODEC.encode(buf, v.spawn);
                NpcJobSettings.STREAM_CODEC.encode(buf, v.jobs);
                NpcEditAccess.STREAM_CODEC.encode(buf, v.editAccess);
                // The favourite flag is the last byte, so it can be read only after every settings
                // codec has consumed its share.
                ByteBufCodecs.BOOL.encode(buf, v.favorite);
            },
            buf -> new NpcSummary(ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    NpcSoundSettings.STREAM_CODEC.decode(buf), NpcModelSettings.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    NpcEquipmentSettings.STREAM_CODEC.decode(buf), NpcDropSettings.STREAM_CODEC.decode(buf),
                    NpcMovementSettings.STREAM_CODEC.decode(buf), NpcBossBarSettings.STREAM_CODEC.decode(buf),
                    NpcTraitsSettings.STREAM_CODEC.decode(buf), NpcCombatSettings.STREAM_CODEC.decode(buf),
                    ALLIANCES.decode(buf), NpcSpawnSettings.STREAM_CODEC.decode(buf),
                    NpcJobSettings.STREAM_CODEC.decode(buf), NpcEditAccess.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf))
    );

    /**
     * Reads each field from the definition at the time of the call. The favourite flag comes from
     * the caller, because the definition is not asked for it.
     */
    public static NpcSummary of(NpcDefinition npc, boolean favorite) {
        return new NpcSummary(npc.lunaId(), npc.name(), npc.isNameTagShown(), npc.health(), NpcSoundSettings.of(npc), npc.modelSettings(),
                npc.tagColor(), npc.category(), npc.equipment(), npc.dropSettings(), npc.movement(), npc.bossBar(), npc.traits(), npc.combat(),
                npc.allianceIds(), npc.spawn(), npc.jobs(), npc.editAccess(), favorite);
    }

    /**
     * Rebuilds the record with every other component passed through unchanged. The new summary
     * therefore shares the same settings objects and alliance list as the original.
     */
    public NpcSummary withFavorite(boolean newFavorite) {
        return new NpcSummary(lunaId, name, nameTagShown, health, sounds, model, tagColor, category, equipment, dropSettings,
                movement, bossBar, traits, combat, allianceIds, spawn, jobs, editAccess, newFavorite);
    }
}
