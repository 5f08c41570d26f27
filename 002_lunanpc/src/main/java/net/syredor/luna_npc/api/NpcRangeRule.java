/*
 * A single rule that pairs a metric, a comparator and a threshold value with an attack range
 * result, plus a radius that is bounds-checked only for ENEMIES_IN_RADIUS. It comes with config
 * and network codecs and a validity check.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcRangeRule(
        NpcRangeMetric metric,
        NpcRangeComparator comparator,
        float value,
        int radius,
        NpcAttackRange result
) {
    /**
     * Only the metric is required; the other keys default to AT_MOST, 0, radius 8 and CLOSE.
     */
    public static final Codec<NpcRangeRule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcRangeMetric.CODEC.fieldOf("metric").forGetter(NpcRangeRule::metric),
            NpcRangeComparator.CODEC.optionalFieldOf("comparator", NpcRangeComparator.AT_MOST).forGetter(NpcRangeRule::comparator),
            Codec.FLOAT.optionalFieldOf("value", 0.0F).forGetter(NpcRangeRule::value),
            Codec.INT.optionalFieldOf("radius", 8).forGetter(NpcRangeRule::radius),
            NpcAttackRange.CODEC.optionalFieldOf("result", NpcAttackRange.CLOSE).forGetter(NpcRangeRule::result)
    ).apply(instance, NpcRangeRule::new));

    public static final StreamCodec<ByteBuf, NpcRangeRule> STREAM_CODEC = StreamCodec.composite(
            NpcRangeMetric.STREAM_CODEC,
            NpcRangeRule::metric,
            NpcRangeComparator.STREAM_CODEC,
            NpcRangeRule::comparator,
            ByteBufCodecs.FLOAT,
            NpcRangeRule::value,
            ByteBufCodecs.VAR_INT,
            NpcRangeRule::radius,
            NpcAttackRange.STREAM_CODEC,
            NpcRangeRule::result,
            NpcRangeRule::new
    );

    /**
     * The threshold must be non-negative and is then capped per metric: 100 for TARGET_HP_PERCENT,
     * 64 for DISTANCE, and 999 for ENEMIES_IN_RADIUS, which also needs a radius from 1 to 64.
     * SELF_HP and OTHERWISE accept any non-negative value. The switch expression must cover every
     * NpcRangeMetric constant, so adding a constant needs a new case here.
     */
    public boolean isValid() {
        if (metric == null || comparator == null || result == null || value < 0.0F) {
            return false;
        }
        return switch (metric) {
            case SELF_HP, OTHERWISE -> true;
            case TARGET_HP_PERCENT -> value <= 100.0F;
            case DISTANCE -> value <= 64.0F;
            case ENEMIES_IN_RADIUS -> value <= 999.0F && radius >= 1 && radius <= 64;
        };
    }
}
