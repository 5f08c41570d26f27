/*
 * Asks for a skin to be fetched from the given input text, with the arm style passed as a plain
 * int rather than through NpcSkinArms.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DownloadSkinPayload(String input, int arms) implements CustomPacketPayload {
    public static final Type<DownloadSkinPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "download_skin"));
    /**
     * Input is capped at 2048 characters, so longer text fails to encode or decode. arms is a
     * VarInt.
     */
    public static final StreamCodec<ByteBuf, DownloadSkinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(2048), DownloadSkinPayload::input,
            ByteBufCodecs.VAR_INT, DownloadSkinPayload::arms, DownloadSkinPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
