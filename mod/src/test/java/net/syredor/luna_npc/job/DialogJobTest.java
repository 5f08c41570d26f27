/*
 * Tests the dialog job end to end using the shared TALKER definition, plus one trade dialog. Some
 * tests press buttons on the DialogScreen; others send a DialogChoicePayload with a choice index
 * straight to the server, skipping the client's filtering so the server's own condition check is
 * exercised. Results are read from the text on screen, from arrows counted in the inventory with
 * JobNpc.count, and from arrow ItemEntities dropped in a box around the spawn point.
 */
package net.syredor.luna_npc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.syredor.luna_npc.item.LunaNpcProjectileItems.FIRE;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.client.screen.DialogScreen;
import net.syredor.luna_npc.client.screen.TradeScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.DialogChoicePayload;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

class DialogJobTest {
    /**
     * Choices are indexed in order, so index 1 is Secret. Gift gives 16 arrows and jumps back to
     * hello. Secret stays listed while locked and needs 2 fire. Members needs the met flag that
     * hello sets. Veteran needs the gather quest to be completed. Loop starts a ping/pong pair
     * that jump to each other, with ping giving one arrow each visit. Bye has no target.
     */
    private static final String TALKER = "{job_type:dialog, dialog:{start:hello, nodes:["
            + "{id:hello, line:'Hello there', actions:[{type:set_flag, arg:met}], choices:["
            + "  {text:'Gift please', target:gift},"
            + "  {text:'Secret', target:secret, hide_locked:false, conditions:[{type:has_item, arg:'luna_npc:fire', count:2}]},"
            + "  {text:'Members', target:secret, conditions:[{type:flag_set, arg:met}]},"
            + "  {text:'Veteran', target:secret, conditions:[{type:quest_completed, arg:gather}]},"
            + "  {text:'Loop', target:ping},"
            + "  {text:'Bye'}]},"
            + "{id:gift, actions:[{type:give_items, items:[{item:'minecraft:arrow', count:16}]}, {type:jump, arg:hello}]},"
            + "{id:secret, line:'Psst'},"
            + "{id:ping, actions:[{type:give_items, items:[{item:'minecraft:arrow', count:1}]}, {type:jump, arg:pong}]},"
            + "{id:pong, actions:[{type:jump, arg:ping}]}]}}";

