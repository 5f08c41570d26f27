/*
 * Client-to-server request, with no fields, for the current permissions state. The receiving side
 * decodes it from zero bytes through a unit codec.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le panneau Staff Command Stick demande l'état des permissions.
 */
public record RequestPermissionsPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestPermissionsPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "request_permissions"));

    /**
     * The unit codec holds its own instance rather than a shared constant. Encoding any new
     * RequestPermissionsPayload() still passes its equality check, because field-less records
     * compare equal.
     */
    public static final StreamCodec<ByteBuf, RequestPermissionsPayload> STREAM_CODEC =
            StreamCodec.unit(new RequestPermissionsPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
