/*
 * Holds an NPC's environment and lifecycle flags as an immutable record and moves it between data
 * files and the network. CODEC reads one flat map in which every key is optional, filling each
 * absent key with the same value defaults() uses, so an empty map decodes to the defaults.
 * STREAM_CODEC writes the eighteen components in declaration order as a fixed binary layout and
 * hands the two nested settings records to their own stream codecs. Each with-method returns a
 * copy with one component replaced. isValid checks the ranges that neither codec enforces.
 */
package net.syredor.luna_npc.api;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Behavioral traits control low-level environmental and lifecycle behavior.
 */
public record NpcTraitsSettings(
    String npcType,
    boolean canDrown,
    boolean canSwim,
    boolean burnInDaylight,
    boolean avoidWater,
    boolean avoidLava,
    boolean avoidLight,
    int avoidLightLevel,
    boolean avoidNight,
    int avoidNightLevel,
    boolean emergencySeek,
    boolean canOpenDoors,
    boolean canBreakDoors,
    boolean takeFallDamage,
    boolean projectileImmune,
    boolean fireImmune,
    NpcReactionSettings reaction,
    NpcRegenSettings regen
) {

    /**
     * The two npcType values this class produces itself, with TYPE_ALIVE as the default in both
     * the codec and defaults(). isValid accepts whatever NpcValidation.NPC_TYPES contains, not
     * just these two constants.
     */
    public static final String TYPE_ALIVE = "alive";
    public static final String TYPE_CREATURE = "creature";

    // The fields are split into two map codecs that are joined with Codec.mapPair
    // Each codec is a MapCodec<T> so it can be combined directly by Codec.mapPair
    private record Head(String npcType, boolean canDrown, boolean canSwim,
                        boolean burnInDaylight, boolean avoidWater, boolean avoidLava,
                        boolean avoidLight, int avoidLightLevel, boolean avoidNight, int avoidNightLevel) {}
    /**
     * RecordCodecBuilder's group accepts at most sixteen fields and the record has eighteen, so
     * Head takes the first ten and Tail the last eight. Both must stay in component order, because
     * the xmap below rebuilds the record from them by position.
     */
    private record Tail(boolean emergencySeek, boolean canOpenDoors, boolean canBreakDoors,
                        boolean takeFallDamage, boolean projectileImmune, boolean fireImmune,
                        NpcReactionSettings reaction, NpcRegenSettings regen) {}

    /**
     * A missing key takes the listed default, so {"can_swim": false} decodes with every other
     * field at its defaults() value. Keys are snake_case and are separate from the component
     * names. Renaming a component leaves the file format unchanged, but renaming a key changes it.
     */
    private static final MapCodec<Head> HEAD_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("npc_type", TYPE_ALIVE).forGetter(Head::npcType),
        Codec.BOOL.optionalFieldOf("can_drown", true).forGetter(Head::canDrown),
        Codec.BOOL.optionalFieldOf("can_swim", true).forGetter(Head::canSwim),
        Codec.BOOL.optionalFieldOf("burn_in_daylight", false).forGetter(Head::burnInDaylight),
        Codec.BOOL.optionalFieldOf("avoid_water", false).forGetter(Head::avoidWater),
        Codec.BOOL.optionalFieldOf("avoid_lava", true).forGetter(Head::avoidLava),
        Codec.BOOL.optionalFieldOf("avoid_light", false).forGetter(Head::avoidLight),
        Codec.INT.optionalFieldOf("avoid_light_level", 5).forGetter(Head::avoidLightLevel),
        Codec.BOOL.optionalFieldOf("avoid_night", false).forGetter(Head::avoidNight),
        Codec.INT.optionalFieldOf("avoid_night_level", 5).forGetter(Head::avoidNightLevel)
    ).apply(i, Head::new));

    /**
     * An absent reaction or regen key falls back to that type's defaults(). A present one is
     * parsed whole by its own CODEC, which decides how keys missing inside it are handled.
     */
    private static final MapCodec<Tail> TAIL_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.BOOL.optionalFieldOf("emergency_seek", true).forGetter(Tail::emergencySeek),
        Codec.BOOL.optionalFieldOf("can_open_doors", false).forGetter(Tail::canOpenDoors),
        Codec.BOOL.optionalFieldOf("can_break_doors", false).forGetter(Tail::canBreakDoors),
        Codec.BOOL.optionalFieldOf("take_fall_damage", false).forGetter(Tail::takeFallDamage),
        Codec.BOOL.optionalFieldOf("projectile_immune", false).forGetter(Tail::projectileImmune),
        Codec.BOOL.optionalFieldOf("fire_immune", false).forGetter(Tail::fireImmune),
        NpcReactionSettings.CODEC.optionalFieldOf("reaction", NpcReactionSettings.defaults()).forGetter(Tail::reaction),
        NpcRegenSettings.CODEC.optionalFieldOf("regen", NpcRegenSettings.defaults()).forGetter(Tail::regen)
    ).apply(i, Tail::new));

    /**
     * mapPair reads both halves from the same map, so the serialized form is one flat object with
     * all eighteen keys, not two nested objects. The final .codec() turns the combined MapCodec
     * into a plain Codec that can be used as a field value.
     */
    public static final Codec<NpcTraitsSettings> CODEC = Codec.mapPair(HEAD_CODEC, TAIL_CODEC).xmap(
        pair -> {
            // Decoding direction: the pair from the two map codecs is flattened back into the
            // record, with arguments in exactly the component order.
            Head h = pair.getFirst();
            Tail t = pair.getSecond();
            return new NpcTraitsSettings(
                h.npcType(), h.canDrown(), h.canSwim(),
                h.burnInDaylight(), h.avoidWater(), h.avoidLava(),
                h.avoidLight(), h.avoidLightLevel(), h.avoidNight(), h.avoidNightLevel(),
                t.emergencySeek(), t.canOpenDoors(), t.canBreakDoors(),
                t.takeFallDamage(), t.projectileImmune(), t.fireImmune(),
                t.reaction(), t.regen()
            );
        },
        s -> Pair.of(
            new Head(s.npcType(), s.canDrown(), s.canSwim(),
                     s.burnInDaylight(), s.avoidWater(), s.avoidLava(),
                     s.avoidLight(), s.avoidLightLevel(), s.avoidNight(), s.avoidNightLevel()),
            new Tail(s.emergencySeek(), s.canOpenDoors(), s.canBreakDoors(),
                     s.takeFallDamage(), s.projectileImmune(), s.fireImmune(),
                     s.reaction(), s.regen())
        )
    ).codec();

    /**
     * The encoder and decoder must list the fields in the same order. The decoder relies on Java
     * evaluating constructor arguments left to right, so each decode call takes the next value
     * from the buffer. Adding or reordering a component changes the wire layout, so both lambdas
     * must change together.
     */
    public static final StreamCodec<ByteBuf, NpcTraitsSettings> STREAM_CODEC = StreamCodec.of(
        (buf, s) -> {
            // The type string goes first as a length-prefixed UTF-8 string, and each boolean after
            // it takes one byte.
            ByteBufCodecs.STRING_UTF8.encode(buf, s.npcType());
            ByteBufCodecs.BOOL.encode(buf, s.canDrown());
            ByteBufCodecs.BOOL.encode(buf, s.canSwim());
            ByteBufCodecs.BOOL.encode(buf, s.burnInDaylight());
            ByteBufCodecs.BOOL.encode(buf, s.avoidWater());
            ByteBufCodecs.BOOL.encode(buf, s.avoidLava());
            ByteBufCodecs.BOOL.encode(buf, s.avoidLight());
            // The light and night levels are sent as VarInts, so values 0 to 15 cost one byte
            // each. A negative value, which isValid rejects, is still encoded and takes five
            // bytes.
            ByteBufCodecs.VAR_INT.encode(buf, s.avoidLightLevel());
            ByteBufCodecs.BOOL.encode(buf, s.avoidNight());
            ByteBufCodecs.VAR_INT.encode(buf, s.avoidNightLevel());
            ByteBufCodecs.BOOL.encode(buf, s.emergencySeek());
            ByteBufCodecs.BOOL.encode(buf, s.canOpenDoors());
            ByteBufCodecs.BOOL.encode(buf, s.canBreakDoors());
            ByteBufCodecs.BOOL.encode(buf, s.takeFallDamage());
            ByteBufCodecs.BOOL.encode(buf, s.projectileImmune());
            ByteBufCodecs.BOOL.encode(buf, s.fireImmune());
            // The nested records are written last, each by its own stream codec, and are read back
            // at the same position at the end of the constructor call.
            NpcReactionSettings.STREAM_CODEC.encode(buf, s.reaction());
            NpcRegenSettings.STREAM_CODEC.encode(buf, s.regen());
        },
        buf -> new NpcTraitsSettings(
            ByteBufCodecs.STRING_UTF8.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf),
            NpcReactionSettings.STREAM_CODEC.decode(buf),
            NpcRegenSettings.STREAM_CODEC.decode(buf)
        )
    );

    /**
     * True when any light- or time-based hazard is set: burning in daylight, avoiding light or
     * avoiding night. avoidWater and avoidLava do not count, and the level fields are not read, so
     * avoidLight with avoidLightLevel 0 still gives true.
     */
    public boolean hasAvoidanceCondition() {
        return burnInDaylight || avoidLight || avoidNight;
    }

    /**
     * Either flag is enough: with canOpenDoors false and canBreakDoors true, this still returns
     * true.
     */
    public boolean canTraverseDoors() {
        return canOpenDoors || canBreakDoors;
    }

    /**
     * These arguments match the codec defaults one for one, so decoding an empty map gives the
     * same component values. Change both places together.
     */
    public static NpcTraitsSettings defaults() {
        return new NpcTraitsSettings(
            TYPE_ALIVE, true, true, false, false, true,
            false, 5, false, 5, true, false, false,
            false, false, false, NpcReactionSettings.defaults(), NpcRegenSettings.defaults()
        );
    }

    // Copy-on-write helpers

    public NpcTraitsSettings withNpcType(String v) {
        // Each with-method builds a whole new record with one argument replaced and leaves this
        // instance untouched. Arguments are positional and many are boolean, so a value placed in
        // the wrong slot still compiles. Adding a component means updating every helper, both
        // codecs, Head or Tail, and defaults().
        return new NpcTraitsSettings(
            v, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    /**
     * Shortcut for withNpcType(TYPE_CREATURE). It returns a new record, and the receiver keeps its
     * own type.
     */
    public NpcTraitsSettings asCreature() {
        return withNpcType(TYPE_CREATURE);
    }

    public NpcTraitsSettings asAlive() {
        return withNpcType(TYPE_ALIVE);
    }

    public NpcTraitsSettings withCanSwim(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, v, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withAvoidLava(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, v,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withAvoidWater(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, v, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withBurnInDaylight(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, v, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withCanDrown(boolean v) {
        return new NpcTraitsSettings(
            npcType, v, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withAvoidLight(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            v, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    /**
     * The value is not clamped: withAvoidLightLevel(20) stores 20, and only isValid reports it as
     * out of range.
     */
    public NpcTraitsSettings withAvoidLightLevel(int v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, v, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withAvoidNight(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, v, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    /**
     * Like the light level, the value is stored as given and checked only by isValid.
     */
    public NpcTraitsSettings withAvoidNightLevel(int v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, v,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withEmergencySeek(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            v, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withCanOpenDoors(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, v, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withCanBreakDoors(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, v,
            takeFallDamage, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withTakeFallDamage(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            v, projectileImmune, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withProjectileImmune(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, v, fireImmune, reaction, regen
        );
    }

    public NpcTraitsSettings withFireImmune(boolean v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, v, reaction, regen
        );
    }

    /**
     * The nested settings are replaced as a whole. To change one of their fields, build a modified
     * copy of reaction() first and pass it here.
     */
    public NpcTraitsSettings withReaction(NpcReactionSettings v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, v, regen
        );
    }

    public NpcTraitsSettings withRegen(NpcRegenSettings v) {
        return new NpcTraitsSettings(
            npcType, canDrown, canSwim, burnInDaylight, avoidWater, avoidLava,
            avoidLight, avoidLightLevel, avoidNight, avoidNightLevel,
            emergencySeek, canOpenDoors, canBreakDoors,
            takeFallDamage, projectileImmune, fireImmune, reaction, v
        );
    }

    /**
     * Every condition must hold. npcType must be in NpcValidation.NPC_TYPES, both levels must lie
     * in the light range 0 to 15 inclusive, and both nested records must pass their own isValid.
     * For example, avoidLightLevel 15 passes and 16 fails. The boolean flags are never checked,
     * and a level is checked even when its avoid flag is off.
     */
    public boolean isValid() {
        return NpcValidation.NPC_TYPES.contains(npcType)
            && avoidLightLevel >= 0 && avoidLightLevel <= 15
            && avoidNightLevel >= 0 && avoidNightLevel <= 15
            && reaction.isValid()
            && regen.isValid();
    }

}
