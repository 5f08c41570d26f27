/*
 * Enumerates the NPC job modes, each carrying a lowercase id that serves as its saved-data name.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Job modes available for NPCs. Mode-specific sub-types are
 * stored in {@link NpcJobSettings}.
 */
public enum NpcJobType implements StringRepresentable {
    NONE("none"),
    TRADING("trading"),
    QUESTS("quests"),
    FARMING("farming"),
    DIALOG("dialog");

    /**
     * Saved data uses the ids, while STREAM_CODEC sends the ordinal as a byte, so reordering the
     * constants changes their wire values.
     */
    public static final Codec<NpcJobType> CODEC = StringRepresentable.fromEnum(NpcJobType::values);
    public static final StreamCodec<ByteBuf, NpcJobType> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> NpcJobType.values()[b], type -> (byte) type.ordinal());

    private final String id;

    NpcJobType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
