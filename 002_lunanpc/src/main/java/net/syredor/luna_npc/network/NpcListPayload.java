/*
 * Sends a list of NpcSummary entries together with a boolean flag and a block position, encoded as
 * a boolean, a BlockPos and a VarInt-counted list under the id luna_npc:npc_list.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NpcListPayload(boolean forSpawn, BlockPos clickedPos, List<NpcSummary> npcs) implements CustomPacketPayload {

    public static final Type<NpcListPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "npc_list"));

    /**
     * clickedPos has no null marker in this layout, so the sender must always supply a position;
     * each list entry is written with NpcSummary's hand-written codec.
     */
    public static final StreamCodec<ByteBuf, NpcListPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, NpcListPayload::forSpawn,
            BlockPos.STREAM_CODEC, NpcListPayload::clickedPos,
            ByteBufCodecs.collection(ArrayList::new, NpcSummary.STREAM_CODEC), NpcListPayload::npcs,
            NpcListPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
