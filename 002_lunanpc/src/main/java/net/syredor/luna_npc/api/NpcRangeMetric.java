/*
 * Names the quantity that a range rule compares against its threshold, written by lowercase id in
 * config and as an ordinal byte on the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcRangeMetric implements StringRepresentable {
    SELF_HP("self_hp"),
    TARGET_HP_PERCENT("target_hp_percent"),
    DISTANCE("distance"),
    ENEMIES_IN_RADIUS("enemies_in_radius"),
    OTHERWISE("otherwise");

    public static final Codec<NpcRangeMetric> CODEC = StringRepresentable.fromEnum(NpcRangeMetric::values);
    /**
     * Wire values are ordinals, so inserting or reordering constants shifts the byte each constant
     * is sent as.
     */
    public static final StreamCodec<ByteBuf, NpcRangeMetric> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            value -> values()[value.byteValue()],
            value -> (byte) value.ordinal()
    );

    private final String id;

    NpcRangeMetric(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
