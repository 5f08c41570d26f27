/*
 * Exercises the public LunaNpcApi against a running test server. It covers the NPC registry's
 * lookup, locking and favourites, single and zone-filling spawns, and deferred server tasks. It
 * also covers the event hooks and the zone and alliance registries' id and membership rules. A
 * static block registers one listener per event kind once for the whole class, each appending a
 * short tag to a shared list. The event test clears that list first, because listeners keep
 * appending during every test. Each test instance starts its own TestGame, and stop ends it after
 * the test.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.api.*;

/** The public API: NPC definitions, spawned instances, events, zone and alliance registries. */
class ApiTest {
    /**
     * Static and shared across all test instances, so it holds events from any test that ran
     * earlier.
     */
    private static final List<String> events = new ArrayList<>();
    static {
        LunaNpcEvents.onNpcSpawn(npc -> events.add("spawn " + npc.lunaId()));
        LunaNpcEvents.onNpcDeath((npc, cause) -> events.add("death " + npc.lunaId()));
        LunaNpcEvents.onAllianceChanged(id -> events.add("alliance " + id));
        LunaNpcEvents.onBodyguardLocked((npc, protectee, hired) -> events.add("locked " + protectee.getName().getString()));
        LunaNpcEvents.onBodyguardReleased((npc, former, reason) -> events.add("released " + reason));
        LunaNpcEvents.onPermissionChanged(stick -> events.add("permission " + stick));
    }

    private final TestGame game = TestGame.start();
    private final ServerLevel level = game.server.overworld();
    private final NpcRegistry npcs = LunaNpcApi.npcs(game.server);

    @AfterEach
    void stop() {
        game.stop();
    }

    // X2
    @Test
    void definitionsAreFoundByNameAndGuiOnlyOnesRefuseApiEdits() {
        UUID dev = game.player.getUUID();
        NpcDefinition alpha = npcs.getOrCreate("Alpha", NpcEditAccess.SHARED);
        // getOrCreate returns the existing definition by name and ignores the new access level it
        // is given.
        assertSame(alpha, npcs.getOrCreate("Alpha", NpcEditAccess.API_ONLY));
        alpha.setCategory("town");
        npcs.setFavorite(dev, alpha.lunaId(), true);
        NpcDefinition locked = npcs.create("Locked", NpcEditAccess.GUI_ONLY);
        // A GUI_ONLY definition refuses both edits and removal through the API with
        // IllegalStateException; an empty name is refused with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> locked.setCategory("keep"));
        assertThrows(IllegalStateException.class, () -> npcs.remove(locked.lunaId()));
        assertThrows(IllegalArgumentException.class, () -> npcs.create("", NpcEditAccess.SHARED));
        assertEquals(Set.of("town"), npcs.categories());
        // Removing by name gives true once and false after. The removal also clears the player's
        // favourite.
        assertTrue(npcs.remove("Alpha"));
        assertFalse(npcs.remove("Alpha"));
        assertEquals(Set.of(), npcs.favoritesOf(dev));
        assertEquals(List.of(locked), List.copyOf(npcs.all()));
    }

    // X3, W3 (requestAttack is covered by the combat tests)
    @Test
    void instancesSpawnCentredFillZonesAndServerTasksWaitForTheTick() {
        NpcDefinition knight = npcs.create("Knight", NpcEditAccess.SHARED);
        NpcInstance first = LunaNpcApi.spawn(level, knight, new BlockPos(10, 64, -3));
        // Spawning centres on the block horizontally: x 10 becomes 10.5 and z -3 becomes -2.5,
        // while y stays 64.
        assertEquals(List.of(10.5, 64.0, -2.5), List.of(first.getX(), first.getY(), first.getZ()));
        assertEquals("Knight", first.getCustomName().getString());
        NpcZone yard = LunaNpcApi.zones(game.server).createBox("Yard", "minecraft:overworld", 2, 64, 2, 8, 66, 8);
        List<NpcInstance> copies = LunaNpcApi.spawnCopiesInZone(level, knight, yard, 3);
        assertEquals(3, copies.size());
        copies.forEach(npc -> assertTrue(yard.contains("minecraft:overworld", BlockPos.containing(npc.getX(), npc.getY(), npc.getZ()))));
        NpcZone away = LunaNpcApi.zones(game.server).createBox("Away", "minecraft:the_nether", 2, 64, 2, 8, 66, 8);
        // The zone lies in the nether while the level is the overworld, so no copies spawn.
        assertEquals(List.of(), LunaNpcApi.spawnCopiesInZone(level, knight, away, 3));
        boolean[] ran = {false};
        // A one-slot array lets the lambda set a flag. It stays false until the next tick runs the
        // task.
        LunaNpcApi.runOnServerThread(game.server, () -> ran[0] = true);
        assertFalse(ran[0]);
        game.tick(1);
        assertTrue(ran[0]);
    }

