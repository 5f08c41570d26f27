/*
 * Exercises the hooks the mod installs on the server: reading and writing the config file, what a
 * joining player is sent, batched alliance sends, permission resends, periodic saving, timed
 * particle showers, the pathfinding debug commands and the data-generator entrypoint. Sent
 * payloads are gathered in received through ClientPlayNetworking.watcher, which is set before each
 * game starts so that join messages are caught. config writes or deletes the JSON file and reloads
 * it, so a test that changes flags restores the file for the tests after it.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.fabricmc.fabric.api.datagen.v1.*;
import net.fabricmc.loader.api.*;
import net.minecraft.core.*;
import net.minecraft.network.protocol.common.custom.*;
import net.minecraft.resources.*;
import net.minecraft.server.level.*;
import net.minecraft.world.phys.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.api.*;
import net.syredor.luna_npc.client.*;
import net.syredor.luna_npc.combat.*;
import net.syredor.luna_npc.network.*;
import net.syredor.luna_npc.permission.*;

/** The server-side hooks the mod registers at start: config, join, heartbeats, saving, showers, datagen. */
class ServerHooksTest {
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private TestGame game;

    private TestGame start(boolean operator) {
        ClientPlayNetworking.watcher = received::add;
        game = TestGame.start(operator);
        return game;
    }

    /**
     * Counts the received payloads of one class, so tests can check how many times a message was
     * sent.
     */
    private <T> long count(Class<T> kind) {
        return received.stream().filter(kind::isInstance).count();
    }

    @AfterEach
    void stop() {
        ClientPlayNetworking.watcher = payload -> { };
        // The config test starts no game, so game can still be null here.
        if (game != null) game.stop();
    }

