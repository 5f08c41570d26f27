/*
 * Delivers one skin as raw image bytes, together with its id, name and arm style.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.api.NpcSkinArms;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinPayload(String id, String name, NpcSkinArms arms, byte[] png) implements CustomPacketPayload {
    public static final Type<SkinPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "skin"));
    /**
     * The byte array is prefixed with its VarInt length and capped at 256 * 1024 = 262144 bytes. A
     * larger array fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, SkinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SkinPayload::id,
            ByteBufCodecs.STRING_UTF8, SkinPayload::name,
            NpcSkinArms.STREAM_CODEC, SkinPayload::arms,
            ByteBufCodecs.byteArray(256 * 1024), SkinPayload::png,
            SkinPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
