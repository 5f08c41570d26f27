/*
 * Client-to-server packet that sets a template's favorite flag, addressed by lunaId. It carries
 * the wanted value in favorite next to the id.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : toggle favorite state for a given template luna_id.
 */
public record ToggleFavoritePayload(long lunaId, boolean favorite) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ToggleFavoritePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "toggle_favorite"));

    /**
     * It is encoded as a VarLong id followed by a one-byte boolean. For example, lunaId 5 with
     * favorite true takes two bytes.
     */
    public static final StreamCodec<ByteBuf, ToggleFavoritePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, ToggleFavoritePayload::lunaId,
            ByteBufCodecs.BOOL, ToggleFavoritePayload::favorite,
            ToggleFavoritePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
