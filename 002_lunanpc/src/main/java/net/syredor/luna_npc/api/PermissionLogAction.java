/*
 * Enumerates the kinds of action the permission log records, each with a serialized id and a
 * category shared by related actions.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Categorised permission-log actions. */
public enum PermissionLogAction implements StringRepresentable {
    NPC_CREATED("npc_created", "npcs"),
    NPC_EDITED("npc_edited", "npcs"),
    NPC_SPAWNED("npc_spawned", "npcs"),
    NPC_REMOVED("npc_removed", "npcs"),
    ALLIANCES_EDITED("alliances_edited", "alliances"),
    ZONES_EDITED("zones_edited", "zones"),
    PERMISSION_GRANTED("permission_granted", "permissions"),
    PERMISSION_REVOKED("permission_revoked", "permissions");

    /**
     * Stored form uses each constant's id string from getSerializedName, not the enum name.
     */
    public static final Codec<PermissionLogAction> CODEC = StringRepresentable.fromEnum(PermissionLogAction::values);

    /**
     * Network form sends the ordinal as one byte and decodes by indexing values(), so both sides
     * must declare the constants in the same order.
     */
    public static final StreamCodec<ByteBuf, PermissionLogAction> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], a -> (byte) a.ordinal());

    private final String id;
    private final String category;

    PermissionLogAction(String id, String category) { this.id = id; this.category = category; }

    public String category() { return category; }

    @Override
    public String getSerializedName() { return id; }
}
