/*
 * Packet that carries a whole list of NpcZone entries under the luna_npc:update_zones type. The
 * codec writes a VarInt count followed by each zone through NpcZone's own codec.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcZone;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateZonesPayload(List<NpcZone> zones) implements CustomPacketPayload {
    public static final Type<UpdateZonesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "update_zones"));

    /**
     * Decodes into a new ArrayList, so an empty zone list round-trips as empty.
     */
    public static final StreamCodec<ByteBuf, UpdateZonesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, NpcZone.STREAM_CODEC), UpdateZonesPayload::zones,
            UpdateZonesPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
