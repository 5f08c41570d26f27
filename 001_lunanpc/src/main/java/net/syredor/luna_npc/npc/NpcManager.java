/*
 * Keeps a server's NPC definitions, keyed by luna id, together with each player's favorite NPCs,
 * and stores both as Minecraft saved data. get loads the data from the server's storage or creates
 * an empty instance. New entries take their ids from a counter, and every entry is attached to
 * this manager so its own setters mark the data dirty. Removal and in-game edits go through the
 * entry's edit access, and removal also purges the id from all favorites.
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
import java.util.UUID;

import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NpcManager extends SavedData implements NpcRegistry {
    private static final Codec<UUID> UUID_STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Favorites are saved as UUID strings mapped to id lists, and a save without them loads as an
     * empty map.
     */
    private static final Codec<NpcManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.fieldOf("next_luna_id").forGetter(manager -> manager.nextLunaId),
        NpcEntry.CODEC.listOf().fieldOf("npcs").forGetter(manager -> List.copyOf(manager.npcsByLunaId.values())),
        Codec.unboundedMap(UUID_STRING_CODEC, Codec.LONG.listOf())
            .optionalFieldOf("favorites", Map.of()).forGetter(NpcManager::copyFavorites)
        ).apply(instance, NpcManager::new));

    /**
     * Stored under luna_npc:npcs; the no-argument constructor supplies a fresh instance when
     * nothing is saved yet.
     */
    private static final SavedDataType<NpcManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "npcs"),
            NpcManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Insertion-ordered, so all() and the saved list keep creation and load order.
     */
    private final Map<Long, NpcEntry> npcsByLunaId = new LinkedHashMap<>();
    /** Per-player favorites: player UUID -> NPC luna ids. */
    private final Map<UUID, Set<Long>> favoritesByPlayer = new HashMap<>();
    /**
     * Next id to hand out. It only grows, so ids of removed NPCs are not given out again.
     */
    private long nextLunaId;

    private NpcManager() {
        this.nextLunaId = 1L;
    }

    private NpcManager(long nextLunaId, List<NpcEntry> npcs, Map<UUID, List<Long>> favorites) {
        this.nextLunaId = nextLunaId;
        for (NpcEntry npc : npcs) {
            // Attaching each loaded entry lets later setter calls on it mark this manager dirty.
            npc.attachTo(this);
            npcsByLunaId.put(npc.lunaId(), npc);
        }
        favorites.forEach((player, ids) -> favoritesByPlayer.put(player, new HashSet<>(ids)));
    }

    private Map<UUID, List<Long>> copyFavorites() {
        Map<UUID, List<Long>> out = new HashMap<>();
        favoritesByPlayer.forEach((player, ids) -> out.put(player, List.copyOf(ids)));
        return out;
    }

    public static NpcManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    @Override
    public NpcDefinition create(NpcEditAccess access) {
        return create(NpcValidation.generatePlaceholderName(), access);
    }

    @Override
    public NpcDefinition create(String name, NpcEditAccess access) {
        if (!NpcValidation.isValidName(name)) {
            throw new IllegalArgumentException("Invalid NPC name: " + name);
        }
        if (access == null) {
            throw new IllegalArgumentException("NPC edit access is required");
        }
        // The post-increment gives this NPC the current counter value and advances the counter,
        // for example id 1 and then a counter of 2.
        NpcEntry npc = new NpcEntry(nextLunaId++, name);
        npc.initAccess(access);
        npc.attachTo(this);
        npcsByLunaId.put(npc.lunaId(), npc);
        setDirty();
        return npc;
    }

    @Override
    public Optional<NpcDefinition> byLunaId(long lunaId) {
        return Optional.ofNullable(npcsByLunaId.get(lunaId));
    }

    @Override
    public Collection<NpcDefinition> all() {
        return List.copyOf(npcsByLunaId.values());
    }

    @Override
    public boolean remove(long lunaId) {
        NpcEntry npc = npcsByLunaId.get(lunaId);
        if (npc == null) {
            return false;
        }
        // Removing needs the same edit rights as any other change.
        npc.checkEditable();
        npcsByLunaId.remove(lunaId);
        // Deleted NPCs must not linger in any player's favorites.
        favoritesByPlayer.values().forEach(ids -> ids.remove(lunaId));
        setDirty();
        return true;
    }

    /** Runs {@code edit} as an in-game editor change. Returns {@code false} (and makes no change)
     *  when the NPC's access forbids GUI edits. */
    public static boolean editInGame(NpcDefinition npc, Runnable edit) {
        // The access is checked first, so a forbidden edit returns false without running the
        // callback.
        if (!(npc instanceof NpcEntry entry) || !entry.editAccess().guiCanEdit()) {
            return false;
        }
        entry.inGameEdit = true;
        try {
            edit.run();
        } finally {
            entry.inGameEdit = false;
        }
        return true;
    }

    @Override
    public java.util.Set<String> categories() {
        java.util.Set<String> used = new java.util.TreeSet<>();
        for (NpcEntry npc : npcsByLunaId.values()) {
            if (!npc.category().isEmpty()) {
                used.add(npc.category());
            }
        }
        return java.util.Collections.unmodifiableSet(used);
    }

    boolean canUseCategory(String category) {
        java.util.Set<String> used = categories();
        // A category already in use is always allowed, and a new one only while fewer than 25 are
        // in use.
        return used.contains(category) || used.size() < 25;
    }

    // ---- Favorites (per player) ----

    @Override
    public boolean isFavorite(UUID playerId, long lunaId) {
        Set<Long> favs = favoritesByPlayer.get(playerId);
        return favs != null && favs.contains(lunaId);
    }

    @Override
    public void setFavorite(UUID playerId, long lunaId, boolean favorite) {
        if (favorite) {
            // Adding marks the data dirty even when the id was already present, and does not check
            // that such an NPC exists.
            favoritesByPlayer.computeIfAbsent(playerId, id -> new HashSet<>()).add(lunaId);
        } else {
            Set<Long> favs = favoritesByPlayer.get(playerId);
            if (favs == null || !favs.remove(lunaId)) {
                return; // nothing changed -> no dirty mark
            }
            if (favs.isEmpty()) {
                // Empty sets are dropped, so the saved data holds no players without favorites.
                favoritesByPlayer.remove(playerId);
            }
        }
        setDirty();
    }

    @Override
    public Set<Long> favoritesOf(UUID playerId) {
        Set<Long> favs = favoritesByPlayer.get(playerId);
        // An unmodifiable view of the stored set that shows later changes until the set is dropped
        // after being emptied.
        return favs == null ? Set.of() : Collections.unmodifiableSet(favs);
    }
}
