/*
 * Immutable bounds for spawning in the air: a world-Y window and a height-above-ground window. The
 * data codec fills missing fields with -64, 320, 1 and 16, the same values defaults() returns, so
 * an empty stored object equals the defaults. The network form is four var-ints in declaration
 * order.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Air-spawn configuration: the allowed absolute world Y range and the allowed height above ground.
 */
public record NpcAirSpawn(int minWorldY, int maxWorldY, int minAboveGround, int maxAboveGround) {
    /** Highest accepted {@code maxAboveGround}, in blocks. */
    public static final int MAX_ABOVE_GROUND = 64;

    /** Default lowest world Y. */
    public static final int WORLD_Y_FLOOR = -64;

    /** Default highest world Y. */
    public static final int WORLD_Y_CEIL = 320;

    public static final Codec<NpcAirSpawn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("min_world_y", WORLD_Y_FLOOR).forGetter(NpcAirSpawn::minWorldY),
            Codec.INT.optionalFieldOf("max_world_y", WORLD_Y_CEIL).forGetter(NpcAirSpawn::maxWorldY),
            Codec.INT.optionalFieldOf("min_above_ground", 1).forGetter(NpcAirSpawn::minAboveGround),
            Codec.INT.optionalFieldOf("max_above_ground", 16).forGetter(NpcAirSpawn::maxAboveGround)
    ).apply(instance, NpcAirSpawn::new));

    public static final StreamCodec<ByteBuf, NpcAirSpawn> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcAirSpawn::minWorldY,
            ByteBufCodecs.VAR_INT, NpcAirSpawn::maxWorldY,
            ByteBufCodecs.VAR_INT, NpcAirSpawn::minAboveGround,
            ByteBufCodecs.VAR_INT, NpcAirSpawn::maxAboveGround,
            NpcAirSpawn::new);

    public static NpcAirSpawn defaults() {
        return new NpcAirSpawn(WORLD_Y_FLOOR, WORLD_Y_CEIL, 1, 16);
    }

    /**
     * Replaces both ends of a window in one call. Nothing here checks that min stays at or below
     * max until isValid runs.
     */
    public NpcAirSpawn withWorldRange(int min, int max) {
        return new NpcAirSpawn(min, max, minAboveGround, maxAboveGround);
    }

    public NpcAirSpawn withAboveGround(int min, int max) {
        return new NpcAirSpawn(minWorldY, maxWorldY, min, max);
    }

    public boolean isValid() {
        // minAboveGround is bounded above only through the chain min <= max <= 64, and the lower
        // bound of 0 also keeps max non-negative. World Y is checked only for order, so 0..400
        // passes. The defaults satisfy -64 <= 320, 1 >= 0, 16 <= 64 and 1 <= 16, so they pass.
        return minWorldY <= maxWorldY
                && minAboveGround >= 0
                && maxAboveGround <= MAX_ABOVE_GROUND
                && minAboveGround <= maxAboveGround;
    }
}
