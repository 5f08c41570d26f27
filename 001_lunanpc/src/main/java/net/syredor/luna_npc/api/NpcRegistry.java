package net.syredor.luna_npc.api;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The NPC registry, keyed by lunaId; names are looked up through the default
 * methods.
 */
public interface NpcRegistry {

    NpcDefinition create(NpcEditAccess access);

    NpcDefinition create(String name, NpcEditAccess access);

    Optional<NpcDefinition> byLunaId(long lunaId);

    Collection<NpcDefinition> all();

    Set<String> categories();

    boolean isFavorite(UUID player, long lunaId);

    void setFavorite(UUID player, long lunaId, boolean favorite);

    Set<Long> favoritesOf(UUID player);

    /** Deletes the NPC; returns false if it did not exist. */
    boolean remove(long lunaId);

    default Optional<NpcDefinition> findByName(String name) {
        // This is a linear scan over all(). Nothing here forces names to be unique, so the first
        // match in iteration order wins.
        return all().stream().filter(npc -> npc.name().equals(name)).findFirst();
    }

    default boolean exists(String name) {
        return findByName(name).isPresent();
    }

    /** Returns the named NPC, creating it when absent. */
    default NpcDefinition getOrCreate(String name, NpcEditAccess access) {
        // create runs only when no NPC has the name, because orElseGet is lazy.
        return findByName(name).orElseGet(() -> create(name, access));
    }

    /** Deletes the NPC with this name; returns false when none existed. */
    default boolean remove(String name) {
        // Only the first NPC with this name is removed. Others with the same name remain.
        return findByName(name).map(npc -> remove(npc.lunaId())).orElse(false);
    }
}
