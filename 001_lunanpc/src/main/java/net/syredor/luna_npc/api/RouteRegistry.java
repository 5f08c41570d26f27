/*
 * Reads and edits routes, with default methods built only on all() and create().
 */
package net.syredor.luna_npc.api;

import java.util.List;

import net.minecraft.core.BlockPos;

public interface RouteRegistry {

    List<NpcRoute> all();

    NpcRoute byId(String id);

    NpcRoute create(String name, String dimension, List<NpcRoutePoint> points, NpcRouteSpeed speed);

    void rename(String id, String newName);

    void delete(String id);

    void update(NpcRoute updated);

    default NpcRoute createFromPositions(String name, String dimension, List<BlockPos> positions) {
        // Each position becomes one route point, and the speed is fixed to WALK.
        return create(name, dimension, positions.stream().map(NpcRoutePoint::at).toList(), NpcRouteSpeed.WALK);
    }

    default NpcRoute byName(String name) {
        // Scans all() in order, so with duplicate names the first one wins; no match gives null.
        return all().stream().filter(route -> route.name().equals(name)).findFirst().orElse(null);
    }

    default NpcRoute getOrCreate(String name, String dimension, List<NpcRoutePoint> points, NpcRouteSpeed speed) {
        // An existing route is returned as it is, and the other arguments then go unused.
        NpcRoute existing = byName(name);
        return existing != null ? existing : create(name, dimension, points, speed);
    }
}
