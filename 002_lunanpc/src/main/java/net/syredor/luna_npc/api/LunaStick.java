/*
 * Enumerates the permission sticks, each carrying a lowercase id that CODEC uses as its serialized
 * name.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The six Luna sticks.
 */
public enum LunaStick implements StringRepresentable {
    /**
     * Declaration order matters: the stream codec sends the ordinal, so reordering or inserting
     * constants changes what the receiving side decodes.
     */
    CREATE_NPC("create_npc"),
    EDIT_NPC("edit_npc"),
    SPAWN_NPC("spawn_npc"),
    REMOVE_NPC("remove_npc"),
    EDIT_ALLIANCES("edit_alliances"),
    ZONE_WAND("zone_wand");

    public static final Codec<LunaStick> CODEC = StringRepresentable.fromEnum(LunaStick::values);
    // Sent over the network as the ordinal byte.
    public static final StreamCodec<ByteBuf, LunaStick> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b.byteValue()], s -> (byte) s.ordinal());

    private final String id;

    LunaStick(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
