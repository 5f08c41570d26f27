/*
 * Tells a client in one server-to-client packet whether its player is an admin and which sticks it
 * may use. STREAM_CODEC writes the admin flag and then the allowed list, and decodes them back in
 * that order into a new record.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.LunaStick;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C : indique au joueur quels Staff Sticks lui sont autorisés (admin = tous).
 */
public record PlayerPermissionsPayload(boolean admin, List<LunaStick> allowed) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PlayerPermissionsPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "player_permissions"));

    /**
     * The allowed list is sent as a VarInt count followed by each LunaStick, encoded with that
     * type's own codec. An empty list costs one byte.
     */
    public static final StreamCodec<ByteBuf, PlayerPermissionsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PlayerPermissionsPayload::admin,
            ByteBufCodecs.collection(ArrayList::new, LunaStick.STREAM_CODEC), PlayerPermissionsPayload::allowed,
            PlayerPermissionsPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
