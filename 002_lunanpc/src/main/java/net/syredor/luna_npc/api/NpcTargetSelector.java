/*
 * Enumerates ten selector constants, each with a lowercase id that CODEC uses as its text form,
 * while STREAM_CODEC sends just the ordinal as a single byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcTargetSelector implements StringRepresentable {
    PRIMARY("primary"),
    ALL_IN_RANGE("all_in_range"),
    EACH("each"),
    NEAREST("nearest"),
    FARTHEST("farthest"),
    LOWEST_HP("lowest_hp"),
    HIGHEST_DAMAGE("highest_damage"),
    RANDOM("random"),
    ALL_PLAYERS("all_players"),
    SELF("self");

    public static final Codec<NpcTargetSelector> CODEC = StringRepresentable.fromEnum(NpcTargetSelector::values);
    /**
     * The wire form follows declaration order: EACH encodes as 2 and SELF as 9. Inserting a
     * constant shifts every later ordinal, and a negative byte or one above 9 fails the values()
     * lookup.
     */
    public static final StreamCodec<ByteBuf, NpcTargetSelector> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], selector -> (byte) selector.ordinal());

    /**
     * Returned by getSerializedName, so it is the name CODEC matches.
     */
    private final String id;

    NpcTargetSelector(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
