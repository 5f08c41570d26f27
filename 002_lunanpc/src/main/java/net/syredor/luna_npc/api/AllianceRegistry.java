package net.syredor.luna_npc.api;

import java.util.List;
import java.util.UUID;

/** Groups of mutually-friendly NPCs. Members are mob types and players. */
public interface AllianceRegistry {
    List<NpcAlliance> all();
    NpcAlliance byId(String allianceId);
    NpcAlliance create(String name);
    void rename(String allianceId, String newName);
    void delete(String allianceId);
    void setMemberMobTypes(String allianceId, List<String> memberMobTypes);
    void setMemberPlayers(String allianceId, List<UUID> members);

    /** Replaces the alliance's enemies: alliances its members treat as hostile. */
    void setEnemies(String allianceId, List<String> enemyAllianceIds);

    /** Replaces the alliance's mates: alliances whose members this alliance's members will not attack. */
    void setMates(String allianceId, List<String> mateAllianceIds);

    /** Assigns a player to an alliance. */
    void assignPlayer(UUID player, String allianceId);

    /** Convenience: the first alliance named {@code name}, created if absent. */
    default NpcAlliance getOrCreate(String name) {
        // Names are not checked for uniqueness here, so this takes the first match in all() order
        // and creates a new alliance only when no alliance has exactly this name.
        return all().stream().filter(alliance -> alliance.name().equals(name)).findFirst()
                .orElseGet(() -> create(name));
    }

    /** Adds {@code enemyAllianceId} to the alliance's enemies (no-op if present or alliance unknown). */
    default void addEnemy(String allianceId, String enemyAllianceId) {
        NpcAlliance a = byId(allianceId);
        // The presence check means ids added through this method never repeat in the list.
        if (a == null || a.enemies().contains(enemyAllianceId)) return;
        // Works on a new list rather than editing the one the alliance returned, then hands the
        // whole list to setEnemies as a replacement.
        List<String> next = new java.util.ArrayList<>(a.enemies());
        next.add(enemyAllianceId);
        setEnemies(allianceId, next);
    }

    /** Removes {@code enemyAllianceId} from the enemies (no-op if absent or alliance unknown). */
    default void removeEnemy(String allianceId, String enemyAllianceId) {
        NpcAlliance a = byId(allianceId);
        if (a == null || !a.enemies().contains(enemyAllianceId)) return;
        List<String> next = new java.util.ArrayList<>(a.enemies());
        // The argument is a String, so this is remove(Object) and drops only the first matching
        // id.
        next.remove(enemyAllianceId);
        setEnemies(allianceId, next);
    }

    /** Marks {@code mateAllianceId} as a mate (no-op if present or alliance unknown). */
    default void addMate(String allianceId, String mateAllianceId) {
        NpcAlliance a = byId(allianceId);
        if (a == null || a.mates().contains(mateAllianceId)) return;
        // Same copy-then-replace pattern as addEnemy, routed through setMates.
        List<String> next = new java.util.ArrayList<>(a.mates());
        next.add(mateAllianceId);
        setMates(allianceId, next);
    }

    /** Removes {@code mateAllianceId} from the mates (no-op if absent or alliance unknown). */
    default void removeMate(String allianceId, String mateAllianceId) {
        NpcAlliance a = byId(allianceId);
        if (a == null || !a.mates().contains(mateAllianceId)) return;
        List<String> next = new java.util.ArrayList<>(a.mates());
        next.remove(mateAllianceId);
        setMates(allianceId, next);
    }

    /** The id of the alliance claiming this mob type, or null if unallied. */
    String allianceOfMobType(String entityTypeId);

    /** The id of the alliance containing this player, or null if unallied. */
    String allianceOfPlayer(UUID playerId);
}
