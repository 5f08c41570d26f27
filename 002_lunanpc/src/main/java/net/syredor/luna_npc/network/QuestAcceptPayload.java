/*
 * Client-to-server packet that pairs an NPC entity id with a quest id when the player takes on a
 * quest. STREAM_CODEC reads and writes both fields in declaration order.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le joueur accepte une quête. {@code npcEntityId} identifie le PNJ ouvert.
 */
public record QuestAcceptPayload(int npcEntityId, String questId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<QuestAcceptPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_accept"));

    /**
     * The entity id is sent as a VarInt, so small positive ids take one or two bytes while any
     * negative value takes five. The quest id follows as a length-prefixed UTF-8 string.
     */
    public static final StreamCodec<ByteBuf, QuestAcceptPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuestAcceptPayload::npcEntityId,
            ByteBufCodecs.STRING_UTF8, QuestAcceptPayload::questId,
            QuestAcceptPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
