/*
 * A two-value placement centre option, "self" or "target", read from data by its id and sent over
 * the network as its ordinal byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcPlacementCentre implements StringRepresentable {
    SELF("self"),
    TARGET("target");

    public static final Codec<NpcPlacementCentre> CODEC = StringRepresentable.fromEnum(NpcPlacementCentre::values);

    /**
     * Decoding indexes values() directly, so any byte other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final StreamCodec<ByteBuf, NpcPlacementCentre> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(
                    index -> NpcPlacementCentre.values()[index],
                    centre -> (byte) centre.ordinal());

    private final String id;

    NpcPlacementCentre(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
