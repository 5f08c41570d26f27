package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The NPC's wander behaviour around its spawn point.
 *
 * <p>{@code behavior} selects one of the wander behaviours: {@code static},
 * {@code stroll} or {@code restless}. All distances are blocks, all times are seconds.</p>
 *
 * @param behavior        wander behaviour id
 * @param minSeconds      shortest pause between wander goals, seconds
 * @param maxSeconds      longest pause between wander goals, seconds
 * @param radius          how far from the spawn point wandering roams, blocks
 * @param minGoalDistance the shortest wander goal distance, blocks (0–radius)
 */
public record NpcWanderSettings(String behavior, int minSeconds, int maxSeconds, int radius,
        int minGoalDistance) {

    public static final String STATIC = "static";
    /** The default behaviour. */
    public static final String STROLL = "stroll";
    public static final String RESTLESS = "restless";

    /**
     * Every field is optional, and the fallbacks match defaults(): an empty object decodes to
     * stroll, 15, 30, 16, 0. Decoding does not check ranges; isValid() does that.
     */
    public static final Codec<NpcWanderSettings> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("behavior", STROLL).forGetter(NpcWanderSettings::behavior),
            Codec.INT.optionalFieldOf("min_seconds", 15).forGetter(NpcWanderSettings::minSeconds),
            Codec.INT.optionalFieldOf("max_seconds", 30).forGetter(NpcWanderSettings::maxSeconds),
            Codec.INT.optionalFieldOf("radius", 16).forGetter(NpcWanderSettings::radius),
            Codec.INT.optionalFieldOf("min_goal_distance", 0)
                    .forGetter(NpcWanderSettings::minGoalDistance)
    ).apply(inst, NpcWanderSettings::new));

    /**
     * The wire order is fixed (behavior, min, max, radius, min goal distance), so both ends must
     * list the fields in the same order.
     */
    public static final StreamCodec<ByteBuf, NpcWanderSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcWanderSettings::behavior,
            ByteBufCodecs.VAR_INT, NpcWanderSettings::minSeconds,
            ByteBufCodecs.VAR_INT, NpcWanderSettings::maxSeconds,
            ByteBufCodecs.VAR_INT, NpcWanderSettings::radius,
            ByteBufCodecs.VAR_INT, NpcWanderSettings::minGoalDistance,
            NpcWanderSettings::new
    );

    /** Gentle near-home wandering. */
    public static NpcWanderSettings defaults() {
        // These are the same values the CODEC falls back to, so the two must stay in sync.
        return new NpcWanderSettings(STROLL, 15, 30, 16, 0);
    }

    /**
     * Default behaviour for a movement type: ground NPCs stroll, all others are restless.
     */
    public static String recommendedBehavior(String movementType) {
        // Any value other than exactly "ground", including null or a different case, yields
        // RESTLESS.
        return "ground".equals(movementType) ? STROLL : RESTLESS;
    }

    /**
     * The with* copies leave this instance unchanged and do not validate. Call isValid() on the
     * result.
     */
    public NpcWanderSettings withBehavior(String v) {
        return new NpcWanderSettings(v, minSeconds, maxSeconds, radius, minGoalDistance);
    }

    public NpcWanderSettings withMinSeconds(int v) {
        return new NpcWanderSettings(behavior, v, maxSeconds, radius, minGoalDistance);
    }

    public NpcWanderSettings withMaxSeconds(int v) {
        return new NpcWanderSettings(behavior, minSeconds, v, radius, minGoalDistance);
    }

    public NpcWanderSettings withRadius(int v) {
        return new NpcWanderSettings(behavior, minSeconds, maxSeconds, v, minGoalDistance);
    }

    public NpcWanderSettings withMinGoalDistance(int v) {
        return new NpcWanderSettings(behavior, minSeconds, maxSeconds, radius, v);
    }

    /** Whether all values are within their allowed ranges. */
    public boolean isValid() {
        // Allowed ranges: 1 <= minSeconds <= maxSeconds <= 120, 1 <= radius <= 64 and 0 <=
        // minGoalDistance <= radius. For example, radius 16 allows a min goal distance from 0 to
        // 16.
        return NpcValidation.WANDER_BEHAVIORS.contains(behavior)
                && minSeconds >= 1 && maxSeconds >= minSeconds && maxSeconds <= 120
                && radius >= 1 && radius <= 64
                && minGoalDistance >= 0 && minGoalDistance <= radius;
    }
}
