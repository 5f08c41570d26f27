/*
 * Packet naming one NPC entity, by its integer entity id, for removal. STREAM_CODEC carries that
 * id alone, and type() exposes TYPE for routing.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Removes a specific NPC entity.
 */
public record RemoveNpcPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RemoveNpcPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "remove_npc"));

    /**
     * The id is a VarInt: values from 0 to 127 fit in one byte, while 128 already needs two.
     */
    public static final StreamCodec<ByteBuf, RemoveNpcPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RemoveNpcPayload::entityId,
            RemoveNpcPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
