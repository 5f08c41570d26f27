/*
 * Tests the quest job through the offer screen, the quest book item, and direct accept and turn-in
 * payloads, all against the shared GIVER definition. The first test follows accept, collect and
 * turn in on screen; the second accepts a quest, restarts to show it was saved, then watches the
 * quest book poll and abandon. The third drives quests from the world: locked accepts, kills, the
 * giver's death and a time limit. Chat lines are read through game.chat, which each test compares
 * right after the step that should produce them.
 */
package net.syredor.luna_npc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.syredor.luna_npc.item.LunaNpcProjectileItems.FIRE;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.client.screen.QuestBookScreen;
import net.syredor.luna_npc.client.screen.QuestOfferScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.network.ActiveQuestsPayload;
import net.syredor.luna_npc.network.QuestAcceptPayload;
import net.syredor.luna_npc.network.QuestTurnInPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class QuestJobTest {
    /**
     * gather asks for 3 fire and pays 5 arrows; sequel requires gather; hunt completes
     * automatically on killing an NPC; escort is cancelled when the giver dies; rush has a
     * 1-second limit. The amounts of 99 keep those quests from ever being finished by collecting.
     */
    private static final String GIVER = "{job_type:quests, quest_sub_types:[{weight:100, quests:["
            + "{quest_id:gather, name:Gather, objectives:[{type:collect_items, target:'luna_npc:fire', amount:3}], item_rewards:[{item:'minecraft:arrow', count:5}]},"
            + "{quest_id:sequel, name:Sequel, prerequisites:[gather], objectives:[{type:collect_items, target:'minecraft:arrow', amount:99}]},"
            + "{quest_id:hunt, name:Hunt, completion:auto, objectives:[{type:kill_mob, target:'luna_npc:npc'}]},"
            + "{quest_id:escort, name:Escort, cancel_on_npc_death:true, objectives:[{type:collect_items, target:'minecraft:arrow', amount:99}]},"
            + "{quest_id:rush, name:Rush, time_limit_seconds:1, objectives:[{type:collect_items, target:'minecraft:arrow', amount:99}]}]}]}";

    // J2, N14, N15: right-click shows the offers (locked ones hidden); accept, then collect and turn in for the reward
    @Test
    void acceptAndTurnInThroughTheOfferScreen() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, GIVER);
        game.useOn(Items.AIR, npc);
        assertInstanceOf(QuestOfferScreen.class, game.screen());
        // Sequel is hidden because its prerequisite, gather, is not completed yet.
        assertFalse(game.shown().contains("Sequel"), game.shown());
        game.click("Gather");
        game.click("Accept");
        assertEquals(List.of("[LunaNPC] Quest accepted: Gather"), game.chat());
        // After accepting, the Accept button stays focused but becomes inactive.
        assertTrue(game.shown().contains("[Button, inactive, focused] Accept"), game.shown());
        // Accepting a quest puts a quest book in the inventory.
        assertEquals(1, JobNpc.count(game, LunaNpcItems.QUEST_BOOK));
        // Three fire meet the collect amount; the turn-in below takes all three and pays the 5
        // arrows.
        game.player.getInventory().add(new ItemStack(FIRE, 3));
        game.useOn(Items.AIR, npc);
        game.click("Turn In");
        assertEquals(5, JobNpc.count(game, Items.ARROW));
        assertEquals(0, JobNpc.count(game, FIRE));
        assertEquals(List.of("[LunaNPC] Quest completed: Gather"), game.chat());
        // Once gather is completed, sequel's prerequisite is met and it is offered.
        assertTrue(game.shown().contains("Sequel"), game.shown());
        game.stop();
    }

    // I9, N12, N13, N14: the quest book lists the active (saved) quests, polls for fresh ones every second, and abandons on a confirmed click
    @Test
    void questBookRefreshesAndAbandons() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, GIVER);
        ClientPlayNetworking.send(new QuestAcceptPayload(npc.getId(), "gather"));
        // Restarting shows the accepted quest survives being saved and loaded.
        game = game.restart();
        game.use(LunaNpcItems.QUEST_BOOK);
        assertInstanceOf(QuestBookScreen.class, game.screen());
        assertTrue(game.shown().contains("Collect Fire: 0 / 3"), game.shown());
        List<CustomPacketPayload> seen = new ArrayList<>();
        // The watcher records every payload during 20 ticks, which is one second; exactly one
        // ActiveQuestsPayload means exactly one poll.
        ClientPlayNetworking.watcher = seen::add;
        game.tick(20);
        // The watcher is reset to a no-op so later steps do not keep collecting.
        ClientPlayNetworking.watcher = payload -> { };
        assertEquals(1, seen.stream().filter(ActiveQuestsPayload.class::isInstance).count());
        // Clears the chat so far, so only the abandon line is compared below.
        game.chat();
        // The first click asks for confirmation and the second click confirms the abandon.
        game.click("Abandon");
        game.click("Abandon");
        assertEquals(List.of("[LunaNPC] Quest abandoned: Gather"), game.chat());
        assertFalse(game.shown().contains("Gather"), game.shown());
        game.stop();
    }

    // J2 rules: a locked quest can't be accepted nor an unready one turned in; kills advance and AUTO-complete,
    // the giver's death cancels, and the time limit fails a quest at the next sweep
    @Test
    void questRulesFromTheWorld() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, GIVER);
        // A second NPC with empty job settings serves as the luna_npc:npc target for hunt.
        NpcEntity victim = JobNpc.spawn(game, "{}");
        // Sequel is sent first while it is still locked, so only the other four produce accepted
        // lines.
        for (String quest : List.of("sequel", "gather", "hunt", "escort", "rush")) {
            ClientPlayNetworking.send(new QuestAcceptPayload(npc.getId(), quest));
        }
        // Turning in gather without any fire must pay nothing.
        ClientPlayNetworking.send(new QuestTurnInPayload(npc.getId(), "gather"));
        assertEquals(0, JobNpc.count(game, Items.ARROW));
        assertEquals(List.of("Gather", "Hunt", "Escort", "Rush"), game.chat().stream().map(line -> line.replace("[LunaNPC] Quest accepted: ", "")).toList());
        kill(game, victim);
        assertEquals(List.of("[LunaNPC] Quest completed: Hunt"), game.chat());
        kill(game, npc);
        assertEquals(List.of("[LunaNPC] Quest cancelled: Escort"), game.chat());
        // 100 ticks is 5 seconds, well past rush's 1-second limit, so the next sweep fails it.
        game.tick(100);
        assertEquals(List.of("[LunaNPC] Quest failed: Rush"), game.chat());
        game.stop();
    }

    private static void kill(TestGame game, NpcEntity npc) {
        // 1000 damage from a mob attack by the player kills the NPC and credits the kill to the
        // player.
        npc.hurtServer(game.server.overworld(), game.server.overworld().damageSources().mobAttack(game.player), 1000);
    }
}
