/*
 * Wraps a list of alliances in a custom packet payload identified as luna_npc:alliances; the codec
 * writes a VarInt element count and then each alliance through NpcAlliance's own codec, decoding
 * into a new ArrayList.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcAlliance;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A list of alliances. */
public record AlliancesPayload(List<NpcAlliance> alliances) implements CustomPacketPayload {

    public static final Type<AlliancesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "alliances"));

    /**
     * An empty list encodes as a single zero count.
     */
    public static final StreamCodec<ByteBuf, AlliancesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, NpcAlliance.STREAM_CODEC), AlliancesPayload::alliances,
            AlliancesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
