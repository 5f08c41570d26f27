/*
 * Client-to-server request for the NPC list. It carries a flag that picks the spawn panel or the
 * removal panel, along with the block position the player clicked. STREAM_CODEC writes the flag
 * and then the position.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S: client requests the NPC list. {@code forSpawn=true} = spawn panel, {@code forSpawn=false} = remove NPC panel.
 */
public record RequestNpcListPayload(boolean forSpawn, BlockPos clickedPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestNpcListPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "request_npc_list"));

    /**
     * BlockPos.STREAM_CODEC packs x, y and z into one long. The position therefore costs a fixed
     * eight bytes after the one-byte flag.
     */
    public static final StreamCodec<ByteBuf, RequestNpcListPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RequestNpcListPayload::forSpawn,
            BlockPos.STREAM_CODEC, RequestNpcListPayload::clickedPos,
            RequestNpcListPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
