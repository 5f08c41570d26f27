package net.syredor.luna_npc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The game as the tests drive it, joined the way the example host joins it: the mod's entrypoints
 * from fabric.mod.json (once per JVM), a server with a flat dirt floor at y 63 in a fresh world
 * folder, and one connected player, an operator unless asked otherwise.
 */
public final class TestGame {
    private static boolean loaded;

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client = Minecraft.getInstance();
    public final Path worldDir;

    private TestGame(Path worldDir, boolean operator) {
        this.worldDir = worldDir;
        if (!loaded) {
            loaded = true;
            FabricLoader loader = FabricLoader.getInstance();
            loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
        server = new MinecraftServer(worldDir);
        server.start();
        ServerLevel level = server.overworld();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState());
            }
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        client.setScreen(null);
        client.setConnection(new ClientPacketListener(server.registryAccess()));
        client.getConnection().addPlayer(new PlayerInfo(profile));
        client.level = new ClientLevel(MinecraftServer.OVERWORLD);
        client.player = new LocalPlayer(client.level, profile);
        client.player.setPos(0.5, 64, 0.5);
        player = new ServerPlayer(server, level, profile);
        player.setPermissions(operator ? LevelBasedPermissionSet.GAMEMASTER : LevelBasedPermissionSet.ALL);
        player.setPos(0.5, 64, 0.5);
        ClientPlayNetworking.connect(player);
        server.getPlayerList().placeNewPlayer(player);
    }

    /** A new world with an operator joined. */
    public static TestGame start() {
        return start(true);
    }

    public static TestGame start(boolean operator) {
        try {
            return new TestGame(Files.createTempDirectory("luna-world"), operator);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Saves and stops this server, then starts the same world again. */
    public TestGame restart() {
        stop();
        return new TestGame(worldDir, true);
    }

    public void stop() {
        ClientPlayNetworking.disconnect();
        server.saveAll();
        server.stop();
    }

    public void command(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** The chat the player got since the last call. */
    public List<String> chat() {
        List<String> lines = player.messages().stream().map(Component::getString).toList();
        player.clearMessages();
        return lines;
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            client.tick();
        }
    }

    private void hold(Item item) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        client.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    /** Uses the item on a block, on the client and then on the server, as the game does. */
    public InteractionResult useOn(Item item, BlockPos pos) {
        hold(item);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        UseBlockCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND, hit);
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, hit);
    }

    /** Uses the item on an entity; when no callback takes it, the entity's own interaction runs. */
    public InteractionResult useOn(Item item, Entity target) {
        hold(item);
        EntityHitResult hit = new EntityHitResult(target);
        UseEntityCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND, target, hit);
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, hit);
        return result == InteractionResult.PASS ? target.interact(player, InteractionHand.MAIN_HAND, target.position()) : result;
    }

    /** Uses the item in the air. */
    public InteractionResult use(Item item) {
        hold(item);
        UseItemCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND);
        return UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
    }

    public Screen screen() {
        return client.screen;
    }

    /** Presses the widget of the open screen that shows this text. */
    public void click(String text) {
        if (!ScreenHost.click(client.screen, text)) {
            throw new AssertionError("No widget shows \"" + text + "\" on " + ScreenHost.widgets(client.screen));
        }
    }

    public void type(String text) {
        ScreenHost.type(client.screen, text);
    }

    /** The open screen's widgets and drawn text, one line each. */
    public String shown() {
        return String.join("\n", ScreenHost.widgets(client.screen)) + "\n" + String.join("\n", ScreenHost.text(client.screen));
    }
}
