/*
 * Holds one NPC's bodyguard job settings as an immutable record, with two encodings and copy-with
 * helpers. The map codec fills absent keys with the same values that defaults() uses. The network
 * codec writes every field in a fixed order. The with-methods return a changed copy, and two of
 * them also switch the source. isValid bounds-checks the numbers, and protectsNobody flags a
 * targets-sourced guard with nothing to protect.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * An NPC's bodyguard job settings: whom it protects (or the hire offer), how it follows, defends, retreats and
 * what it does when it gives up.
 */
public record NpcBodyguardSettings(
        NpcBodyguardSource source,
        NpcProtectTargets protect,
        NpcBodyguardHire hire,
        int range,
        int stayRadius,
        int walkWithin,
        int teleportDistance,
        int defenseSeconds,
        boolean assistAttacks,
        boolean retreat,
        int retreatDistance,
        boolean friendlyFire,
        boolean keepAfterDeath,
        NpcGiveUpAction giveUp) {

    /**
     * Every key is optional, and each fallback equals the argument in the same position of
     * defaults(). A missing "range" decodes to 24 and a missing "give_up" to STAY, so an empty
     * object decodes to defaults(). Change a default here and in defaults() together.
     */
    public static final Codec<NpcBodyguardSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            NpcBodyguardSource.CODEC.optionalFieldOf("source", NpcBodyguardSource.TARGETS).forGetter(NpcBodyguardSettings::source),
            NpcProtectTargets.CODEC.optionalFieldOf("protect", NpcProtectTargets.none()).forGetter(NpcBodyguardSettings::protect),
            NpcBodyguardHire.CODEC.optionalFieldOf("hire", NpcBodyguardHire.defaults()).forGetter(NpcBodyguardSettings::hire),
            Codec.INT.optionalFieldOf("range", 24).forGetter(NpcBodyguardSettings::range),
            Codec.INT.optionalFieldOf("stay_radius", 3).forGetter(NpcBodyguardSettings::stayRadius),
            Codec.INT.optionalFieldOf("walk_within", 5).forGetter(NpcBodyguardSettings::walkWithin),
            Codec.INT.optionalFieldOf("teleport_distance", 0).forGetter(NpcBodyguardSettings::teleportDistance),
            Codec.INT.optionalFieldOf("defense_seconds", 0).forGetter(NpcBodyguardSettings::defenseSeconds),
            Codec.BOOL.optionalFieldOf("assist_attacks", false).forGetter(NpcBodyguardSettings::assistAttacks),
            Codec.BOOL.optionalFieldOf("retreat", true).forGetter(NpcBodyguardSettings::retreat),
            Codec.INT.optionalFieldOf("retreat_distance", 16).forGetter(NpcBodyguardSettings::retreatDistance),
            Codec.BOOL.optionalFieldOf("friendly_fire", true).forGetter(NpcBodyguardSettings::friendlyFire),
            Codec.BOOL.optionalFieldOf("keep_after_death", true).forGetter(NpcBodyguardSettings::keepAfterDeath),
            NpcGiveUpAction.CODEC.optionalFieldOf("give_up", NpcGiveUpAction.STAY).forGetter(NpcBodyguardSettings::giveUp)
    ).apply(i, NpcBodyguardSettings::new));

    /**
     * Has no keys and no defaults, so the decoder must read exactly the sequence the encoder
     * wrote: the three nested codecs, then ints and flags in record order.
     */
    public static final StreamCodec<ByteBuf, NpcBodyguardSettings> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // The write order below must match the argument order of the decoding lambda;
                // adding or moving a field means editing both sides the same way.
                NpcBodyguardSource.STREAM_CODEC.encode(buf, s.source());
                NpcProtectTargets.STREAM_CODEC.encode(buf, s.protect());
                NpcBodyguardHire.STREAM_CODEC.encode(buf, s.hire());
                // Ints are sent as var-ints, so small values such as range 24 take one byte.
                ByteBufCodecs.VAR_INT.encode(buf, s.range());
                ByteBufCodecs.VAR_INT.encode(buf, s.stayRadius());
                ByteBufCodecs.VAR_INT.encode(buf, s.walkWithin());
                ByteBufCodecs.VAR_INT.encode(buf, s.teleportDistance());
                ByteBufCodecs.VAR_INT.encode(buf, s.defenseSeconds());
                // Booleans are interleaved with ints in record order rather than grouped, which
                // the decoder mirrors.
                ByteBufCodecs.BOOL.encode(buf, s.assistAttacks());
                ByteBufCodecs.BOOL.encode(buf, s.retreat());
                ByteBufCodecs.VAR_INT.encode(buf, s.retreatDistance());
                ByteBufCodecs.BOOL.encode(buf, s.friendlyFire());
                ByteBufCodecs.BOOL.encode(buf, s.keepAfterDeath());
                // The give-up action is last; the decoder reads it as the final constructor
                // argument.
                NpcGiveUpAction.STREAM_CODEC.encode(buf, s.giveUp());
            },
            buf -> new NpcBodyguardSettings(
                    NpcBodyguardSource.STREAM_CODEC.decode(buf),
                    NpcProtectTargets.STREAM_CODEC.decode(buf),
                    NpcBodyguardHire.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    NpcGiveUpAction.STREAM_CODEC.decode(buf)
            )
    );

    /**
     * Same values as the codec fallbacks; the numbers all sit inside the bounds that isValid
     * checks.
     */
    public static NpcBodyguardSettings defaults() {
        // Starts with the targets source and no targets, so protectsNobody() is true for a bare
        // default until targets or a hire are set.
        return new NpcBodyguardSettings(NpcBodyguardSource.TARGETS, NpcProtectTargets.none(),
                NpcBodyguardHire.defaults(), 24, 3, 5, 0, 0, false, true, 16, true, true,
                NpcGiveUpAction.STAY);
    }

    /** Bodyguard of the given targets, defaults everywhere else. */
    public static NpcBodyguardSettings protecting(NpcProtectTargets protect) {
        // Goes through withProtect, which also forces the source to TARGETS.
        return defaults().withProtect(protect);
    }

    /** Bodyguard hired with the given offer, defaults everywhere else. */
    public static NpcBodyguardSettings forHire(NpcBodyguardHire hire) {
        // Goes through withHire, which also forces the source to HIRE; the empty protect list is
        // kept but no longer counts for protectsNobody().
        return defaults().withHire(hire);
    }

    /**
     * Replaces the targets and forces the source to TARGETS, keeping the current hire offer so
     * switching back with withSource restores it.
     */
    public NpcBodyguardSettings withProtect(NpcProtectTargets newProtect) {
        return new NpcBodyguardSettings(NpcBodyguardSource.TARGETS, newProtect, hire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Replaces the hire offer and forces the source to HIRE, keeping the current targets.
     */
    public NpcBodyguardSettings withHire(NpcBodyguardHire newHire) {
        return new NpcBodyguardSettings(NpcBodyguardSource.HIRE, protect, newHire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Flips only the source; both the targets and the hire offer are carried over unchanged.
     */
    public NpcBodyguardSettings withSource(NpcBodyguardSource newSource) {
        return new NpcBodyguardSettings(newSource, protect, hire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Sets the three follow distances together without range checks; out-of-range values are only
     * caught by isValid().
     */
    public NpcBodyguardSettings withFollow(int newRange, int newStayRadius, int newWalkWithin) {
        return new NpcBodyguardSettings(source, protect, hire, newRange, newStayRadius, newWalkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * No bounds check here; isValid accepts 0 to 256.
     */
    public NpcBodyguardSettings withTeleport(int newTeleportDistance) {
        return new NpcBodyguardSettings(source, protect, hire, range, stayRadius, walkWithin,
                newTeleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Changes the defense seconds and the assist flag together; isValid limits the seconds to 0 to
     * 60.
     */
    public NpcBodyguardSettings withDefense(int newDefenseSeconds, boolean newAssistAttacks) {
        return new NpcBodyguardSettings(source, protect, hire, range, stayRadius, walkWithin,
                teleportDistance, newDefenseSeconds, newAssistAttacks, retreat, retreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Sets the flag and the distance together; the distance is still bounded 1 to 128 by isValid
     * even when the flag is false.
     */
    public NpcBodyguardSettings withRetreat(boolean newRetreat, int newRetreatDistance) {
        return new NpcBodyguardSettings(source, protect, hire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, newRetreat, newRetreatDistance, friendlyFire, keepAfterDeath, giveUp);
    }

    /** Whether what the bodyguard guards may hurt it. */
    public NpcBodyguardSettings withFriendlyFire(boolean newFriendlyFire) {
        // Only this one field changes; the rest are copied across.
        return new NpcBodyguardSettings(source, protect, hire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, newFriendlyFire, keepAfterDeath, giveUp);
    }

    /**
     * Groups keepAfterDeath with the give-up action so both are set in one copy.
     */
    public NpcBodyguardSettings withGivingUp(boolean newKeepAfterDeath, NpcGiveUpAction newGiveUp) {
        return new NpcBodyguardSettings(source, protect, hire, range, stayRadius, walkWithin,
                teleportDistance, defenseSeconds, assistAttacks, retreat, retreatDistance, friendlyFire, newKeepAfterDeath, newGiveUp);
    }

    /** True when the targets source is used but there is nobody to protect. */
    public boolean protectsNobody() {
        // With source HIRE this is false even when protect is empty, since the targets are then
        // ignored.
        return source == NpcBodyguardSource.TARGETS && protect.isEmpty();
    }

    /**
     * The null checks come before protect.isValid() and hire.isValid(), so the && short-circuit
     * avoids calling them on null. Booleans are not checked. Example: range 0 or stayRadius 17
     * fails; teleportDistance 0 and defenseSeconds 0 pass, since both lower bounds are inclusive
     * zero.
     */
    public boolean isValid() {
        return source != null && giveUp != null && protect != null && protect.isValid() && hire != null && hire.isValid()
                && range >= 1 && range <= 128 && stayRadius >= 1 && stayRadius <= 16
                && walkWithin >= 1 && walkWithin <= 25 && teleportDistance >= 0 && teleportDistance <= 256
                && defenseSeconds >= 0 && defenseSeconds <= 60 && retreatDistance >= 1 && retreatDistance <= 128;
    }
}
