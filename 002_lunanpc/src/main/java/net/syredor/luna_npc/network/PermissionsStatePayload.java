/*
 * Carries the permission state from server to client in one packet: an offline-mode flag, the
 * permission grants and the known players. STREAM_CODEC writes these three fields in declaration
 * order and rebuilds the record through its canonical constructor, and type() hands the network
 * layer the TYPE key that pairs with this codec.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C : état des permissions (panneau Staff Command Stick) : mode hors-ligne, liste des grants et joueurs connus.
 */
public record PermissionsStatePayload(boolean offlineMode, List<PermissionGrantDto> grants,
        List<KnownPlayer> knownPlayers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PermissionsStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "permissions_state"));

    /**
     * Field order here is the wire order: the boolean first, then the grants, then the known
     * players. Each list is written as a VarInt count followed by its elements, and decoding
     * always yields new mutable ArrayList instances.
     */
    public static final StreamCodec<ByteBuf, PermissionsStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PermissionsStatePayload::offlineMode,
            ByteBufCodecs.collection(ArrayList::new, PermissionGrantDto.STREAM_CODEC),
            PermissionsStatePayload::grants,
            ByteBufCodecs.collection(ArrayList::new, KnownPlayer.STREAM_CODEC),
            PermissionsStatePayload::knownPlayers,
            PermissionsStatePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
