/*
 * Defines three scope constants, each carrying a lowercase id; CODEC reads and writes them by that
 * id, while STREAM_CODEC sends only the ordinal as one byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcStockScope implements StringRepresentable {
    PER_PLAYER("per_player"), PER_NPC("per_npc"), PER_WORLD("per_world");

    public static final Codec<NpcStockScope> CODEC = StringRepresentable.fromEnum(NpcStockScope::values);
    /**
     * Decoding indexes values() with the received byte, so PER_WORLD travels as 2; reordering
     * constants changes the wire meaning, and a byte outside 0–2 throws on the array lookup.
     */
    public static final StreamCodec<ByteBuf, NpcStockScope> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], scope -> (byte) scope.ordinal());

    private final String id;

    NpcStockScope(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
