/*
 * Immutable per-NPC job configuration: the active job mode, hit-blocking flags and durations,
 * weighted sub-type lists for trading, quests and farming, optional sound ids, and a dialog. CODEC
 * handles saved data, where every key is optional and falls back to the same values defaults()
 * uses; STREAM_CODEC writes the fields in a fixed order for the network. Changes go through with*
 * copies, and the sub-type appenders and withDialog also switch jobType. At run time
 * liveSubTypeWeights feeds rollSubTypeIndex to pick one sub-type of the active job, and isValid
 * checks ranges, sound ids, list sizes and weight totals.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public record NpcJobSettings(
        NpcJobType jobType,
        boolean blockOnAnyHit,
        int blockAllSeconds,
        boolean blockAttacker,
        int blockAttackerSeconds,
        List<NpcTradeSubType> tradeSubTypes,
        List<NpcQuestSubType> questSubTypes,
        List<NpcFarmSubType> farmSubTypes,
        boolean offerAllQuests,
        String tradeSuccessSound,
        String tradeFailSound,
        String questCompleteSound,
        NpcDialog dialog
) {
    /**
     * Fallback duration for both blocking timers, shared by CODEC and defaults(), so a record
     * loaded without those keys matches a fresh default.
     */
    private static final int DEFAULT_BLOCK_SECONDS = 10;
    /**
     * List codecs are built once from each sub-type's element codec; ByteBufCodecs.list() writes a
     * length prefix before the elements.
     */
    private static final StreamCodec<ByteBuf, List<NpcTradeSubType>> TRADE_SUB_TYPES =
            NpcTradeSubType.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, List<NpcQuestSubType>> QUEST_SUB_TYPES =
            NpcQuestSubType.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, List<NpcFarmSubType>> FARM_SUB_TYPES =
            NpcFarmSubType.STREAM_CODEC.apply(ByteBufCodecs.list());
    /**
     * Because every key is optional, an empty object decodes to the same settings as defaults():
     * absent lists become empty, absent sounds become empty strings.
     */
    public static final Codec<NpcJobSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcJobType.CODEC.optionalFieldOf("job_type", NpcJobType.NONE).forGetter(NpcJobSettings::jobType),
            Codec.BOOL.optionalFieldOf("block_any_hit", false).forGetter(NpcJobSettings::blockOnAnyHit),
            Codec.INT.optionalFieldOf("block_all_seconds", DEFAULT_BLOCK_SECONDS).forGetter(NpcJobSettings::blockAllSeconds),
            Codec.BOOL.optionalFieldOf("block_attacker", false).forGetter(NpcJobSettings::blockAttacker),
            Codec.INT.optionalFieldOf("block_attacker_seconds", DEFAULT_BLOCK_SECONDS).forGetter(NpcJobSettings::blockAttackerSeconds),
            NpcTradeSubType.CODEC.listOf().optionalFieldOf("trade_sub_types", List.of()).forGetter(NpcJobSettings::tradeSubTypes),
            NpcQuestSubType.CODEC.listOf().optionalFieldOf("quest_sub_types", List.of()).forGetter(NpcJobSettings::questSubTypes),
            NpcFarmSubType.CODEC.listOf().optionalFieldOf("farm_sub_types", List.of()).forGetter(NpcJobSettings::farmSubTypes),
            Codec.BOOL.optionalFieldOf("offer_all_quests", false).forGetter(NpcJobSettings::offerAllQuests),
            Codec.STRING.optionalFieldOf("trade_success_sound", "").forGetter(NpcJobSettings::tradeSuccessSound),
            Codec.STRING.optionalFieldOf("trade_fail_sound", "").forGetter(NpcJobSettings::tradeFailSound),
            Codec.STRING.optionalFieldOf("quest_complete_sound", "").forGetter(NpcJobSettings::questCompleteSound),
            NpcDialog.CODEC.optionalFieldOf("dialog", NpcDialog.defaults()).forGetter(NpcJobSettings::dialog)
    ).apply(instance, NpcJobSettings::new));
    /**
     * The encoder and decoder must keep the same field order; adding, removing or reordering a
     * field on one side only shifts every later read. The decoder's constructor arguments are
     * evaluated left to right, so they consume the buffer in the order written here.
     */
    public static final StreamCodec<ByteBuf, NpcJobSettings> STREAM_CODEC = StreamCodec.of(
            (buffer, settings) -> {
                NpcJobType.STREAM_CODEC.encode(buffer, settings.jobType());
                ByteBufCodecs.BOOL.encode(buffer, settings.blockOnAnyHit());
                // VAR_INT keeps small durations, such as the default 10, to a single byte.
                ByteBufCodecs.VAR_INT.encode(buffer, settings.blockAllSeconds());
                ByteBufCodecs.BOOL.encode(buffer, settings.blockAttacker());
                ByteBufCodecs.VAR_INT.encode(buffer, settings.blockAttackerSeconds());
                TRADE_SUB_TYPES.encode(buffer, settings.tradeSubTypes());
                QUEST_SUB_TYPES.encode(buffer, settings.questSubTypes());
                FARM_SUB_TYPES.encode(buffer, settings.farmSubTypes());
                ByteBufCodecs.BOOL.encode(buffer, settings.offerAllQuests());
                ByteBufCodecs.STRING_UTF8.encode(buffer, settings.tradeSuccessSound());
                ByteBufCodecs.STRING_UTF8.encode(buffer, settings.tradeFailSound());
                ByteBufCodecs.STRING_UTF8.encode(buffer, settings.questCompleteSound());
                NpcDialog.STREAM_CODEC.encode(buffer, settings.dialog());
            },
            buffer -> new NpcJobSettings(
                    NpcJobType.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    TRADE_SUB_TYPES.decode(buffer),
                    QUEST_SUB_TYPES.decode(buffer),
                    FARM_SUB_TYPES.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    NpcDialog.STREAM_CODEC.decode(buffer)
            )
    );

    /**
     * Replaces the three lists with unmodifiable copies, so later changes to a caller's list do
     * not reach this record, and the appenders must build a new ArrayList. List.copyOf throws
     * NullPointerException for a null list or a null element.
     */
    public NpcJobSettings {
        tradeSubTypes = List.copyOf(tradeSubTypes);
        questSubTypes = List.copyOf(questSubTypes);
        farmSubTypes = List.copyOf(farmSubTypes);
    }

    /**
     * No job, both blocking flags off with the default duration stored, empty lists and sounds,
     * and NpcDialog.defaults().
     */
    public static NpcJobSettings defaults() {
        return new NpcJobSettings(
                NpcJobType.NONE,
                false,
                DEFAULT_BLOCK_SECONDS,
                false,
                DEFAULT_BLOCK_SECONDS,
                List.of(),
                List.of(),
                List.of(),
                false,
                "",
                "",
                "",
                NpcDialog.defaults()
        );
    }

    public NpcJobSettings withJobType(NpcJobType type) {
        // Leaves every sub-type list in place, so lists built for other jobs survive a switch and
        // become live again if jobType changes back.
        return new NpcJobSettings(type, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    /**
     * A positive value turns blocking on and stores it; zero or negative turns it off but keeps
     * the previous duration. For example, starting from 5 seconds, withBlockOnAnyHit(0) gives
     * false with 5 still stored.
     */
    public NpcJobSettings withBlockOnAnyHit(int seconds) {
        return new NpcJobSettings(jobType, seconds > 0, seconds > 0 ? seconds : blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    /**
     * Same rule as withBlockOnAnyHit, applied to the attacker-specific flag and duration.
     */
    public NpcJobSettings withBlockAttacker(int seconds) {
        return new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, seconds > 0, seconds > 0 ? seconds : blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    /**
     * Appends to a copy, keeping duplicates, and forces jobType to TRADING; the quest and farm
     * lists are unchanged.
     */
    public NpcJobSettings withTradeSubType(NpcTradeSubType subType) {
        List<NpcTradeSubType> subTypes = new ArrayList<>(tradeSubTypes);
        subTypes.add(subType);
        return new NpcJobSettings(NpcJobType.TRADING, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, subTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    /**
     * Appends to a copy and forces jobType to QUESTS; the other lists stay as they were.
     */
    public NpcJobSettings withQuestSubType(NpcQuestSubType subType) {
        List<NpcQuestSubType> subTypes = new ArrayList<>(questSubTypes);
        subTypes.add(subType);
        return new NpcJobSettings(NpcJobType.QUESTS, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, subTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    /**
     * Appends to a copy and forces jobType to FARMING.
     */
    public NpcJobSettings withFarmSubType(NpcFarmSubType subType) {
        List<NpcFarmSubType> subTypes = new ArrayList<>(farmSubTypes);
        subTypes.add(subType);
        return new NpcJobSettings(NpcJobType.FARMING, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, subTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    public NpcJobSettings withOfferAllQuests(boolean offerAll) {
        return new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAll, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
    }

    public NpcJobSettings withTradeSuccessSound(String soundId) {
        return new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, soundId, tradeFailSound, questCompleteSound, dialog);
    }

    public NpcJobSettings withTradeFailSound(String soundId) {
        return new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, soundId, questCompleteSound, dialog);
    }

    public NpcJobSettings withQuestCompleteSound(String soundId) {
        return new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, soundId, dialog);
    }

    /**
     * Replaces the dialog and forces jobType to DIALOG, keeping all sub-type lists.
     */
    public NpcJobSettings withDialog(NpcDialog newDialog) {
        return new NpcJobSettings(NpcJobType.DIALOG, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, tradeSubTypes, questSubTypes, farmSubTypes, offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, newDialog);
    }

    /**
     * With no arguments this still yields TRADING with an empty list, which isValid accepts
     * because the weight-sum check skips empty lists.
     */
    public static NpcJobSettings trading(NpcTradeSubType... subTypes) {
        NpcJobSettings settings = defaults().withJobType(NpcJobType.TRADING);
        for (NpcTradeSubType subType : subTypes) {
            settings = settings.withTradeSubType(subType);
        }
        return settings;
    }

    /**
     * Same pattern as trading, for the quest list.
     */
    public static NpcJobSettings quests(NpcQuestSubType... subTypes) {
        NpcJobSettings settings = defaults().withJobType(NpcJobType.QUESTS);
        for (NpcQuestSubType subType : subTypes) {
            settings = settings.withQuestSubType(subType);
        }
        return settings;
    }

    /**
     * Takes a single sub-type; more can be appended afterwards with withFarmSubType.
     */
    public static NpcJobSettings farming(NpcFarmSubType subType) {
        return defaults().withFarmSubType(subType);
    }

    public static NpcJobSettings dialog(NpcDialog dialog) {
        return defaults().withDialog(dialog);
    }

    /**
     * List of pick weights for the sub-type list of the current job type, or
     * empty when the job type has no sub-types (NONE, DIALOG).
     * Each entry is the sub-type's {@code weightPercent}.
     * Returned list is parallel to {@link #tradeSubTypes()}/{@link #farmSubTypes()}/
     * {@link #questSubTypes()} so the picked index maps back to the right entry.
     */
    public List<Integer> liveSubTypeWeights() {
        // Only the list matching jobType is read, so entries kept for other jobs never enter the
        // roll.
        return switch (jobType) {
            case NONE, DIALOG -> List.of();
            case TRADING -> tradeSubTypes.stream().map(NpcTradeSubType::weightPercent).toList();
            case QUESTS -> questSubTypes.stream().map(NpcQuestSubType::weightPercent).toList();
            case FARMING -> farmSubTypes.stream().map(NpcFarmSubType::weightPercent).toList();
        };
    }

    /**
     * Weighted random pick over a {@link #liveSubTypeWeights} list. Returns the
     * picked index, or {@code -1} if the list is empty or weights sum to zero.
     */
    public static int rollSubTypeIndex(List<Integer> weights, RandomSource random) {
        // Summing first lets the roll span exactly the total; with weights [30, 70] it falls in
        // 0..99.
        int total = 0;
        for (int w : weights) total += w;
        // An empty list or all-zero weights give a total of 0, and nextInt needs a positive bound,
        // so this returns -1 before calling it.
        if (total <= 0) return -1;
        int roll = random.nextInt(total);
        // Subtracting each weight until the roll goes negative maps it to an index. Roll 29 gives
        // 29-30=-1, so index 0; roll 45 gives 15, then -55, so index 1. Index 0 therefore covers
        // 30 of the 100 values.
        for (int i = 0; i < weights.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return i;
        }
        return -1;
    }

    /** Returns true when the job settings are internally consistent. */
    public boolean isValid() {
        if (jobType == null) {
            return false;
        }
        // Both durations must lie in 0..1000 inclusive; zero passes.
        if (blockAllSeconds < 0 || blockAllSeconds > 1000) {
            return false;
        }
        if (blockAttackerSeconds < 0 || blockAttackerSeconds > 1000) {
            return false;
        }
        // An empty string is accepted; any other value must parse as an Identifier.
        if (!isValidSoundId(tradeSuccessSound) || !isValidSoundId(tradeFailSound) || !isValidSoundId(questCompleteSound)) {
            return false;
        }
        if (dialog == null || !dialog.isValid()) {
            return false;
        }
        // At most 25 entries per list, checked before the per-entry loops.
        if (tradeSubTypes.size() > 25 || questSubTypes.size() > 25 || farmSubTypes.size() > 25) {
            return false;
        }
        // Trade and farm weights are summed while each entry is validated; quest entries are only
        // checked one by one, with no total.
        int tradeWeightSum = 0;
        for (NpcTradeSubType subType : tradeSubTypes) {
            if (!subType.isValid()) {
                return false;
            }
            tradeWeightSum += subType.weightPercent();
        }
        for (NpcQuestSubType subType : questSubTypes) {
            if (!subType.isValid()) {
                return false;
            }
        }
        int farmWeightSum = 0;
        for (NpcFarmSubType subType : farmSubTypes) {
            if (!subType.isValid()) {
                return false;
            }
            farmWeightSum += subType.weightPercent();
        }
        // A non-empty trade or farm list must total exactly 100, so [30, 70] passes and [30, 60]
        // fails; an empty list skips the check.
        if (!tradeSubTypes.isEmpty() && tradeWeightSum != 100) {
            return false;
        }
        if (!farmSubTypes.isEmpty() && farmWeightSum != 100) {
            return false;
        }
        return true;
    }

    private static boolean isValidSoundId(String soundId) {
        // Null fails and empty passes; any other text must be accepted by Identifier.tryParse.
        return soundId != null && (soundId.isEmpty() || Identifier.tryParse(soundId) != null);
    }
}
