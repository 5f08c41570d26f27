/*
 * Tests the alliance manager's rules directly on the server. It covers how sets of alliance ids
 * classify against each other, when two entities count as mutually hostile, and how the alliance
 * friendly-fire setting combines with an NPC's own flag. It also covers what the editor's bulk
 * save makes of bad input. Built-in ids such as villagers, golems, creatures and players come from
 * the manager's defaults, and each test gets a fresh game that stop shuts down.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import static net.syredor.luna_npc.api.NpcAlliance.Relation.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.minecraft.core.*;
import net.minecraft.world.entity.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.alliance.*;
import net.syredor.luna_npc.api.*;

/** How alliances relate: classify, hostility between entities, friendly fire, the editor's bulk save. */
class AllianceRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own game
     * and manager.
     */
    private final TestGame game = TestGame.start();
    private final NpcAllianceManager alliances = NpcAllianceManager.get(game.server);

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * Every list but the enemies stays empty, and friendly fire is per_npc.
     */
    private static NpcAlliance ally(String id, String name, boolean builtin, String... enemies) {
        return new NpcAlliance(id, name, builtin, List.of(), List.of(), List.of(enemies), List.of(), false, "per_npc");
    }

    /**
     * The spawned NPC is cast to Entity so it can be passed to mutuallyHostile.
     */
    private Entity npc(String... allianceIds) {
        NpcDefinition definition = LunaNpcApi.npcs(game.server).create(NpcEditAccess.SHARED);
        definition.setAllianceIds(List.of(allianceIds));
        return (Entity) LunaNpcApi.spawn(game.server.overworld(), definition, new BlockPos(5, 64, 5));
    }

    // X5 rules (alliance relations NPC targeting rests on): classify
    @Test
    void classifyLetsAnyMateOutweighEnemies() {
        // Golems call villagers mates, so one mate in the set gives MATE even though creatures is
        // an enemy. An unknown id gives NEUTRAL, and the set form on the first side classifies all
        // of those ids together.
        assertEquals(MATE, alliances.classify("golems", Set.of("creatures", "villagers")));
        assertEquals(ENEMY, alliances.classify("golems", Set.of("creatures", "animals")));
        assertEquals(NEUTRAL, alliances.classify("no_such", Set.of("players")));
        assertEquals(MATE, alliances.classify(Set.of("creatures", "golems"), Set.of("players")));
    }

    // X5 rules: mutuallyHostile between a player and NPCs
    @Test
    void hostilityFromEitherSideCountsUnlessThatSideAlsoCallsThemMates() {
        assertTrue(alliances.mutuallyHostile(game.player, npc("creatures")));
        // An NPC whose only alliance id is unknown still counts as hostile to the player, so
        // hostility from the player's side alone is enough.
        assertTrue(alliances.mutuallyHostile(npc("unknown_id"), game.player));
        assertFalse(alliances.mutuallyHostile(game.player, npc("villagers")));
        String odd = alliances.create("Odd").id();
        alliances.setEnemies(odd, List.of("players"));
        alliances.setMates(odd, List.of("players"));
        // Naming players both an enemy and a mate leaves them not hostile, because the mate entry
        // wins.
        assertFalse(alliances.mutuallyHostile(game.player, npc(odd)));
        // With match-all-players on, the player counts as a member of odd, which now names
        // villagers an enemy, so a villagers NPC becomes hostile.
        alliances.setMatchAllPlayers(odd, true);
        alliances.setMates(odd, List.of());
        alliances.setEnemies(odd, List.of("villagers"));
        assertTrue(alliances.mutuallyHostile(npc("villagers"), game.player));
    }

    // X5 rules: friendlyFireAllowed
    @Test
    void friendlyFireAllowAndBlockOverrideTheNpcOtherValuesDefer() {
        // allow and block override the NPC's own flag; per_npc, and an unknown alliance id, pass
        // that flag through.
        alliances.setFriendlyFire("villagers", "allow");
        assertTrue(alliances.friendlyFireAllowed("villagers", false));
        alliances.setFriendlyFire("villagers", "block");
        assertFalse(alliances.friendlyFireAllowed("villagers", true));
        alliances.setFriendlyFire("villagers", "per_npc");
        assertTrue(alliances.friendlyFireAllowed("villagers", true));
        assertFalse(alliances.friendlyFireAllowed("no_such", false));
    }

    // X5 rules and S4: applyAll (the editor's save) and the change count the heartbeat watches
    @Test
    void bulkSaveScrubsDanglingLinksRestoresBuiltinsAndMovesTheChangeCount() {
        int before = alliances.changeCount();
        // The input has padded names, a dangling enemy gone, a second red, a blank name and a
        // blank id. It also sets builtin true on a non-built-in id.
        alliances.applyAll(List.of(ally("red", "  Red  ", true, "gone", "players", "blue"), ally("red", "Twin", false),
                ally("blue", " ", false), ally("", "Blank", false)));
        NpcAlliance red = alliances.byId("red");
        // The name is trimmed, builtin is forced to false and gone is dropped. The second red,
        // Twin, did not replace the first.
        assertEquals(List.of("Red", false, List.of("players", "blue")), List.of(red.name(), red.builtin(), red.enemies()));
        // A blank name becomes Alliance.
        assertEquals("Alliance", alliances.byId("blue").name());
        // golems was left out of the saved list but is restored with builtin set and its mates
        // intact.
        assertTrue(alliances.byId("golems").builtin());
        assertEquals(List.of("villagers", "players"), alliances.byId("golems").mates());
        assertEquals(14, alliances.all().size());
        assertTrue(alliances.changeCount() > before);
        // Deleting blue also removes it from red's enemy list.
        alliances.delete("blue");
        assertEquals(List.of("players"), alliances.byId("red").enemies());
    }
}
