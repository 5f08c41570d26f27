/*
 * Names the two attack ranges, close and long, with a text form for keyed data and a one-byte form
 * for streams.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcAttackRange implements StringRepresentable {
    CLOSE("close"),
    LONG("long");

    public static final Codec<NpcAttackRange> CODEC = StringRepresentable.fromEnum(NpcAttackRange::values);

    /**
     * The byte is the constant's ordinal, so reordering or inserting constants changes the stream
     * form, while the keyed form uses the serialized name.
     */
    public static final StreamCodec<ByteBuf, NpcAttackRange> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> NpcAttackRange.values()[b], r -> (byte) r.ordinal());

    private final String id;

    NpcAttackRange(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }
}