    /**
     * With null the file is deleted, so the reload starts without a file; otherwise the given text
     * becomes the file before the reload.
     */
    static void config(String json) throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("luna_npc.json");
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json);
        LunaNpcConfig.load();
    }

    // S2
    @Test
    void configIsWrittenOnFirstRunThenReadAndABrokenFileTurnsEveryFlagOff() throws IOException {
        config(null);
        String written = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("luna_npc.json"));
        // Counts the ": false" markers in the written defaults. Three of them followed by a
        // closing brace split into four pieces, and 4 - 1 = 3 flags, all off.
        assertEquals(3, written.split(": false").length - 1, written);
        config("{\"spawn_debug\": true, \"combat_debug\": true}");
        assertTrue(LunaNpcConfig.spawnDebug() && LunaNpcConfig.combatDebug());
        assertFalse(LunaNpcConfig.pathfindingDebug());
        // A file that is not valid JSON is expected to switch the flags off rather than keep the
        // previous true values.
        config("{broken");
        assertFalse(LunaNpcConfig.spawnDebug() || LunaNpcConfig.combatDebug());
        // Deletes the file again so later tests start from the defaults.
        config(null);
    }

    // S3
    @Test
    void joiningPlayerGetsAlliancesZonesRoutesStructuresAndOwnPermissions() {
        // Client state is seeded as admin with every stick and with no alliances, so the checks
        // below prove that the join messages overwrote it.
        ClientStickPermissions.set(true, List.of(LunaStick.values()));
        ClientAlliances.set(List.of());
        start(false);
        List<String> kinds = received.stream().map(p -> p.getClass().getSimpleName()).toList();
        assertTrue(kinds.containsAll(List.of("AlliancesPayload", "ZonesPayload", "RoutesPayload",
                "StructuresPayload", "PlayerPermissionsPayload")), kinds.toString());
        assertFalse(ClientStickPermissions.admin() || ClientStickPermissions.canUse(LunaStick.CREATE_NPC));
        assertTrue(ClientAlliances.byId("players") != null);
        // The joining player's profile is expected in the skin store under the name Dev; the "?"
        // argument is not what comes back.
        assertEquals("Dev", PlayerSkinStore.get(game.server).profileOf(game.player.getUUID(), "?").partialProfile().name());
    }

    // S4
    @Test
    void allianceEditsReachClientsOnceAtTheEndOfTheTick() {
        // One tick lets the join messages go out before the list is cleared.
        start(true).tick(1);
        received.clear();
        LunaNpcApi.alliances(game.server).create("Red Team");
        LunaNpcApi.alliances(game.server).create("Blue");
        // Two creates within one tick produce no send yet; the update is expected at the end of
        // the tick.
        assertEquals(0, count(AlliancesPayload.class));
        game.tick(1);
        assertEquals(1, count(AlliancesPayload.class));
        // The ids are expected to be the lower-case names with spaces removed, so "Red Team"
        // becomes "redteam".
        assertTrue(ClientAlliances.byId("redteam") != null && ClientAlliances.byId("blue") != null);
        game.tick(5);
        // Five more ticks without changes must not resend the alliances.
        assertEquals(1, count(AlliancesPayload.class));
    }

    // S5
    @Test
    void ownPermissionsAreResentOnlyWhenTheyChange() {
        // Twenty ticks pass first so that any sends made at join are over before the list is
        // cleared.
        start(false).tick(20);
        received.clear();
        StickPermissions permissions = LunaNpcApi.permissions(game.server);
        permissions.grantPlayer(LunaStick.ZONE_WAND, game.player.getUUID());
        game.tick(20);
        assertTrue(ClientStickPermissions.canUse(LunaStick.ZONE_WAND));
        game.tick(40);
        // After 60 ticks in all there is still only one permissions payload, because nothing
        // changed after the grant.
        assertEquals(1, count(PlayerPermissionsPayload.class));
        permissions.revokePlayer(LunaStick.ZONE_WAND, game.player.getUUID());
        game.tick(20);
        assertFalse(ClientStickPermissions.canUse(LunaStick.ZONE_WAND));
    }

    // S6
    @Test
    void changedDataIsSavedWithinTwoHundredTicks() {
        start(true);
        LunaNpcApi.npcs(game.server).create("Keeper", NpcEditAccess.SHARED);
        Path file = game.server.getDataStorage().fileOf(Identifier.fromNamespaceAndPath("luna_npc", "npcs"));
        // The file does not exist before the first save, which makes its later appearance a real
        // write.
        assertFalse(Files.exists(file));
        game.tick(200);
        assertTrue(Files.exists(file));
    }

    // S7
    @Test
    void impactParticleShowerPulsesUntilItExpires() {
        ServerLevel level = start(true).server.overworld();
        ImpactEffects.trigger(level, new Vec3(0, 64, 0), new NpcImpactSettings(false, 2, "minecraft:flame", 1.0f), "");
        game.tick(10);
        // After 10 ticks, a pulse every 2 ticks gives about 5 sends, so at least 4 are expected.
        assertTrue(level.sentParticles().size() >= 4, level.sentParticles().toString());
        game.tick(30);
        int total = level.sentParticles().size();
        // Pulsing every 2 ticks for 20 ticks gives about 10 sends; 11 allows one more at the
        // edges.
        assertTrue(total <= 11, "pulses every 2 ticks for 20 ticks: " + total);
        game.tick(20);
        // Twenty ticks later the count is unchanged, so the shower has stopped.
        assertEquals(total, level.sentParticles().size());
    }

    // C2 (with S2: the walk and run commands exist only when pathfinding_debug is on)
    @Test
    void debugWalkMovesTheNpcAndComparesPlanners() throws IOException {
        // The flag only has to be on while the server starts, since the walk and run commands are
        // registered then. The finally block restores the default config even if start fails.
        config("{\"pathfinding_debug\": true}");
        try {
            start(true);
        } finally {
            config("{}");
            config(null);
        }
        NpcDefinition walker = LunaNpcApi.npcs(game.server).create("Walker", NpcEditAccess.SHARED);
        walker.setAllianceIds(List.of("villagers"));
        NpcInstance npc = LunaNpcApi.spawn(game.server.overworld(), walker, new BlockPos(8, 64, -8));
        game.command("/lunanpc walk " + walker.lunaId() + " 8.5 64 8.5");
        String chat = String.join("\n", game.chat());
        // The reply is expected to name how many NPCs move, the target and that a full path was
        // found.
        assertTrue(chat.contains("1/1 NPC(s) moving towards 8.5 64.0 8.5") && chat.contains("full path"), chat);
        game.tick(200);
        // The walker starts at z = -8 and heads for z = 8.5; passing 6 within 200 ticks shows it
        // really moved.
        assertTrue(npc.getZ() > 6, "z " + npc.getZ());
        game.command("/lunanpc run 999 here");
        assertTrue(game.chat().toString().contains("No spawned NPC with LID 999"));
        game.stop();
        // A new server started with the flag off has no walk command, so the same command line
        // fails to parse.
        game = TestGame.start();
        game.command("/lunanpc walk " + walker.lunaId() + " here");
        assertTrue(game.chat().getFirst().startsWith("Incorrect argument for command at position 8"));
    }

    // D1
    @Test
    void dataGeneratorEntrypointCreatesOneEmptyPack() {
        FabricDataGenerator generator = new FabricDataGenerator(Path.of("generated"));
        FabricLoader.getInstance().getEntrypoints("fabric-datagen", DataGeneratorEntrypoint.class)
                .forEach(entry -> entry.onInitializeDataGenerator(generator));
        // Running every fabric-datagen entrypoint against a new generator is expected to add
        // exactly one pack.
        assertEquals(1, generator.packs().size());
    }
}
