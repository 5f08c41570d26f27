package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One patrol variation on the patrol behavior; each variation carries its own
 * weight and its own defined patrol (route + mode + speed).
 *
 * @param weightPercent relative chance of being picked (0-100)
 * @param routeId       the defined patrol to walk
 * @param mode          loop / ping-pong / random direction handling
 * @param speed         walking / running / per-route
 */
public record NpcPatrolSubType(int weightPercent, String routeId, NpcPatrolMode mode, NpcPatrolSpeed speed) {

    /**
     * A missing weight decodes as 0 and a missing route as an empty string. A sub-type decoded
     * this way is never picked by weight, unlike of(), which uses 100.
     */
    public static final Codec<NpcPatrolSubType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("weight", 0).forGetter(NpcPatrolSubType::weightPercent),
            Codec.STRING.optionalFieldOf("route", "").forGetter(NpcPatrolSubType::routeId),
            NpcPatrolMode.CODEC.optionalFieldOf("mode", NpcPatrolMode.LOOP).forGetter(NpcPatrolSubType::mode),
            NpcPatrolSpeed.CODEC.optionalFieldOf("speed", NpcPatrolSpeed.ROUTE).forGetter(NpcPatrolSubType::speed)
    ).apply(i, NpcPatrolSubType::new));

    public static final StreamCodec<ByteBuf, NpcPatrolSubType> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcPatrolSubType::weightPercent,
            ByteBufCodecs.STRING_UTF8, NpcPatrolSubType::routeId,
            NpcPatrolMode.STREAM_CODEC, NpcPatrolSubType::mode,
            NpcPatrolSpeed.STREAM_CODEC, NpcPatrolSubType::speed,
            NpcPatrolSubType::new);

    /**
     * Full weight, looping, and the route's own speed.
     */
    public static NpcPatrolSubType of(String routeId) {
        return new NpcPatrolSubType(100, routeId, NpcPatrolMode.LOOP, NpcPatrolSpeed.ROUTE);
    }

    /** Whether arriving at route point {@code index} should sprint, given this sub-type's speed. */
    public boolean runsFrom(NpcRoute route, int index) {
        // Only ROUTE consults the route, which applies its WALK, RUN or per-point flag. WALK and
        // RUN override it for every point.
        return switch (speed) {
            case ROUTE -> route.runsFrom(index);
            case WALK -> false;
            case RUN -> true;
        };
    }

    /** Valid = in-range weight and non-null route, mode and speed. */
    public boolean isValid() {
        // Only range and nulls are checked here. An empty routeId passes, and the id is not looked
        // up.
        return weightPercent >= 0 && weightPercent <= 100
                && routeId != null && mode != null && speed != null;
    }
}
