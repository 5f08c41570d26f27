package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Depth band for water spawns: how deep below the water surface a NPC may spawn,
 * in blocks.
 *
 * @param minDepth blocks below the surface, inclusive, {@code 0..64}
 * @param maxDepth blocks below the surface, inclusive, {@code 0..64}, {@code >= minDepth}
 */
public record NpcWaterSpawn(int minDepth, int maxDepth) {

    /** Deepest allowed depth. */
    public static final int MAX_DEPTH = 64;

    /**
     * The fallbacks are min 1 and MAX_DEPTH, matching defaults(). Depth 0 is allowed by isValid()
     * but is not the default.
     */
    public static final Codec<NpcWaterSpawn> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.optionalFieldOf("min_depth", 1).forGetter(NpcWaterSpawn::minDepth),
            Codec.INT.optionalFieldOf("max_depth", MAX_DEPTH).forGetter(NpcWaterSpawn::maxDepth)
    ).apply(inst, NpcWaterSpawn::new));

    public static final StreamCodec<ByteBuf, NpcWaterSpawn> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcWaterSpawn::minDepth,
            ByteBufCodecs.VAR_INT, NpcWaterSpawn::maxDepth,
            NpcWaterSpawn::new
    );

    public static NpcWaterSpawn defaults() {
        return new NpcWaterSpawn(1, MAX_DEPTH);
    }

    /**
     * Takes (min, max) in that order and does not validate them.
     */
    public NpcWaterSpawn withDepth(int minDepth, int maxDepth) {
        return new NpcWaterSpawn(minDepth, maxDepth);
    }

    /** Whether all values are within their allowed ranges. */
    public boolean isValid() {
        // maxDepth >= 0 follows from the other two checks. For example, (1, 64) and (0, 0) are
        // valid, while (5, 3) is not.
        return minDepth >= 0 && maxDepth <= MAX_DEPTH && minDepth <= maxDepth;
    }
}
