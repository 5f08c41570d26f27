/*
 * Runs /lunanpc bodyguard assign, dismiss and order as the test player. It checks the chat replies
 * and the guard's state and position after server ticks. Each test starts a fresh game with a
 * villagers-aligned NPC holding the bodyguard job at (8, 64, 8); spawn can also make an NPC
 * without the job. A bare game.chat() call is used to discard earlier replies before the next ones
 * are checked.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.minecraft.core.*;
import net.minecraft.server.permissions.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.api.*;

/** /lunanpc bodyguard assign|dismiss|order on a spawned NPC whose job is BODYGUARD. */
class BodyguardCommandTest {
    private TestGame game;
    private NpcInstance guard;

    @BeforeEach
    void spawnGuard() {
        game = TestGame.start();
        guard = spawn("Guard", true, new BlockPos(8, 64, 8));
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private NpcInstance spawn(String name, boolean bodyguard, BlockPos pos) {
        NpcDefinition definition = LunaNpcApi.npcs(game.server).create(name, NpcEditAccess.SHARED);
        definition.setAllianceIds(List.of("villagers"));
        if (bodyguard) definition.giveBodyguardJob(NpcBodyguardSettings.defaults());
        return LunaNpcApi.spawn(game.server.overworld(), definition, pos);
    }

    private double distanceToPlayer() {
        // Horizontal distance only, so height differences along the way do not affect the follow
        // checks.
        return Math.hypot(guard.getX() - game.player.getX(), guard.getZ() - game.player.getZ());
    }

    // C3
    @Test
    void assignHiresOnlyBodyguardsForTheGivenTimeAndTheGuardFollows() {
        // The plain NPC matches the selector too, but only the guard is counted in the reply.
        spawn("Plain", false, new BlockPos(-8, 64, -8));
        game.command("/lunanpc bodyguard assign @e[type=luna_npc:npc] Dev 30");
        assertEquals(List.of("Updated 1 bodyguard(s)"), game.chat());
        assertSame(game.player, guard.bodyguardProtectee());
        assertEquals(game.player.getUUID(), guard.bodyguardHirer());
        // The trailing 30 sets the hire length in seconds.
        assertEquals(30, guard.bodyguardRemainingSeconds());
        // 120 server ticks give the guard time to walk over to the player.
        game.tick(120);
        assertTrue(distanceToPlayer() < 6, "distance " + distanceToPlayer());
    }

    // C3: refusals
    @Test
    void assignRefusesNonGuardsSecondsOutOfRangeAndNonOperators() {
        game.command("/lunanpc bodyguard assign @s Dev");
        assertEquals(List.of("No bodyguard NPC selected"), game.chat());
        // Neither this out-of-range call nor the call after the permission change hires the guard,
        // as the null hirer below shows.
        game.command("/lunanpc bodyguard assign @e[type=luna_npc:npc] Dev 360001");
        game.player.setPermissions(LevelBasedPermissionSet.ALL);
        game.command("/lunanpc bodyguard assign @e[type=luna_npc:npc] Dev");
        assertNull(guard.bodyguardHirer());
    }

    // C4
    @Test
    void dismissReleasesTheGuardAndTellsTheHirer() {
        game.command("/lunanpc bodyguard assign @e[type=luna_npc:npc] Dev");
        // Without a seconds argument the hire has no limit, reported as -1.
        assertEquals(-1, guard.bodyguardRemainingSeconds());
        game.chat();
        game.command("/lunanpc bodyguard dismiss @e[type=luna_npc:npc]");
        // The hirer is told before the command's summary line.
        assertEquals(List.of("[LunaNPC] Guard is no longer your bodyguard.", "Updated 1 bodyguard(s)"), game.chat());
        assertNull(guard.bodyguardProtectee());
        assertNull(guard.bodyguardHirer());
    }

    // C5
    @Test
    void ordersSteerOnlyAHiredGuard() {
        // An order to a guard that is not hired leaves its mode at FOLLOW.
        game.command("/lunanpc bodyguard order @e[type=luna_npc:npc] stay");
        assertEquals(NpcBodyguardMode.FOLLOW, guard.bodyguardMode());
        game.command("/lunanpc bodyguard assign @e[type=luna_npc:npc] Dev");
        game.command("/lunanpc bodyguard order @e[type=luna_npc:npc] stay");
        assertEquals(NpcBodyguardMode.STAY, guard.bodyguardMode());
        game.tick(100);
        // After staying, the guard keeps more than 8 blocks from the player; after follow it comes
        // within 6.
        assertTrue(distanceToPlayer() > 8, "stayed at its post: " + distanceToPlayer());
        game.command("/lunanpc bodyguard order @e[type=luna_npc:npc] follow");
        game.tick(120);
        assertTrue(distanceToPlayer() < 6, "distance " + distanceToPlayer());
        game.command("/lunanpc bodyguard order @e[type=luna_npc:npc] home");
        assertEquals(NpcBodyguardMode.HOME, guard.bodyguardMode());
    }
}
