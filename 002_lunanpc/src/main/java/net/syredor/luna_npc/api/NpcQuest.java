/*
 * Describes one quest an NPC can give: its id and text, its objectives, how it completes, a time
 * limit, an XP range, item rewards, whether NPC death cancels it, and the ids of quests that come
 * first. CODEC reads it from config with quest_id and name required, and STREAM_CODEC writes it
 * field by field for the network. The create factories assign a fresh random UUID as the id.
 * isValid applies the bounds checks and also runs the checks of every objective and reward.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcQuest(
        String questId,
        String name,
        String title,
        String description,
        List<NpcQuestObjective> objectives,
        NpcQuestCompletion completion,
        int timeLimitSeconds,
        int xpMin,
        int xpMax,
        List<NpcTradeStack> itemRewards,
        boolean cancelOnNpcDeath,
        List<String> prerequisiteQuestIds
) {
    /**
     * These list codecs for the nested records are built once and reused by STREAM_CODEC below.
     */
    private static final StreamCodec<ByteBuf, List<NpcQuestObjective>> OBJECTIVE_LIST = NpcQuestObjective.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, List<NpcTradeStack>> REWARD_LIST = NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list());

    public static final Codec<NpcQuest> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("quest_id").forGetter(NpcQuest::questId),
            Codec.STRING.fieldOf("name").forGetter(NpcQuest::name),
            Codec.STRING.optionalFieldOf("title", "").forGetter(NpcQuest::title),
            Codec.STRING.optionalFieldOf("description", "").forGetter(NpcQuest::description),
            NpcQuestObjective.CODEC.listOf().optionalFieldOf("objectives", List.of()).forGetter(NpcQuest::objectives),
            NpcQuestCompletion.CODEC.optionalFieldOf("completion", NpcQuestCompletion.TURN_IN).forGetter(NpcQuest::completion),
            Codec.INT.optionalFieldOf("time_limit_seconds", 0).forGetter(NpcQuest::timeLimitSeconds),
            Codec.INT.optionalFieldOf("xp_min", 0).forGetter(NpcQuest::xpMin),
            Codec.INT.optionalFieldOf("xp_max", 0).forGetter(NpcQuest::xpMax),
            NpcTradeStack.CODEC.listOf().optionalFieldOf("item_rewards", List.of()).forGetter(NpcQuest::itemRewards),
            Codec.BOOL.optionalFieldOf("cancel_on_npc_death", false).forGetter(NpcQuest::cancelOnNpcDeath),
            Codec.STRING.listOf().optionalFieldOf("prerequisites", List.of()).forGetter(NpcQuest::prerequisiteQuestIds)
    ).apply(instance, NpcQuest::new));

    private static final StreamCodec<ByteBuf, List<String>> PREREQUISITE_LIST = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());

    /**
     * The encoder and decoder must walk the fields in the same order. The decoder relies on Java
     * evaluating constructor arguments from left to right, so each decode call reads the next
     * field in parameter order.
     */
    public static final StreamCodec<ByteBuf, NpcQuest> STREAM_CODEC = StreamCodec.of(
            (buffer, quest) -> {
                ByteBufCodecs.STRING_UTF8.encode(buffer, quest.questId());
                ByteBufCodecs.STRING_UTF8.encode(buffer, quest.name());
                ByteBufCodecs.STRING_UTF8.encode(buffer, quest.title());
                ByteBufCodecs.STRING_UTF8.encode(buffer, quest.description());
                OBJECTIVE_LIST.encode(buffer, quest.objectives());
                NpcQuestCompletion.STREAM_CODEC.encode(buffer, quest.completion());
                // VAR_INT writes small non-negative numbers such as these in fewer bytes than a
                // fixed four-byte int.
                ByteBufCodecs.VAR_INT.encode(buffer, quest.timeLimitSeconds());
                ByteBufCodecs.VAR_INT.encode(buffer, quest.xpMin());
                ByteBufCodecs.VAR_INT.encode(buffer, quest.xpMax());
                REWARD_LIST.encode(buffer, quest.itemRewards());
                ByteBufCodecs.BOOL.encode(buffer, quest.cancelOnNpcDeath());
                PREREQUISITE_LIST.encode(buffer, quest.prerequisiteQuestIds());
            },
            buffer -> new NpcQuest(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    OBJECTIVE_LIST.decode(buffer),
                    NpcQuestCompletion.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    REWARD_LIST.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    PREREQUISITE_LIST.decode(buffer)
            )
    );

    /**
     * Makes unmodifiable copies of all three lists; List.copyOf throws on a null list or a null
     * element, so these fields are never null after construction.
     */
    public NpcQuest {
        objectives = List.copyOf(objectives);
        itemRewards = List.copyOf(itemRewards);
        prerequisiteQuestIds = List.copyOf(prerequisiteQuestIds);
    }

    /**
     * Uses a new random UUID string as the quest id, so two calls with identical content still
     * produce quests with different ids.
     */
    public static NpcQuest create(
            String name,
            String title,
            String description,
            List<NpcQuestObjective> objectives,
            NpcQuestCompletion completion,
            int timeLimitSeconds,
            int xpMin,
            int xpMax,
            List<NpcTradeStack> itemRewards,
            boolean cancelOnNpcDeath,
            List<String> prerequisiteQuestIds
    ) {
        return new NpcQuest(
                UUID.randomUUID().toString(),
                name,
                title,
                description,
                objectives,
                completion,
                timeLimitSeconds,
                xpMin,
                xpMax,
                itemRewards,
                cancelOnNpcDeath,
                prerequisiteQuestIds
        );
    }

    /**
     * A shorthand that uses an empty title and description, no cancel on NPC death, and no
     * prerequisites.
     */
    public static NpcQuest create(
            String name,
            List<NpcQuestObjective> objectives,
            NpcQuestCompletion completion,
            int timeLimitSeconds,
            int xpMin,
            int xpMax,
            List<NpcTradeStack> itemRewards
    ) {
        return create(name, "", "", objectives, completion, timeLimitSeconds, xpMin, xpMax, itemRewards, false, List.of());
    }

    /**
     * Returns true when any objective has type COLLECT_ITEMS; an empty objective list returns
     * false.
     */
    public boolean hasCollectObjective() {
        for (NpcQuestObjective objective : objectives) {
            if (objective.type() == NpcObjectiveType.COLLECT_ITEMS) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid() {
        if (questId == null || questId.isBlank() || name == null || completion == null
                || title == null || description == null) {
            return false;
        }
        for (String prerequisiteId : prerequisiteQuestIds) {
            if (prerequisiteId == null || prerequisiteId.isBlank()) {
                return false;
            }
        }
        for (NpcQuestObjective objective : objectives) {
            if (!objective.isValid()) {
                return false;
            }
        }
        // A quest that contains a collect objective is rejected as AUTO, which leaves TURN_IN as
        // its only accepted completion.
        if (completion == NpcQuestCompletion.AUTO && hasCollectObjective()) {
            return false;
        }
        // Requires a time limit from 0 to 360000 seconds (100 hours), xpMin of at least 0, xpMax
        // of at most 1000, and xpMin not above xpMax; for example, xpMin 50 with xpMax 20 fails.
        if (timeLimitSeconds < 0 || timeLimitSeconds > 360000 || xpMin < 0 || xpMax > 1000 || xpMin > xpMax) {
            return false;
        }
        // Allows at most 27 reward stacks, and each stack must then pass its own isValid.
        if (itemRewards.size() > 27) {
            return false;
        }
        for (NpcTradeStack reward : itemRewards) {
            if (!reward.isValid()) {
                return false;
            }
        }
        return true;
    }
}
