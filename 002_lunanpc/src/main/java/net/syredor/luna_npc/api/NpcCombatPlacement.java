package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Where an action or attack lands: a shape of count points laid out around the centre, between
 * minDistance and maxDistance blocks, turned by angleOffset degrees. yMode 0 snaps each point to
 * the ground, 1 keeps the centre's height and 2 lifts it above the centre.
 */
public record NpcCombatPlacement(
        NpcPlacementCentre centre,
        NpcPlacementShape shape,
        float minDistance,
        float maxDistance,
        int count,
        int angleOffset,
        int yMode
) {
    /**
     * Every field is optional, and the fallbacks equal atTarget(), so an empty object decodes to
     * a single point at the target. Change the two together.
     */
    public static final Codec<NpcCombatPlacement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcPlacementCentre.CODEC.optionalFieldOf("centre", NpcPlacementCentre.TARGET).forGetter(NpcCombatPlacement::centre),
            NpcPlacementShape.CODEC.optionalFieldOf("shape", NpcPlacementShape.AT_CENTRE).forGetter(NpcCombatPlacement::shape),
            Codec.FLOAT.optionalFieldOf("min_distance", 0.0f).forGetter(NpcCombatPlacement::minDistance),
            Codec.FLOAT.optionalFieldOf("max_distance", 0.0f).forGetter(NpcCombatPlacement::maxDistance),
            Codec.INT.optionalFieldOf("count", 1).forGetter(NpcCombatPlacement::count),
            Codec.INT.optionalFieldOf("angle_offset", 0).forGetter(NpcCombatPlacement::angleOffset),
            Codec.INT.optionalFieldOf("y_mode", 1).forGetter(NpcCombatPlacement::yMode)
    ).apply(instance, NpcCombatPlacement::new));

    /**
     * Encoder and decoder must handle the components in the same order.
     */
    public static final StreamCodec<ByteBuf, NpcCombatPlacement> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                NpcPlacementCentre.STREAM_CODEC.encode(buffer, value.centre());
                NpcPlacementShape.STREAM_CODEC.encode(buffer, value.shape());
                ByteBufCodecs.FLOAT.encode(buffer, value.minDistance());
                ByteBufCodecs.FLOAT.encode(buffer, value.maxDistance());
                ByteBufCodecs.VAR_INT.encode(buffer, value.count());
                ByteBufCodecs.VAR_INT.encode(buffer, value.angleOffset());
                ByteBufCodecs.VAR_INT.encode(buffer, value.yMode());
            },
            buffer -> new NpcCombatPlacement(
                    NpcPlacementCentre.STREAM_CODEC.decode(buffer),
                    NpcPlacementShape.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer)
            )
    );

    /**
     * One point exactly at the target (or at the NPC when there is no target). A max distance of
     * 0 lets blast-style actions use their default radius.
     */
    public static NpcCombatPlacement atTarget() {
        return new NpcCombatPlacement(NpcPlacementCentre.TARGET, NpcPlacementShape.AT_CENTRE, 0.0f, 0.0f, 1, 0, 1);
    }

    /** One point exactly at the NPC itself. */
    public static NpcCombatPlacement atSelf() {
        return new NpcCombatPlacement(NpcPlacementCentre.SELF, NpcPlacementShape.AT_CENTRE, 0.0f, 0.0f, 1, 0, 1);
    }

    /**
     * The editor's ranges, inclusive: distances 0 to MAX_PLACEMENT_DISTANCE with min not above
     * max, count 1 to MAX_PLACEMENT_POINTS, angle 0 to 360, yMode 0 to 2. A NaN distance fails.
     */
    public boolean isValid() {
        return this.centre != null
                && this.shape != null
                && this.minDistance >= 0.0f
                && this.maxDistance <= NpcValidation.MAX_PLACEMENT_DISTANCE
                && this.minDistance <= this.maxDistance
                && this.count >= 1
                && this.count <= NpcValidation.MAX_PLACEMENT_POINTS
                && this.angleOffset >= 0
                && this.angleOffset <= 360
                && this.yMode >= 0
                && this.yMode <= 2;
    }
}
