package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcAlliance;

/** The alliance list as last sent by the server, kept for the alliance screen and the name displays. */
public final class ClientAlliances {
    private static List<NpcAlliance> alliances = List.of();

    private ClientAlliances() {}

    public static void set(List<NpcAlliance> updated) {
        // Copies into an unmodifiable snapshot, so later changes to the sender's list never show
        // here, and a null element throws.
        alliances = List.copyOf(updated);
    }

    public static List<NpcAlliance> all() {
        return alliances;
    }

    public static NpcAlliance byId(String allianceId) {
        for (NpcAlliance alliance : alliances) {
            if (alliance.id().equals(allianceId)) {
                return alliance;
            }
        }
        // An unknown id gives null. Callers must check for it, as nameOf does.
        return null;
    }

    /** The readable name of an alliance for display, falling back to the raw id when unknown. */
    public static String nameOf(String allianceId) {
        NpcAlliance alliance = byId(allianceId);
        return alliance == null ? allianceId : alliance.name();
    }

    /** A defensive mutable copy for the editor screen. */
    public static List<NpcAlliance> editableCopy() {
        List<NpcAlliance> copy = new ArrayList<>();
        for (NpcAlliance alliance : alliances) {
            // Each record and its inner lists are rebuilt, so editor changes never reach the
            // cached snapshot.
            copy.add(new NpcAlliance(alliance.id(), alliance.name(), alliance.builtin(),
                    new ArrayList<>(alliance.memberMobTypes()), new ArrayList<>(alliance.memberPlayers()),
                    new ArrayList<>(alliance.enemies()), new ArrayList<>(alliance.mates()),
                    alliance.matchAllPlayers(), alliance.friendlyFire()));
        }
        return copy;
    }
}
