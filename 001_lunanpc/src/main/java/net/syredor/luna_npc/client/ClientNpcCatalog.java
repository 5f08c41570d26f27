package net.syredor.luna_npc.client;

import java.util.List;

import net.syredor.luna_npc.network.NpcSummary;

/**
 * Keeps the last NPC list the server sent, for client-side lookups.
 */
public final class ClientNpcCatalog {
    private static List<NpcSummary> npcs = List.of();

    private ClientNpcCatalog() {
    }

    public static void set(List<NpcSummary> updated) {
        // The stored list is an unmodifiable snapshot, so later changes to the caller's list do
        // not show here.
        npcs = List.copyOf(updated);
    }

    public static List<NpcSummary> all() {
        return npcs;
    }

    /** Display name for a LUNA id; falls back to "LID n" when the NPC is unknown. */
    public static String nameOf(long lunaId) {
        // A linear scan where the first match wins if ids repeat.
        for (NpcSummary npc : npcs) {
            if (npc.lunaId() == lunaId) {
                return npc.name();
            }
        }
        return "LID " + lunaId;
    }
}
