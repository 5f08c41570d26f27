/*
 * Stores an NPC's combat stance as a string mode plus a flee duration and distance, and turns the
 * mode into the behaviour flags that callers query. The compact constructor normalises the mode
 * whether it comes from saved data, the network or a with-method, so each instance holds one of
 * the four ids in MODES.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Persisted combat-stance settings for one {@link NpcDefinition}.
 *
 * <p>{@code mode} is sanitized to one of the four known string ids on construction; the old ids
 * "attack", "ignore" and "flee" are mapped, anything else falls back to aggressive.
 */
public record NpcReactionSettings(String mode, int fleeSeconds, int fleeDistance) {
    public static final String AGGRESSIVE = "aggressive";
    public static final String DEFENSIVE = "defensive";
    public static final String PASSIVE = "passive";
    public static final String FEARFUL = "fearful";

    public static final List<String> MODES = List.of(AGGRESSIVE, DEFENSIVE, PASSIVE, FEARFUL);

    public NpcReactionSettings {
        // Null is switched as the empty string and, like any unknown id, lands in default; for
        // example "flee" becomes fearful and "guard" becomes aggressive.
        mode = switch (mode == null ? "" : mode) {
            case AGGRESSIVE, DEFENSIVE, PASSIVE, FEARFUL -> mode;
            case "attack" -> AGGRESSIVE;
            case "flee" -> FEARFUL;
            case "ignore" -> PASSIVE;
            default -> AGGRESSIVE;
        };
    }

    /** Hunts enemies nearby. */
    public boolean huntsEnemies() {
        return AGGRESSIVE.equals(mode);
    }

    /** Assists a mate (true in aggressive and defensive). */
    public boolean defendsMates() {
        return AGGRESSIVE.equals(mode) || DEFENSIVE.equals(mode);
    }

    /** Strikes back at its own attacker. */
    public boolean fightsBack() {
        // Passive fights back but neither hunts nor defends mates. Fearful is the only mode that
        // fights back in no case and the only one where flees() is true.
        return !FEARFUL.equals(mode);
    }

    /** Retreats instead of fighting. */
    public boolean flees() {
        return FEARFUL.equals(mode);
    }

    /**
     * The defaults 15 and 10 match defaults(), so missing keys read like a fresh setting; an
     * unknown mode string is accepted here and then corrected by the constructor.
     */
    public static final Codec<NpcReactionSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("mode", AGGRESSIVE).forGetter(NpcReactionSettings::mode),
            Codec.INT.optionalFieldOf("flee_seconds", 15).forGetter(NpcReactionSettings::fleeSeconds),
            Codec.INT.optionalFieldOf("flee_distance", 10).forGetter(NpcReactionSettings::fleeDistance)
    ).apply(i, NpcReactionSettings::new));

    /**
     * Mode is sent as UTF-8 text and the two numbers as VarInts; decoding calls the constructor,
     * so a received legacy id is normalised as well.
     */
    public static final StreamCodec<ByteBuf, NpcReactionSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcReactionSettings::mode,
            ByteBufCodecs.VAR_INT, NpcReactionSettings::fleeSeconds,
            ByteBufCodecs.VAR_INT, NpcReactionSettings::fleeDistance,
            NpcReactionSettings::new
    );

    public static NpcReactionSettings defaults() {
        return new NpcReactionSettings(AGGRESSIVE, 15, 10);
    }

    public NpcReactionSettings withMode(String mode) {
        return new NpcReactionSettings(mode, fleeSeconds, fleeDistance);
    }

    public NpcReactionSettings withMode(ReactionMode mode) {
        return withMode(mode.id());
    }

    public NpcReactionSettings withFleeSeconds(int fleeSeconds) {
        return new NpcReactionSettings(mode, fleeSeconds, fleeDistance);
    }

    public NpcReactionSettings withFleeDistance(int fleeDistance) {
        return new NpcReactionSettings(mode, fleeSeconds, fleeDistance);
    }

    public boolean isValid() {
        // Because the constructor keeps mode inside MODES, the result depends on the bounds:
        // fleeSeconds 1 to 1000 and fleeDistance 1 to 64. For example (passive, 0, 10) fails and
        // (fearful, 15, 64) passes.
        return MODES.contains(mode) && fleeSeconds >= 1 && fleeSeconds <= 1000
                && fleeDistance >= 1 && fleeDistance <= 64;
    }
}
