package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A defined patrol route: an ordered, dimension-bound list of block points an
 * NPC walks through. Capped at {@link #MAX_POINTS} points by the route-editing
 * rules (1-50 blocks between points, ≤300 blocks from the anchor point).
 *
 * @param id        stable unique id
 * @param name      display/lookup name
 * @param dimension dimension id the route lives in
 * @param points    ordered route points
 * @param speed     walk, run, or use each point's run flag
 */
public record NpcRoute(
        String id,
        String name,
        String dimension,
        List<NpcRoutePoint> points,
        NpcRouteSpeed speed) {

    /**
     * Applied by isValid. placementProblem takes its cap as a parameter, so callers may pass a
     * different limit.
     */
    private static final int MAX_POINTS = 500;
    private static final double MIN_BLOCK_DISTANCE = 1.0;
    private static final double MAX_NEXT_DISTANCE = 50.0;
    private static final double MAX_FROM_ANCHOR = 300.0;

    public NpcRoute {
        // Points are stored as an immutable copy, so edits go through withPoints or withPoint.
        points = List.copyOf(points);
    }

    /** Why a point can't be appended at a candidate position. */
    public enum PlacementProblem {
        NONE,
        FULL,
        TOO_CLOSE,               // < 1 block from the last point
        TOO_FAR_FROM_PREVIOUS,   // > 50 blocks from the last point
        TOO_FAR_FROM_ANCHOR      // > 300 blocks from the anchor (the first point)
    }

    /**
     * id, name, dimension and points are required. Only speed may be missing and then defaults to
     * WALK.
     */
    public static final Codec<NpcRoute> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(NpcRoute::id),
            Codec.STRING.fieldOf("name").forGetter(NpcRoute::name),
            Codec.STRING.fieldOf("dimension").forGetter(NpcRoute::dimension),
            NpcRoutePoint.CODEC.listOf().fieldOf("points").forGetter(NpcRoute::points),
            NpcRouteSpeed.CODEC.optionalFieldOf("speed", NpcRouteSpeed.WALK).forGetter(NpcRoute::speed)
    ).apply(i, NpcRoute::new));

    public static final StreamCodec<ByteBuf, NpcRoute> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcRoute::id,
            ByteBufCodecs.STRING_UTF8, NpcRoute::name,
            ByteBufCodecs.STRING_UTF8, NpcRoute::dimension,
            NpcRoutePoint.STREAM_CODEC.apply(ByteBufCodecs.list()), NpcRoute::points,
            NpcRouteSpeed.STREAM_CODEC, NpcRoute::speed,
            NpcRoute::new);

    /**
     * Classifies whether {@code candidate} may be appended after the given
     * existing route points.
     */
    public static PlacementProblem placementProblem(List<BlockPos> existing, BlockPos candidate, int maxPoints) {
        // FULL is reported before any spacing check.
        if (existing.size() >= maxPoints) return PlacementProblem.FULL;
        // The first point always fits, because there is no previous point or anchor yet.
        if (existing.isEmpty()) return PlacementProblem.NONE;

        // This is the Euclidean distance between block positions. For example, (0,0,0) to (3,0,4)
        // is 5 blocks.
        double fromPrevious = Math.sqrt(existing.getLast().distSqr(candidate));
        if (fromPrevious < MIN_BLOCK_DISTANCE) return PlacementProblem.TOO_CLOSE;
        if (fromPrevious > MAX_NEXT_DISTANCE) return PlacementProblem.TOO_FAR_FROM_PREVIOUS;

        // The anchor is the first point, and every later point must stay within 300 blocks of it.
        double fromAnchor = Math.sqrt(existing.getFirst().distSqr(candidate));
        if (fromAnchor > MAX_FROM_ANCHOR) return PlacementProblem.TOO_FAR_FROM_ANCHOR;
        return PlacementProblem.NONE;
    }

    public static List<BlockPos> positionsOf(List<NpcRoutePoint> points) {
        return points.stream().map(NpcRoutePoint::pos).toList();
    }

    public NpcRoutePoint point(int index) {
        return points.get(index);
    }

    public int size() {
        return points.size();
    }

    /** Whether arriving at point {@code index} should sprint, given the route speed. */
    public boolean runsFrom(int index) {
        return switch (speed) {
            case WALK -> false;
            case RUN -> true;
            // An out-of-range index walks instead of throwing.
            case PER_POINT -> index >= 0 && index < points.size() && points.get(index).run();
        };
    }

    /** Index of the point nearest the given position (squared distance). */
    public int nearestPointIndex(double x, double y, double z) {
        // An empty route returns 0, which is not a usable index.
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            BlockPos p = points.get(i).pos();
            // X and Z are measured to the block centre, while Y uses the block's bottom face.
            double dx = p.getX() + 0.5 - x;
            double dy = p.getY() - y;
            double dz = p.getZ() + 0.5 - z;
            double dist = dx * dx + dy * dy + dz * dz;
            // The strict comparison keeps the earliest point on ties.
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    public NpcRoute withName(String name) {
        return new NpcRoute(id, name, dimension, points, speed);
    }

    public NpcRoute withPoints(List<NpcRoutePoint> points) {
        return new NpcRoute(id, name, dimension, points, speed);
    }

    public NpcRoute withSpeed(NpcRouteSpeed speed) {
        return new NpcRoute(id, name, dimension, points, speed);
    }

    public NpcRoute withPoint(int index, NpcRoutePoint point) {
        List<NpcRoutePoint> updated = new ArrayList<>(points);
        // List.set throws when the index is outside the current points.
        updated.set(index, point);
        return withPoints(updated);
    }

    /** Valid = non-blank id, known speed, 2..{@link #MAX_POINTS} well-spaced points. */
    public boolean isValid() {
        // The name is only checked for null and may be blank.
        if (id == null || id.isBlank() || name == null || dimension == null || speed == null) {
            return false;
        }
        // A route needs at least two points.
        if (points.size() < 2 || points.size() > MAX_POINTS) {
            return false;
        }
        // Rules are replayed point by point against the points before each one, matching how
        // points are appended while editing.
        List<BlockPos> placed = new ArrayList<>();
        for (NpcRoutePoint point : points) {
            if (!point.isValid()
                    || placementProblem(placed, point.pos(), MAX_POINTS) != PlacementProblem.NONE) {
                return false;
            }
            placed.add(point.pos());
        }
        return true;
    }
}
