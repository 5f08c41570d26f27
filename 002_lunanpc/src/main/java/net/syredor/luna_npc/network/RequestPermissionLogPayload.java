package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le panneau Permissions réclame une page du journal d'audit, filtrée par catégorie. {@code offset} = nombre d'entrées les plus récentes à sauter, pour le chargement incrémental.
 */
public record RequestPermissionLogPayload(int offset, String category) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestPermissionLogPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "request_permission_log"));

    /**
     * Offset goes first, then category. Example: with 50 entries already shown, the next request
     * sends offset 50 to skip the newest 50 and get the following page. The codec does not
     * validate the category string.
     */
    public static final StreamCodec<ByteBuf, RequestPermissionLogPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RequestPermissionLogPayload::offset,
            ByteBufCodecs.STRING_UTF8, RequestPermissionLogPayload::category,
            RequestPermissionLogPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
