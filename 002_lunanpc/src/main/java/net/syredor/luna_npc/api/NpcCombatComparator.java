package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Compares the two sides of a combat condition. JSON uses the lowercase ids, the network form the
 * ordinal as a byte.
 */
public enum NpcCombatComparator implements StringRepresentable {
    LESS("less"),
    LESS_EQUAL("less_equal"),
    EQUAL("equal"),
    NOT_EQUAL("not_equal"),
    GREATER_EQUAL("greater_equal"),
    GREATER("greater");

    public static final Codec<NpcCombatComparator> CODEC = StringRepresentable.fromEnum(NpcCombatComparator::values);
    /**
     * Changing the order of the constants changes what existing network data means. A byte
     * outside 0 to 5 throws on decode.
     */
    public static final StreamCodec<ByteBuf, NpcCombatComparator> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            value -> values()[value.byteValue()],
            value -> (byte) value.ordinal()
    );

    private final String id;

    NpcCombatComparator(String id) {
        this.id = id;
    }

    /**
     * left is the condition's left operand. EQUAL and NOT_EQUAL compare exactly, which suits the
     * whole-number sources (counters, flags, counts); a NaN side fails every test but NOT_EQUAL.
     */
    public boolean test(float left, float right) {
        return switch (this) {
            case LESS -> left < right;
            case LESS_EQUAL -> left <= right;
            case EQUAL -> left == right;
            case NOT_EQUAL -> left != right;
            case GREATER_EQUAL -> left >= right;
            case GREATER -> left > right;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
