// Stand-in for the host's MinecraftServer: written from luna_npc's calls, not the real class.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A server with one level (the overworld), run by its host step by step:
 * new MinecraftServer(worldDir) builds the command tree (mods' CommandRegistrationCallback runs
 * here, so mod entrypoints must have run before); start() fires SERVER_STARTING and loads the
 * saved clocks and entities; tickServer() runs one tick; saveAll() writes saved data to
 * world/data/<namespace>/<path>.json, the level's clocks to world/levels/<dimension>.json and
 * its entities to world/entities/<dimension>.json;
 * stop() removes the players, saves and fires SERVER_STOPPED. Messages sent to the server
 * (console) are kept in consoleMessages() and printed to standard output.
 */
public class MinecraftServer implements CommandSource {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final DimensionDataStorage dataStorage;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private NameAndId singleplayerOwner;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        BuiltInRegistries.bootstrap();
        loadDamageTypes();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.levels.put(OVERWORLD, new ServerLevel(this, OVERWORLD));
        this.playerList = new PlayerList(this);
        this.dataStorage = new DimensionDataStorage(this.worldDir.resolve("data"));
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(registryAccess()));
    }

    /** Fires SERVER_STARTING, then loads the entities saved by the last run. */
    public void start() {
        running = true;
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (ServerLevel level : levels.values()) {
            loadClock(level);
            loadEntities(level);
        }
    }

    /** One tick: queued tasks, then each level (clock, entities, END_LEVEL_TICK), then END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tickTime();
            level.tickEntities();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (dataStorage.isSaveScheduled()) {
            dataStorage.saveAll();
        }
    }

    /** Writes the saved data and every level's entities (players excepted). */
    public void saveAll() {
        dataStorage.saveAll();
        for (ServerLevel level : levels.values()) {
            saveClock(level);
            saveEntities(level);
        }
    }

    /** Removes the players, saves everything, then fires SERVER_STOPPED. */
    public void stop() {
        for (ServerPlayer player : playerList.getPlayers()) {
            playerList.remove(player);
        }
        saveAll();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Runs the task at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.standIn();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The stand-in checks no accounts. */
    public boolean usesAuthentication() {
        return false;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.id().equals(player.id());
    }

    /** Stand-in hook: names the player who owns this (integrated) server; null for none. */
    public void setSingleplayerOwner(NameAndId owner) {
        this.singleplayerOwner = owner;
    }

    /** A source acting as the server console, at the origin of the overworld, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, overworld(), Vec3.ZERO, null, LevelBasedPermissionSet.OWNER, "Server", false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        System.out.println("[Server] " + message.getString());
    }

    /** Stand-in only: every message sent to the console. */
    public List<Component> consoleMessages() {
        return Collections.unmodifiableList(consoleMessages);
    }

    /**
     * Registers a damage type for every data/<mod id>/damage_type/<name>.json on the classpath
     * (message id = name) that is not registered yet; the files' contents are not read.
     */
    private static void loadDamageTypes() {
        for (net.fabricmc.loader.api.ModContainer mod : net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods()) {
            String namespace = mod.getMetadata().getId();
            String folder = "data/" + namespace + "/damage_type/";
            for (String name : listClasspathFolder(folder)) {
                if (!name.endsWith(".json")) {
                    continue;
                }
                String path = name.substring(0, name.length() - ".json".length());
                Identifier id = Identifier.tryParse(namespace + ":" + path);
                if (id != null && !BuiltInRegistries.DAMAGE_TYPE.containsKey(id)) {
                    net.minecraft.core.Registry.register(BuiltInRegistries.DAMAGE_TYPE, id,
                            new net.minecraft.world.damagesource.DamageType(path));
                }
            }
        }
    }

    /** Names of the files directly in a classpath folder, from directories and jars alike. */
    private static List<String> listClasspathFolder(String folder) {
        List<String> names = new ArrayList<>();
        try {
            java.util.Enumeration<java.net.URL> urls = MinecraftServer.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                java.net.URL url = urls.nextElement();
                if (url.getProtocol().equals("file")) {
                    try (var files = Files.list(Path.of(url.toURI()))) {
                        files.forEach(file -> names.add(file.getFileName().toString()));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    java.net.JarURLConnection connection = (java.net.JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (java.util.jar.JarFile jar = connection.getJarFile()) {
                        jar.stream().map(java.util.jar.JarEntry::getName)
                                .filter(entry -> entry.startsWith(folder) && entry.length() > folder.length()
                                        && entry.indexOf('/', folder.length()) < 0)
                                .forEach(entry -> names.add(entry.substring(folder.length())));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + folder, e);
        }
        return names;
    }

    private Path entitiesFile(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return worldDir.resolve("entities").resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    private void saveEntities(ServerLevel level) {
        JsonArray array = new JsonArray();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ServerPlayer || entity.isRemoved()) {
                continue;
            }
            JsonObject object = new JsonObject();
            entity.save(ValueOutput.ofJson(object));
            array.add(object);
        }
        Path file = entitiesFile(level);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(array, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** The level's clocks, kept with the world as the game keeps them in its level data. */
    private Path clockFile(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return worldDir.resolve("levels").resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    private void saveClock(ServerLevel level) {
        JsonObject clock = new JsonObject();
        clock.addProperty("game_time", level.getGameTime());
        clock.addProperty("day_time", level.getDayTime());
        Path file = clockFile(level);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, clock.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private void loadClock(ServerLevel level) {
        Path file = clockFile(level);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject clock = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            level.setTime(clock.get("game_time").getAsLong(), clock.get("day_time").getAsLong());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private void loadEntities(ServerLevel level) {
        Path file = entitiesFile(level);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                EntityType.loadEntity(ValueInput.ofJson(element.getAsJsonObject()), level).ifPresent(level::addFreshEntity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }
}
