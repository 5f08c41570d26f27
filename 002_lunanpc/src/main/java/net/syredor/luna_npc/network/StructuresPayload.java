/*
 * Server-to-client list of structure ids, sent as plain strings. The single-field composite codec
 * writes and reads only that list.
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
 * S2C: structure IDs known to the server.
 */
public record StructuresPayload(List<String> structureIds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StructuresPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "structures"));

    /**
     * The list is a VarInt count followed by each id as a length-prefixed UTF-8 string. Decoding
     * returns an ArrayList, so an empty list sent by the server arrives as an empty, non-null
     * list.
     */
    public static final StreamCodec<ByteBuf, StructuresPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8),
            StructuresPayload::structureIds,
            StructuresPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
