/*
 * Holds the client's route-placement session and the set of inspected routes in static fields
 * shared by every caller. startNewRoute or startExtending opens a session, addPoint appends
 * positions, and finishPlacing resets it. When extending, the point list starts with the route's
 * existing points, so newPoints can return just the appended tail.
 */
package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Client-only placement state for the route editor: the in-progress (or extended)
 * point list, and the set of inspected routes.
 */
public final class ClientRouteRender {
    private static boolean placing;
    private static String extendingRouteId;
    /**
     * Index in points where the added positions begin: zero for a new route, or the size of the
     * existing list when extending.
     */
    private static int savedPointCount;
    private static final List<BlockPos> points = new ArrayList<>();
    private static final Set<String> inspected = new LinkedHashSet<>();

    private ClientRouteRender() {
    }

    // --- placement -----------------------------------------------------------

    public static void startNewRoute() {
        placing = true;
        extendingRouteId = null;
        savedPointCount = 0;
        points.clear();
    }

    public static void startExtending(String routeId, List<BlockPos> existing) {
        placing = true;
        extendingRouteId = routeId;
        points.clear();
        points.addAll(existing);
        savedPointCount = existing.size();
    }

    public static boolean isPlacing() {
        return placing;
    }

    /** Route being extended, or null when placing a brand-new route. */
    public static String extendingRouteId() {
        return extendingRouteId;
    }

    public static void addPoint(BlockPos pos) {
        // immutable() keeps a fixed copy, so a mutable position passed in and changed later does
        // not alter the stored point.
        points.add(pos.immutable());
    }

    public static List<BlockPos> points() {
        return List.copyOf(points);
    }

    /** Only the points added since placing started. */
    public static List<BlockPos> newPoints() {
        // Example: extending a 4-point route and adding 2 points gives subList(4, 6), which holds
        // only the two new points.
        return List.copyOf(points.subList(savedPointCount, points.size()));
    }

    public static int pointCount() {
        return points.size();
    }

    public static void finishPlacing() {
        placing = false;
        extendingRouteId = null;
        savedPointCount = 0;
        points.clear();
    }

    // --- inspection ----------------------------------------------------------

    public static void toggleInspect(String routeId) {
        // remove returns false when the id was absent, so one call adds an uninspected id and
        // removes an inspected one.
        if (!inspected.remove(routeId)) {
            inspected.add(routeId);
        }
    }

    public static boolean isInspected(String routeId) {
        return inspected.contains(routeId);
    }

    public static Set<String> inspected() {
        return Set.copyOf(inspected);
    }
}
