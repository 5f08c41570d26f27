/*
 * Describes one stored NPC for network transfer: the same sixteen settings CreateNpcPayload
 * carries, with the NPC's lunaId before them and a favorite flag after them. of copies each value
 * out of an NpcDefinition and derives the sound settings with NpcSoundSettings.of, while
 * withFavorite returns a copy that differs only in that flag. Encoding and decoding are written
 * out by hand in readNpcSummary and writeNpcSummary. Both must list the eighteen fields in exactly
 * the same order, because the byte stream carries no field markers.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcSummary(
        long lunaId,
        String name,
        boolean nameTagShown,
        int health,
        NpcSoundSettings sounds,
        NpcModelSettings model,
        String tagColor,
        String category,
        NpcEquipmentSettings equipment,
        NpcDropSettings dropSettings,
        NpcMovementSettings movement,
        NpcBossBarSettings bossBar,
        NpcTraitsSettings traits,
        NpcCombatSettings combat,
        List<String> allianceIds,
        NpcSpawnSettings spawn,
        NpcJobSettings jobs,
        boolean favorite) {

    /**
     * Alliance ids are framed as a VarInt count followed by UTF-8 strings, matching the list
     * layout CreateNpcPayload uses for the same field.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);

    public static final StreamCodec<ByteBuf, NpcSummary> STREAM_CODEC = StreamCodec.of(
            (buffer, summary) -> writeNpcSummary(buffer, summary), buffer -> readNpcSummary(buffer)
    );

    /**
     * The favorite flag is not taken from NpcDefinition, so the caller supplies it; every other
     * field is read from the definition, with sounds built from the whole npc instead of a single
     * getter.
     */
    public static NpcSummary of(NpcDefinition npc, boolean favorite) {
        return new NpcSummary(npc.lunaId(), npc.name(), npc.isNameTagShown(), npc.health(), NpcSoundSettings.of(npc),
                npc.modelSettings(), npc.tagColor(), npc.category(), npc.equipment(), npc.dropSettings(),
                npc.movement(), npc.bossBar(), npc.traits(), npc.combat(), npc.allianceIds(), npc.spawn(), npc.jobs(),
                favorite);
    }

    /**
     * Records are immutable, so changing favorite builds a new summary that shares every other
     * component by reference.
     */
    public NpcSummary withFavorite(boolean newFavorite) {
        return new NpcSummary(lunaId, name, nameTagShown, health, sounds, model, tagColor, category,
                equipment, dropSettings, movement, bossBar, traits, combat, allianceIds, spawn, jobs, newFavorite);
    }

    /**
     * Arguments are evaluated left to right, so the decode calls consume the stream in the order
     * writeNpcSummary wrote it, from the VarLong lunaId to the final favorite flag.
     */
    private static NpcSummary readNpcSummary(ByteBuf buffer) {
        return new NpcSummary(
                ByteBufCodecs.VAR_LONG.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                NpcSoundSettings.STREAM_CODEC.decode(buffer),
                NpcModelSettings.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                NpcEquipmentSettings.STREAM_CODEC.decode(buffer),
                NpcDropSettings.STREAM_CODEC.decode(buffer),
                NpcMovementSettings.STREAM_CODEC.decode(buffer),
                NpcBossBarSettings.STREAM_CODEC.decode(buffer),
                NpcTraitsSettings.STREAM_CODEC.decode(buffer),
                NpcCombatSettings.STREAM_CODEC.decode(buffer),
                ALLIANCES.decode(buffer),
                NpcSpawnSettings.STREAM_CODEC.decode(buffer),
                NpcJobSettings.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer));
    }

    /**
     * The lunaId is written first as a VarLong, so an id of 1000 takes two bytes; favorite is
     * appended last, so between them the layout matches CreateNpcPayload's field order.
     */
    private static void writeNpcSummary(ByteBuf buffer, NpcSummary summary) {
        ByteBufCodecs.VAR_LONG.encode(buffer, summary.lunaId());
        ByteBufCodecs.STRING_UTF8.encode(buffer, summary.name());
        ByteBufCodecs.BOOL.encode(buffer, summary.nameTagShown());
        ByteBufCodecs.VAR_INT.encode(buffer, summary.health());
        NpcSoundSettings.STREAM_CODEC.encode(buffer, summary.sounds());
        NpcModelSettings.STREAM_CODEC.encode(buffer, summary.model());
        ByteBufCodecs.STRING_UTF8.encode(buffer, summary.tagColor());
        ByteBufCodecs.STRING_UTF8.encode(buffer, summary.category());
        NpcEquipmentSettings.STREAM_CODEC.encode(buffer, summary.equipment());
        NpcDropSettings.STREAM_CODEC.encode(buffer, summary.dropSettings());
        NpcMovementSettings.STREAM_CODEC.encode(buffer, summary.movement());
        NpcBossBarSettings.STREAM_CODEC.encode(buffer, summary.bossBar());
        NpcTraitsSettings.STREAM_CODEC.encode(buffer, summary.traits());
        NpcCombatSettings.STREAM_CODEC.encode(buffer, summary.combat());
        ALLIANCES.encode(buffer, summary.allianceIds());
        NpcSpawnSettings.STREAM_CODEC.encode(buffer, summary.spawn());
        NpcJobSettings.STREAM_CODEC.encode(buffer, summary.jobs());
        ByteBufCodecs.BOOL.encode(buffer, summary.favorite());
    }
}
