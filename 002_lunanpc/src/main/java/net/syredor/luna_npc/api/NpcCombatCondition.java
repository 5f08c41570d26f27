package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One IF clause of a combat rule: left compared with right, the result inverted when negate is
 * set.
 */
public record NpcCombatCondition(
        NpcValueSource left,
        NpcCombatComparator comparator,
        NpcValueSource right,
        boolean negate
) {
    /**
     * left and comparator are required. right defaults to a constant 0 and negate to false.
     */
    public static final Codec<NpcCombatCondition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcValueSource.CODEC.fieldOf("left").forGetter(NpcCombatCondition::left),
            NpcCombatComparator.CODEC.fieldOf("comparator").forGetter(NpcCombatCondition::comparator),
            NpcValueSource.CODEC.optionalFieldOf("right", NpcValueSource.constant(0.0f)).forGetter(NpcCombatCondition::right),
            Codec.BOOL.optionalFieldOf("negate", false).forGetter(NpcCombatCondition::negate)
    ).apply(instance, NpcCombatCondition::new));

    /**
     * Sent in the order left, comparator, right, negate.
     */
    public static final StreamCodec<ByteBuf, NpcCombatCondition> STREAM_CODEC = StreamCodec.composite(
            NpcValueSource.STREAM_CODEC, NpcCombatCondition::left,
            NpcCombatComparator.STREAM_CODEC, NpcCombatCondition::comparator,
            NpcValueSource.STREAM_CODEC, NpcCombatCondition::right,
            ByteBufCodecs.BOOL, NpcCombatCondition::negate,
            NpcCombatCondition::new
    );

    /**
     * Null checks come before the nested isValid calls, so a missing side returns false instead of
     * throwing.
     */
    public boolean isValid() {
        return this.left != null
                && this.comparator != null
                && this.right != null
                && this.left.isValid()
                && this.right.isValid();
    }
}
