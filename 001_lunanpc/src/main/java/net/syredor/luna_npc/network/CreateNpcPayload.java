/*
 * Carries every setting needed to create an NPC definition: name, name tag visibility, health,
 * sounds, model, tag colour, category, equipment, drops, movement, boss bar, traits, combat,
 * alliances, spawn, jobs and edit access. The stream codec is a hand-written pair of encoder and
 * decoder. Both halves must list the fields in exactly the same order, because the buffer carries
 * no field names or tags. NpcSummary uses this same layout between its leading id and trailing
 * favourite flag.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CreateNpcPayload(String name, boolean nameTagShown, int health, NpcSoundSettings sounds,
        NpcModelSettings model, String tagColor, String category, NpcEquipmentSettings equipment,
        NpcDropSettings dropSettings, NpcMovementSettings movement, NpcBossBarSettings bossBar,
        NpcTraitsSettings traits, NpcCombatSettings combat, List<String> allianceIds,
        NpcSpawnSettings spawn, NpcJobSettings jobs, NpcEditAccess editAccess) implements CustomPacketPayload {
    public static final Type<CreateNpcPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "create_npc"));
    /**
     * Alliance ids go out as a VarInt count followed by each UTF-8 string, and always decode into
     * a fresh ArrayList.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);
    /**
     * The decoder builds the record in one constructor call. Java evaluates the arguments left to
     * right, so each decode reads the next field in the order the encoder wrote it. Adding a field
     * means inserting it at the matching position in both halves.
     */
    public static final StreamCodec<ByteBuf, CreateNpcPayload> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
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
                // The alliance list sits between the combat and spawn settings. Moving it in only
                // one half would make the decoder read the wrong bytes for every later field.
                ALLIANCES.encode(buf, v.allianceIds);
                NpcSpawnSettings.STREAM_CODEC.encode(buf, v.spawn);
                NpcJobSettings.STREAM_CODEC.encode(buf, v.jobs);
                NpcEditAccess.STREAM_CODEC.encode(buf, v.editAccess);
            },
            buf -> new CreateNpcPayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), NpcSoundSettings.STREAM_CODEC.decode(buf),
                    NpcModelSettings.STREAM_CODEC.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf), NpcEquipmentSettings.STREAM_CODEC.decode(buf),
                    NpcDropSettings.STREAM_CODEC.decode(buf), NpcMovementSettings.STREAM_CODEC.decode(buf),
                    NpcBossBarSettings.STREAM_CODEC.decode(buf), NpcTraitsSettings.STREAM_CODEC.decode(buf),
                    NpcCombatSettings.STREAM_CODEC.decode(buf), ALLIANCES.decode(buf),
                    NpcSpawnSettings.STREAM_CODEC.decode(buf), NpcJobSettings.STREAM_CODEC.decode(buf),
                    NpcEditAccess.STREAM_CODEC.decode(buf))
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
