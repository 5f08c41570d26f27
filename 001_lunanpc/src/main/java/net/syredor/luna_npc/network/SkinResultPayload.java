/*
 * Reports the outcome of a skin operation as a skin id and a failure key.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinResultPayload(String skinId, String failureKey) implements CustomPacketPayload {
    public static final Type<SkinResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "skin_result"));
    /**
     * Both strings are always written, skin id first and then failure key. The packet has no
     * separate flag, so any success or failure state lies in their contents.
     */
    public static final StreamCodec<ByteBuf, SkinResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SkinResultPayload::skinId, ByteBufCodecs.STRING_UTF8, SkinResultPayload::failureKey,
            SkinResultPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
