/*
 * Lists the kinds of NPC objective, written to data by their lowercase id and to the network by
 * ordinal. isEnterObjective() groups the three enter-a-place kinds.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcObjectiveType implements StringRepresentable {
    KILL_MOB("kill_mob"),
    COLLECT_ITEMS("collect_items"),
    KILL_PLAYERS("kill_players"),
    ENTER_BIOME("enter_biome"),
    ENTER_STRUCTURE("enter_structure"),
    ENTER_DIMENSION("enter_dimension");

    public static final Codec<NpcObjectiveType> CODEC = StringRepresentable.fromEnum(NpcObjectiveType::values);

    /**
     * The wire value is the constant's position, so new types must be appended at the end for
     * older bytes to keep decoding to the same type. An index past the last constant throws.
     */
    public static final StreamCodec<ByteBuf, NpcObjectiveType> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(
                    index -> NpcObjectiveType.values()[index],
                    type -> (byte) type.ordinal());

    private final String id;

    NpcObjectiveType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** True for objectives about entering a biome, structure or dimension. */
    public boolean isEnterObjective() {
        return this == ENTER_BIOME || this == ENTER_STRUCTURE || this == ENTER_DIMENSION;
    }
}
