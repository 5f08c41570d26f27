/*
 * Enumerates the three condition kinds with the names used in data files. It codes them by name
 * for stored data and by ordinal byte for the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcDialogConditionType implements StringRepresentable {
    QUEST_COMPLETED("quest_completed"),
    HAS_ITEM("has_item"),
    FLAG_SET("flag_set");

    /**
     * Uses getSerializedName, so data files depend on the id strings, not on constant order.
     */
    public static final Codec<NpcDialogConditionType> CODEC = StringRepresentable.fromEnum(NpcDialogConditionType::values);
    // Sent over the network as the ordinal in a single byte
    public static final StreamCodec<ByteBuf, NpcDialogConditionType> STREAM_CODEC = ByteBufCodecs.BYTE.map(b -> byOrdinal(b), type -> (byte) type.ordinal());

    private final String id;

    NpcDialogConditionType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }

    /**
     * Rejects bytes outside 0 to 2, the ordinals of the three constants, with DecoderException.
     * The network form therefore depends on constant order.
     */
    private static NpcDialogConditionType byOrdinal(byte ordinal) {
        NpcDialogConditionType[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Unknown dialog condition type: " + ordinal);
        }
        return values[ordinal];
    }
}
