/*
 * Holds the immutable settings an NPC uses for a fired projectile: item id, speed, homing and
 * curve flags, a curve distance cap, and a table mapping distance to accuracy. CODEC reads and
 * writes these settings as config data, and STREAM_CODEC reads and writes them as network bytes.
 * Each with* method returns a changed copy, accuracyAt turns a distance into a hit percentage
 * through curveAccuracyAt, and isValid checks every field against fixed bounds.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

public record NpcProjectileSettings(
        String itemId,
        float speedBps,
        boolean homing,
        boolean curve,
        float curveMaxDistance,
        boolean dynamicAccuracy,
        List<NpcAccuracyAnchor> accuracyAnchors
) {
    /**
     * Every key is optional, and a missing key takes the same value that defaults() uses, so an
     * empty object decodes to the same settings as defaults().
     */
    public static final Codec<NpcProjectileSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("item", "minecraft:arrow").forGetter(NpcProjectileSettings::itemId),
            Codec.FLOAT.optionalFieldOf("speed_bps", 20.0F).forGetter(NpcProjectileSettings::speedBps),
            Codec.BOOL.optionalFieldOf("homing", true).forGetter(NpcProjectileSettings::homing),
            Codec.BOOL.optionalFieldOf("curve", false).forGetter(NpcProjectileSettings::curve),
            Codec.FLOAT.optionalFieldOf("curve_max_distance", 100.0F).forGetter(NpcProjectileSettings::curveMaxDistance),
            Codec.BOOL.optionalFieldOf("dynamic_accuracy", true).forGetter(NpcProjectileSettings::dynamicAccuracy),
            NpcAccuracyAnchor.CODEC.listOf().optionalFieldOf("accuracy_anchors", List.of()).forGetter(NpcProjectileSettings::accuracyAnchors)
    ).apply(instance, NpcProjectileSettings::new));

    /**
     * Fields are written and read in exactly this order, so adding or reordering a field changes
     * the byte layout that both sides must agree on.
     */
    public static final StreamCodec<ByteBuf, NpcProjectileSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            NpcProjectileSettings::itemId,
            ByteBufCodecs.FLOAT,
            NpcProjectileSettings::speedBps,
            ByteBufCodecs.BOOL,
            NpcProjectileSettings::homing,
            ByteBufCodecs.BOOL,
            NpcProjectileSettings::curve,
            ByteBufCodecs.FLOAT,
            NpcProjectileSettings::curveMaxDistance,
            ByteBufCodecs.BOOL,
            NpcProjectileSettings::dynamicAccuracy,
            ByteBufCodecs.collection(ArrayList::new, NpcAccuracyAnchor.STREAM_CODEC),
            NpcProjectileSettings::accuracyAnchors,
            NpcProjectileSettings::new
    );

    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the ArrayList from the stream
     * codec or from a caller cannot reach this record; it also throws on a null list or a null
     * element.
     */
    public NpcProjectileSettings {
        accuracyAnchors = List.copyOf(accuracyAnchors);
    }

    public static NpcProjectileSettings defaults() {
        return new NpcProjectileSettings("minecraft:arrow", 20.0F, true, false, 100.0F, true, List.of());
    }

    public NpcProjectileSettings withItem(String itemId) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withSpeed(float speedBps) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withHoming(boolean homing) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withCurve(boolean curve) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withCurveMaxDistance(float curveMaxDistance) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withDynamicAccuracy(boolean dynamicAccuracy) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, accuracyAnchors);
    }

    /**
     * The ArrayList copy then goes through the compact constructor, which copies it again into an
     * unmodifiable list.
     */
    public NpcProjectileSettings withAccuracyAnchors(List<NpcAccuracyAnchor> accuracyAnchors) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, new ArrayList<>(accuracyAnchors));
    }

    /**
     * With dynamic accuracy off, every distance gives 100.
     */
    public float accuracyAt(float distance) {
        if (!dynamicAccuracy) {
            return 100.0F;
        }
        return curveAccuracyAt(accuracyAnchors, distance);
    }

    public static float curveAccuracyAt(List<NpcAccuracyAnchor> anchors, float distance) {
        if (anchors.isEmpty()) {
            // Without anchors: full accuracy up to 5 blocks, then a linear falloff down to 50%.
            if (distance <= 5.0F) {
                return 100.0F;
            }
            // For example, at 8 blocks this gives 100 - 3 * 10 = 70, and from 10 blocks onward the
            // result stays at the floor of 50.
            return Math.max(50.0F, 100.0F - (distance - 5.0F) * 10.0F);
        }
        // The record's list is unmodifiable, so sorting needs this mutable copy; the stable sort
        // keeps the input order among equal distances.
        List<NpcAccuracyAnchor> sorted = new ArrayList<>(anchors);
        sorted.sort(Comparator.comparingInt(NpcAccuracyAnchor::distanceBlocks));
        // Implicit full-accuracy anchor at distance 0.
        if (sorted.getFirst().distanceBlocks() > 0) {
            // It is added only when the nearest anchor lies beyond 0, so an anchor placed at 0 or
            // below keeps its own percent.
            sorted.addFirst(new NpcAccuracyAnchor(0, 100));
        }
        // A distance at or below the first anchor takes that anchor's percent unchanged.
        if (distance <= sorted.getFirst().distanceBlocks()) {
            return sorted.getFirst().percent();
        }
        // Walks adjacent pairs and interpolates within the first pair whose far end reaches the
        // distance. For example, anchors 10→80 and 20→40 gain a 0→100 anchor; at 15 blocks the
        // pair (10, 20) gives progress 0.5 and 80 + 0.5 * (40 - 80) = 60. A zero span never
        // reaches the division, because a distance at or below a repeated distance already
        // returned at an earlier step.
        for (int index = 1; index < sorted.size(); index++) {
            NpcAccuracyAnchor low = sorted.get(index - 1);
            NpcAccuracyAnchor high = sorted.get(index);
            if (distance <= high.distanceBlocks()) {
                float span = high.distanceBlocks() - low.distanceBlocks();
                float progress = (distance - low.distanceBlocks()) / span;
                return Mth.lerp(progress, low.percent(), high.percent());
            }
        }
        // Beyond the farthest anchor, the last percent holds flat.
        return sorted.getLast().percent();
    }

    /**
     * Requires speed from 0 to 100, curve distance from 10 to 200 inclusive, and at most 51
     * anchors, each valid on its own with no two at the same distance; the item id check is left
     * to NpcEquipment.isKnownOrEmpty.
     */
    public boolean isValid() {
        if (!NpcEquipment.isKnownOrEmpty(itemId) || speedBps < 0.0F || speedBps > 100.0F
                || curveMaxDistance < 10.0F || curveMaxDistance > 200.0F || accuracyAnchors.size() > 51) {
            return false;
        }
        Set<Integer> seen = new HashSet<>();
        for (NpcAccuracyAnchor anchor : accuracyAnchors) {
            if (!anchor.isValid() || !seen.add(anchor.distanceBlocks())) {
                return false;
            }
        }
        return true;
    }
}
