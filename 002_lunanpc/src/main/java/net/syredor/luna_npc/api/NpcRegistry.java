package net.syredor.luna_npc.api;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Catalogue of known NPCs. {@link #create()} allocates a new definition, {@link #create(String)}
 * also sets its name; NPCs are looked up by {@link NpcDefinition#lunaId()}.
 */
public interface NpcRegistry {
    NpcDefinition create();

    NpcDefinition create(String name);

    Optional<NpcDefinition> byLunaId(long lunaId);

    Collection<NpcDefinition> all();

    Set<String> categories();

    boolean isFavorite(UUID playerId, long lunaId);

    /** Per-player favourites. */
    void setFavorite(UUID playerId, long lunaId, boolean favorite);

    Set<Long> favoritesOf(UUID playerId);

    boolean remove(long lunaId);

    default Optional<NpcDefinition> findByName(String name) {
        // Names are compared case-sensitively, and only the first match in all() order is
        // returned.
        return all().stream().filter(npc -> npc.name().equals(name)).findFirst();
    }

    default boolean exists(String name) {
        return findByName(name).isPresent();
    }

    default NpcDefinition getOrCreate(String name) {
        // A new definition is created only when no name matches.
        return findByName(name).orElseGet(() -> create(name));
    }

    default boolean remove(String name) {
        // Only the first NPC with this name is removed. This returns false when no name matches.
        return findByName(name).map(npc -> remove(npc.lunaId())).orElse(false);
    }
}
