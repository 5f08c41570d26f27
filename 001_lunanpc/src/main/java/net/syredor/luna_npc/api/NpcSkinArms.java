/*
 * Defines the two arm widths a custom skin can use; the text codec stores each constant by its
 * lowercase id, while the network codec sends its ordinal as one byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Skin arm geometry stored with custom skins. */
public enum NpcSkinArms implements StringRepresentable {
    /** Standard four-pixel arms. */
    CLASSIC("classic"),
    /** Alex/slim three-pixel arms. */
    SLIM("slim");

    public static final Codec<NpcSkinArms> CODEC = StringRepresentable.fromEnum(NpcSkinArms::values);
    /**
     * SLIM is sent as byte 1 and read back through values()[1], so reordering constants changes
     * what the bytes decode to, and any byte outside 0 to 1 throws ArrayIndexOutOfBoundsException.
     */
    public static final StreamCodec<ByteBuf, NpcSkinArms> STREAM_CODEC = ByteBufCodecs.BYTE.map(value -> values()[value], value -> (byte) value.ordinal());
    private final String id;

    NpcSkinArms(String id) { this.id = id; }

    @Override
    public String getSerializedName() { return id; }
}
