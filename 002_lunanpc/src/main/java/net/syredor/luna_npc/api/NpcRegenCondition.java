/*
 * One regeneration rule made of a condition type, an integer threshold, an interval in seconds and
 * an HP amount, with a save codec, a network codec and a range check.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One rule for HP regeneration: a condition {@link #type()} with its threshold {@code value},
 * the interval in seconds and the {@code amount} of HP restored.
 */
public record NpcRegenCondition(NpcRegenConditionType type, int value, float intervalSeconds, int amount) {
    /**
     * A missing "type" fails decoding; the other keys fall back to defaults, so
     * {"type":"hp_below"} yields (HP_BELOW, 0, 1.0, 1).
     */
    public static final Codec<NpcRegenCondition> CODEC = RecordCodecBuilder.create(i -> i.group(
            NpcRegenConditionType.CODEC.fieldOf("type").forGetter(NpcRegenCondition::type),
            Codec.INT.optionalFieldOf("value", 0).forGetter(NpcRegenCondition::value),
            Codec.FLOAT.optionalFieldOf("interval_seconds", 1.0f).forGetter(NpcRegenCondition::intervalSeconds),
            Codec.INT.optionalFieldOf("amount", 1).forGetter(NpcRegenCondition::amount)
    ).apply(i, NpcRegenCondition::new));

    public static final StreamCodec<ByteBuf, NpcRegenCondition> STREAM_CODEC = StreamCodec.composite(
            NpcRegenConditionType.STREAM_CODEC, NpcRegenCondition::type,
            ByteBufCodecs.VAR_INT, NpcRegenCondition::value,
            ByteBufCodecs.FLOAT, NpcRegenCondition::intervalSeconds,
            ByteBufCodecs.VAR_INT, NpcRegenCondition::amount,
            NpcRegenCondition::new
    );

    public boolean isValid() {
        // The interval may be 0 but not above 60, and the amount must be 1 to 1000. For example
        // (HP_BELOW, 50, 2.0, 5) passes, while amount 0 or interval 90 fails.
        return type != null && value >= 0
                && intervalSeconds >= 0.0f && intervalSeconds <= 60.0f
                && amount >= 1 && amount <= 1000;
    }
}
