package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.syredor.luna_npc.api.ZoneShape;
import net.minecraft.core.BlockPos;

/** Client-side zone placement state (which shape is being drawn and its clicked points) plus the
 *  set of zones the player is inspecting. */
public final class ClientZoneRender {
    private static boolean placing;
    private static ZoneShape.Type type = ZoneShape.Type.BOX;
    /**
     * Points are kept in click order; the first two clicks become the two defining points of box,
     * cylinder and sphere.
     */
    private static final List<BlockPos> points = new ArrayList<>();
    /** Zone ids the player has toggled to inspect. */
    private static final Set<String> inspected = new LinkedHashSet<>();

    private ClientZoneRender() {}

    public static void startPlacing(ZoneShape.Type shapeType) {
        placing = true;
        type = shapeType;
        // Clears leftover clicks so a new shape never inherits points from an abandoned one.
        points.clear();
    }

    public static boolean isPlacing() {
        return placing;
    }

    public static ZoneShape.Type type() {
        return type;
    }

    public static void addPoint(BlockPos pos) {
        // Clicks past 250 points are dropped without notice, and pointCount stays at 250.
        if (points.size() < 250) {
            // Stored as immutable so a reused mutable position cannot later shift a stored point.
            points.add(pos.immutable());
        }
    }

    public static List<BlockPos> points() {
        return List.copyOf(points);
    }

    public static int pointCount() {
        return points.size();
    }

    public static void finishPlacing() {
        placing = false;
        points.clear();
    }

    /** Toggle a zone's inspect outline on or off. */
    public static void toggleInspect(String zoneId) {
        // remove returns false when the id was absent, so a single call toggles it either way.
        if (!inspected.remove(zoneId)) {
            inspected.add(zoneId);
        }
    }

    public static boolean isInspected(String zoneId) {
        return inspected.contains(zoneId);
    }

    public static Set<String> inspected() {
        // Returns an unmodifiable copy; toggling afterwards does not change it.
        return Set.copyOf(inspected);
    }

    /** Hide every inspected zone. */
    public static void clearInspect() {
        inspected.clear();
    }
}
