/*
 * Caches the server's route list as an unmodifiable snapshot that set replaces whole, with lookups
 * scanning it by id.
 */
package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcRoute;

/**
 * Client-side cache of the route list sent by the server.
 */
public final class ClientRoutes {
    private static List<NpcRoute> routes = List.of();

    private ClientRoutes() {
    }

    public static void set(List<NpcRoute> updated) {
        routes = List.copyOf(updated);
    }

    public static List<NpcRoute> all() {
        return routes;
    }

    /**
     * Returns the first route with a matching id, or null, in which case nameOf falls back to the
     * raw id.
     */
    public static NpcRoute byId(String routeId) {
        for (NpcRoute route : routes) {
            if (route.id().equals(routeId)) {
                return route;
            }
        }
        return null;
    }

    public static String nameOf(String routeId) {
        NpcRoute route = byId(routeId);
        return route == null ? routeId : route.name();
    }

    /** Mutable copy of the cached routes. */
    public static List<NpcRoute> editableCopy() {
        return new ArrayList<>(routes);
    }
}
