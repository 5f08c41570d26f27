/*
 * Client-to-server packet naming, by its string id, the single quest the player gives up.
 * STREAM_CODEC carries only that id.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le joueur abandonne une quête.
 */
public record QuestAbandonPayload(String questId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<QuestAbandonPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_abandon"));

    /**
     * The id goes on the wire as UTF-8 bytes prefixed by their length as a VarInt. An empty id is
     * still a valid encoding of one byte.
     */
    public static final StreamCodec<ByteBuf, QuestAbandonPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, QuestAbandonPayload::questId,
            QuestAbandonPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
