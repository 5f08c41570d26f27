/*
 * Lists the three ways a patrol can step through its points, each with a lowercase id. The JSON
 * codec reads and writes that id, while the network codec sends the constant's ordinal as one
 * byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** How a defined patrol moves along its points. */
public enum NpcPatrolMode implements StringRepresentable {
    LOOP("loop"),
    PING_PONG("ping_pong"),
    RANDOM("random");

    public static final Codec<NpcPatrolMode> CODEC = StringRepresentable.fromEnum(NpcPatrolMode::values);
    /**
     * Decoding indexes values() by the received byte (LOOP 0, PING_PONG 1, RANDOM 2), so
     * reordering constants changes what a sent byte means.
     */
    public static final StreamCodec<ByteBuf, NpcPatrolMode> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], m -> (byte) m.ordinal());

    private final String id;

    NpcPatrolMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
