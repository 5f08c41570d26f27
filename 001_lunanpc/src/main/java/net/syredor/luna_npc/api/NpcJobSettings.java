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

/** The settings of an NPC's optional job — a job type plus its per-type options. */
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
    NpcDialog dialog,
    List<NpcPatrolSubType> patrolSubTypes,
    NpcBodyguardSettings bodyguard) {
  /** The default blocking duration, in seconds. */
  private static final int DEFAULT_BLOCK_SECONDS = 10;

  /**
   * The element stream codecs wrapped as length-prefixed lists, built once and shared by the
   * encoder and decoder.
   */
  private static final StreamCodec<ByteBuf, List<NpcTradeSubType>> TRADE_SUB_TYPES = NpcTradeSubType.STREAM_CODEC.apply(
      ByteBufCodecs.list());
  private static final StreamCodec<ByteBuf, List<NpcQuestSubType>> QUEST_SUB_TYPES = NpcQuestSubType.STREAM_CODEC.apply(
      ByteBufCodecs.list());
  private static final StreamCodec<ByteBuf, List<NpcFarmSubType>> FARM_SUB_TYPES = NpcFarmSubType.STREAM_CODEC.apply(
      ByteBufCodecs.list());
  private static final StreamCodec<ByteBuf, List<NpcPatrolSubType>> PATROL_SUB_TYPES = NpcPatrolSubType.STREAM_CODEC.apply(ByteBufCodecs.list());

  /** The codec for persisting the settings. */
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
      NpcDialog.CODEC.optionalFieldOf("dialog", NpcDialog.defaults()).forGetter(NpcJobSettings::dialog),
      NpcPatrolSubType.CODEC.listOf().optionalFieldOf("patrol_sub_types", List.of()).forGetter(NpcJobSettings::patrolSubTypes),
      NpcBodyguardSettings.CODEC.optionalFieldOf("bodyguard", NpcBodyguardSettings.defaults()).forGetter(NpcJobSettings::bodyguard))
      .apply(instance, NpcJobSettings::new));

  /** The stream codec for syncing the settings. */
  public static final StreamCodec<ByteBuf, NpcJobSettings> STREAM_CODEC = StreamCodec.of(
      (buf, value) -> {
        // The stream is positional with no field tags. This write order must match the decoder's
        // argument order exactly, or every field after the first mismatch is read from the wrong
        // bytes.
        NpcJobType.STREAM_CODEC.encode(buf, value.jobType());
        ByteBufCodecs.BOOL.encode(buf, value.blockOnAnyHit());
        // VAR_INT keeps small durations short, e.g. the default 10 takes one byte.
        ByteBufCodecs.VAR_INT.encode(buf, value.blockAllSeconds());
        ByteBufCodecs.BOOL.encode(buf, value.blockAttacker());
        ByteBufCodecs.VAR_INT.encode(buf, value.blockAttackerSeconds());
        TRADE_SUB_TYPES.encode(buf, value.tradeSubTypes());
        QUEST_SUB_TYPES.encode(buf, value.questSubTypes());
        FARM_SUB_TYPES.encode(buf, value.farmSubTypes());
        ByteBufCodecs.BOOL.encode(buf, value.offerAllQuests());
        ByteBufCodecs.STRING_UTF8.encode(buf, value.tradeSuccessSound());
        ByteBufCodecs.STRING_UTF8.encode(buf, value.tradeFailSound());
        ByteBufCodecs.STRING_UTF8.encode(buf, value.questCompleteSound());
        NpcDialog.STREAM_CODEC.encode(buf, value.dialog());
        PATROL_SUB_TYPES.encode(buf, value.patrolSubTypes());
        NpcBodyguardSettings.STREAM_CODEC.encode(buf, value.bodyguard());
      }, buf -> new NpcJobSettings(
          NpcJobType.STREAM_CODEC.decode(buf),
          ByteBufCodecs.BOOL.decode(buf),
          ByteBufCodecs.VAR_INT.decode(buf),
          ByteBufCodecs.BOOL.decode(buf),
          ByteBufCodecs.VAR_INT.decode(buf),
          TRADE_SUB_TYPES.decode(buf),
          QUEST_SUB_TYPES.decode(buf),
          FARM_SUB_TYPES.decode(buf),
          ByteBufCodecs.BOOL.decode(buf),
          ByteBufCodecs.STRING_UTF8.decode(buf),
          ByteBufCodecs.STRING_UTF8.decode(buf),
          ByteBufCodecs.STRING_UTF8.decode(buf),
          NpcDialog.STREAM_CODEC.decode(buf),
          PATROL_SUB_TYPES.decode(buf),
          NpcBodyguardSettings.STREAM_CODEC.decode(buf)));

  /**
   * Makes the lists unmodifiable and detached from the caller's lists. List.copyOf throws on a
   * null list or a null element, so such settings can't be built.
   */
  public NpcJobSettings {
    tradeSubTypes = List.copyOf(tradeSubTypes);
    questSubTypes = List.copyOf(questSubTypes);
    farmSubTypes = List.copyOf(farmSubTypes);
    patrolSubTypes = List.copyOf(patrolSubTypes);
  }

  /** @return             the defaults: no job, both blockings switched off with 10-second
   *                      durations preset. */
  public static NpcJobSettings defaults() {
    // The dialog and bodyguard fields hold their own defaults rather than null, so isValid's null
    // checks pass on these.
    return new NpcJobSettings(NpcJobType.NONE, false, DEFAULT_BLOCK_SECONDS, false, DEFAULT_BLOCK_SECONDS,
        List.of(), List.of(), List.of(), false, "", "", "", NpcDialog.defaults(), List.of(),
        NpcBodyguardSettings.defaults());
  }

  /**
   * @param type          the new job type
   * @return              a copy with the job type replaced
   */
  public NpcJobSettings withJobType(final NpcJobType type) {
    return new NpcJobSettings(type,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param seconds       the blocking duration in seconds, or 0 or less to disable the blocking
   * @return              a copy with the any-hit blocking toggled
   */
  public NpcJobSettings withBlockOnAnyHit(final int seconds) {
    // A duration of 0 or less only switches the blocking off and keeps the previous duration. For
    // example, withBlockOnAnyHit(0) on the defaults leaves blockAllSeconds at 10, while
    // withBlockOnAnyHit(30) sets it to 30 and enables it.
    return new NpcJobSettings(this.jobType,
        seconds > 0, seconds > 0 ? seconds : this.blockAllSeconds, this.blockAttacker,
        this.blockAttackerSeconds, this.tradeSubTypes, this.questSubTypes, this.farmSubTypes,
        this.offerAllQuests, this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound,
        this.dialog, this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param seconds       the blocking duration in seconds, or 0 or less to disable the blocking
   * @return              a copy with the block-attacker toggled
   */
  public NpcJobSettings withBlockAttacker(final int seconds) {
    // Same rule as withBlockOnAnyHit: a duration of 0 or less disables the blocking but keeps
    // blockAttackerSeconds unchanged.
    return new NpcJobSettings(this.jobType,
        this.blockOnAnyHit, this.blockAllSeconds, seconds > 0, seconds > 0
        ? seconds : this.blockAttackerSeconds, this.tradeSubTypes, this.questSubTypes,
        this.farmSubTypes, this.offerAllQuests, this.tradeSuccessSound, this.tradeFailSound,
        this.questCompleteSound, this.dialog, this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param subType       the trade sub-type to append
   * @return              a copy with the trade sub-type appended, switching the job to trading
   */
  public NpcJobSettings withTradeSubType(final NpcTradeSubType subType) {
    // Copied into a mutable list because the record's own list is unmodifiable; the constructor
    // makes it unmodifiable again.
    final List<NpcTradeSubType> subTypes = new ArrayList<>(this.tradeSubTypes);
    subTypes.add(subType);

    // Forces the job type to TRADING whatever it was. The other jobs' sub-type lists are carried
    // over, not cleared, and isValid still checks them.
    return new NpcJobSettings(NpcJobType.TRADING,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        subTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param subType       the quest sub-type to append
   * @return              a copy with the quest sub-type appended, switching the job to quests
   */
  public NpcJobSettings withQuestSubType(final NpcQuestSubType subType) {
    final List<NpcQuestSubType> subTypes = new ArrayList<>(this.questSubTypes);
    subTypes.add(subType);

    // Forces QUESTS; the other jobs' lists and settings are kept.
    return new NpcJobSettings(NpcJobType.QUESTS,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, subTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param subType       the farm sub-type to append
   * @return              a copy with the farm sub-type appended, switching the job to farming
   */
  public NpcJobSettings withFarmSubType(final NpcFarmSubType subType) {
    final List<NpcFarmSubType> subTypes = new ArrayList<>(this.farmSubTypes);
    subTypes.add(subType);

    // Forces FARMING; the other jobs' lists and settings are kept.
    return new NpcJobSettings(NpcJobType.FARMING,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, subTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param offerAll      whether all quests are offered
   * @return              a copy with the offer-all-quests flag set
   */
  public NpcJobSettings withOfferAllQuests(final boolean offerAll) {
    return new NpcJobSettings(this.jobType,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, offerAll,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param soundId       the sound played on a successful trade
   * @return              a copy with the success sound replaced
   */
  public NpcJobSettings withTradeSuccessSound(final String soundId) {
    return new NpcJobSettings(this.jobType,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        soundId, this.tradeFailSound, this.questCompleteSound, this.dialog, this.patrolSubTypes,
        this.bodyguard);
  }

  /**
   * @param soundId       the sound played on a failed trade
   * @return              a copy with the fail sound replaced
   */
  public NpcJobSettings withTradeFailSound(final String soundId) {
    return new NpcJobSettings(this.jobType,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, soundId, this.questCompleteSound, this.dialog, this.patrolSubTypes,
        this.bodyguard);
  }

  /**
   * @param soundId       the sound played on quest completion
   * @return              a copy with the quest-complete sound replaced
   */
  public NpcJobSettings withQuestCompleteSound(final String soundId) {
    return new NpcJobSettings(this.jobType,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, soundId, this.dialog, this.patrolSubTypes,
        this.bodyguard);
  }

  /**
   * @param newDialog     the dialog job to install
   * @return              a copy with the dialog job installed, switching the job type to dialog
   */
  public NpcJobSettings withDialog(final NpcDialog newDialog) {
    // Forces DIALOG and replaces any earlier dialog outright.
    return new NpcJobSettings(NpcJobType.DIALOG,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, newDialog,
        this.patrolSubTypes, this.bodyguard);
  }

  /**
   * @param subType       the patrol sub-type to append
   * @return              a copy with the patrol sub-type appended, switching the job to patrol
   */
  public NpcJobSettings withPatrolSubType(final NpcPatrolSubType subType) {
    final List<NpcPatrolSubType> subTypes = new ArrayList<>(this.patrolSubTypes);
    subTypes.add(subType);

    // Forces PATROL; the other jobs' lists and settings are kept.
    return new NpcJobSettings(NpcJobType.PATROL,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog, subTypes,
        this.bodyguard);
  }

  /**
   * @param settings      the bodyguard job configuration to install
   * @return              a copy with the job type switched to bodyguard and these settings
   */
  public NpcJobSettings withBodyguard(final NpcBodyguardSettings settings) {
    // Forces BODYGUARD and replaces the earlier bodyguard settings.
    return new NpcJobSettings(NpcJobType.BODYGUARD,
        this.blockOnAnyHit, this.blockAllSeconds, this.blockAttacker, this.blockAttackerSeconds,
        this.tradeSubTypes, this.questSubTypes, this.farmSubTypes, this.offerAllQuests,
        this.tradeSuccessSound, this.tradeFailSound, this.questCompleteSound, this.dialog,
        this.patrolSubTypes, settings);
  }

  /**
   * @param subTypes the trade sub-types to append in order
   * @return a trading-job copy carrying these sub-types
   */
  public static NpcJobSettings trading(final NpcTradeSubType... subTypes) {
    // The job type is set first so that a call with no sub-types still yields a TRADING job with
    // an empty list.
    NpcJobSettings settings = defaults().withJobType(NpcJobType.TRADING);
    for (final NpcTradeSubType subType : subTypes) {
      settings = settings.withTradeSubType(subType);
    }
    return settings;
  }

  /**
   * @param subTypes the quest sub-types to append in order
   * @return a quest-job copy carrying these sub-types
   */
  public static NpcJobSettings quests(final NpcQuestSubType... subTypes) {
    // Set first so that an empty argument list still yields a QUESTS job.
    NpcJobSettings settings = defaults().withJobType(NpcJobType.QUESTS);
    for (final NpcQuestSubType subType : subTypes) {
      settings = settings.withQuestSubType(subType);
    }
    return settings;
  }

  /**
   * @param subType the farm sub-type to carry
   * @return a farming-job copy carrying this sub-type
   */
  public static NpcJobSettings farming(final NpcFarmSubType subType) {
    // Only one sub-type is taken here; withFarmSubType itself switches the job to FARMING.
    return defaults().withFarmSubType(subType);
  }

  /**
   * @param dialog the dialog job to install
   * @return a dialog-job copy carrying this dialog
   */
  public static NpcJobSettings dialog(final NpcDialog dialog) {
    return defaults().withDialog(dialog);
  }

  /**
   * @param subTypes the patrol sub-types to append in order
   * @return a patrol-job copy carrying these sub-types
   */
  public static NpcJobSettings patrol(final NpcPatrolSubType... subTypes) {
    // Set first so that an empty argument list still yields a PATROL job.
    NpcJobSettings settings = defaults().withJobType(NpcJobType.PATROL);
    for (final NpcPatrolSubType subType : subTypes) {
      settings = settings.withPatrolSubType(subType);
    }
    return settings;
  }

  /**
   * @param settings the bodyguard job configuration to carry
   * @return a bodyguard-job copy carrying these settings
   */
  public static NpcJobSettings bodyguard(final NpcBodyguardSettings settings) {
    return defaults().withBodyguard(settings);
  }

  /**
   * The weights of the current job type's sub-types; empty for job types without sub-types.
   */
  public List<Integer> liveSubTypeWeights() {
    // Only the list belonging to the current job type counts. The lists of other job types are
    // ignored here even when they are non-empty.
    return switch (this.jobType) {
      case PATROL -> this.patrolSubTypes.stream().map(NpcPatrolSubType::weightPercent).toList();
      case TRADING -> this.tradeSubTypes.stream().map(NpcTradeSubType::weightPercent).toList();
      case QUESTS -> this.questSubTypes.stream().map(NpcQuestSubType::weightPercent).toList();
      case FARMING -> this.farmSubTypes.stream().map(NpcFarmSubType::weightPercent).toList();
      case NONE, DIALOG, BODYGUARD -> List.of();
    };
  }

  /**
   * Rolls a sub-type index, each index weighted by its entry in {@code weights}.
   *
   * @param weights the sub-type weights
   * @param random  the roll source
   * @return        the rolled index, or {@code -1} when the weights sum to zero or less
   */
  public static int rollSubTypeIndex(final List<Integer> weights, final RandomSource random) {
    int total = 0;
    for (final int weight : weights) {
      total += weight;
    }
    // An empty list, or weights that are all zero, gives a total of 0 and no roll.
    if (total <= 0) {
      return -1;
    }
    // Picks the first index at which the running subtraction goes negative. For example, weights
    // [20, 30, 50] give a total of 100; a roll of 35 leaves 15 after index 0 and -15 after index
    // 1, so index 1 is chosen. A zero weight is never chosen.
    int roll = random.nextInt(total);
    for (int index = 0; index < weights.size(); index++) {
      roll -= weights.get(index);
      if (roll < 0) {
        return index;
      }
    }
    // With non-negative weights this is never reached, because the roll is always below the total.
    return -1;
  }

  /**
   * @return whether these settings are safe to give a hosted NPC
   */
  public boolean isValid() {
    // The canonical constructor does no null checks, so a null job type can only be rejected here.
    if (this.jobType == null) {
      return false;
    }
    // Both durations must lie within 0 to 1000 inclusive, whether or not their blocking is
    // enabled.
    if (this.blockAllSeconds < 0 || this.blockAllSeconds > 1000
        || this.blockAttackerSeconds < 0 || this.blockAttackerSeconds > 1000) {
      return false;
    }
    // An empty sound id passes; any other value must parse as an identifier.
    if (!isValidSoundId(this.tradeSuccessSound)
        || !isValidSoundId(this.tradeFailSound)
        || !isValidSoundId(this.questCompleteSound)) {
      return false;
    }
    // A null dialog or bodyguard is checked before their own isValid is called.
    if (this.dialog == null || !this.dialog.isValid()) {
      return false;
    }
    if (this.bodyguard == null || !this.bodyguard.isValid()) {
      return false;
    }
    // Each sub-type list may hold at most 25 entries, including the lists of job types that aren't
    // active.
    if (this.tradeSubTypes.size() > 25
        || this.questSubTypes.size() > 25
        || this.farmSubTypes.size() > 25
        || this.patrolSubTypes.size() > 25) {
      return false;
    }
    // Each entry must be valid on its own before its weight is added.
    int tradeWeight = 0;
    for (final NpcTradeSubType subType : this.tradeSubTypes) {
      if (!subType.isValid()) {
        return false;
      }
      tradeWeight += subType.weightPercent();
    }
    for (final NpcQuestSubType subType : this.questSubTypes) {
      if (!subType.isValid()) {
        return false;
      }
    }
    int farmWeight = 0;
    for (final NpcFarmSubType subType : this.farmSubTypes) {
      if (!subType.isValid()) {
        return false;
      }
      farmWeight += subType.weightPercent();
    }
    int patrolWeight = 0;
    for (final NpcPatrolSubType subType : this.patrolSubTypes) {
      if (!subType.isValid()) {
        return false;
      }
      patrolWeight += subType.weightPercent();
    }
    // Quest weights are not summed; trade, farm and patrol weights must total 100 when present.
    return (this.tradeSubTypes.isEmpty() || tradeWeight == 100)
        && (this.farmSubTypes.isEmpty() || farmWeight == 100)
        && (this.patrolSubTypes.isEmpty() || patrolWeight == 100);
  }

  /** @return whether the id is blank or a parseable identifier */
  private static boolean isValidSoundId(final String soundId) {
    // Null is rejected, and an empty id passes without being parsed.
    return soundId != null && (soundId.isEmpty() || Identifier.tryParse(soundId) != null);
  }
}
