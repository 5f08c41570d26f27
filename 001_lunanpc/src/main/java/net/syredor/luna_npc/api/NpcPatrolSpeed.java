/*
 * Lists the three patrol speed choices, each with a lowercase id used by the JSON codec. The
 * network codec sends the constant's ordinal as one byte instead.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** How fast a defined patrol moves. */
public enum NpcPatrolSpeed implements StringRepresentable {
    ROUTE("route"),
    WALK("walk"),
    RUN("run");

    public static final Codec<NpcPatrolSpeed> CODEC = StringRepresentable.fromEnum(NpcPatrolSpeed::values);
    /**
     * Byte 2 decodes to RUN and byte 0 to ROUTE, because the codec uses declaration order.
     * Inserting a constant shifts every later one on the wire.
     */
    public static final StreamCodec<ByteBuf, NpcPatrolSpeed> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], m -> (byte) m.ordinal());

    private final String id;

    NpcPatrolSpeed(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
