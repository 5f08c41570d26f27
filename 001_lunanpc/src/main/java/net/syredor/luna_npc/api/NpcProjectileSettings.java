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

/**
 * How an NPC's ranged attacks look and how accurate they are: either a fixed
 * percent, or distance anchors that are linearly interpolated.
 *
 * @param itemId           projectile item (known item or empty); default vanilla arrow
 * @param speedBps         projectile speed in blocks/second (0-100)
 * @param homing           whether the projectile tracks its target
 * @param curve            curved trajectory instead of straight
 * @param curveMaxDistance curve distance in blocks (10-200)
 * @param dynamicAccuracy  distance-interpolated accuracy on/off
 * @param fixedAccuracy    accuracy percent used when dynamic accuracy is off (0-100)
 * @param accuracyAnchors  accuracy falloff anchors (at most 51, unique distances)
 */
public record NpcProjectileSettings(
        String itemId,
        float speedBps,
        boolean homing,
        boolean curve,
        float curveMaxDistance,
        boolean dynamicAccuracy,
        int fixedAccuracy,
        List<NpcAccuracyAnchor> accuracyAnchors) {

    public NpcProjectileSettings {
        // The list is stored as an immutable copy, so later edits to the caller's list don't leak
        // in. List.copyOf throws on a null list or null anchors.
        accuracyAnchors = List.copyOf(accuracyAnchors);
    }

    /**
     * The defaults for missing fields match defaults(). Change both together.
     */
    public static final Codec<NpcProjectileSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("item", "minecraft:arrow").forGetter(NpcProjectileSettings::itemId),
            Codec.FLOAT.optionalFieldOf("speed_bps", 20.0f).forGetter(NpcProjectileSettings::speedBps),
            Codec.BOOL.optionalFieldOf("homing", true).forGetter(NpcProjectileSettings::homing),
            Codec.BOOL.optionalFieldOf("curve", false).forGetter(NpcProjectileSettings::curve),
            Codec.FLOAT.optionalFieldOf("curve_max_distance", 100f).forGetter(NpcProjectileSettings::curveMaxDistance),
            Codec.BOOL.optionalFieldOf("dynamic_accuracy", true).forGetter(NpcProjectileSettings::dynamicAccuracy),
            Codec.INT.optionalFieldOf("fixed_accuracy", 100).forGetter(NpcProjectileSettings::fixedAccuracy),
            NpcAccuracyAnchor.CODEC.listOf().optionalFieldOf("accuracy_anchors", List.of())
                    .forGetter(NpcProjectileSettings::accuracyAnchors)
    ).apply(i, NpcProjectileSettings::new));

    /**
     * The wire order is fixed by this argument order, and the anchor list is sent with no length
     * cap. isValid must still be applied to received values.
     */
    public static final StreamCodec<ByteBuf, NpcProjectileSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcProjectileSettings::itemId,
            ByteBufCodecs.FLOAT, NpcProjectileSettings::speedBps,
            ByteBufCodecs.BOOL, NpcProjectileSettings::homing,
            ByteBufCodecs.BOOL, NpcProjectileSettings::curve,
            ByteBufCodecs.FLOAT, NpcProjectileSettings::curveMaxDistance,
            ByteBufCodecs.BOOL, NpcProjectileSettings::dynamicAccuracy,
            ByteBufCodecs.VAR_INT, NpcProjectileSettings::fixedAccuracy,
            ByteBufCodecs.collection(ArrayList::new, NpcAccuracyAnchor.STREAM_CODEC), NpcProjectileSettings::accuracyAnchors,
            NpcProjectileSettings::new);

    /** Vanilla arrow, 20 bps, homing, dynamic accuracy without anchors. */
    public static NpcProjectileSettings defaults() {
        // Keep in step with the codec's optionalFieldOf defaults.
        return new NpcProjectileSettings("minecraft:arrow", 20.0f, true, false, 100.0f,
                true, 100, List.of());
    }

    public NpcProjectileSettings withItem(String item) {
        return new NpcProjectileSettings(item, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withSpeed(float bps) {
        return new NpcProjectileSettings(itemId, bps, homing, curve, curveMaxDistance, dynamicAccuracy, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withHoming(boolean homing) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withCurve(boolean curve) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withCurveMaxDistance(float blocks) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, blocks, dynamicAccuracy, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withDynamicAccuracy(boolean dynamic) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamic, fixedAccuracy, accuracyAnchors);
    }

    public NpcProjectileSettings withFixedAccuracy(int percent) {
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, percent, accuracyAnchors);
    }

    public NpcProjectileSettings withAccuracyAnchors(List<NpcAccuracyAnchor> anchors) {
        // The mutable copy is copied again into an immutable list by the constructor.
        return new NpcProjectileSettings(itemId, speedBps, homing, curve, curveMaxDistance, dynamicAccuracy, fixedAccuracy, new ArrayList<>(anchors));
    }

    /**
     * Effective shot accuracy (0-100) against a target {@code distance} blocks away.
     * Disabled dynamic accuracy keeps the fixed value at every range.
     */
    public float accuracyAt(float distance) {
        // The fixed value is returned as stored. Range checking happens only in isValid.
        if (!dynamicAccuracy) return fixedAccuracy;
        return curveAccuracyAt(accuracyAnchors, distance);
    }

    /**
     * The interpolation core: an empty anchor list means "100% up to 5 blocks,
     * then −10% per block, floor 50%"; anchors linearly interpolate between
     * {@code (distance, percent)} points, and flat-extrapolate beyond both ends.
     */
    public static float curveAccuracyAt(List<NpcAccuracyAnchor> anchors, float distance) {
        if (anchors.isEmpty()) {
            if (distance <= 5.0f) return 100.0f;
            // Worked example: 8 blocks gives 100 - 3 * 10 = 70, and 10 blocks or more hits the 50
            // floor.
            return Math.max(50.0f, 100.0f - (distance - 5.0f) * 10.0f);
        }

        // The record's list is immutable, so this sorts a copy. The caller's anchor order never
        // matters.
        List<NpcAccuracyAnchor> sorted = new ArrayList<>(anchors);
        sorted.sort(Comparator.comparingInt(NpcAccuracyAnchor::distanceBlocks));
        // always treat touching range as full accuracy
        if (sorted.getFirst().distanceBlocks() > 0) {
            // This anchor is added only for interpolation and is not counted against the 51 cap.
            // With a single anchor (10, 60), 5 blocks gives 80.
            sorted.addFirst(new NpcAccuracyAnchor(0, 100));
        }

        // Zero, negative or very short distances take the nearest anchor's percent.
        if (distance <= sorted.getFirst().distanceBlocks()) {
            return sorted.getFirst().percent();
        }
        for (int i = 1; i < sorted.size(); i++) {
            NpcAccuracyAnchor a = sorted.get(i - 1);
            NpcAccuracyAnchor b = sorted.get(i);
            if (distance <= b.distanceBlocks()) {
                // Reaching this pair means distance > a, so equal a and b distances would already
                // have returned. The divisor is therefore never zero. Worked example: (10, 80) and
                // (20, 40) at 15 blocks gives t = 0.5 and 60.
                float t = (distance - a.distanceBlocks()) / (b.distanceBlocks() - a.distanceBlocks());
                return Mth.lerp(t, a.percent(), b.percent());
            }
        }
        // Beyond the farthest anchor the percent stays flat.
        return sorted.getLast().percent();
    }

    /** Valid = known projectile, in-range speed/curve/accuracy and a capped, uniquely-keyed anchor list. */
    public boolean isValid() {
        if (!NpcEquipment.isKnownOrEmpty(itemId)) return false;
        if (speedBps < 0.0f || speedBps > 100.0f) return false;
        if (curveMaxDistance < 10.0f || curveMaxDistance > 200.0f) return false;
        if (fixedAccuracy < 0 || fixedAccuracy > 100) return false;
        if (accuracyAnchors.size() > 51) return false;

        // Set.add returns false for a repeated distance, which is how duplicates are caught.
        Set<Integer> distances = new HashSet<>();
        for (NpcAccuracyAnchor anchor : accuracyAnchors) {
            if (!anchor.isValid() || !distances.add(anchor.distanceBlocks())) {
                return false; // invalid anchor or duplicate distance key
            }
        }
        return true;
    }
}
