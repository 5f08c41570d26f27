/*
 * Carries one NPC's complete editable state as a single network packet registered under the
 * luna_npc:update_npc type. STREAM_CODEC writes each field to the buffer in a fixed sequence, and
 * the decoder rebuilds the record by reading in that same sequence. Java evaluates constructor
 * arguments left to right, so the read order in the decoder, the write order in the encoder and
 * the record's component order must all stay aligned. Adding, removing or reordering a field means
 * changing all three together.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateNpcPayload(long lunaId, String name, boolean nameTagShown, int health,
                               NpcSoundSettings sounds, NpcModelSettings model, String tagColor, String category,
                               NpcEquipmentSettings equipment, NpcDropSettings dropSettings, NpcMovementSettings movement,
                               NpcBossBarSettings bossBar, NpcTraitsSettings traits, NpcCombatSettings combat,
                               List<String> allianceIds, NpcSpawnSettings spawn, NpcJobSettings jobs) implements CustomPacketPayload {
    public static final Type<UpdateNpcPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "update_npc"));

    /**
     * Writes a VarInt element count followed by each alliance id as a length-prefixed UTF-8
     * string, and decodes into a new ArrayList. An empty list costs a single zero byte.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);

    /**
     * Built by hand from an encoder lambda and a decoder lambda rather than composed from field
     * pairs. Nested settings are delegated to each settings type's own STREAM_CODEC, which must
     * consume exactly the bytes it wrote.
     */
    public static final StreamCodec<ByteBuf, UpdateNpcPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // VarLong spends 7 bits per byte, so an id such as 100 fits in one byte, while
                // larger ids need more.
                ByteBufCodecs.VAR_LONG.encode(buffer, payload.lunaId());
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.name());
                ByteBufCodecs.BOOL.encode(buffer, payload.nameTagShown());
                // Health is written as a VarInt, so the default of 20 takes one byte, but a
                // negative value takes five.
                ByteBufCodecs.VAR_INT.encode(buffer, payload.health());
                NpcSoundSettings.STREAM_CODEC.encode(buffer, payload.sounds());
                NpcModelSettings.STREAM_CODEC.encode(buffer, payload.model());
                // tagColor and category are both plain strings, so swapping their order on only
                // one side would not fail. It would silently exchange the two values.
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.tagColor());
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.category());
                NpcEquipmentSettings.STREAM_CODEC.encode(buffer, payload.equipment());
                NpcDropSettings.STREAM_CODEC.encode(buffer, payload.dropSettings());
                NpcMovementSettings.STREAM_CODEC.encode(buffer, payload.movement());
                NpcBossBarSettings.STREAM_CODEC.encode(buffer, payload.bossBar());
                NpcTraitsSettings.STREAM_CODEC.encode(buffer, payload.traits());
                NpcCombatSettings.STREAM_CODEC.encode(buffer, payload.combat());
                // The alliance list sits between the combat and spawn settings, and the decoder
                // reads it at that same position.
                ALLIANCES.encode(buffer, payload.allianceIds());
                NpcSpawnSettings.STREAM_CODEC.encode(buffer, payload.spawn());
                NpcJobSettings.STREAM_CODEC.encode(buffer, payload.jobs());
            },
            buffer -> new UpdateNpcPayload(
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
                    NpcJobSettings.STREAM_CODEC.decode(buffer)
            )
    );

    /**
     * Returns the shared TYPE constant, which links any instance back to its packet identifier and
     * codec registration.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
