/*
 * Carries a whole list of NPC routes in one packet.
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

public record RoutesPayload(List<NpcRoute> routes) implements CustomPacketPayload {
    public static final Type<RoutesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "routes"));
    /**
     * Writes a VarInt count followed by each route through NpcRoute's codec, and decodes into a
     * new ArrayList. An empty list costs one byte.
     */
    public static final StreamCodec<ByteBuf, RoutesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, NpcRoute.STREAM_CODEC), RoutesPayload::routes, RoutesPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
