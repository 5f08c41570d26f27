/*
 * A payload that carries a whole list of NPC routes. The single-field composite codec writes a
 * VarInt count followed by each route through NpcRoute.STREAM_CODEC, then rebuilds the list as an
 * ArrayList before wrapping it in a new record.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcRoute;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateRoutesPayload(List<NpcRoute> routes) implements CustomPacketPayload {
    /**
     * The luna_npc:update_routes identifier returned by type().
     */
    public static final Type<UpdateRoutesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "update_routes"));
    public static final StreamCodec<ByteBuf, UpdateRoutesPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.collection(ArrayList::new, NpcRoute.STREAM_CODEC),
        UpdateRoutesPayload::routes,
        UpdateRoutesPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
