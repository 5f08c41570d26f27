/*
 * Runs a console session of the game for one player, driven by standard input. The constructor
 * runs the mod's entrypoints, starts the server, lays a dirt floor, and builds a client player and
 * a server player from one profile before joining the server one. main then reads lines until end
 * of input or "stop", passes each to run, which picks an action by its first word, and after every
 * action report prints the chat, overlay message and screen that came back. Most actions that
 * change a player (hold, give, sneak, move) are applied to the client player and the server player
 * alike so the two stay in step. The fields shown and overlay remember what report printed last,
 * so only changes are printed again.
 */
package net.syredor.luna_npc.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The example host: does the game's part on the stand-in and no more. It loads the mod through the
 * entrypoints in fabric.mod.json, starts a server with one flat level, joins one operator, and takes
 * that player's input from standard input, printing what comes back.
 *
 * <p>Input: {@code /command}, {@code use ITEM [on X Y Z | on entity N]}, {@code attack entity N},
 * {@code click TEXT}, {@code type TEXT}, {@code give ITEM [COUNT]}, {@code sneak on|off},
 * {@code move X Y Z}, {@code place BLOCK X Y Z [AGE]}, {@code block X Y Z}, {@code summon TYPE X Y Z}, {@code entities},
 * {@code tick [N]}, {@code stop}.
 */
public final class ExampleHost {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Minecraft client = Minecraft.getInstance();
    /**
     * The screen report printed last; compared by identity with the client's screen to tell when
     * one opened, closed or was replaced.
     */
    private Screen shown;
    /**
     * The overlay message report printed last, compared by identity so the same message object is
     * not printed twice.
     */
    private Component overlay;

