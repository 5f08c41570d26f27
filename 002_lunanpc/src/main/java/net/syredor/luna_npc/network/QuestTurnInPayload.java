/*
 * Client-to-server packet that tells the server which quest the player hands in and at which NPC,
 * given by entity id. Its layout matches the accept packet, a VarInt entity id followed by a UTF-8
 * quest id, and only TYPE sets the two apart.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S : le joueur rend une quête prête à son PNJ. {@code npcEntityId} identifie le PNJ ouvert.
 */
public record QuestTurnInPayload(int npcEntityId, String questId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<QuestTurnInPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_turn_in"));

    /**
     * The two fields are decoded in the order they were written and passed straight to the
     * canonical constructor. Swapping them here would misread every packet.
     */
    public static final StreamCodec<ByteBuf, QuestTurnInPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuestTurnInPayload::npcEntityId,
            ByteBufCodecs.STRING_UTF8, QuestTurnInPayload::questId,
            QuestTurnInPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
