/*
 * Names each kind of runtime number a value expression can read, each with a lowercase text id.
 * CODEC reads and writes those ids. STREAM_CODEC sends the ordinal as one byte and maps it back
 * through BY_ID.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ByIdMap;
import net.minecraft.util.StringRepresentable;

import java.util.function.IntFunction;

/**
 * Identifies how a reusable expression should resolve a runtime numeric value.
 */
public enum NpcValueSourceType implements StringRepresentable {
    CONSTANT("constant"),
    SELF_HP("self_hp"),
    SELF_HP_PERCENT("self_hp_percent"),
    TARGET_HP("target_hp"),
    TARGET_HP_PERCENT("target_hp_percent"),
    DISTANCE_TO_TARGET("distance_to_target"),
    HOSTILES_IN_RADIUS("hostiles_in_radius"),
    PLAYERS_IN_RADIUS("players_in_radius"),
    SUMMONS_ALIVE("summons_alive"),
    TIME_IN_COMBAT("time_in_combat"),
    TIME_SINCE_HIT("time_since_hit"),
    FLAG_VALUE("flag_value"),
    COUNTER_VALUE("counter_value"),
    RANDOM("random"),
    PLAYER_COUNT("player_count"),
    MISSING_HP_PERCENT("missing_hp_percent"),
    TARGET_IN_LINE_OF_SIGHT("target_in_line_of_sight");

    public static final Codec<NpcValueSourceType> CODEC = StringRepresentable.fromEnum(NpcValueSourceType::values);
    /**
     * The ZERO strategy maps any unknown byte, including negatives, to index 0, which is CONSTANT.
     * Reordering or inserting constants changes what a byte means on the network, but not the text
     * form.
     */
    private static final IntFunction<NpcValueSourceType> BY_ID = ByIdMap.continuous(
            NpcValueSourceType::ordinal, NpcValueSourceType.values(), ByIdMap.OutOfBoundsStrategy.ZERO);
    // Network form is the ordinal as a single byte.
    public static final StreamCodec<ByteBuf, NpcValueSourceType> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            b -> BY_ID.apply(b),
            type -> (byte) type.ordinal());
    /**
     * Text id returned by getSerializedName and matched by CODEC. Changing one stops data that
     * uses the previous string from decoding.
     */
    private final String id;

    NpcValueSourceType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }
}
