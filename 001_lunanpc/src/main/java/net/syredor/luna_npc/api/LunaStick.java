/*
 * Stick kinds are given two encodings. CODEC stores each stick by its string id through
 * StringRepresentable. STREAM_CODEC sends the ordinal as a single byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The Luna sticks a player may hold, each serialized by its id.
 */
public enum LunaStick implements StringRepresentable {
    CREATE_NPC("create_npc"),
    EDIT_NPC("edit_npc"),
    SPAWN_NPC("spawn_npc"),
    REMOVE_NPC("remove_npc"),
    EDIT_ALLIANCES("edit_alliances"),
    ZONE_WAND("zone_wand"),
    ROUTE_CREATOR("route_creator");

    public static final Codec<LunaStick> CODEC = StringRepresentable.fromEnum(LunaStick::values);
    /**
     * The byte form depends on declaration order, so reordering or inserting constants changes
     * what each byte means. A byte outside 0 to 6 makes values()[b] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final StreamCodec<ByteBuf, LunaStick> STREAM_CODEC =
        ByteBufCodecs.BYTE.map(b -> values()[b], s -> (byte) s.ordinal());

    private final String id;

    LunaStick(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
