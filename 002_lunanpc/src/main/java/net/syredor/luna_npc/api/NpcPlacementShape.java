/*
 * Eight placement shapes, named in data by snake_case id and sent on the wire as a one-byte
 * ordinal. The data codec accepts only these ids.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcPlacementShape implements StringRepresentable {
    AT_CENTRE("at_centre"),
    CARDINAL_4("cardinal_4"),
    STAR_8("star_8"),
    RING("ring"),
    LINE_TO_TARGET("line_to_target"),
    ARC_TO_TARGET("arc_to_target"),
    RANDOM_IN_AREA("random_in_area"),
    GRID("grid");

    public static final Codec<NpcPlacementShape> CODEC = StringRepresentable.fromEnum(NpcPlacementShape::values);

    /**
     * Bytes 0 to 7 map to the constants in declaration order. Inserting or reordering a constant
     * shifts every later value, and any other byte throws.
     */
    public static final StreamCodec<ByteBuf, NpcPlacementShape> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(
                    index -> NpcPlacementShape.values()[index],
                    shape -> (byte) shape.ordinal());

    private final String id;

    NpcPlacementShape(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
