package net.syredor.luna_npc.client;

import java.util.List;

/** The available structure ids as last sent by the server. */
public final class ClientStructures {
    private static List<String> structureIds = List.of();

    private ClientStructures() {}

    public static void set(List<String> ids) {
        // An unmodifiable snapshot, so callers of all() cannot change it.
        structureIds = List.copyOf(ids);
    }

    public static List<String> all() {
        return structureIds;
    }
}
