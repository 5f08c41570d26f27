package net.syredor.luna_npc.permission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syredor.luna_npc.api.PermissionLogEntry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Append-only permission audit log, persisted as a single saved-data file.
 *
 * The log is paged through with {@link #window}. It is capped at
 * {@link #MAX_ENTRIES}; the oldest entries are dropped once the cap is exceeded.
 */
public final class PermissionLogManager extends SavedData {

    /** Hard cap on persisted entries; older records are discarded on append. */
    public static final int MAX_ENTRIES = 10_000;

    /**
     * The deque is copied into a list for encoding; a file without "entries" decodes as an empty
     * log.
     */
    private static final Codec<PermissionLogManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            PermissionLogEntry.CODEC.listOf().optionalFieldOf("entries", List.of())
                    .forGetter(manager -> List.copyOf(manager.entries))
    ).apply(instance, PermissionLogManager::new));

    private static final SavedDataType<PermissionLogManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "permissions_log"),
            PermissionLogManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /** Entries in chronological order: oldest first, newest last. */
    private final ArrayDeque<PermissionLogEntry> entries = new ArrayDeque<>();

    private PermissionLogManager() {}

    /**
     * Used when loading from disk.
     */
    private PermissionLogManager(List<PermissionLogEntry> stored) {
        this.entries.addAll(stored);
        // Trimming on load cuts a stored file that exceeds the cap down to its newest MAX_ENTRIES
        // records.
        trim();
    }

    public static PermissionLogManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Appends an entry, dropping the oldest record if the cap is exceeded. */
    public void append(PermissionLogEntry entry) {
        entries.addLast(entry);
        // The new entry goes in before the trim, so at the cap it survives and the oldest record
        // is dropped.
        trim();
        setDirty();
    }

    /**
     * Removes from the front, which is the oldest end.
     */
    private void trim() {
        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    public int size() {
        return size(null);
    }

    /**
     * A null or blank category counts every entry; otherwise the action category must match
     * exactly.
     */
    public int size(String category) {
        if (category == null || category.isBlank()) {
            return entries.size();
        }

        int count = 0;
        for (PermissionLogEntry entry : entries) {
            if (entry.action().category().equals(category)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A slice of the log for paging, newest-first: index 0 is the most recent
     * entry. Returns up to {@code limit} entries starting {@code offset} from
     * the newest end. Requests fully outside the log yield an empty list.
     */
    public List<PermissionLogEntry> window(int offset, int limit) {
        return window(offset, limit, null);
    }

    /**
     * Offset counts only entries that pass the category filter. With 10 matching entries, offset 2
     * and limit 3 return the third, fourth and fifth newest.
     */
    public List<PermissionLogEntry> window(int offset, int limit, String category) {
        // A negative offset or a non-positive limit yields an empty list rather than an error.
        if (offset < 0 || limit <= 0) {
            return List.of();
        }

        boolean allCategories = category == null || category.isBlank();
        List<PermissionLogEntry> out = new ArrayList<>();
        int index = 0;
        Iterator<PermissionLogEntry> newestFirst = entries.descendingIterator();
        while (newestFirst.hasNext() && out.size() < limit) {
            PermissionLogEntry entry = newestFirst.next();
            if (!allCategories && !entry.action().category().equals(category)) {
                continue;
            }
            // Index is advanced only after the category check, so skipped non-matching entries do
            // not consume the offset.
            if (index++ < offset) {
                continue;
            }
            out.add(entry);
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }
}
