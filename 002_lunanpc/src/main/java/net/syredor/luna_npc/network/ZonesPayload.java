/*
 * Packet carrying a list of NpcZone entries under the luna_npc:zones type. Its bytes are identical
 * to UpdateZonesPayload, so only the type identifier tells the two apart.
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

public record ZonesPayload(List<NpcZone> zones) implements CustomPacketPayload {
    public static final Type<ZonesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "zones"));

    /**
     * A VarInt count is followed by each zone encoded by NpcZone.STREAM_CODEC. The result is
     * decoded into a new ArrayList.
     */
    public static final StreamCodec<ByteBuf, ZonesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, NpcZone.STREAM_CODEC), ZonesPayload::zones, ZonesPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
