package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Where within a zone its NPCs may be placed: anywhere, only on the surface, or only in caves. */
public enum SurfaceMode implements StringRepresentable {
    ANYWHERE("anywhere"),
    SURFACE_ONLY("surface"),
    CAVES_ONLY("caves");

    /**
     * Saved data holds the id strings, so those must stay stable.
     */
    public static final Codec<SurfaceMode> CODEC = StringRepresentable.fromEnum(SurfaceMode::values);
    /**
     * Sends the ordinal as one byte, so reordering the constants changes the wire format. An
     * out-of-range byte makes the decoder's array index throw.
     */
    public static final StreamCodec<ByteBuf, SurfaceMode> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            b -> SurfaceMode.values()[b], mode -> (byte) mode.ordinal()
    );

    private final String id;

    SurfaceMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
