/*
 * Immutable pair of distance and hit chance. The data codec stores it as the fields distance and
 * percent, and the network codec sends two var-ints. The withers return a copy with one field
 * replaced.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One accuracy anchor : at {@link #distanceBlocks} from the target, a hit has
 * {@link #percent} % chance to land.
 */
public record NpcAccuracyAnchor(int distanceBlocks, int percent) {
    public static final Codec<NpcAccuracyAnchor> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.fieldOf("distance").forGetter(NpcAccuracyAnchor::distanceBlocks),
                    Codec.INT.fieldOf("percent").forGetter(NpcAccuracyAnchor::percent))
                    .apply(instance, NpcAccuracyAnchor::new));

    /**
     * VAR_INT keeps small non-negative values short. Negative values still round-trip but take
     * five bytes.
     */
    public static final StreamCodec<ByteBuf, NpcAccuracyAnchor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcAccuracyAnchor::distanceBlocks,
            ByteBufCodecs.VAR_INT, NpcAccuracyAnchor::percent,
            NpcAccuracyAnchor::new);

    public NpcAccuracyAnchor withDistance(int value) {
        return new NpcAccuracyAnchor(value, percent);
    }

    public NpcAccuracyAnchor withPercent(int value) {
        return new NpcAccuracyAnchor(distanceBlocks, value);
    }

    /** Field ranges accepted : 0..50 blocks, 0..100 %. */
    public boolean isValid() {
        // Bounds are inclusive: 50 blocks at 100 percent passes, while 51 or -1 fails. Neither
        // codec calls this check, so decoded values are only range-checked when a caller invokes
        // it.
        return distanceBlocks >= 0 && distanceBlocks <= 50 && percent >= 0 && percent <= 100;
    }
}
