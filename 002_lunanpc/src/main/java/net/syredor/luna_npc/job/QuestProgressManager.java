/*
 * Persists three kinds of quest state: each player's accepted quests with their progress and
 * deadlines, each player's set of completed quest ids, and a shared map of quest definitions keyed
 * by id. get() loads the store from the server's data storage, or creates it there, and every
 * mutating method calls setDirty so the change is saved. Within a player's list, active and
 * replace act on the first entry whose questId matches, and remove deletes every match. remove and
 * removeExpired drop a player whose list becomes empty, and saving skips empty lists and sets.
 */
package net.syredor.luna_npc.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.api.NpcQuest;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide store of per-player active NPC quests and their deadlines.
 * Also remembers quest completions and stored quest definitions.
 */
public final class QuestProgressManager extends SavedData {

    /** Encodes UUIDs as strings so they can be used as map keys. */
    private static final Codec<UUID> UUID_STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    /**
     * Each of the three fields is optional, so a save that lacks one loads it as an empty map;
     * players are keyed by UUID string.
     */
    private static final Codec<QuestProgressManager> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.unboundedMap(UUID_STRING_CODEC, ActiveQuest.CODEC.listOf())
                    .optionalFieldOf("active", Map.of()).forGetter(QuestProgressManager::copyOut),
            Codec.unboundedMap(UUID_STRING_CODEC, Codec.STRING.listOf())
                    .optionalFieldOf("completed", Map.of()).forGetter(QuestProgressManager::copyOutCompleted),
            Codec.unboundedMap(Codec.STRING, NpcQuest.CODEC)
                    .optionalFieldOf("assigned", Map.of()).forGetter(QuestProgressManager::copyOutAssigned)
    ).apply(inst, QuestProgressManager::new));

    /**
     * computeIfAbsent uses the no-argument constructor when nothing is saved yet, and otherwise
     * decodes through CODEC.
     */
    private static final SavedDataType<QuestProgressManager> TYPE = new SavedDataType<QuestProgressManager>(
            Identifier.fromNamespaceAndPath("luna_npc", "quest_progress"),
            QuestProgressManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * A dueTick of 0 means the quest has no deadline; acceptedTick is the game time at which the
     * quest was accepted.
     */
    public record ActiveQuest(long lunaId, String questId, List<Integer> progress,
                              long dueTick, long acceptedTick) {
        public static final Codec<ActiveQuest> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.LONG.fieldOf("luna_id").forGetter(ActiveQuest::lunaId),
                Codec.STRING.fieldOf("quest_id").forGetter(ActiveQuest::questId),
                Codec.INT.listOf().optionalFieldOf("progress", List.of()).forGetter(ActiveQuest::progress),
                Codec.LONG.optionalFieldOf("due_tick", 0L).forGetter(ActiveQuest::dueTick),
                Codec.LONG.optionalFieldOf("accepted_tick", 0L).forGetter(ActiveQuest::acceptedTick)
        ).apply(inst, ActiveQuest::new));

        public ActiveQuest {
            // Stores an immutable copy, so later changes to the caller's list do not reach the
            // record.
            progress = List.copyOf(progress);
        }

        public boolean isExpired(long gameTime) {
            // Example: with dueTick 1200 the quest counts as expired at gameTime 1200 and at every
            // later tick, and a dueTick of 0 never expires.
            return dueTick > 0L && dueTick <= gameTime;
        }

        /**
         * Returns a new record, which the caller must pass to replace before the change is stored.
         */
        public ActiveQuest withProgress(List<Integer> newProgress) {
            return new ActiveQuest(lunaId, questId, newProgress, dueTick, acceptedTick);
        }
    }

    /** Per-player active quests. */
    private final Map<UUID, List<ActiveQuest>> byPlayer = new HashMap<>();
    /** Per-player completed questIds (kept forever). */
    private final Map<UUID, Set<String>> completedByPlayer = new HashMap<>();
    /** Stored quest definitions, keyed by quest id. */
    private final Map<String, NpcQuest> assignedDefs = new HashMap<>();

    private QuestProgressManager() {
    }

    private QuestProgressManager(Map<UUID, List<ActiveQuest>> stored,
                                 Map<UUID, List<String>> storedCompleted,
                                 Map<String, NpcQuest> storedAssigned) {
        for (var e : stored.entrySet()) {
            // Copies the decoded data into mutable collections so that accept, remove and
            // markCompleted can change them in place.
            byPlayer.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        for (var e : storedCompleted.entrySet()) {
            completedByPlayer.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        assignedDefs.putAll(storedAssigned);
    }

    private Map<String, NpcQuest> copyOutAssigned() {
        return Map.copyOf(assignedDefs);
    }

    public void putAssignedDef(NpcQuest def) {
        // Ignores definitions with a blank id; a later definition with the same id replaces the
        // earlier one.
        if (def.questId().isBlank()) return;
        assignedDefs.put(def.questId(), def);
        setDirty();
    }

    /** Stored definition for the given quest id, or null if none. */
    public NpcQuest assignedDef(String questId) {
        return assignedDefs.get(questId);
    }

    private Map<UUID, List<ActiveQuest>> copyOut() {
        Map<UUID, List<ActiveQuest>> copy = new HashMap<>();
        for (Map.Entry<UUID, List<ActiveQuest>> e : byPlayer.entrySet()) {
            // Leaves players with empty lists out of the saved data.
            if (!e.getValue().isEmpty()) {
                copy.put(e.getKey(), List.copyOf(e.getValue()));
            }
        }
        return copy;
    }

    private Map<UUID, List<String>> copyOutCompleted() {
        Map<UUID, List<String>> copy = new HashMap<>();
        for (Map.Entry<UUID, Set<String>> e : completedByPlayer.entrySet()) {
            if (!e.getValue().isEmpty()) {
                copy.put(e.getKey(), List.copyOf(e.getValue()));
            }
        }
        return copy;
    }

    public static QuestProgressManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<ActiveQuest> quests(UUID player) {
        List<ActiveQuest> list = byPlayer.get(player);
        // Returns a snapshot; a quest only changes in the store through replace, accept or remove.
        return list == null ? List.of() : List.copyOf(list);
    }

    public ActiveQuest active(UUID player, String questId) {
        List<ActiveQuest> list = byPlayer.get(player);
        if (list == null) return null;
        for (ActiveQuest q : list) {
            if (q.questId().equals(questId)) return q;
        }
        return null;
    }

    public void accept(UUID player, ActiveQuest quest) {
        // Does not check for an existing entry, so accepting the same questId twice keeps two
        // entries, and active and replace only see the first of them.
        byPlayer.computeIfAbsent(player, k -> new ArrayList<>()).add(quest);
        setDirty();
    }

    public void replace(UUID player, ActiveQuest updated) {
        List<ActiveQuest> list = byPlayer.get(player);
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            // Only the first match is swapped. When no entry matches, nothing changes and setDirty
            // is not called.
            if (list.get(i).questId().equals(updated.questId())) {
                list.set(i, updated);
                setDirty();
                return;
            }
        }
    }

    public void remove(UUID player, String questId) {
        List<ActiveQuest> list = byPlayer.get(player);
        if (list == null) return;
        if (list.removeIf(q -> q.questId().equals(questId))) {
            // Removing the emptied list keeps players with no quests out of the map.
            if (list.isEmpty()) byPlayer.remove(player);
            setDirty();
        }
    }

    public void markCompleted(UUID player, String questId) {
        Set<String> set = completedByPlayer.computeIfAbsent(player, k -> new HashSet<>());
        // add returns false for an id that is already present, so a repeat completion does not
        // mark the data dirty.
        if (set.add(questId)) {
            setDirty();
        }
    }

    public boolean hasCompleted(UUID player, String questId) {
        Set<String> set = completedByPlayer.get(player);
        return set != null && set.contains(questId);
    }

    /** True when every quest id in the list is in the player's completed set. */
    public boolean hasAllCompleted(UUID player, Collection<String> questIds) {
        // Returns true for an empty collection.
        for (String id : questIds) {
            if (!hasCompleted(player, id)) return false;
        }
        return true;
    }

    public List<ActiveQuest> removeExpired(UUID player, long gameTime) {
        List<ActiveQuest> list = byPlayer.get(player);
        if (list == null || list.isEmpty()) return List.of();
        List<ActiveQuest> expired = new ArrayList<>();
        Iterator<ActiveQuest> it = list.iterator();
        while (it.hasNext()) {
            ActiveQuest q = it.next();
            if (q.isExpired(gameTime)) {
                expired.add(q);
                // Removing through the iterator is what allows deletion while looping; calling
                // list.remove here would cause a ConcurrentModificationException.
                it.remove();
            }
        }
        if (!expired.isEmpty()) {
            if (list.isEmpty()) byPlayer.remove(player);
            setDirty();
        }
        // Returns the removed quests so the caller can react to them; the list is empty when
        // nothing expired.
        return expired;
    }
}
