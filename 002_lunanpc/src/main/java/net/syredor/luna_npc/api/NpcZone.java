package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Named zone: a persisted region with a {@link #shape} in the given {@code dimension}.
 * {@link SurfaceMode#ANYWHERE} is the default surface mode.
 */
public record NpcZone(
        String id,
        String name,
        String dimension,
        ZoneShape shape,
        boolean ignoreHeight,
        SurfaceMode surfaceMode
) {

    /**
     * id, name, dimension and shape are required, so decoding fails if any of them is absent.
     */
    public static final Codec<NpcZone> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("id").forGetter(NpcZone::id),
            Codec.STRING.fieldOf("name").forGetter(NpcZone::name),
            Codec.STRING.fieldOf("dimension").forGetter(NpcZone::dimension),
            ZoneShape.CODEC.fieldOf("shape").forGetter(NpcZone::shape),
            // Optional: absent fields fall back to these defaults.
            Codec.BOOL.optionalFieldOf("ignore_height", false).forGetter(NpcZone::ignoreHeight),
            SurfaceMode.CODEC.optionalFieldOf("surface_mode", SurfaceMode.ANYWHERE)
                    .forGetter(NpcZone::surfaceMode)
    ).apply(inst, NpcZone::new));

    /**
     * All six fields are always sent, in this order, and both ends must agree on it.
     */
    public static final StreamCodec<ByteBuf, NpcZone> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcZone::id,
            ByteBufCodecs.STRING_UTF8, NpcZone::name,
            ByteBufCodecs.STRING_UTF8, NpcZone::dimension,
            ZoneShape.STREAM_CODEC, NpcZone::shape,
            ByteBufCodecs.BOOL, NpcZone::ignoreHeight,
            SurfaceMode.STREAM_CODEC, NpcZone::surfaceMode,
            NpcZone::new
    );

    /** Whether a position in the given dimension lies inside this zone's shape. */
    public boolean contains(String dimensionId, BlockPos pos) {
        // Dimensions are compared by exact string equality. A different dimension returns false
        // before the shape is tested.
        return dimension.equals(dimensionId) && shape.contains(pos, ignoreHeight);
    }

    /**
     * Keeps the id, so NpcZoneSpawn entries naming this zone still refer to it.
     */
    public NpcZone withName(String newName) {
        return new NpcZone(id, newName, dimension, shape, ignoreHeight, surfaceMode);
    }

    /**
     * On-demand sanity warnings for the zone's settings.
     */
    public List<NpcWarning> warnings() {
        // Computed on every call, not stored.
        return NpcWarnings.of(this);
    }
}
