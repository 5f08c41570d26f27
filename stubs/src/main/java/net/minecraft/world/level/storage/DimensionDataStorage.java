// Stand-in for the host's DimensionDataStorage: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved data of one world, kept as JSON files data/<namespace>/<path>.json under the given
 * folder. A value is read from its file on first use (or made new), and written back by saveAll()
 * when dirty.
 */
public class DimensionDataStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path dataDir;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();
    private boolean saveScheduled;

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry != null) {
            return (T) entry.value();
        }
        T value = read(type);
        if (value == null) {
            value = type.constructor().get();
        }
        cache.put(type.id(), new Entry<>(type, value));
        return value;
    }

    /** Asks for a save; the server writes at the end of the tick. */
    public synchronized void scheduleSave() {
        saveScheduled = true;
    }

    /** Stand-in only: whether scheduleSave() was called since the last save. */
    public synchronized boolean isSaveScheduled() {
        return saveScheduled;
    }

    /** Writes every dirty value and clears its dirty flag. */
    public synchronized void saveAll() {
        saveScheduled = false;
        for (Entry<?> entry : cache.values()) {
            if (entry.value().isDirty()) {
                write(entry);
                entry.value().setDirty(false);
            }
        }
    }

    public Path fileOf(Identifier id) {
        return dataDir.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type.id());
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            return type.codec().fromJson(json);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read saved data " + file, e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Cannot decode saved data " + file + ": " + e.getMessage(), e);
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        Path file = fileOf(entry.type().id());
        try {
            Files.createDirectories(file.getParent());
            JsonElement json = entry.type().codec().toJson(entry.value());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write saved data " + file, e);
        }
    }
}
