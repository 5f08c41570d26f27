package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A single stop on a native route.
 *
 * <p>A stop may wait, look at a yaw, or request sprinting movement.</p>
 */
public record NpcRoutePoint(BlockPos pos, int waitSeconds, boolean look, float lookYaw, boolean run) {
    /**
     * Only pos is required; missing fields default to an immediate walking stop with no look.
     * Decoding does not range-check values, so call isValid afterwards.
     */
    public static final Codec<NpcRoutePoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(NpcRoutePoint::pos),
            Codec.INT.optionalFieldOf("wait_seconds", 0).forGetter(NpcRoutePoint::waitSeconds),
            Codec.BOOL.optionalFieldOf("look", false).forGetter(NpcRoutePoint::look),
            Codec.FLOAT.optionalFieldOf("look_yaw", 0.0F).forGetter(NpcRoutePoint::lookYaw),
            Codec.BOOL.optionalFieldOf("run", false).forGetter(NpcRoutePoint::run)
    ).apply(instance, NpcRoutePoint::new));

    /**
     * The field order here is the wire layout, so sender and receiver must list the same fields in
     * the same order.
     */
    public static final StreamCodec<ByteBuf, NpcRoutePoint> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, NpcRoutePoint::pos,
            ByteBufCodecs.VAR_INT, NpcRoutePoint::waitSeconds,
            ByteBufCodecs.BOOL, NpcRoutePoint::look,
            ByteBufCodecs.FLOAT, NpcRoutePoint::lookYaw,
            ByteBufCodecs.BOOL, NpcRoutePoint::run,
            NpcRoutePoint::new
    );

    /**
     * Creates an immediate walking stop at {@code pos}.
     *
     * @param pos route position
     * @return immediate point with no wait and no look instruction
     */
    public static NpcRoutePoint at(BlockPos pos) {
        // immutable() keeps later changes to a mutable position out of the stored stop. A null pos
        // throws here.
        return new NpcRoutePoint(pos.immutable(), 0, false, 0.0F, false);
    }

    /** Returns a copy using a different block position. */
    public NpcRoutePoint withPos(BlockPos newPos) {
        return new NpcRoutePoint(newPos.immutable(), waitSeconds, look, lookYaw, run);
    }
    /** Returns a copy with a different wait duration. */
    public NpcRoutePoint withWaitSeconds(int seconds) {
        // The wait is not range-checked here; isValid applies the 0 to 3600 second bound.
        return new NpcRoutePoint(pos, seconds, look, lookYaw, run);
    }
    /** Returns a copy with look state and absolute yaw updated together. */
    public NpcRoutePoint withLook(boolean enabled, float yaw) {
        return new NpcRoutePoint(pos, waitSeconds, enabled, yaw, run);
    }
    /** Returns a copy with run intent changed. */
    public NpcRoutePoint withRun(boolean running) {
        return new NpcRoutePoint(pos, waitSeconds, look, lookYaw, running);
    }

    /**
     * Checks that the point has a position, a wait of at most one hour and a finite yaw.
     *
     * @return {@code true} when the point's values are within bounds
     */
    public boolean isValid() {
        // 60 * 60 = 3600 seconds. A NaN or infinite yaw fails the check.
        return pos != null
                && waitSeconds >= 0
                && waitSeconds <= 60 * 60
                && Float.isFinite(lookYaw);
    }
}
