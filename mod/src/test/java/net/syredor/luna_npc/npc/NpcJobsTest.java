/*
 * Each test starts its own TestGame, builds NPC definitions through LunaNpcApi, spawns them in the
 * overworld and advances the server tick by tick, then checks positions, blocks, events and entity
 * state. The static helpers here set up definitions, spawns, routes and event capture, and
 * NpcWorldTest imports peaceful and spawn from this class. Event listeners from LunaNpcEvents fill
 * plain lists as ticks run, so a test reads what happened by polling those lists. The test blocks
 * and the item are registered in static fields, once per class load and before any test runs.
 * Every test ends with game.stop().
 */
package net.syredor.luna_npc.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcBodyguardHire;
import net.syredor.luna_npc.api.NpcBodyguardSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcGiveUpAction;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcPatrolMode;
import net.syredor.luna_npc.api.NpcPatrolSpeed;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcPlayerRef;
import net.syredor.luna_npc.api.NpcProtectTargets;
import net.syredor.luna_npc.api.NpcRegenCondition;
import net.syredor.luna_npc.api.NpcRegenConditionType;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.entity.NpcEntity;

/** The NPC's jobs and ambient life, run by its own tick in TestGame's level. */
class NpcJobsTest {
    /**
     * The crop is registered in the built-in block registry at class initialization. The farming
     * test places it ripe with getStateForAge(7) and expects it back at age 0 once it has been
     * harvested.
     */
    private static final Block CROP = Registry.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("luna_test", "crop"), new CropBlock(Block.Properties.of()));
    /**
     * The key is built separately because Item.Properties.setId needs the same key the item is
     * registered under.
     */
    private static final ResourceKey<Item> PRODUCE_KEY = ResourceKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("luna_test", "crop"));
    /**
     * The item uses the same "luna_test:crop" path as the crop block, and the farming test expects
     * this item in the chest.
     */
    private static final Item PRODUCE = Registry.register(BuiltInRegistries.ITEM, PRODUCE_KEY,
            new Item(new Item.Properties().setId(PRODUCE_KEY)));
    /**
     * A chest block is registered so the farming test can place one and read its ChestBlockEntity.
     */
    private static final Block CHEST = Registry.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("luna_test", "chest"), new ChestBlock(Block.Properties.of()));

    /** A definition whose NPC starts no fights (the default one hunts players). */
    static NpcDefinition peaceful(TestGame game, String name) {
        NpcDefinition def = LunaNpcApi.npcs(game.server).create(name, NpcEditAccess.SHARED);
        // combat(), melee() and the with* calls return modified copies, so the new value only
        // takes effect when it is passed back through setCombat.
        def.setCombat(def.combat().withMelee(def.combat().melee().withEnabled(false)));
        return def;
    }

    static NpcEntity spawn(TestGame game, NpcDefinition def, int x, int z) {
        // The NPC always spawns at y 64. The cast relies on LunaNpcApi.spawn returning an
        // NpcEntity for these definitions.
        return (NpcEntity) LunaNpcApi.spawn(game.server.overworld(), def, new BlockPos(x, 64, z));
    }

    static NpcRoute route(TestGame game, String name, BlockPos... points) {
        // Builds a route from bare positions in the overworld, with no per-point wait or look.
        return LunaNpcApi.routes(game.server).createFromPositions(name, "minecraft:overworld", List.of(points));
    }

    /** Indices of route points the NPC reaches, in order. */
    static List<Integer> reachedBy(NpcEntity npc) {
        List<Integer> reached = new ArrayList<>();
        // The listener stays registered for the rest of the game. The identity check keeps
        // arrivals by other NPCs in the same level out of this list. The returned list is live and
        // fills during game.tick, so callers poll its size.
        LunaNpcEvents.onPatrolPointReached((who, routeId, index) -> {
            if (who == npc) reached.add(index);
        });
        return reached;
    }

    // J5: a patrol NPC walks its route point by point, waiting and facing the set way at a stop
    @Test
    void patrolFollowsItsRoute() {
        TestGame game = TestGame.start();
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(6, 64, 0), c = new BlockPos(6, 64, 6);
        // Point b carries a 2-second wait and a fixed yaw of 90; a and c are plain points.
        NpcRoute route = LunaNpcApi.routes(game.server).create("Beat", "minecraft:overworld",
                List.of(NpcRoutePoint.at(a), NpcRoutePoint.at(b).withWaitSeconds(2).withLook(true, 90f),
                        NpcRoutePoint.at(c)), NpcRouteSpeed.WALK);
        NpcDefinition def = peaceful(game, "Walker");
        def.givePatrolJob(NpcPatrolSubType.of(route.id()));
        NpcEntity npc = spawn(game, def, 0, 0);
        List<Integer> reached = reachedBy(npc);
        while (reached.size() < 2 && npc.tickCount < 300) game.tick(1);
        // Index 0 is reported first because the NPC spawns on point a.
        assertEquals(List.of(0, 1), reached);
        // The NPC must stand within 1.5 blocks of the bottom center of b, not merely have fired
        // the event.
        assertTrue(npc.position().distanceTo(Vec3.atBottomCenterOf(b)) <= 1.5, npc.position().toString());
        // 20 ticks is one second, which is still inside the 2-second wait at b.
        game.tick(20);
        assertEquals(90f, npc.getYRot(), "holds the point's look while waiting");
        assertEquals(List.of(0, 1), reached, "still waiting at the point");
        game.tick(300);
        // With 300 more ticks the NPC reaches c and then 0 again, so this route loops back to its
        // start. subList(0, 4) lets further laps pass without failing the check.
        assertEquals(List.of(0, 1, 2, 0), reached.subList(0, 4));
        game.stop();
    }

    // J5 rules: PING_PONG turns back at the ends, RANDOM never picks the point just reached
    @Test
    void patrolModesOrderThePoints() {
        TestGame game = TestGame.start();
        List<List<Integer>> seen = new ArrayList<>();
        for (NpcPatrolMode mode : List.of(NpcPatrolMode.PING_PONG, NpcPatrolMode.RANDOM)) {
            // The two NPCs use separate rows, z -6 and z 6, so their routes never cross.
            int z = mode == NpcPatrolMode.RANDOM ? 6 : -6;
            NpcRoute route = route(game, mode.name(), new BlockPos(-4, 64, z), new BlockPos(0, 64, z), new BlockPos(4, 64, z));
            NpcDefinition def = peaceful(game, "P" + mode.ordinal());
            // Running speed shortens the time each leg takes within the 600 ticks.
            def.givePatrolJob(new NpcPatrolSubType(100, route.id(), mode, NpcPatrolSpeed.RUN));
            // Each NPC spawns on its route's point 0, at x -4.
            seen.add(reachedBy(spawn(game, def, -4, z)));
        }
        game.tick(600);
        // Ping-pong must visit 0, 1, 2 and then turn back through 1 to 0.
        assertEquals(List.of(0, 1, 2, 1, 0), seen.get(0).subList(0, 5), seen.toString());
        List<Integer> random = seen.get(1);
        assertTrue(random.size() >= 5, random.toString());
        // Checks every consecutive pair of arrivals, so RANDOM may repeat a point only after
        // visiting a different one in between.
        for (int i = 1; i < random.size(); i++) assertNotEquals(random.get(i - 1), random.get(i), random.toString());
        game.stop();
    }

    // J4: a farmer harvests a ripe crop, replants it and puts the produce in a chest
    @Test
    void farmerHarvestsReplantsAndDeposits() {
        TestGame game = TestGame.start();
        ServerLevel level = game.server.overworld();
        BlockPos crop = new BlockPos(4, 64, 0), chest = new BlockPos(0, 64, -4);
        // A ripe crop sits 4 blocks east of the spawn, and the empty chest 4 blocks north.
        level.setBlockAndUpdate(crop, ((CropBlock) CROP).getStateForAge(7));
        level.setBlockAndUpdate(chest, CHEST.defaultBlockState());
        NpcDefinition def = peaceful(game, "Farmer");
        def.setJobs(def.jobs().withJobType(NpcJobType.FARMING)
                .withFarmSubType(new NpcFarmSubType(100, 8, 8, 1, 0, List.of())));
        NpcEntity npc = spawn(game, def, 0, 0);
        ChestBlockEntity box = (ChestBlockEntity) level.getBlockEntity(chest);
        // Polls for up to 600 ticks and stops as soon as the chest holds anything.
        for (int i = 0; i < 600 && box.isEmpty(); i++) game.tick(1);
        assertEquals(PRODUCE, box.getItem(0).getItem(), "the produce is in the chest");
        assertEquals(((CropBlock) CROP).getStateForAge(0), level.getBlockState(crop), "replanted");
        // The NPC's own farmed-items list must be empty, so nothing it harvested is left in its
        // hands.
        assertTrue(npc.farmedItems().isEmpty(), npc.farmedItems().toString());
        game.stop();
    }

    // J6: a bodyguard locks onto its protect target, follows it, and defends it when it is hurt
    @Test
    void bodyguardFollowsAndDefends() {
        TestGame game = TestGame.start();
        // Built without peaceful, so the default combat settings stay on. That makes the null
        // target at 159 a real check that the guard never attacks its protectee.
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Guard", NpcEditAccess.SHARED);
        // The protected player is given by UUID and display name; the other two target lists are
        // empty.
        def.giveBodyguardJob(NpcBodyguardSettings.protecting(new NpcProtectTargets(
                List.of(new NpcPlayerRef(game.player.getUUID(), "Dev")), List.of(), List.of())));
        NpcEntity guard = spawn(game, def, 5, 0);
        // 30 ticks give the guard time to find and lock onto the online player.
        game.tick(30);
        assertSame(game.player, guard.bodyguardProtectee());
        assertNull(guard.combatTarget(), "never fights its protectee");
        // Moves the player about 12 blocks from the guard, so staying within 4.5 blocks needs real
        // following.
        game.player.setPos(-8.5, 64, 8.5);
        game.tick(200);
        assertTrue(guard.distanceTo(game.player) <= 4.5, "follows: " + guard.position());
        NpcEntity thug = spawn(game, peaceful(game, "Thug"), -10, 8);
        ServerLevel level = game.server.overworld();
        // The thug is peaceful and never attacks. The damage is dealt directly with a mob-attack
        // source naming the thug, so the guard reacts to the attribution alone.
        game.player.hurtServer(level, level.damageSources().mobAttack(thug), 1f);
        // Asserted with no tick in between, so the guard's target changes during the hurt call
        // itself.
        assertSame(thug, guard.combatTarget());
        game.stop();
    }

    // J6: a hired guard follows its hirer until the hire runs out, then tells it and walks home
    @Test
    void hiredGuardGoesHomeWhenTheHireEnds() {
        TestGame game = TestGame.start();
        NpcDefinition def = peaceful(game, "Hireling");
        // A hire-only guard that goes home once it gives up.
        def.giveBodyguardJob(NpcBodyguardSettings.forHire(NpcBodyguardHire.defaults()).withGivingUp(true, NpcGiveUpAction.GO_HOME));
        NpcEntity guard = spawn(game, def, 5, 0);
        // The hire is started directly on the entity, with the player's UUID and name.
        guard.hireBodyguard(game.player.getUUID(), "Dev", 15);
        game.player.setPos(-8.5, 64, 8.5);
        game.tick(250);
        assertTrue(guard.distanceTo(game.player) <= 4.5, "follows: " + guard.position());
        game.chat();
        game.tick(300);
        // After 550 ticks in total the hire has lapsed and the hirer is cleared.
        assertNull(guard.bodyguardHirer());
        assertTrue(game.chat().toString().contains("hire has ended"));
        // Home is the spawn block (5, 64, 0), and the guard must be back within 1.5 blocks of it.
        assertTrue(guard.position().distanceTo(Vec3.atBottomCenterOf(new BlockPos(5, 64, 0))) <= 1.5, "home: " + guard.position());
        game.stop();
    }

    // J7: a restless NPC wanders off and regenerates, a static one stays, a daylight burner catches fire
    @Test
    void wanderAndTraits() {
        TestGame game = TestGame.start();
        NpcDefinition restless = peaceful(game, "Restless");
        restless.setMovement(restless.movement().withWander(new NpcWanderSettings(NpcWanderSettings.RESTLESS, 1, 2, 5, 2)));
        restless.setTraits(restless.traits().withRegen(new NpcRegenSettings(true,
                List.of(new NpcRegenCondition(NpcRegenConditionType.NO_DAMAGE_SECONDS, 1, 0.5f, 5)))));
        NpcDefinition still = peaceful(game, "Still");
        // STATIC wander, and only this NPC burns in daylight, so the fire checks at 209 and 210
        // tell the two traits apart.
        still.setMovement(still.movement().withWander(new NpcWanderSettings(NpcWanderSettings.STATIC, 1, 2, 5, 0)));
        still.setTraits(still.traits().withBurnInDaylight(true));
        NpcEntity walker = spawn(game, restless, 0, 4), statue = spawn(game, still, 0, -4);
        Vec3 home = walker.position(), post = statue.position();
        // 10 damage leaves 10 health, which shows the NPC starts at 20 health.
        walker.hurtServer(game.server.overworld(), game.server.overworld().damageSources().generic(), 10f);
        assertEquals(10f, walker.getHealth());
        double farthest = 0;
        // Samples the distance from the spawn point before each tick, keeping the largest over 100
        // ticks.
        for (int i = 0; i < 100; i++, game.tick(1)) farthest = Math.max(farthest, walker.position().distanceTo(home));
        assertEquals(20f, walker.getHealth(), "regenerated");
        assertTrue(farthest > 1.5, "wandered " + farthest);
        // An exact Vec3 comparison: the static NPC may not move even slightly.
        assertEquals(post, statue.position());
        assertTrue(statue.getRemainingFireTicks() > 0, "burns in daylight");
        assertEquals(0, walker.getRemainingFireTicks());
        game.stop();
    }

    // J8: death fires the event and drops the loot; a non-persistent NPC with no player near despawns
    @Test
    void deathDropsAndDespawn() {
        TestGame game = TestGame.start();
        ServerLevel level = game.server.overworld();
        NpcDefinition def = peaceful(game, "Victim");
        // Adds an arrow drop with a weight of 100.
        def.addDrop(Items.ARROW, 100f);
        NpcEntity victim = spawn(game, def, 3, 3);
        List<NpcEntity> died = new ArrayList<>();
        LunaNpcEvents.onNpcDeath((npc, cause) -> died.add((NpcEntity) npc));
        // 1000 damage is far above the NPC's health, so it dies in this call.
        victim.hurtServer(level, level.damageSources().generic(), 1000f);
        assertTrue(victim.isRemoved());
        // Other NPCs could also fire the death event, so the list is filtered to the victim, which
        // must appear exactly once.
        assertEquals(List.of(victim), died.stream().filter(n -> n == victim).toList());
        // Collects the item entities within 2 blocks of the corpse's bounding box.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(2))
                .stream().map(ItemEntity::getItem).toList();
        assertEquals(Items.ARROW, drops.getFirst().getItem(), drops.toString());

        NpcDefinition transient_ = peaceful(game, "Passer");
        // Only this definition turns off placed persistence; the Stayer keeps the default.
        transient_.setSpawn(transient_.spawn().withPlacedPersistent(false));
        NpcEntity passer = spawn(game, transient_, 0, 0), stayer = spawn(game, peaceful(game, "Stayer"), 0, 0);
        // Moves the only player 300 blocks away, well outside the 128-block despawn range.
        game.player.setPos(300, 64, 0);
        game.tick(40);
        assertTrue(passer.isRemoved(), "despawned with no player within 128 blocks");
        assertFalse(stayer.isRemoved(), "placed NPCs are persistent by default");
        game.stop();
    }
}
