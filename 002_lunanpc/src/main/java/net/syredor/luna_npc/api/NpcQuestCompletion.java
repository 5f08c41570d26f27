/*
 * Chooses how a quest finishes, either TURN_IN or AUTO, stored in config by its lowercase id and
 * sent over the network as a one-byte ordinal.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcQuestCompletion implements StringRepresentable {
    TURN_IN("turn_in"),
    AUTO("auto");

    public static final Codec<NpcQuestCompletion> CODEC = StringRepresentable.fromEnum(NpcQuestCompletion::values);
    /**
     * Because the wire byte is the ordinal, reordering the constants changes what existing packets
     * mean.
     */
    public static final StreamCodec<ByteBuf, NpcQuestCompletion> STREAM_CODEC = ByteBufCodecs.BYTE.map(
            value -> values()[value.byteValue()],
            value -> (byte) value.ordinal()
    );

    private final String id;

    NpcQuestCompletion(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
