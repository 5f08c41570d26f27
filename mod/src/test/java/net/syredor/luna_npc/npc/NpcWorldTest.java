/*
 * These tests cover world-level NPC behavior: spawns in zones and biomes, respawn through
 * NpcRespawnManager, chunk-loading tickets, state carried over TestGame.restart, and settings
 * codecs. Each test starts its own game and uses the NpcJobsTest helpers to define and spawn NPCs.
 * npcsOf finds NPCs by their luna id instead of by entity, so a respawned replacement counts as
 * the same NPC. The restart test has to swap in the game that restart() returns, because the
 * earlier one is no longer used.
 */
package net.syredor.luna_npc.npc;

import static net.syredor.luna_npc.npc.NpcJobsTest.peaceful;
import static net.syredor.luna_npc.npc.NpcJobsTest.spawn;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcBodyguardHire;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcBodyguardSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.chunk.NpcChunkLoader;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.spawn.NpcRespawnManager;

/** Spawning, respawning, chunk loading and what survives a restart. */
class NpcWorldTest {
    /**
     * The dimension id used both to create zones and to test whether a position lies in one.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    static List<NpcEntity> npcsOf(TestGame game, NpcDefinition def) {
        // Returns the loaded NPC entities in the overworld whose luna id matches the definition's.
        // A dead NPC's replacement is therefore found while the old entity is not.
        return game.server.overworld().getEntities(LunaNpcEntities.NPC, npc -> npc.lunaId() == def.lunaId());
    }

    static NpcZone zone(TestGame game, String name, int x1, int z1, int x2, int z2, SurfaceMode mode) {
        ServerLevel level = game.server.overworld();
        for (int x = x1; x <= x2; x++) {
            // Lays dirt at y 63 under every column of the rectangle, with both corners included,
            // so NPCs have ground at y 64.
            for (int z = z1; z <= z2; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState());
        }
        // The zone box spans y 60 to 70 over the same columns, taking in both the dirt layer and
        // the space above it.
        return LunaNpcApi.zones(game.server).create(name, OVERWORLD, ZoneShape.box(x1, 60, z1, x2, 70, z2), false, mode);
    }

    // W1 and its rules: NPCs appear naturally in their zone up to its max count, a caves-only zone
    // under open sky gets none, a biome spawn stops at max nearby, and a natural farmer does not farm (nor after a respawn)
    @Test
    void naturalSpawningInZones() {
        TestGame game = TestGame.start();
        // The two zones lie on opposite sides of x 0, so spawns in one cannot be confused with the
        // other.
        NpcZone field = zone(game, "Field", 26, -16, 58, 16, SurfaceMode.ANYWHERE);
        NpcZone cellar = zone(game, "Cellar", -58, -16, -26, 16, SurfaceMode.CAVES_ONLY);
        NpcDefinition farmer = peaceful(game, "Farmhand");
        farmer.setJobs(farmer.jobs().withJobType(NpcJobType.FARMING).withFarmSubType(new NpcFarmSubType(100, 8, 8, 4, 5, List.of())));
        // The last argument is the zone's maximum count, and the check at 322 expects exactly 2.
        farmer.spawnInZone(field.id(), 100, 2);
        // The final true means the respawn happens at the death spot, as respawnAfterDeath shows.
        farmer.enableRespawn(1, 1, true);
        NpcDefinition mole = peaceful(game, "Mole");
        mole.spawnInZone(cellar.id(), 100, 0);
        NpcDefinition roamer = peaceful(game, "Roamer");
        // Besides the zones, this NPC spawns in plains, and max nearby 1 is meant to hold it to a
        // single copy.
        roamer.spawnNaturallyIn("minecraft:plains", 20);
        roamer.setMaxNearby(1);
        game.tick(600);
        List<NpcEntity> spawned = npcsOf(game, farmer);
        assertEquals(2, spawned.size(), "capped at the zone's max count");
        for (NpcEntity npc : spawned) {
            assertTrue(field.contains(OVERWORLD, npc.blockPosition()), npc.blockPosition().toString());
            // Naturally spawned farmers must have their job suppressed and not running.
            assertTrue(npc.jobSuppressed() && !npc.jobActive(), "natural farmers are suppressed");
        }
        assertEquals(List.of(), npcsOf(game, mole), "caves only: no spawns under the sky");
        assertEquals(1, npcsOf(game, roamer).size(), "a biome spawn capped by max nearby");
        // One farmer is killed so the test can check that its respawn is suppressed too.
        spawned.getFirst().hurtServer(game.server.overworld(), game.server.overworld().damageSources().generic(), 1000f);
        game.tick(25);
        // After 25 ticks the killed farmer has respawned, bringing the count back to 2.
        assertEquals(2, npcsOf(game, farmer).size());
        assertTrue(npcsOf(game, farmer).stream().allMatch(NpcEntity::jobSuppressed), "stays suppressed when it respawns");
        game.stop();
    }

    // W2: a dead NPC with respawn comes back at its death spot or its origin; one whose definition is
    // gone does not
    @Test
    void respawnAfterDeath() {
        TestGame game = TestGame.start();
        ServerLevel level = game.server.overworld();
        NpcDefinition back = peaceful(game, "Phoenix"), home = peaceful(game, "Homebody"), gone = peaceful(game, "Dodo");
        // True respawns at the death spot and false at the origin, as the asserts at 358 and 359
        // check.
        back.enableRespawn(1, 1, true);
        home.enableRespawn(1, 1, false);
        gone.enableRespawn(1, 1, true);
        NpcEntity first = spawn(game, back, 0, 0), homer = spawn(game, home, -3, -3), other = spawn(game, gone, 0, 0);
        // Moving the NPCs off their spawn points before death lets the test tell the death spot
        // from the origin.
        first.teleport(5.5, 64, 5.5);
        homer.teleport(-8.5, 64, 8.5);
        for (NpcEntity npc : List.of(first, homer, other)) npc.hurtServer(level, level.damageSources().generic(), 1000f);
        // Three respawns are queued while all three definitions still exist.
        assertEquals(3, NpcRespawnManager.get(game.server).pending().size());
        // The definition is removed only after its respawn was queued; the check at 361 shows the
        // manager then drops that entry rather than keeping it pending.
        LunaNpcApi.npcs(game.server).remove(gone.lunaId());
        // After 10 ticks the delay has not yet passed; after 15 more it has.
        game.tick(10);
        assertEquals(List.of(), npcsOf(game, back), "not before its delay");
        game.tick(15);
        List<NpcEntity> again = npcsOf(game, back);
        assertEquals(1, again.size());
        // The respawn is a new entity, not the old one revived.
        assertNotSame(first, again.getFirst());
        assertEquals(new BlockPos(5, 64, 5), again.getFirst().blockPosition(), "at its death spot");
        assertEquals(new BlockPos(-3, 64, -3), npcsOf(game, home).getFirst().blockPosition(), "at its origin");
        assertEquals(List.of(), npcsOf(game, gone));
        assertEquals(List.of(), NpcRespawnManager.get(game.server).pending());
        game.stop();
    }

    // W4: a chunk-loader NPC tickets its chunk (radius 3), its patrol destination (radius 1), and
    // the new chunk it walks into; an NPC without the trait tickets nothing
    @Test
    void chunkLoaderTicketsItsChunks() {
        TestGame game = TestGame.start();
        assertSame(NpcChunkLoader.NPC_TICKET, BuiltInRegistries.TICKET_TYPE.getValue(
                Identifier.fromNamespaceAndPath("luna_npc", "npc_chunk_loader")));
        ServerChunkCache chunks = game.server.overworld().getChunkSource();
        spawn(game, peaceful(game, "Plain"), 0, 0);
        game.tick(5);
        // The whole ticket list must be empty, so a plain NPC adds none and the test world holds
        // no other tickets.
        assertEquals(List.of(), chunks.tickets());
        NpcRoute route = NpcJobsTest.route(game, "Cross", new BlockPos(10, 64, 0), new BlockPos(-10, 64, 0));
        NpcDefinition def = peaceful(game, "Loader");
        def.setChunkLoader(true);
        def.givePatrolJob(NpcPatrolSubType.of(route.id()));
        // Spawns on the route's first point, x 10, which is inside chunk (0, 0). The route then
        // heads for x -10, inside chunk (-1, 0).
        spawn(game, def, 10, 0);
        game.tick(5);
        ChunkPos home = new ChunkPos(0, 0), west = new ChunkPos(-1, 0);
        // Radius 3 on the chunk the loader stands in.
        assertTrue(chunks.tickets().contains(new ServerChunkCache.Ticket(NpcChunkLoader.NPC_TICKET, home, 3)), chunks.tickets().toString());
        game.tick(300);
        // Radius 1 on the chunk holding its patrol destination, and radius 3 once the NPC has
        // walked into it.
        assertTrue(chunks.tickets().contains(new ServerChunkCache.Ticket(NpcChunkLoader.NPC_TICKET, west, 1)), chunks.tickets().toString());
        assertTrue(chunks.tickets().contains(new ServerChunkCache.Ticket(NpcChunkLoader.NPC_TICKET, west, 3)), chunks.tickets().toString());
        game.stop();
    }

    // W5 and the definition codecs: the NPC entity (with its patrol progress), its definition, its
    // route, a guard's hire and a pending respawn survive a restart; W6: a loaded NPC takes up edits made meanwhile, keeping its health
    @Test
    void restartKeepsNpcsAndResyncsThem() {
        TestGame game = TestGame.start();
        NpcRoute route = NpcJobsTest.route(game, "Round", new BlockPos(0, 64, 0), new BlockPos(5, 64, 0), new BlockPos(5, 64, 5));
        NpcDefinition def = peaceful(game, "Keeper");
        def.givePatrolJob(NpcPatrolSubType.of(route.id()));
        def.setChunkLoader(true);
        // The respawn settings are part of what must survive the restart, through the settings
        // compared at 423.
        def.enableRespawn(10, 20, true);
        def.setMovement(def.movement().withWalkSpeed(3.5f));
        def.setHealth(20);
        NpcEntity npc = spawn(game, def, 0, 0);
        NpcDefinition guardDef = peaceful(game, "Sentry"), phoenix = peaceful(game, "Phoenix");
        guardDef.giveBodyguardJob(NpcBodyguardSettings.forHire(NpcBodyguardHire.defaults()));
        NpcEntity sentry = spawn(game, guardDef, -3, 0);
        // The hire and the STAY mode set here are checked on the reloaded guard at 433.
        sentry.hireBodyguard(game.player.getUUID(), "Dev", 0);
        sentry.setBodyguardMode(NpcBodyguardMode.STAY);
        phoenix.enableRespawn(10, 10, true);
        // This NPC dies at once, so a pending respawn exists before the restart.
        spawn(game, phoenix, 3, 3).hurtServer(game.server.overworld(), game.server.overworld().damageSources().generic(), 1000f);
        game.tick(80);
        int index = npc.patrolPointIndex();
        assertTrue(index > 0, "walked on");
        // 5 damage from 20 leaves 15, the health the reloaded NPC must keep at 431.
        npc.hurtServer(game.server.overworld(), game.server.overworld().damageSources().generic(), 5f);
        // The settings records are kept to compare by value after the reload, which also checks
        // that their codecs round-trip.
        NpcJobSettings jobs = def.jobs();
        NpcSpawnSettings spawnSettings = def.spawn();
        NpcTraitsSettings traits = def.traits();
        NpcMovementSettings movement = def.movement();
        // The name and health change after the NPC spawned, to test that a loaded entity picks up
        // edits made to its definition.
        def.setName("Warden");
        def.setHealth(30);

        // restart() returns a new game, and the variable must point to it from here on.
        game = game.restart();
        NpcDefinition loaded = LunaNpcApi.npcs(game.server).byLunaId(def.lunaId()).orElseThrow();
        assertEquals(List.of(jobs, spawnSettings, traits, movement), List.of(loaded.jobs(), loaded.spawn(), loaded.traits(), loaded.movement()));
        assertEquals(route, LunaNpcApi.routes(game.server).byId(route.id()));
        NpcEntity back = npcsOf(game, loaded).getFirst();
        assertEquals(index, back.patrolPointIndex());
        // Right after loading, the entity still carries its saved name. One tick later it has
        // resynced to the edited definition.
        assertEquals("Keeper", back.getName().getString());
        game.tick(1);
        assertEquals("Warden", back.getName().getString());
        // Max health follows the edit to 30, while current health stays at 15 and is not refilled.
        assertEquals(30f, back.getMaxHealth());
        assertEquals(15f, back.getHealth(), "keeps the health it had");
        NpcEntity guard = npcsOf(game, guardDef).getFirst();
        assertEquals(List.of(game.player.getUUID(), NpcBodyguardMode.STAY), List.of(guard.bodyguardHirer(), guard.bodyguardMode()));
        // 80 ticks before the restart plus 1 after are not enough; 125 more ticks bring the
        // respawn due, so its timer carries across the restart.
        assertEquals(List.of(), npcsOf(game, phoenix), "the respawn is not due yet");
        game.tick(125);
        assertEquals(1, npcsOf(game, phoenix).size(), "the respawn came due across the restart");
        game.stop();
    }

    // Definition codecs: an empty object decodes to each settings record's defaults
    @Test
    void emptySettingsDecodeToDefaults() {
        check(NpcSpawnSettings.CODEC, NpcSpawnSettings::defaults);
        check(NpcJobSettings.CODEC, NpcJobSettings::defaults);
        check(NpcTraitsSettings.CODEC, NpcTraitsSettings::defaults);
        check(NpcMovementSettings.CODEC, NpcMovementSettings::defaults);
        check(NpcCombatSettings.CODEC, NpcCombatSettings::defaults);
        check(NpcBodyguardSettings.CODEC, NpcBodyguardSettings::defaults);
        check(NpcWanderSettings.CODEC, NpcWanderSettings::defaults);
    }

    private static <T> void check(Codec<T> codec, Supplier<T> defaults) {
        // Parses an empty JSON object; getOrThrow makes a decode error fail the test. The result
        // must equal a freshly built default, which depends on value equality of the settings
        // records.
        assertEquals(defaults.get(), codec.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow());
    }
}
