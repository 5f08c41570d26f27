/*
 * Holds an NPC's movement, environment, door, immunity, reaction, regen and chunk-loading traits
 * as one immutable record, and moves it between formats. CODEC reads and writes one flat keyed
 * object by splitting it into the private Head and Tail records and joining them again. Any
 * missing key gets the same value that defaults() uses. STREAM_CODEC writes every field to a
 * network buffer in declaration order and reads them back in that same order. Changes go through
 * the with* methods, each returning a fresh copy with one field replaced. isValid checks the
 * ranges that neither codec enforces.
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
 * Normative environment and lifecycle traits for an NPC.
 *
 * <p>This record aggregates movement permissions, environmental avoidance, self-preservation flags, reaction pacing,
 * regeneration, and the optional chunk-loading bit.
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
        NpcRegenSettings regen,
        boolean chunkLoader) {
    /**
     * Stored as is under npc_type. defaults(), asAlive() and the codec (when the key is absent)
     * all use this value.
     */
    public static final String TYPE_ALIVE = "alive";
    /**
     * Set by asCreature(). Whether isValid accepts either string depends on
     * NpcValidation.NPC_TYPES, not on these constants.
     */
    public static final String TYPE_CREATURE = "creature";

    /**
     * Serialization is split into two adjacent map codecs because the flat JSON object has more fields than a single
     * record codec group accepts. {@link #CODEC} joins them back into one flat object.
     */
    private static final MapCodec<Head> HEAD_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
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
    ).apply(instance, Head::new));
    /**
     * Takes the remaining nine fields. Both halves read from the same flat object, so a key name
     * must appear in only one of them. Nested reaction and regen objects fall back to their own
     * defaults() when missing.
     */
    private static final MapCodec<Tail> TAIL_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("emergency_seek", true).forGetter(Tail::emergencySeek),
            Codec.BOOL.optionalFieldOf("can_open_doors", false).forGetter(Tail::canOpenDoors),
            Codec.BOOL.optionalFieldOf("can_break_doors", false).forGetter(Tail::canBreakDoors),
            Codec.BOOL.optionalFieldOf("take_fall_damage", false).forGetter(Tail::takeFallDamage),
            Codec.BOOL.optionalFieldOf("projectile_immune", false).forGetter(Tail::projectileImmune),
            Codec.BOOL.optionalFieldOf("fire_immune", false).forGetter(Tail::fireImmune),
            NpcReactionSettings.CODEC.optionalFieldOf("reaction", NpcReactionSettings.defaults()).forGetter(Tail::reaction),
            NpcRegenSettings.CODEC.optionalFieldOf("regen", NpcRegenSettings.defaults()).forGetter(Tail::regen),
            Codec.BOOL.optionalFieldOf("chunk_loader", false).forGetter(Tail::chunkLoader)
    ).apply(instance, Tail::new));
    /**
     * Codec.mapPair decodes both halves from the one input map, and the xmap turns the pair into
     * the full record and back. Every optionalFieldOf default matches the argument at the same
     * position in defaults(), so an empty object decodes to a value equal to defaults(). No range
     * checking happens here: an avoid_light_level of 40 decodes, and only isValid rejects it.
     */
    public static final Codec<NpcTraitsSettings> CODEC = Codec.mapPair(HEAD_CODEC, TAIL_CODEC).xmap(
            pair -> {
                // Head supplies the first ten constructor arguments and Tail the last nine, in
                // record declaration order. Swapping two booleans here still compiles, so check
                // positions against the record header.
                Head h = pair.getFirst();
                Tail t = pair.getSecond();
                return new NpcTraitsSettings(
                        h.npcType(), h.canDrown(), h.canSwim(), h.burnInDaylight(), h.avoidWater(),
                        h.avoidLava(), h.avoidLight(), h.avoidLightLevel(), h.avoidNight(), h.avoidNightLevel(),
                        t.emergencySeek(), t.canOpenDoors(), t.canBreakDoors(), t.takeFallDamage(),
                        t.projectileImmune(), t.fireImmune(), t.reaction(), t.regen(), t.chunkLoader());
            },
            s -> Pair.of(
                    new Head(s.npcType(), s.canDrown(), s.canSwim(), s.burnInDaylight(), s.avoidWater(),
                            s.avoidLava(), s.avoidLight(), s.avoidLightLevel(), s.avoidNight(), s.avoidNightLevel()),
                    new Tail(s.emergencySeek(), s.canOpenDoors(), s.canBreakDoors(), s.takeFallDamage(),
                            s.projectileImmune(), s.fireImmune(), s.reaction(), s.regen(), s.chunkLoader())))
            .codec();

    /**
     * The binary form has no field names or defaults. Writer and reader must list the same 19
     * fields in the same order with the same codecs, or every later field is read from the wrong
     * bytes. The reader relies on Java evaluating constructor arguments left to right, so each
     * decode call takes the next value in the order it was written.
     */
    public static final StreamCodec<ByteBuf, NpcTraitsSettings> STREAM_CODEC = StreamCodec.of(
            (buffer, settings) -> {
                // The type string is written as length-prefixed UTF-8 with no check against known
                // types, so any string round-trips.
                ByteBufCodecs.STRING_UTF8.encode(buffer, settings.npcType());
                // Each flag takes one byte. Only the two level ints and the two nested settings
                // break up the run of booleans.
                ByteBufCodecs.BOOL.encode(buffer, settings.canDrown());
                ByteBufCodecs.BOOL.encode(buffer, settings.canSwim());
                ByteBufCodecs.BOOL.encode(buffer, settings.burnInDaylight());
                ByteBufCodecs.BOOL.encode(buffer, settings.avoidWater());
                ByteBufCodecs.BOOL.encode(buffer, settings.avoidLava());
                ByteBufCodecs.BOOL.encode(buffer, settings.avoidLight());
                // Levels go as VAR_INT, so a value in the valid 0 to 15 range costs one byte. A
                // negative level still encodes, using five bytes, and decodes back unchanged.
                ByteBufCodecs.VAR_INT.encode(buffer, settings.avoidLightLevel());
                ByteBufCodecs.BOOL.encode(buffer, settings.avoidNight());
                // Same encoding as the light level. The reader expects it immediately after the
                // avoidNight flag.
                ByteBufCodecs.VAR_INT.encode(buffer, settings.avoidNightLevel());
                ByteBufCodecs.BOOL.encode(buffer, settings.emergencySeek());
                ByteBufCodecs.BOOL.encode(buffer, settings.canOpenDoors());
                ByteBufCodecs.BOOL.encode(buffer, settings.canBreakDoors());
                ByteBufCodecs.BOOL.encode(buffer, settings.takeFallDamage());
                ByteBufCodecs.BOOL.encode(buffer, settings.projectileImmune());
                ByteBufCodecs.BOOL.encode(buffer, settings.fireImmune());
                // Nested settings use their own stream codecs, so any change to their layout
                // shifts where chunkLoader is read.
                NpcReactionSettings.STREAM_CODEC.encode(buffer, settings.reaction());
                NpcRegenSettings.STREAM_CODEC.encode(buffer, settings.regen());
                // chunkLoader is last on the wire, matching its last position in the constructor.
                ByteBufCodecs.BOOL.encode(buffer, settings.chunkLoader());
            },
            buffer -> new NpcTraitsSettings(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    NpcReactionSettings.STREAM_CODEC.decode(buffer),
                    NpcRegenSettings.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)));

    /**
     * True when at least one of burnInDaylight, avoidLight or avoidNight is set. avoidWater and
     * avoidLava do not count, and the level thresholds are ignored. For example, avoidLight false
     * with avoidLightLevel 0 still gives false.
     */
    public boolean hasAvoidanceCondition() {
        return this.burnInDaylight || this.avoidLight || this.avoidNight;
    }

    /**
     * Either door flag is enough: canOpenDoors false with canBreakDoors true returns true.
     */
    public boolean canTraverseDoors() {
        return this.canOpenDoors || this.canBreakDoors;
    }

    /**
     * Arguments are positional in record order. The values match the defaults given to
     * optionalFieldOf in the two map codecs. Change both together to keep an empty object equal to
     * defaults().
     */
    public static NpcTraitsSettings defaults() {
        // Door traversal is off by default; emergency seeking is on.
        return new NpcTraitsSettings(
                TYPE_ALIVE,
                true,
                true,
                false,
                false,
                true,
                false,
                5,
                false,
                5,
                true,
                false,
                false,
                false,
                false,
                false,
                NpcReactionSettings.defaults(),
                NpcRegenSettings.defaults(),
                false);
    }

    /**
     * Replaces only the type string and does not check it, so an unknown type survives until
     * isValid is called. Every with* method below copies all 18 other components unchanged. Adding
     * a record component therefore means editing each of them.
     */
    public NpcTraitsSettings withNpcType(String npcType) {
        return new NpcTraitsSettings(
                npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Shorthand for withNpcType(TYPE_CREATURE). It returns a new instance even when the type
     * already matches.
     */
    public NpcTraitsSettings asCreature() {
        return withNpcType(TYPE_CREATURE);
    }

    /**
     * Shorthand for withNpcType(TYPE_ALIVE). It always builds a new copy rather than returning
     * this.
     */
    public NpcTraitsSettings asAlive() {
        return withNpcType(TYPE_ALIVE);
    }

    /**
     * Replaces the third argument only and leaves canDrown as it was. No combination of the two is
     * rejected by isValid.
     */
    public NpcTraitsSettings withCanSwim(boolean canSwim) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the sixth argument only. Turning lava avoidance on or off never changes
     * hasAvoidanceCondition, which ignores lava.
     */
    public NpcTraitsSettings withAvoidLava(boolean avoidLava) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the fifth argument. Like lava, water avoidance is outside hasAvoidanceCondition.
     */
    public NpcTraitsSettings withAvoidWater(boolean avoidWater) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the fourth argument. Setting it true makes hasAvoidanceCondition return true
     * whatever the light and night flags are.
     */
    public NpcTraitsSettings withBurnInDaylight(boolean burnInDaylight) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the second argument. It is independent of canSwim, since isValid checks no
     * combination of flags.
     */
    public NpcTraitsSettings withCanDrown(boolean canDrown) {
        return new NpcTraitsSettings(
                this.npcType,
                canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Changes only the flag. avoidLightLevel keeps its current value, which is 5 when built from
     * defaults().
     */
    public NpcTraitsSettings withAvoidLight(boolean avoidLight) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Accepts any int. A value outside 0 to 15, such as -1 or 16, is stored and serialized but
     * makes isValid return false.
     */
    public NpcTraitsSettings withAvoidLightLevel(int avoidLightLevel) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Changes only the flag. The paired avoidNightLevel stays as it was, 5 from defaults().
     */
    public NpcTraitsSettings withAvoidNight(boolean avoidNight) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Stores any int. The same 0 to 15 rule as the light level is enforced only by isValid, so 20
     * passes through here and the codecs unchanged.
     */
    public NpcTraitsSettings withAvoidNightLevel(int avoidNightLevel) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the eleventh argument, the first field that the codec places in Tail. It defaults
     * to true.
     */
    public NpcTraitsSettings withEmergencySeek(boolean emergencySeek) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the twelfth argument. Setting it true is enough to make canTraverseDoors return
     * true.
     */
    public NpcTraitsSettings withCanOpenDoors(boolean canOpenDoors) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the thirteenth argument. canTraverseDoors also becomes true when only this one is
     * set.
     */
    public NpcTraitsSettings withCanBreakDoors(boolean canBreakDoors) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the fourteenth argument. It is false in both defaults() and the codec.
     */
    public NpcTraitsSettings withTakeFallDamage(boolean takeFallDamage) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the fifteenth argument. No other method here reads it.
     */
    public NpcTraitsSettings withProjectileImmune(boolean projectileImmune) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Replaces the sixteenth argument. It is not linked to burnInDaylight by any check in this
     * record.
     */
    public NpcTraitsSettings withFireImmune(boolean fireImmune) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                fireImmune,
                this.reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Stores the given object as is. A null here passes through the copy but makes isValid throw
     * when it calls reaction.isValid().
     */
    public NpcTraitsSettings withReaction(NpcReactionSettings reaction) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                reaction,
                this.regen,
                this.chunkLoader);
    }

    /**
     * Stores the given object as is. As with reaction, isValid needs it non-null because it calls
     * regen.isValid().
     */
    public NpcTraitsSettings withRegen(NpcRegenSettings regen) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                regen,
                this.chunkLoader);
    }

    /**
     * Replaces the last argument. isValid does not look at this flag.
     */
    public NpcTraitsSettings withChunkLoader(boolean chunkLoader) {
        return new NpcTraitsSettings(
                this.npcType,
                this.canDrown,
                this.canSwim,
                this.burnInDaylight,
                this.avoidWater,
                this.avoidLava,
                this.avoidLight,
                this.avoidLightLevel,
                this.avoidNight,
                this.avoidNightLevel,
                this.emergencySeek,
                this.canOpenDoors,
                this.canBreakDoors,
                this.takeFallDamage,
                this.projectileImmune,
                this.fireImmune,
                this.reaction,
                this.regen,
                chunkLoader);
    }

    /**
     * Checks that the type is in NpcValidation.NPC_TYPES, that both levels lie in 0 to 15
     * inclusive, and that the nested settings pass their own isValid. The && chain stops at the
     * first failure, so a bad type never reaches the nested checks. For example, avoidNightLevel
     * 15 passes and 16 fails. The boolean flags have no constraints.
     */
    public boolean isValid() {
        return NpcValidation.NPC_TYPES.contains(this.npcType)
                && this.avoidLightLevel >= 0
                && this.avoidLightLevel <= 15
                && this.avoidNightLevel >= 0
                && this.avoidNightLevel <= 15
                && this.reaction.isValid()
                && this.regen.isValid();
    }

    /**
     * Carrier for the first ten components, used only by HEAD_CODEC and the CODEC xmap. Its
     * component order mirrors the start of the outer record.
     */
    private record Head(
            String npcType,
            boolean canDrown,
            boolean canSwim,
            boolean burnInDaylight,
            boolean avoidWater,
            boolean avoidLava,
            boolean avoidLight,
            int avoidLightLevel,
            boolean avoidNight,
            int avoidNightLevel) {
    }

    /**
     * Carrier for the last nine components, from emergencySeek to chunkLoader. Keeping record
     * order lets the xmap copy fields by position.
     */
    private record Tail(
            boolean emergencySeek,
            boolean canOpenDoors,
            boolean canBreakDoors,
            boolean takeFallDamage,
            boolean projectileImmune,
            boolean fireImmune,
            NpcReactionSettings reaction,
            NpcRegenSettings regen,
            boolean chunkLoader) {
    }
}
