/*
 * Client-to-server packet carrying the chosen template's lunaId and the block position where the
 * NPC should spawn. STREAM_CODEC encodes both fields in order.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S: client chose a template in the summon menu. {@code pos} is where the NPC spawns.
 */
public record SpawnNpcPayload(long lunaId, BlockPos pos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpawnNpcPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "spawn_npc"));

    /**
     * lunaId travels as a VarLong, which takes one byte for values up to 127 and ten bytes for any
     * negative id. The position follows as one packed long.
     */
    public static final StreamCodec<ByteBuf, SpawnNpcPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, SpawnNpcPayload::lunaId,
            BlockPos.STREAM_CODEC, SpawnNpcPayload::pos,
            SpawnNpcPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