    private ExampleHost(Path worldDir) {
        // The loader's part: the mod's entrypoints run before the server exists, as in the game.
        FabricLoader loader = FabricLoader.getInstance();
        // Main entrypoints run before client ones, and both before the server is made, so anything
        // they register is in place when the level and players appear.
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        // A 1920x1080 window at GUI scale 3, where the editor's tabs have room for all their widgets.
        client.getWindow().setGuiScaledSize(640, 360);
        // From here the server side is built first, because the client connection needs its
        // registries.
        server = new MinecraftServer(worldDir);
        server.start();
        ServerLevel level = server.overworld();
        // Bounds are inclusive: x and z run from -32 to 32, a 65 by 65 floor of 4225 blocks at y
        // 63, which the players at y 64 stand on.
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState());
            }
        }
        // nameUUIDFromBytes derives the UUID from the name alone, so "Dev" gets the same UUID on
        // every run, and client and server share this one profile.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        // The connection has to be set before getConnection is called on the next step.
        client.setConnection(new ClientPacketListener(server.registryAccess()));
        // The server tells the client of the joined player, as the game's player list does.
        client.getConnection().addPlayer(new PlayerInfo(profile));
        // The client level is made before the local player, which is built inside it.
        client.level = new ClientLevel(MinecraftServer.OVERWORLD);
        client.player = new LocalPlayer(client.level, profile);
        // 0.5, 64, 0.5 is the centre of block (0, 64), just above the floor; the server player is
        // put at the same spot so both sides agree.
        client.player.setPos(0.5, 64, 0.5);
        player = new ServerPlayer(server, level, profile);
        // Operator permissions, so commands such as /lunanpc are allowed from the console.
        player.setPermissions(LevelBasedPermissionSet.GAMEMASTER);
        player.setPos(0.5, 64, 0.5);
        // Each payload handed to the watcher is printed by its type id, so network traffic shows
        // up among the output.
        ClientPlayNetworking.watcher = payload -> System.out.println("[payload] " + payload.type().id());
        ClientPlayNetworking.connect(player);
        // The player joins the player list last, after its permissions, position and networking
        // are set.
        server.getPlayerList().placeNewPlayer(player);
    }

    public static void main(String[] args) throws Exception {
        // The world lives in a "world" folder under the loader's game directory.
        Path gameDir = FabricLoader.getInstance().getGameDir();
        ExampleHost host = new ExampleHost(gameDir.resolve("world"));
        System.out.println("Joined as Dev (operator). Type /lunanpc info, use create_npc on 0 63 0, click TEXT, stop.");
        // Prints whatever the join produced before any input is read.
        host.report(false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The loop ends on end of input (readLine gives null) or on a line that is "stop" once
        // stripped; both end in stop, which saves.
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            // Blank lines are skipped without an echo or a report.
            if (!line.isBlank()) {
                System.out.println("> " + line.strip());
                host.run(line.strip());
            }
        }
        host.stop();
    }

    private void run(String line) {
        // The line is already stripped, so words[0] is the first word; splitting on runs of
        // whitespace keeps "give  stone" the same as "give stone".
        String[] words = line.split("\\s+");
        try {
            // Checked before any word test, so every line beginning with a slash goes to the
            // server's command dispatcher with the slash included.
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else if (words[0].equals("use") && words.length >= 2) {
                use(item(words[1]), words);
            } else if (words[0].equals("click")) {
                // The text is everything after the first word with inner spaces kept: "click Save
                // NPC" looks for "Save NPC".
                String text = line.substring(words[0].length()).strip();
                // With no screen open the click is not tried; the null check comes first so
                // ScreenHost never sees a null screen.
                if (client.screen == null || !ScreenHost.click(client.screen, text)) {
                    System.out.println("Nothing shows \"" + text + "\".");
                }
            } else if (words[0].equals("type")) {
                // substring(4) drops the word "type"; strip removes the space after it.
                if (client.screen == null || !ScreenHost.type(client.screen, line.substring(4).strip())) {
                    System.out.println("No text box to type into.");
                }
            } else if (words[0].equals("give") && words.length >= 2) {
                // COUNT is optional and defaults to 1; a COUNT that is not a number throws
                // NumberFormatException, caught below.
                ItemStack stack = new ItemStack(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                player.getInventory().add(stack);
                // The client gets a copy so the two inventories never hold the same stack object.
                client.player.getInventory().add(stack.copy());
            } else if (words[0].equals("tick")) {
                // Without N one tick runs.
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            } else if (words[0].equals("sneak") && words.length == 2) {
                // Any word other than "on" turns sneaking off.
                player.setShiftKeyDown(words[1].equals("on"));
                client.player.setShiftKeyDown(words[1].equals("on"));
            } else if (words[0].equals("attack") && words.length == 3 && words[1].equals("entity")) {
                attack(Integer.parseInt(words[2]));
            } else if (words[0].equals("move") && words.length == 4) {
                Vec3 to = new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                player.setPos(to);
                client.player.setPos(to);
            } else if (words[0].equals("entities")) {
                // Lists the server level's entities; the ids printed here are the N taken by "use
                // ... on entity N" and "attack entity N".
                for (Entity entity : player.level().getAllEntities()) {
                    System.out.printf("  %d %s \"%s\" at %.1f %.1f %.1f%s%n", entity.getId(), EntityType.getKey(entity.getType()),
                            entity.getName().getString(), entity.getX(), entity.getY(), entity.getZ(),
                            entity instanceof LivingEntity living ? ", health " + living.getHealth() : "");
                }
            } else if (words[0].equals("block") && words.length == 4) {
                // Looking at the block: its state and, for a chest, what it holds.
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                System.out.println("  " + player.level().getBlockState(pos));
                // A position with no block entity, or one that is not a Container, prints only the
                // state.
                if (player.level().getBlockEntity(pos) instanceof Container container) {
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        // Empty slots are skipped, so an empty chest prints nothing after its
                        // state.
                        if (!container.getItem(slot).isEmpty()) System.out.println("  slot " + slot + ": " + container.getItem(slot));
                    }
                }
            } else if (words[0].equals("place") && (words.length == 5 || words.length == 6)) {
                // Five words place the default state; a sixth is the crop age.
                place(words);
            } else if (words[0].equals("summon") && words.length == 5) {
                // Names without a namespace get the minecraft namespace, so "zombie" becomes
                // minecraft:zombie.
                EntityType<?> type = EntityType.byString(id(words[1]).toString())
                        .orElseThrow(() -> new IllegalArgumentException("unknown entity type " + words[1]));
                // The entity is created and positioned before it is added, so it enters the level
                // at X Y Z.
                Entity entity = type.create(player.level(), EntitySpawnReason.MOB_SUMMONED);
                entity.snapTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                player.level().addFreshEntity(entity);
                System.out.println("Summoned " + type + " as entity " + entity.getId() + ".");
            } else {
                System.out.println("Unknown input.");
            }
        } catch (RuntimeException | LinkageError exception) {
            System.out.println("Failed: " + exception);
        }
        // The report runs after failures too; after click or type it reprints the open screen even
        // when it is the same object, since its widgets or text may have changed.
        report(words[0].equals("click") || words[0].equals("type"));
    }

    /** Holds the item in both sides' main hands, then uses it as the game does: on the client, then on the server. */
    private void use(Item item, String[] words) {
        // Each side gets its own new stack, so uses on one side do not change the other's.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        client.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        InteractionHand hand = InteractionHand.MAIN_HAND;
        InteractionResult clientResult;
        InteractionResult result;
        // "use ITEM on X Y Z" is six words with "on" third.
        if (words.length == 6 && words[2].equals("on")) {
            BlockPos pos = new BlockPos(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            // The hit is at the block's centre on its top face, as if the player clicked the top
            // of the block.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            clientResult = UseBlockCallback.EVENT.invoker().interact(client.player, client.level, hand, hit);
            // The use reaches the server too, which runs its own callbacks.
            result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        } else if (words.length == 5 && words[2].equals("on") && words[3].equals("entity")) {
            // The target is looked up in the server level, and that same entity object is passed
            // to the client callback as well.
            Entity target = player.level().getEntity(Integer.parseInt(words[4]));
            if (target == null) {
                System.out.println("No entity " + words[4] + ".");
                return;
            }
            EntityHitResult hit = new EntityHitResult(target);
            clientResult = UseEntityCallback.EVENT.invoker().interact(client.player, client.level, hand, target, hit);
            // The use reaches the server too, which runs its own callbacks.
            result = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, hit);
            // Only when every server callback passes does the entity's own interaction run, and
            // only its result is reported; the client result has no such fallback.
            if (result == InteractionResult.PASS) {
                result = target.interact(player, hand, target.position());
            }
        } else {
            clientResult = UseItemCallback.EVENT.invoker().interact(client.player, client.level, hand);
            // The use reaches the server too, which runs its own callbacks.
            result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        }
        System.out.println("Used " + BuiltInRegistries.ITEM.getKey(item) + ": client " + clientResult + ", server " + result);
    }

    /** The game's attack: the held item's attack damage dealt by the player to the entity, on the server. */
    private void attack(int id) {
        Entity target = player.level().getEntity(id);
        if (target == null) {
            System.out.println("No entity " + id + ".");
            return;
        }
        // Swings the main hand first, so the attack looks as in the game, then deals the damage.
        player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getAttackAnimation(), true);
        // The damage is the player's attack damage attribute value, read at the time of the
        // attack.
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // hurtServer reports whether the target took damage, which picks between the two messages.
        boolean hurt = target.hurtServer(player.level(), player.level().damageSources().playerAttack(player), damage);
        System.out.println(hurt ? "Hit entity " + id + " for " + damage + "." : "Entity " + id + " took no damage.");
    }

    /** Sets the block (a crop at AGE, a door with both halves), as placing it in the game does. */
    private void place(String[] words) {
        // Checked first so an unknown name throws here instead of placing whatever getValue
        // returns for a missing key.
        if (!BuiltInRegistries.BLOCK.containsKey(id(words[1]))) {
            throw new IllegalArgumentException("unknown block " + words[1]);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id(words[1]));
        BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        // AGE is used only for crops; for any other block a sixth word is ignored and the default
        // state is set.
        BlockState state = block instanceof CropBlock crop && words.length == 6
                ? crop.getStateForAge(Integer.parseInt(words[5])) : block.defaultBlockState();
        player.level().setBlockAndUpdate(pos, state);
        // A door's default state is its lower half, so the upper half goes one block above with
        // HALF set to UPPER and the rest of the state kept.
        if (block instanceof DoorBlock) {
            player.level().setBlockAndUpdate(pos.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }
    }

    /** A vanilla id: "wheat" is minecraft:wheat. */
    private static Identifier id(String id) {
        // A name with a colon is parsed as given: "luna_npc:x" stays as is, while "wheat" becomes
        // minecraft:wheat.
        return id.contains(":") ? Identifier.parse(id) : Identifier.withDefaultNamespace(id);
    }

    private static Item item(String id) {
        // Without a namespace the mod's own namespace is tried first: "create_npc" becomes
        // luna_npc:create_npc.
        Identifier key = id.contains(":") ? Identifier.parse(id) : Identifier.fromNamespaceAndPath("luna_npc", id);
        // Falls back to minecraft only for names without a colon: "wheat" is not under luna_npc,
        // so it becomes minecraft:wheat, while "luna_npc:wheat" gets no fallback.
        if (!BuiltInRegistries.ITEM.containsKey(key) && !id.contains(":")) {
            key = Identifier.withDefaultNamespace(id);
        }
        Item item = BuiltInRegistries.ITEM.getValue(key);
        // Air or a null result means the name matched no item, and the line fails.
        if (item == null || item == Items.AIR) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    private void tick(int count) {
        // Each tick steps the server then the client; a count of zero or less runs none.
        for (int i = 0; i < count; i++) {
            server.tickServer();
            client.tick();
        }
    }

    /**
     * Prints the chat the player got, a new overlay (action-bar) message and, when it opened or
     * changed, the screen with its widgets and text.
     */
    private void report(boolean screenTouched) {
        // The messages are copied before printing and then cleared, so each one is printed only
        // once.
        for (Component message : List.copyOf(player.messages())) {
            System.out.println("[chat] " + message.getString());
        }
        player.clearMessages();
        // The client player is checked before the server one; if both hold the same message object
        // it is printed once, while an equal but separate object prints again.
        for (Player side : List.of(client.player, player)) {
            Component message = side.lastOverlayMessage();
            if (message != null && message != overlay) {
                overlay = message;
                System.out.println("[overlay] " + message.getString());
            }
        }
        Screen screen = client.screen;
        // Prints when the screen object changed, including to null, or when a click or type
        // touched an open screen.
        if (screen != shown || (screen != null && screenTouched)) {
            shown = screen;
            if (screen == null) {
                System.out.println("[screen closed]");
                // With the screen closed there are no widgets or text to print.
                return;
            }
            System.out.println("[screen] " + ScreenHost.title(screen) + " (" + screen.getClass().getSimpleName() + ")");
            ScreenHost.widgets(screen).forEach(widget -> System.out.println("  " + widget));
            ScreenHost.text(screen).forEach(text -> System.out.println("  | " + text));
        }
    }

    private void stop() {
        // The screen is closed before the world is saved and the server stopped.
        client.setScreen(null);
        server.saveAll();
        server.stop();
        System.out.println("Saved and stopped.");
    }
}
