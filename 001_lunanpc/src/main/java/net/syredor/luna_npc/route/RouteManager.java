/*
 * Keeps the server's patrol routes in one map keyed by route id, saved with the world's data
 * storage and reached through get. CODEC writes the map's values as a list under "routes", and the
 * list constructor rebuilds the map, so the map's insertion order is both the saved order and the
 * order all returns. Each method that stores a route passes its name through sanitizeName, and
 * each method that changes the map calls setDirty so the storage writes the new state.
 */
package net.syredor.luna_npc.route;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.api.RouteRegistry;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// Persists patrol routes as a level-less {@link SavedData}, in the shape of the zone store.
public final class RouteManager extends SavedData implements RouteRegistry {
    private static final Codec<RouteManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcRoute.CODEC.listOf().optionalFieldOf("routes", List.<NpcRoute>of()).forGetter(s -> List.copyOf(s.routes.values()))
    ).apply(instance, RouteManager::new));

    /**
     * When nothing is saved under this id, the no-argument constructor makes an empty store;
     * otherwise CODEC decodes the saved one.
     */
    private static final SavedDataType<RouteManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "routes"),
            RouteManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * LinkedHashMap keeps routes in the order they were first added, and putting an existing id
     * again keeps its place.
     */
    private final Map<String, NpcRoute> routes = new LinkedHashMap<>();

    private RouteManager() {
    }

    /**
     * If the saved list holds one id twice, the later route overwrites the earlier one.
     */
    private RouteManager(List<NpcRoute> stored) {
        for (NpcRoute route : stored) {
            this.routes.put(route.id(), route);
        }
    }

    public static RouteManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    @Override
    public List<NpcRoute> all() {
        return List.copyOf(routes.values());
    }

    @Override
    public NpcRoute byId(String id) {
        // Returns null for an unknown id.
        return routes.get(id);
    }

    /// Replaces the whole route set in one save: invalid routes, duplicate ids and anything past the cap are dropped.
    public void applyAll(List<NpcRoute> incoming) {
        Map<String, NpcRoute> next = new LinkedHashMap<>();
        for (NpcRoute route : incoming) {
            // A duplicate id keeps the first route with that id, and the cap counts only routes
            // already accepted, so with a cap of N the first N valid, distinct routes survive.
            if (!route.isValid() || next.containsKey(route.id()) || next.size() >= NpcValidation.MAX_ROUTES) {
                continue;
            }
            next.put(route.id(), route.withName(sanitizeName(route.name())));
        }
        routes.clear();
        routes.putAll(next);
        this.setDirty();
    }

    private static String sanitizeName(String name) {
        // Example: "  Ridge  " becomes "Ridge"; null or an all-space name becomes "Route"; a
        // longer name is cut after stripping.
        String safe = name == null ? "" : name.strip();
        if (safe.length() > NpcValidation.MAX_ROUTE_NAME_LENGTH) {
            safe = safe.substring(0, NpcValidation.MAX_ROUTE_NAME_LENGTH);
        }
        return safe.isEmpty() ? "Route" : safe;
    }

    @Override
    public NpcRoute create(String name, String dimension, List<NpcRoutePoint> points, NpcRouteSpeed speed) {
        if (routes.size() >= NpcValidation.MAX_ROUTES) {
            throw new IllegalStateException("Route limit of " + NpcValidation.MAX_ROUTES + " reached");
        }
        // The id is derived from the raw name passed in, while the stored name is the sanitized
        // one.
        NpcRoute route = new NpcRoute(freshId(name), sanitizeName(name), dimension, points, speed);
        routes.put(route.id(), route);
        this.setDirty();
        return route;
    }

    @Override
    public void rename(String id, String newName) {
        NpcRoute route = routes.get(id);
        // An unknown id is ignored and the data stays clean.
        if (route != null) {
            routes.put(id, route.withName(sanitizeName(newName)));
            this.setDirty();
        }
    }

    @Override
    public void delete(String id) {
        // Only a removal that found the id marks the data dirty.
        if (routes.remove(id) != null) {
            this.setDirty();
        }
    }

    @Override
    public void update(NpcRoute updated) {
        // Only an existing id is replaced; update never adds a route.
        if (updated != null && routes.containsKey(updated.id())) {
            routes.put(updated.id(), updated.withName(sanitizeName(updated.name())));
            this.setDirty();
        }
    }

    /// A lowercase, alphanumeric id derived from the name, suffixed with a number to be unique.
    private String freshId(String name) {
        // Example: "North Gate" gives "northgate", then "northgate2" and "northgate3" if those are
        // taken; a name with no letters or digits starts from "route".
        String base = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) {
            base = "route";
        }
        String id = base;
        int suffix = 2;
        while (routes.containsKey(id)) {
            id = base + suffix++;
        }
        return id;
    }
}
