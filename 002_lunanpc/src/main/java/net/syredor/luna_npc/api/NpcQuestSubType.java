/*
 * Groups a list of quests under a non-negative weight, with config and network codecs and a check
 * that also validates each quest it contains.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcQuestSubType(
        int weightPercent,
        List<NpcQuest> quests
) {
    private static final StreamCodec<ByteBuf, List<NpcQuest>> QUEST_LIST = NpcQuest.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Both keys are optional: a missing weight becomes 0 and missing quests become an empty list.
     */
    public static final Codec<NpcQuestSubType> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("weight", 0).forGetter(NpcQuestSubType::weightPercent),
            NpcQuest.CODEC.listOf().optionalFieldOf("quests", List.of()).forGetter(NpcQuestSubType::quests)
    ).apply(instance, NpcQuestSubType::new));

    /**
     * The weight is written before the quest list, and the decoder reads them in that same order
     * because Java evaluates constructor arguments from left to right.
     */
    public static final StreamCodec<ByteBuf, NpcQuestSubType> STREAM_CODEC = StreamCodec.of(
            (buffer, subType) -> {
                ByteBufCodecs.VAR_INT.encode(buffer, subType.weightPercent());
                QUEST_LIST.encode(buffer, subType.quests());
            },
            buffer -> new NpcQuestSubType(ByteBufCodecs.VAR_INT.decode(buffer), QUEST_LIST.decode(buffer))
    );

    /**
     * Stores an unmodifiable copy of the quest list.
     */
    public NpcQuestSubType {
        quests = List.copyOf(quests);
    }

    public boolean isValid() {
        if (weightPercent < 0) {
            return false;
        }
        for (NpcQuest quest : quests) {
            if (!quest.isValid()) {
                return false;
            }
        }
        return true;
    }
}
