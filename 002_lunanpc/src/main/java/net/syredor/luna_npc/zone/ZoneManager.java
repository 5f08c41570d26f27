/*
 * Keeps a server-wide, id-keyed set of NPC zones that is saved in the world's data storage and
 * served through the ZoneRegistry methods. Callers get the instance through get, which loads or
 * creates it and, until the migrated flag is set, copies entries from the older cubes store into
 * the map once. Every change replaces or removes map entries, passes display names through
 * sanitizeName, and calls setDirty so the storage writes the change. The map keeps insertion
 * order, so saved and listed zones come out in the order they were added.
 */
package net.syredor.luna_npc.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.api.ZoneRegistry;
import net.syredor.luna_npc.api.ZoneShape;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// Persists zones as a level-less {@link SavedData} and migrates the legacy "cubes" store once, on first access,
/// preserving corner1/corner2 as a [ZoneShape.Box].
public final class ZoneManager extends SavedData implements ZoneRegistry {
    /**
     * On load, a missing zones field gives an empty list and a missing migrated flag gives false,
     * so data saved without the flag is migrated again on the next get.
     */
    private static final Codec<ZoneManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcZone.CODEC.listOf().optionalFieldOf("zones", List.<NpcZone>of()).forGetter(s -> List.copyOf(s.zones.values())),
            Codec.BOOL.optionalFieldOf("migrated", false).forGetter(s -> s.migrated)
    ).apply(instance, ZoneManager::new));

    /**
     * When nothing is stored yet, the no-argument constructor supplies an empty, unmigrated
     * manager.
     */
    private static final SavedDataType<ZoneManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "zones"),
            ZoneManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<String, NpcZone> zones = new LinkedHashMap<>();
    private boolean migrated;

    private ZoneManager() {
    }

    /**
     * Entries are keyed by id; if the saved list repeats an id, the later zone replaces the
     * earlier one and keeps the earlier one's position.
     */
    private ZoneManager(List<NpcZone> stored, boolean migrated) {
        for (NpcZone zone : stored) {
            this.zones.put(zone.id(), zone);
        }
        this.migrated = migrated;
    }

    public static ZoneManager get(MinecraftServer server) {
        ZoneManager manager = server.getDataStorage().computeIfAbsent(TYPE);
        // The check runs on every call but imports only while the flag is false, since
        // importLegacyCubes sets migrated and marks the data dirty so the flag is written.
        if (!manager.migrated) {
            manager.importLegacyCubes(server);
        }
        return manager;
    }

    private void importLegacyCubes(MinecraftServer server) {
        LegacyCubes legacy = server.getDataStorage().computeIfAbsent(LegacyCubes.TYPE);
        for (LegacyCube cube : legacy.cubes) {
            // Blank ids are skipped, and a zone already in the map wins over a cube with the same
            // id; this loop does not apply the 50-zone limit.
            if (!cube.id().isBlank() && !zones.containsKey(cube.id())) {
                zones.put(cube.id(), cube.toZone());
            }
        }
        this.migrated = true;
        // Marked dirty even when no cube was imported, so the true flag is still persisted.
        this.setDirty();
    }

    @Override
    public List<NpcZone> all() {
        // Returns an unmodifiable snapshot, so later changes to the map do not show in it.
        return List.copyOf(zones.values());
    }

    @Override
    public NpcZone byId(String id) {
        // Returns null for an unknown id.
        return zones.get(id);
    }

    /// Replaces the whole zone set in one save: blank and duplicate ids and anything past 50 zones are dropped,
    /// and afterwards the legacy cube import is settled.
    public void applyAll(List<NpcZone> incoming) {
        Map<String, NpcZone> next = new LinkedHashMap<>();
        for (NpcZone zone : incoming) {
            // The size check keeps the first 50 accepted zones in list order; for example, 60
            // distinct ids keep entries one through fifty.
            if (zone.id().isBlank() || next.containsKey(zone.id()) || next.size() >= 50) {
                continue;
            }
            next.put(zone.id(), zone.withName(sanitizeName(zone.name())));
        }
        zones.clear();
        zones.putAll(next);
        // Setting migrated here means a later get does not import legacy cubes on top of this set.
        this.migrated = true;
        this.setDirty();
    }

    private static String sanitizeName(String name) {
        // For example, "  Market Square  " becomes "Market Square", a 30-character name keeps its
        // first 24 characters, and null or whitespace-only input becomes "Zone".
        String safe = name == null ? "" : name.strip();
        if (safe.length() > 24) {
            safe = safe.substring(0, 24);
        }
        return safe.isEmpty() ? "Zone" : safe;
    }

    @Override
    public NpcZone create(String name, String dimension, ZoneShape shape, boolean ignoreHeight, SurfaceMode surfaceMode) {
        // Checked before an id is chosen, so a full registry throws without changing anything.
        if (zones.size() >= 50) {
            throw new IllegalStateException("Zone limit of 50 reached");
        }
        // The id comes from the raw name, not the sanitized one, so it is not cut to 24
        // characters.
        String id = freshId(name);
        NpcZone zone = new NpcZone(id, sanitizeName(name), dimension, shape, ignoreHeight, surfaceMode);
        zones.put(id, zone);
        this.migrated = true;
        this.setDirty();
        return zone;
    }

    @Override
    public void rename(String zoneId, String name) {
        NpcZone zone = zones.get(zoneId);
        if (zone != null) {
            zones.put(zoneId, zone.withName(sanitizeName(name)));
            this.setDirty();
        }
    }

    @Override
    public void delete(String zoneId) {
        if (zones.remove(zoneId) != null) {
            this.setDirty();
        }
    }

    @Override
    public void update(NpcZone zone) {
        // Only replaces an existing id; null or unknown zones are ignored, so update never adds a
        // zone.
        if (zone != null && zones.containsKey(zone.id())) {
            zones.put(zone.id(), zone.withName(sanitizeName(zone.name())));
            this.setDirty();
        }
    }

    /// A lowercase, alphanumeric id derived from the name, suffixed with a number to be unique.
    private String freshId(String name) {
        // For example, "North Gate!" gives "northgate"; if that is taken, the loop tries
        // "northgate2", then "northgate3", until one is free.
        String base = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) {
            base = "zone";
        }
        String id = base;
        int suffix = 2;
        while (zones.containsKey(id)) {
            id = base + suffix++;
        }
        return id;
    }

    /// One entry of the legacy cubes store, read only to migrate it.
    private record LegacyCube(String id, String name, String dimension, BlockPos corner1, BlockPos corner2) {
        static final Codec<LegacyCube> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(LegacyCube::id),
                Codec.STRING.fieldOf("name").forGetter(LegacyCube::name),
                Codec.STRING.fieldOf("dimension").forGetter(LegacyCube::dimension),
                BlockPos.CODEC.fieldOf("corner1").forGetter(LegacyCube::corner1),
                BlockPos.CODEC.fieldOf("corner2").forGetter(LegacyCube::corner2)
        ).apply(instance, LegacyCube::new));

        NpcZone toZone() {
            // Each legacy cube becomes a box with ignoreHeight false and SurfaceMode.ANYWHERE.
            return new NpcZone(id, name, dimension, new ZoneShape.Box(corner1, corner2), false, SurfaceMode.ANYWHERE);
        }
    }

    /// A reader for the legacy "cubes" saved data, so older zones survive the move to [NpcZone].
    private static final class LegacyCubes extends SavedData {
        static final Codec<LegacyCubes> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                LegacyCube.CODEC.listOf().optionalFieldOf("cubes", List.<LegacyCube>of()).forGetter(s -> s.cubes)
        ).apply(instance, LegacyCubes::new));

        static final SavedDataType<LegacyCubes> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("luna_npc", "cubes"),
                () -> new LegacyCubes(List.of()),
                CODEC,
                DataFixTypes.SAVED_DATA_COMMAND_STORAGE
        );

        final List<LegacyCube> cubes;

        LegacyCubes(List<LegacyCube> cubes) {
            this.cubes = new ArrayList<>(cubes);
        }
    }
}
