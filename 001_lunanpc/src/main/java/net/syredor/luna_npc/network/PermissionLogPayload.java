/*
 * Sends one page of permission log entries. It also carries the page offset, the total count, a
 * category string and a list of player profiles.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.PermissionLogEntry;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ResolvableProfile;

/** One page of the permission log. */
public record PermissionLogPayload(int offset, int total, String category, List<PermissionLogEntry> entries,
        List<ResolvableProfile> actors) implements CustomPacketPayload {
    public static final Type<PermissionLogPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "permission_log"));
    /**
     * Entries and actors are written as two separate lists, each with its own VarInt count, so the
     * codec does not tie their lengths together. Offset and total are VarInts.
     */
    public static final StreamCodec<ByteBuf, PermissionLogPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PermissionLogPayload::offset,
            ByteBufCodecs.VAR_INT, PermissionLogPayload::total,
            ByteBufCodecs.STRING_UTF8, PermissionLogPayload::category,
            ByteBufCodecs.collection(ArrayList::new, PermissionLogEntry.STREAM_CODEC), PermissionLogPayload::entries,
            ByteBufCodecs.collection(ArrayList::new, ResolvableProfile.STREAM_CODEC), PermissionLogPayload::actors,
            PermissionLogPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
