/*
 * A network payload that carries an NPC's full editable state in one message, keyed by a numeric
 * id. STREAM_CODEC writes each record component in declaration order: primitives and strings
 * through the vanilla ByteBufCodecs, and each settings group through that type's own STREAM_CODEC.
 * The decoder reads the same sequence back into the constructor. Since nothing on the wire labels
 * a field, the writer and reader must stay in lockstep.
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

/**
 * Components are declared in the same order the codec writes them, so adding a component means
 * inserting a matching encode and decode call at the same position.
 */
public record UpdateNpcPayload(long lunaId,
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
                               NpcEditAccess editAccess) implements CustomPacketPayload {
    /**
     * The luna_npc:update_npc identifier that type() returns, used to tell this payload apart from
     * others.
     */
    public static final Type<UpdateNpcPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "update_npc"));

    /**
     * Writes a VarInt element count followed by each id as a length-prefixed UTF-8 string; for
     * example, ["red","blue"] becomes count 2 and then two strings. Decoding always yields a
     * mutable ArrayList.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(
        ArrayList::new,
        ByteBufCodecs.STRING_UTF8
    );

    /**
     * The encoder and decoder are written out by hand. Any reordering on one side only makes every
     * later read consume the wrong bytes.
     */
    public static final StreamCodec<ByteBuf, UpdateNpcPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            // VarLong uses fewer bytes for small ids; an id of 300 takes two bytes rather than
            // eight.
            ByteBufCodecs.VAR_LONG.encode(buffer, payload.lunaId());
            ByteBufCodecs.STRING_UTF8.encode(buffer, payload.name());
            ByteBufCodecs.BOOL.encode(buffer, payload.nameTagShown());
            // VarInt encoding makes small health values compact, but a negative value always takes
            // five bytes.
            ByteBufCodecs.VAR_INT.encode(buffer, payload.health());
            NpcSoundSettings.STREAM_CODEC.encode(buffer, payload.sounds());
            NpcModelSettings.STREAM_CODEC.encode(buffer, payload.model());
            // tagColor and category are adjacent strings of the same codec, so swapping them on
            // one side would not fail and would silently exchange the two values.
            ByteBufCodecs.STRING_UTF8.encode(buffer, payload.tagColor());
            ByteBufCodecs.STRING_UTF8.encode(buffer, payload.category());
            NpcEquipmentSettings.STREAM_CODEC.encode(buffer, payload.equipment());
            NpcDropSettings.STREAM_CODEC.encode(buffer, payload.dropSettings());
            NpcMovementSettings.STREAM_CODEC.encode(buffer, payload.movement());
            NpcBossBarSettings.STREAM_CODEC.encode(buffer, payload.bossBar());
            NpcTraitsSettings.STREAM_CODEC.encode(buffer, payload.traits());
            NpcCombatSettings.STREAM_CODEC.encode(buffer, payload.combat());
            // The alliance list sits between combat and spawn, and the decoder reads it at that
            // same point.
            ALLIANCES.encode(buffer, payload.allianceIds());
            NpcSpawnSettings.STREAM_CODEC.encode(buffer, payload.spawn());
            NpcJobSettings.STREAM_CODEC.encode(buffer, payload.jobs());
            NpcEditAccess.STREAM_CODEC.encode(buffer, payload.editAccess());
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
            NpcJobSettings.STREAM_CODEC.decode(buffer),
            NpcEditAccess.STREAM_CODEC.decode(buffer)
        )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
