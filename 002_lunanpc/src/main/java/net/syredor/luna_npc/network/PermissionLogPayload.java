/*
 * Carries one slice of permission log entries with its starting offset, the overall total and a
 * category string, under the id luna_npc:permission_log.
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

/** A page of permission log entries plus the total entry count. */
public record PermissionLogPayload(int offset, int total, String category, List<PermissionLogEntry> entries)
        implements CustomPacketPayload {

    public static final Type<PermissionLogPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "permission_log"));

    /**
     * offset and total are VarInts separate from the list size, so a receiver can tell whether
     * more entries exist: offset 20 with 10 entries and total 45 covers entries 20 to 29 and
     * leaves 15 after them.
     */
    public static final StreamCodec<ByteBuf, PermissionLogPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PermissionLogPayload::offset,
            ByteBufCodecs.VAR_INT, PermissionLogPayload::total,
            ByteBufCodecs.STRING_UTF8, PermissionLogPayload::category,
            ByteBufCodecs.collection(ArrayList::new, PermissionLogEntry.STREAM_CODEC), PermissionLogPayload::entries,
            PermissionLogPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
