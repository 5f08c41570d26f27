package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Movement speed used while following a native route. */
public enum NpcRouteSpeed implements StringRepresentable {
    /** Always walk. */
    WALK("walk"),
    /** Always run. */
    RUN("run"),
    /** Walk or run according to each point's run state. */
    PER_POINT("per_point");

    /**
     * Saved data stores each serialized id, so renaming an id breaks existing data but reordering
     * constants does not.
     */
    public static final Codec<NpcRouteSpeed> CODEC = StringRepresentable.fromEnum(NpcRouteSpeed::values);
    /**
     * The wire carries the ordinal as a byte, so reordering or inserting constants changes what
     * sent bytes mean. An unknown byte throws when indexed.
     */
    public static final StreamCodec<ByteBuf, NpcRouteSpeed> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            value -> values()[value],
            value -> (byte) value.ordinal());

    private final String id;

    NpcRouteSpeed(String id) { this.id = id; }

    @Override
    public String getSerializedName() { return id; }
}
