/*
 * Sends one NPC's quest offers to the client, together with the player's status on each quest. The
 * outer record holds the NPC entity id, the quest list and a list of QuestStatusView entries, and
 * each entry carries its own questId. STREAM_CODEC encodes the outer fields in order and hands
 * each status to the nested view's codec.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcQuest;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C : offre de quêtes d'un PNJ + l'état que le joueur a sur chacune (en cours, progression, prête à rendre, temps restant).
 */
public record QuestOffersPayload(int npcEntityId, List<NpcQuest> quests,
                                 List<QuestStatusView> statuses) implements CustomPacketPayload {

    /**
     * État joueur d'une quête donnée : code par octet + progression par objectif + secondes restantes.
     */
    public record QuestStatusView(String questId, byte state, List<Integer> progress,
                                  int secondsLeft) {

        /**
         * These are the codes carried in the state byte: 0 means offerable, 1 active and 2 ready.
         * The codec passes any byte through unchanged, so nothing here rejects other values.
         */
        public static final byte OFFERABLE = 0;
        public static final byte ACTIVE = 1;
        public static final byte READY = 2;

        /**
         * The compact constructor replaces progress with an unmodifiable copy, so later edits to
         * the caller's list, or to the decoded ArrayList, do not show up here. A null list or a
         * null element throws NullPointerException.
         */
        public QuestStatusView {
            progress = List.copyOf(progress);
        }

        /**
         * The wire order is questId, the state byte, progress as a VarInt count plus one VarInt
         * per objective, then secondsLeft. For example, progress [3, 0] with 42 seconds writes
         * count 2, then 3 and 0, then 42.
         */
        public static final StreamCodec<ByteBuf, QuestStatusView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, QuestStatusView::questId,
                ByteBufCodecs.BYTE, QuestStatusView::state,
                ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.VAR_INT), QuestStatusView::progress,
                ByteBufCodecs.VAR_INT, QuestStatusView::secondsLeft,
                QuestStatusView::new);
    }

    public static final CustomPacketPayload.Type<QuestOffersPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_offers"));

    /**
     * The quest list and the status list are each prefixed by their own count, so the two lengths
     * are not tied together on the wire.
     */
    public static final StreamCodec<ByteBuf, QuestOffersPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuestOffersPayload::npcEntityId,
            ByteBufCodecs.collection(ArrayList::new, NpcQuest.STREAM_CODEC), QuestOffersPayload::quests,
            ByteBufCodecs.collection(ArrayList::new, QuestStatusView.STREAM_CODEC), QuestOffersPayload::statuses,
            QuestOffersPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
