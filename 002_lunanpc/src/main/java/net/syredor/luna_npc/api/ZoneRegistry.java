package net.syredor.luna_npc.api;

import java.util.List;

/** Registry of NPC zones, addressed by id. */
public interface ZoneRegistry {
    /** Every registered zone. */
    List<NpcZone> all();

    /** The zone with {@code id}. */
    NpcZone byId(String id);

    /** Registers a new zone and returns it. */
    NpcZone create(String name, String dimension, ZoneShape shape, boolean hidden, SurfaceMode surfaceMode);

    /** Renames a zone. */
    void rename(String oldName, String newName);

    /** Deletes the zone with {@code id}. */
    void delete(String id);

    /** Replaces the stored definition of {@code zone}. */
    void update(NpcZone zone);

    /** Registers a new zone shaped as an axis-aligned box and returns it. */
    default NpcZone createBox(String name, String dimension, int x1, int y1, int z1, int x2, int y2, int z2) {
        // Zones from these shortcuts are never hidden and always allow any surface mode.
        return create(name, dimension, ZoneShape.box(x1, y1, z1, x2, y2, z2), false, SurfaceMode.ANYWHERE);
    }

    /** Registers a new zone shaped as a vertical cylinder and returns it. */
    default NpcZone createCylinder(String name, String dimension, int centerX, int centerZ, int radius, int bottomY, int topY) {
        return create(name, dimension, ZoneShape.cylinder(centerX, centerZ, radius, bottomY, topY), false, SurfaceMode.ANYWHERE);
    }

    /** Registers a new zone shaped as a sphere and returns it. */
    default NpcZone createSphere(String name, String dimension, int centerX, int centerY, int centerZ, int radius) {
        return create(name, dimension, ZoneShape.sphere(centerX, centerY, centerZ, radius), false, SurfaceMode.ANYWHERE);
    }

    /**
     * The first zone whose {@code name} is {@code name}, or {@code null} if there is none.
     *
     * <p>Zone names aren't registry keys and can collide; address zones by id ({@link #byId(String)}).
     */
    default NpcZone byName(String name) {
        // Linear scan over all(). Which duplicate counts as "first" depends on the order all()
        // returns.
        return all().stream().filter(zone -> zone.name().equals(name)).findFirst().orElse(null);
    }

    /** The existing zone named {@code name}, or a new box (see {@link #createBox}) if there is none. */
    default NpcZone getOrCreateBox(String name, String dimension, int x1, int y1, int z1, int x2, int y2, int z2) {
        // Looks up by name, not id. When a zone with this name exists it is returned as is, and
        // the given dimension and corners are ignored, even if its shape is not a box.
        NpcZone existing = byName(name);
        return existing != null ? existing : createBox(name, dimension, x1, y1, z1, x2, y2, z2);
    }
}
