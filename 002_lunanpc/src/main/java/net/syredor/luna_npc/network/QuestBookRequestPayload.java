/*
 * Client-to-server signal with no fields that asks for the quest journal. One shared INSTANCE
 * stands for every such packet.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le joueur veut ouvrir son journal de quêtes.
 */
public record QuestBookRequestPayload() implements CustomPacketPayload {

    public static final QuestBookRequestPayload INSTANCE = new QuestBookRequestPayload();

    public static final CustomPacketPayload.Type<QuestBookRequestPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_book_request"));

    /**
     * StreamCodec.unit writes no bytes and always decodes to INSTANCE. On encoding it checks that
     * the value equals INSTANCE, which holds for every instance because field-less records compare
     * equal.
     */
    public static final StreamCodec<ByteBuf, QuestBookRequestPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
