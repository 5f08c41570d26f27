/*
 * Keeps the server-wide registry of NPC definitions and each player's favorite NPCs as saved world
 * data. get fetches or creates the one instance held in the server's data storage. create, remove
 * and setFavorite change the maps and call setDirty so the storage writes them out, while lookups
 * only read. Each entry is keyed by a numeric lunaId taken from a persisted counter, and is linked
 * back to this manager with attachTo both when created and when loaded.
 */
package net.syredor.luna_npc.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NpcManager extends SavedData implements NpcRegistry {
    /**
     * Player ids are saved in their string form so they can serve as keys of the saved favorites
     * map.
     */
    private static final Codec<UUID> UUID_STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Saves the id counter, every entry in map order, and the favorites. When favorites is absent
     * from saved data it loads as an empty map, and decoding goes through the three-argument
     * constructor.
     */
    private static final Codec<NpcManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.fieldOf("next_luna_id").forGetter(manager -> manager.nextLunaId),
        NpcEntry.CODEC.listOf().fieldOf("npcs").forGetter(manager -> List.copyOf(manager.npcsByLunaId.values())),
        Codec.unboundedMap(UUID_STRING_CODEC, Codec.LONG.listOf())
            .optionalFieldOf("favorites", Map.of())
            .forGetter(NpcManager::copyFavorites)
    ).apply(instance, (nextLunaId, npcs, favorites) -> new NpcManager(nextLunaId, npcs, favorites)));
    /**
     * Worlds without this saved slot start from the empty constructor, so the first id handed out
     * is 1.
     */
    private static final SavedDataType<NpcManager> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("luna_npc", "npcs"),
        NpcManager::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<Long, NpcEntry> npcsByLunaId = new LinkedHashMap<>();
    /**
     * Holds sets of lunaIds per player; setFavorite drops a player's key once their set becomes
     * empty.
     */
    private final Map<UUID, Set<Long>> favoritesByPlayer = new HashMap<>();
    private long nextLunaId = 1L;

    private NpcManager() {
    }

    /**
     * The counter comes from the save rather than being recomputed from the entries. If a lunaId
     * repeats in the list, the later entry replaces the earlier one in the map.
     */
    private NpcManager(long nextLunaId, List<NpcEntry> npcs, Map<UUID, List<Long>> favorites) {
        this.nextLunaId = nextLunaId;
        for (NpcEntry npc : npcs) {
            npc.attachTo(this);
            this.npcsByLunaId.put(npc.lunaId(), npc);
        }
        favorites.forEach((playerId, lunaIds) -> this.favoritesByPlayer.put(playerId, new HashSet<>(lunaIds)));
    }

    private Map<UUID, List<Long>> copyFavorites() {
        Map<UUID, List<Long>> copy = new HashMap<>();
        this.favoritesByPlayer.forEach((playerId, lunaIds) -> copy.put(playerId, List.copyOf(lunaIds)));
        return copy;
    }

    public static NpcManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    @Override
    public NpcDefinition create() {
        return this.create(NpcValidation.generatePlaceholderName());
    }

    @Override
    public NpcDefinition create(String name) {
        if (!NpcValidation.isValidName(name)) {
            throw new IllegalArgumentException("Invalid NPC name: " + name);
        }
        // Post-increment: with the counter at 1 this NPC gets id 1 and the counter becomes 2.
        // Removed ids are not handed out again, since the counter only moves up.
        NpcEntry npc = new NpcEntry(this.nextLunaId++, name);
        npc.attachTo(this);
        this.npcsByLunaId.put(npc.lunaId(), npc);
        this.setDirty();
        return npc;
    }

    @Override
    public Optional<NpcDefinition> byLunaId(long lunaId) {
        return Optional.ofNullable(this.npcsByLunaId.get(lunaId));
    }

    @Override
    public Collection<NpcDefinition> all() {
        // Returns an immutable snapshot in creation or load order, so later creates or removals do
        // not show in it.
        return List.copyOf(this.npcsByLunaId.values());
    }

    @Override
    public boolean remove(long lunaId) {
        if (this.npcsByLunaId.remove(lunaId) == null) {
            return false;
        }
        // Strips the removed id from every player's set, so isFavorite and favoritesOf stop
        // reporting it.
        this.favoritesByPlayer.values().forEach(favorites -> favorites.remove(lunaId));
        this.setDirty();
        return true;
    }

    @Override
    public Set<String> categories() {
        // A TreeSet sorts the names alphabetically and drops duplicates. This set is rebuilt on
        // each call by scanning all NPCs, skipping empty categories.
        Set<String> categories = new TreeSet<>();
        for (NpcEntry npc : this.npcsByLunaId.values()) {
            if (!npc.category().isEmpty()) {
                categories.add(npc.category());
            }
        }
        return Collections.unmodifiableSet(categories);
    }

    // An existing category is always usable; new ones are allowed while fewer than 25 exist.
    boolean canUseCategory(String category) {
        Set<String> existing = this.categories();
        return existing.contains(category) || existing.size() < 25;
    }

    @Override
    public boolean isFavorite(UUID playerId, long lunaId) {
        Set<Long> favorites = this.favoritesByPlayer.get(playerId);
        return favorites != null && favorites.contains(lunaId);
    }

    @Override
    public void setFavorite(UUID playerId, long lunaId, boolean favorite) {
        if (favorite) {
            // Adding marks the data dirty even when the id was already a favorite.
            this.favoritesByPlayer.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(lunaId);
        } else {
            Set<Long> favorites = this.favoritesByPlayer.get(playerId);
            // Only an actual removal marks the data dirty. An unknown player or id returns early
            // without saving.
            if (favorites != null && favorites.remove(lunaId)) {
                if (favorites.isEmpty()) {
                    this.favoritesByPlayer.remove(playerId);
                }
            } else {
                return;
            }
        }
        this.setDirty();
    }

    @Override
    public Set<Long> favoritesOf(UUID playerId) {
        Set<Long> favorites = this.favoritesByPlayer.get(playerId);
        // A player with no favorites gets an empty immutable set. Otherwise the caller gets a
        // read-only view that follows later changes to that player's set.
        return favorites == null ? Set.of() : Collections.unmodifiableSet(favorites);
    }
}
