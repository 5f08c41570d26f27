/*
 * Alliances are looked up and edited by id, and the default helpers build on the abstract methods.
 * addEnemy, removeEnemy, addMate and removeMate each read the current alliance through byId, copy
 * its enemy or mate list, change the copy, and pass the whole list back through setEnemies or
 * setMates. Implementations therefore only need setters that replace a whole list. getOrCreate
 * looks for an existing alliance by name in all() before it calls create.
 */
package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The alliance CRUD, programmatically usable. Get it via {@link LunaNpcApi#alliances}. */
public interface AllianceRegistry {
    List<NpcAlliance> all();

    NpcAlliance byId(String allianceId);

    /** Create a new alliance; returns it. */
    NpcAlliance create(String name);

    void rename(String allianceId, String newName);

    void delete(String allianceId);

    void setMemberMobTypes(String allianceId, List<String> mobTypes);

    void setMemberPlayers(String allianceId, List<java.util.UUID> players);

    void setEnemies(String allianceId, List<String> enemies);

    void setMates(String allianceId, List<String> mates);

    void setMatchAllPlayers(String allianceId, boolean matchAll);

    void setFriendlyFire(String allianceId, String friendlyFire);

    /** Put a player in {@code allianceId}. */
    void assignPlayer(java.util.UUID playerId, String allianceId);

    /** The alliance a mob type belongs to. */
    String allianceOfMobType(String mobTypeId);

    /** The alliance a player is in. */
    String allianceOfPlayer(java.util.UUID playerId);

    /** The alliance with this name, creating one if none exists. */
    default NpcAlliance getOrCreate(String name) {
        // The name match uses equals, so it is case-sensitive. If several alliances share a name,
        // the first one in all() order is returned. create runs only when no alliance matches.
        return all().stream().filter(a -> a.name().equals(name)).findFirst()
            .orElseGet(() -> create(name));
    }

    default void addEnemy(String allianceId, String enemyId) {
        NpcAlliance al = byId(allianceId);
        // The method returns without calling setEnemies when the id is unknown or the enemy is
        // already listed, so it never adds duplicates. For example, with enemies [b], addEnemy(a,
        // "b") does nothing.
        if (al == null || al.enemies().contains(enemyId)) return;
        // The change is made on a new list rather than on al.enemies(), and it takes effect only
        // through setEnemies.
        java.util.List<String> next = new java.util.ArrayList<>(al.enemies());
        next.add(enemyId); setEnemies(allianceId, next);
    }

    default void removeEnemy(String allianceId, String enemyId) {
        NpcAlliance al = byId(allianceId);
        // List.remove(Object) drops only the first occurrence, so if the stored list holds
        // duplicates, one copy is left.
        if (al == null || !al.enemies().contains(enemyId)) return;
        java.util.List<String> next = new java.util.ArrayList<>(al.enemies());
        next.remove(enemyId); setEnemies(allianceId, next);
    }

    default void addMate(String allianceId, String mateId) {
        NpcAlliance al = byId(allianceId);
        // These are the same guards as addEnemy, applied to the mate list.
        if (al == null || al.mates().contains(mateId)) return;
        java.util.List<String> next = new java.util.ArrayList<>(al.mates());
        next.add(mateId); setMates(allianceId, next);
    }

    default void removeMate(String allianceId, String mateId) {
        NpcAlliance al = byId(allianceId);
        if (al == null || !al.mates().contains(mateId)) return;
        java.util.List<String> next = new java.util.ArrayList<>(al.mates());
        next.remove(mateId); setMates(allianceId, next);
    }
}
