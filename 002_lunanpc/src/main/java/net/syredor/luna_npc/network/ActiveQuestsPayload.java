/*
 * Carries a list of quests, each with a title, description, objectives, integer progress values, a
 * timed flag and a seconds counter, as one custom packet payload. The outer codec writes a VarInt
 * count and then each ActiveQuestView through the nested codec, which writes its fields in
 * declaration order. Decoding rebuilds each view through its constructor, so the copy step in that
 * constructor also runs on received data.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcQuestObjective;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The player's active quests with their objective progress. */
public record ActiveQuestsPayload(List<ActiveQuestView> quests) implements CustomPacketPayload {

    public static final Type<ActiveQuestsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "active_quests"));

    public record ActiveQuestView(String questId, String title, String description,
                                  List<NpcQuestObjective> objectives, List<Integer> progress,
                                  boolean timed, int secondsLeft) {
        /**
         * List.copyOf makes both lists unmodifiable and throws on a null list or null element, and
         * this also applies to the ArrayLists that the codec decodes.
         */
        public ActiveQuestView {
            objectives = List.copyOf(objectives);
            progress = List.copyOf(progress);
        }

        /**
         * Both integer fields use VarInt, so small non-negative values take one byte, while a
         * negative secondsLeft takes five.
         */
        public static final StreamCodec<ByteBuf, ActiveQuestView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ActiveQuestView::questId,
                ByteBufCodecs.STRING_UTF8, ActiveQuestView::title,
                ByteBufCodecs.STRING_UTF8, ActiveQuestView::description,
                ByteBufCodecs.collection(ArrayList::new, NpcQuestObjective.STREAM_CODEC), ActiveQuestView::objectives,
                ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.VAR_INT), ActiveQuestView::progress,
                ByteBufCodecs.BOOL, ActiveQuestView::timed,
                ByteBufCodecs.VAR_INT, ActiveQuestView::secondsLeft,
                ActiveQuestView::new);
    }

    public static final StreamCodec<ByteBuf, ActiveQuestsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, ActiveQuestView.STREAM_CODEC), ActiveQuestsPayload::quests,
            ActiveQuestsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
