package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Where a bodyguard's charge comes from: the configured targets, or a hire. */
public enum NpcBodyguardSource implements StringRepresentable {
    /** Protect the configured targets — the default. */
    TARGETS("targets"),
    /** Protect whoever hires it. */
    HIRE("hire");

    /**
     * Saved data stores the id string, so renaming an id breaks saved entries but reordering the
     * constants does not.
     */
    public static final Codec<NpcBodyguardSource> CODEC = StringRepresentable.fromEnum(NpcBodyguardSource::values);
    /**
     * The network form is the ordinal as one byte, so reordering the constants changes what is
     * sent. A byte outside 0 to 1 makes values()[b] throw.
     */
    public static final StreamCodec<ByteBuf, NpcBodyguardSource> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], v -> (byte) v.ordinal());

    private final String id;

    NpcBodyguardSource(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
