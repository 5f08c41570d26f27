/*
 * Carries only the id of a removed skin.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinRemovedPayload(String id) implements CustomPacketPayload {
    public static final Type<SkinRemovedPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "skin_removed"));
    /**
     * The id is the sole field, written as one length-prefixed UTF-8 string.
     */
    public static final StreamCodec<ByteBuf, SkinRemovedPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SkinRemovedPayload::id, SkinRemovedPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
