package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcZone;

/** The zone list as last sent by the server, kept for the zone screen and the name displays. */
public final class ClientZones {
    private static List<NpcZone> zones = List.of();

    private ClientZones() {}

    public static void set(List<NpcZone> updated) {
        // Replaced whole as an unmodifiable snapshot; a null element throws.
        zones = List.copyOf(updated);
    }

    public static List<NpcZone> all() {
        return zones;
    }

    public static NpcZone byId(String zoneId) {
        for (NpcZone zone : zones) {
            if (zone.id().equals(zoneId)) {
                return zone;
            }
        }
        // An unknown id gives null. Callers must check for it.
        return null;
    }

    /** The readable name of a zone for display, falling back to the raw id when unknown. */
    public static String nameOf(String zoneId) {
        NpcZone zone = byId(zoneId);
        return zone == null ? zoneId : zone.name();
    }

    /** A defensive mutable copy for the Manage Zones screen. */
    public static List<NpcZone> editableCopy() {
        // Only the list is new; the NpcZone elements are the same objects the cache holds.
        return new ArrayList<>(zones);
    }
}
