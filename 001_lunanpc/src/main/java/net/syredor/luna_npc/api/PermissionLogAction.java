/*
 * Names each kind of action recorded in the permission log, pairing a serialized id with the
 * category it falls under. The string codec stores the id, while the network codec sends the
 * constant's position as a single byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum PermissionLogAction implements StringRepresentable {

    NPC_CREATED("npc_created", "npcs"),
    NPC_EDITED("npc_edited", "npcs"),
    NPC_SPAWNED("npc_spawned", "npcs"),
    NPC_REMOVED("npc_removed", "npcs"),

    ALLIANCES_EDITED("alliances_edited", "alliances"),

    ZONES_EDITED("zones_edited", "zones"),

    PERMISSION_GRANTED("permission_granted", "permissions"),
    PERMISSION_REVOKED("permission_revoked", "permissions"),

    ROUTES_EDITED("routes_edited", "routes"),

    SKIN_DOWNLOADED("skin_downloaded", "npcs"),
    SKIN_EDITED("skin_edited", "npcs"),
    SKIN_DELETED("skin_deleted", "npcs");

    public static final Codec<PermissionLogAction> CODEC = StringRepresentable.fromEnum(PermissionLogAction::values);
    /**
     * Sends the ordinal, so reordering or inserting constants changes what each byte decodes to on
     * the other side; the string codec is unaffected by order.
     */
    public static final StreamCodec<ByteBuf, PermissionLogAction> STREAM_CODEC = ByteBufCodecs.BYTE.map(
        b -> values()[b], action -> (byte) action.ordinal());

    private final String id;
    private final String category;

    PermissionLogAction(String id, String category) {
        this.id = id;
        this.category = category;
    }

    /**
     * Several actions share one category; the three skin actions, for example, all fall under
     * "npcs".
     */
    public String category() {
        return category;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
