/*
 * Provides the inclusive threshold test used by range rules, serialized by lowercase id in config
 * and as an ordinal byte on the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcRangeComparator implements StringRepresentable {
    AT_MOST("at_most"),
    AT_LEAST("at_least");

    public static final Codec<NpcRangeComparator> CODEC = StringRepresentable.fromEnum(NpcRangeComparator::values);
    public static final StreamCodec<ByteBuf, NpcRangeComparator> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            value -> values()[value.byteValue()],
            value -> (byte) value.ordinal()
    );

    private final String id;

    NpcRangeComparator(String id) {
        this.id = id;
    }

    /**
     * Both directions include the threshold: AT_MOST.test(5, 5) and AT_LEAST.test(5, 5) are both
     * true, while AT_MOST.test(6, 5) is false.
     */
    public boolean test(float metricValue, float threshold) {
        return this == AT_MOST ? metricValue <= threshold : metricValue >= threshold;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
