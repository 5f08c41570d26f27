/*
 * Bodyguard modes are given two encodings: a string id for CODEC, and the ordinal as a byte for
 * STREAM_CODEC.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The modes of a hired bodyguard NPC: follow, stay, or home.
 */
public enum NpcBodyguardMode implements StringRepresentable {
    FOLLOW("follow"), STAY("stay"), HOME("home");

    public static final Codec<NpcBodyguardMode> CODEC = StringRepresentable.fromEnum(NpcBodyguardMode::values);
    /**
     * Decoding indexes values() directly, so only bytes 0 to 2 are valid. The wire meaning also
     * changes if the constants are reordered.
     */
    public static final StreamCodec<ByteBuf, NpcBodyguardMode> STREAM_CODEC =
        ByteBufCodecs.BYTE.map(value -> values()[value], value -> (byte) value.ordinal());

    private final String id;
    NpcBodyguardMode(String id) { this.id = id; }

    @Override
    public String getSerializedName() { return id; }
}