    // J3, N16: right-click opens the dialog; a choice runs the node's actions (GIVE_ITEMS, JUMP) and a blank target closes it
    @Test
    void talkThroughTheDialogScreen() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, TALKER);
        game.useOn(Items.AIR, npc);
        assertInstanceOf(DialogScreen.class, game.screen());
        // Members is already listed because hello's set_flag action has run by the time the
        // choices are shown, while Veteran is hidden because gather is not completed.
        String shown = game.shown();
        assertTrue(shown.contains("Hello there") && shown.contains("Secret") && shown.contains("Members"), shown);
        assertFalse(shown.contains("Veteran"), shown);
        // After giving the arrows, the jump back to hello shows the start node's line again.
        game.click("Gift please");
        assertEquals(16, JobNpc.count(game, Items.ARROW));
        assertTrue(game.shown().contains("Hello there"), game.shown());
        // Bye has no target, so choosing it closes the screen.
        game.click("Bye");
        assertNull(game.screen());
        game.stop();
    }

    // J3 rules: conditions are re-checked on the server (HAS_ITEM, QUEST_COMPLETED); the reached node is resumed; GIVE_ITEMS drops what
    // no longer fits in a full inventory (RewardDelivery); a JUMP loop stops after 32 hops (16 gifts)
    @Test
    void dialogRules() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, TALKER);
        game.useOn(Items.AIR, npc);
        // Choice 1 (Secret) is sent without the 2 fire, so the server refuses it and the secret
        // line never appears.
        ClientPlayNetworking.send(new DialogChoicePayload(npc.lunaId(), 1));
        assertFalse(game.shown().contains("Psst"), game.shown());
        // Two fire meet the has_item count, so the same choice now goes through.
        game.player.getInventory().setItem(5, new ItemStack(FIRE, 2));
        game.useOn(Items.AIR, npc);
        ClientPlayNetworking.send(new DialogChoicePayload(npc.lunaId(), 1));
        assertTrue(game.shown().contains("Psst"), game.shown());
        // Opening the dialog again resumes at the secret node that was reached, not at hello.
        game.useOn(Items.AIR, npc);
        assertTrue(game.shown().contains("Psst"), game.shown());

        // Filling all 36 main slots leaves no room, so every item given afterwards is dropped.
        for (int slot = 0; slot < 36; slot++) {
            game.player.getInventory().setItem(slot, new ItemStack(Items.ENCHANTED_BOOK));
        }
        QuestProgressManager.get(game.server).markCompleted(game.player.getUUID(), "gather");
        // A new NPC is spawned so the dialog begins at hello again instead of resuming at secret.
        game.useOn(Items.ENCHANTED_BOOK, JobNpc.spawn(game, TALKER));
        assertTrue(game.shown().contains("Veteran"), game.shown());
        game.click("Gift please");
        // Gift drops 16 arrows. The loop then stops after 32 hops between ping and pong, with 16
        // visits to ping dropping 1 arrow each, so 16 + 16 = 32 arrows lie on the ground.
        game.click("Loop");
        // The box spans 5 blocks around the origin horizontally and y 60 to 70, covering both the
        // player and the NPC spawned at x 2.5.
        List<ItemEntity> dropped = game.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(-5, 60, -5, 5, 70, 5));
        assertEquals(32, dropped.stream().filter(item -> item.getItem().is(Items.ARROW)).mapToInt(item -> item.getItem().getCount()).sum());
        game.stop();
    }

    // J3 rules: GIVE_ITEMS puts in what fits of the items and drops the rest
    @Test
    void giveItemsDropsWhatDoesNotFit() {
        TestGame game = TestGame.start();
        for (int slot = 0; slot < 36; slot++) {
            game.player.getInventory().setItem(slot, new ItemStack(Items.ENCHANTED_BOOK));
        }
        // Slot 5 holds 60 arrows in a stack that tops out at 64, so of the 16 given, 4 fit and 12
        // are dropped.
        game.player.getInventory().setItem(5, new ItemStack(Items.ARROW, 60));
        game.useOn(Items.ENCHANTED_BOOK, JobNpc.spawn(game, TALKER));
        game.click("Gift please");
        assertEquals(64, JobNpc.count(game, Items.ARROW));
        List<ItemEntity> dropped = game.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(-5, 60, -5, 5, 70, 5));
        assertEquals(12, dropped.stream().filter(item -> item.getItem().is(Items.ARROW)).mapToInt(item -> item.getItem().getCount()).sum());
        game.stop();
    }

    // J3, J1: a node whose action is OPEN_TRADE leaves the trade screen open, and a trade made from it goes through
    @Test
    void openTradeNodeKeepsTheTradeScreen() {
        TestGame game = TestGame.start();
        // The only trade takes 2 fire and gives 3 arrows.
        NpcEntity npc = JobNpc.spawn(game, "{job_type:dialog, dialog:{start:shop, nodes:[{id:shop, line:'Look', actions:[{type:open_trade, int:0}]}]},"
                + " trade_sub_types:[{weight:100, trades:[{inputs:[{item:'luna_npc:fire',count:2}], outputs:[{item:'minecraft:arrow',count:3}]}]}]}");
        game.useOn(Items.AIR, npc);
        assertInstanceOf(TradeScreen.class, game.screen());
        // The first widget whose class is named Row is the offer row; clicking 4 pixels inside its
        // corner selects that offer.
        AbstractWidget row = game.screen().children().stream()
                .filter(widget -> widget.getClass().getSimpleName().equals("Row")).findFirst().orElseThrow();
        ScreenHost.clickAt(game.screen(), row.getX() + 4, row.getY() + 4);
        // The payment is placed straight into container slot 0 before Trade is pressed.
        game.player.containerMenu.slots.get(0).set(new ItemStack(FIRE, 2));
        game.click("Trade");
        assertEquals(3, JobNpc.count(game, Items.ARROW));
        game.stop();
    }
}
