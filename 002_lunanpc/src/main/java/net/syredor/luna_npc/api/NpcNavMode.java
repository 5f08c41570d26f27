/*
 * A three-value navigation mode, read from data by its lowercase id and sent over the network as
 * its ordinal.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Navigation mode for an NPC: "ground", "water" or "fly".
 */
public enum NpcNavMode implements StringRepresentable {
    GROUND("ground"),
    WATER("water"),
    FLY("fly");

    public static final Codec<NpcNavMode> CODEC = StringRepresentable.fromEnum(NpcNavMode::values);
    /**
     * Sends the ordinal as one byte, so reordering the constants changes the wire format. An
     * out-of-range byte throws on decode.
     */
    public static final StreamCodec<ByteBuf, NpcNavMode> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(i -> values()[i], m -> (byte) m.ordinal());

    private final String id;

    NpcNavMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
