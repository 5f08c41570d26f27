// Stand-in for Fabric Loader's FabricLoader: written from luna_npc's calls, not the real class.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Finds the mods: every fabric.mod.json on the classpath, plus two built-in entries
 * ("minecraft" and "fabricloader", version "stand-in"). The game folder is run/ under the working
 * folder unless the system property luna.gameDir names another.
 */
public final class FabricLoader {
    private static final String STAND_IN_VERSION = "stand-in";
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader() {
        this.gameDir = Paths.get(System.getProperty("luna.gameDir", "run")).toAbsolutePath().normalize();
        mods.put("minecraft", new Mod("minecraft", "base game", STAND_IN_VERSION, new JsonObject()));
        mods.put("fabricloader", new Mod("fabricloader", "Fabric Loader", STAND_IN_VERSION, new JsonObject()));
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    // A missing version becomes 0.0.0 here, whereas Fabric Loader rejects a
                    // fabric.mod.json without one.
                    String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
                    String name = json.has("name") ? json.get("name").getAsString() : id;
                    JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                    // Dependency fields such as depends and breaks are never read, so, unlike
                    // Fabric Loader, no mod is refused for an unmet dependency.
                    mods.putIfAbsent(id, new Mod(id, name, version, entrypoints));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read fabric.mod.json", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(new ArrayList<>(mods.values()));
    }

    /**
     * Creates the entrypoint objects every mod lists under this key ("main", "client",
     * "fabric-datagen"), in mod order, through each class's no-argument constructor.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonElement list = mod.entrypoints.get(key);
            if (list == null) {
                continue;
            }
            for (JsonElement entry : list.getAsJsonArray()) {
                // The adapter field of an entry object is ignored, and only a plain class name
                // works. Fabric Loader's default adapter also accepts Class::field or
                // Class::method references, which fail here in Class.forName and come out as
                // IllegalStateException.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    Class<?> cls = Class.forName(className, true, FabricLoader.class.getClassLoader());
                    out.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of " + mod.id, e);
                }
            }
        }
        return out;
    }

    private record Mod(String id, String name, String version, JsonObject entrypoints) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }
    }
}