    // X4
    @Test
    void listenersHearSpawnAlliancePermissionBodyguardAndDeath() {
        events.clear();
        NpcDefinition herald = npcs.create("Herald", NpcEditAccess.SHARED);
        herald.giveBodyguardJob(NpcBodyguardSettings.defaults());
        NpcInstance npc = LunaNpcApi.spawn(level, herald, new BlockPos(4, 64, 4));
        LunaNpcApi.alliances(game.server).addEnemy("villagers", "undead");
        LunaNpcApi.permissions(game.server).grantPlayer(LunaStick.ZONE_WAND, game.player.getUUID());
        // The second, identical grant adds no event; the expected list below holds a single
        // permission entry.
        LunaNpcApi.permissions(game.server).grantPlayer(LunaStick.ZONE_WAND, game.player.getUUID());
        npc.hireBodyguard(game.player.getUUID(), "Dev", 0);
        npc.releaseBodyguard();
        ((LivingEntity) npc).hurtServer(level, level.damageSources().generic(), 1000);
        long id = herald.lunaId();
        // The order of the events follows the order of the calls above; the locked event names the
        // protectee and the released event names the reason.
        assertEquals(List.of("spawn " + id, "alliance villagers", "permission ZONE_WAND", "locked Dev", "released DISMISSED", "death " + id), events);
    }

    // X5
    @Test
    void zoneAndAllianceRegistriesKeepIdsUniqueAndMembershipSingle() {
        ZoneRegistry zones = LunaNpcApi.zones(game.server);
        NpcZone market = zones.createBox("Market Square!", "minecraft:overworld", 0, 60, 0, 10, 70, 10);
        NpcZone second = zones.createSphere("Market Square", "minecraft:overworld", 0, 64, 0, 3);
        // Ids come from names lowercased with spaces and punctuation removed, so Market Square!
        // gives marketsquare. A clash then gets a suffix, giving marketsquare2.
        assertEquals(List.of("marketsquare", "marketsquare2"), List.of(market.id(), second.id()));
        zones.rename(market.id(), "  Old Market  ");
        // getOrCreateBox finds the zone by its trimmed new name and ignores the dimension and
        // bounds passed here.
        assertSame(zones.byId(market.id()), zones.getOrCreateBox("Old Market", "x", 0, 0, 0, 1, 1, 1));
        zones.delete(second.id());
        assertEquals(1, zones.all().size());
        AllianceRegistry alliances = LunaNpcApi.alliances(game.server);
        String red = alliances.create("Red").id();
        alliances.addEnemy(red, "players");
        // The repeated enemy is stored once, and the unknown mate no_such is dropped.
        alliances.addEnemy(red, "players");
        alliances.setMates(red, List.of("villagers", "no_such"));
        assertEquals(List.of("players"), alliances.byId(red).enemies());
        assertEquals(List.of("villagers"), alliances.byId(red).mates());
        alliances.setMemberMobTypes(red, List.of("minecraft:zombie"));
        assertEquals(red, alliances.allianceOfMobType("minecraft:zombie"));
        alliances.assignPlayer(game.player.getUUID(), red);
        assertEquals(red, alliances.allianceOfPlayer(game.player.getUUID()));
        alliances.delete("players");
        alliances.delete(red);
        // Once red is gone, the zombie type falls back to undead and the player to players, even
        // though players was deleted above.
        assertEquals("undead", alliances.allianceOfMobType("minecraft:zombie"));
        assertEquals("players", alliances.allianceOfPlayer(game.player.getUUID()));
    }
}
