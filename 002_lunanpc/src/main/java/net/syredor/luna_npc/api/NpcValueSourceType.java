/*
 * Lists the kinds of value an NpcValueSource can read, each tied to a lowercase id that serves as
 * its serialized name in data files.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * NPC数值源类型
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
    MISSING_HP_PERCENT("missing_hp_percent");

    /**
     * Encodes and decodes by the id string, so constants can be reordered without affecting data
     * files, but changing an id does affect them.
     */
    public static final Codec<NpcValueSourceType> CODEC = StringRepresentable.fromEnum(NpcValueSourceType::values);

    /**
     * On the wire, a constant is sent as its ordinal in one byte and decoded by indexing values().
     * The network form therefore depends on declaration order, and reordering the constants
     * changes what each byte means.
     */
    public static final StreamCodec<ByteBuf, NpcValueSourceType> STREAM_CODEC =
        ByteBufCodecs.BYTE.map(b -> values()[b], v -> (byte) v.ordinal());

    private final String id;

    NpcValueSourceType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

}
