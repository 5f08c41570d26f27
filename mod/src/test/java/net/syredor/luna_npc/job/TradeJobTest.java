/*
 * Drives a trading NPC end to end in a TestGame. The player right-clicks the NPC to open the trade
 * screen, picks the one trade row, puts fire in menu slot 0 as payment and presses Trade. The
 * tests then check sell-out, refusal and restock through the menu's server-side button.
 */
package net.syredor.luna_npc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.client.screen.TradeScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import static net.syredor.luna_npc.item.LunaNpcProjectileItems.FIRE;

class TradeJobTest {
    /**
     * One sub-type at weight 100 holds one trade, two fire for three arrows. stock_count:1 makes
     * the first sale sell it out, which the main test depends on.
     */
    private static final String TRADER = "{job_type:trading, trade_sub_types:[{weight:100, trades:[{inputs:[{item:'luna_npc:fire',count:2}],"
            + " outputs:[{item:'minecraft:arrow',count:3}], stock_limited:true, stock_count:1, restock_seconds:10}]}]}";

    // J1, N17: right-click opens the trade screen; select a row, pay, Trade → goods, and the pushed stock sells it out
    @Test
    void tradeThroughTheScreenSellsOutAndRestocks() {
        TestGame game = TestGame.start();
        NpcEntity npc = JobNpc.spawn(game, TRADER);
        game.useOn(Items.AIR, npc);
        TradeScreen screen = assertInstanceOf(TradeScreen.class, game.screen());
        assertEquals(npc.getId(), screen.npcEntityId());
        selectFirstRow(game);
        pay(game, 2);
        game.click("Trade");
        assertEquals(3, JobNpc.count(game, Items.ARROW));
        // Both the player's fire and slot 0 must be zero, so the payment was taken, not handed
        // back.
        assertEquals(0, JobNpc.count(game, FIRE) + game.player.containerMenu.slots.get(0).getItem().getCount());
        // (?s) lets .* cross line breaks in the shown text, and [^]]* keeps the match inside the
        // Trade button's own bracket.
        assertTrue(game.shown().matches("(?s).*\\[Button, inactive[^]]*] Trade.*"), game.shown());

        // Sold out: the server refuses even when asked directly, and keeps the payment.
        pay(game, 2);
        // Calling clickMenuButton directly skips the greyed-out button, so this checks the
        // server's own stock rule.
        assertEquals(false, game.player.containerMenu.clickMenuButton(game.player, TradeMenu.EXECUTE_BUTTON));
        assertEquals(3, JobNpc.count(game, Items.ARROW));
        assertEquals(2, game.player.containerMenu.slots.get(0).getItem().getCount());

        // After the 10 s restock window the same trade goes through again.
        game.tick(201);
        assertTrue(game.player.containerMenu.clickMenuButton(game.player, TradeMenu.EXECUTE_BUTTON));
        assertEquals(6, JobNpc.count(game, Items.ARROW));
        game.stop();
    }

    // N17: too little payment is refused; nothing is handed out or taken
    @Test
    void shortPaymentIsRefused() {
        TestGame game = TestGame.start();
        game.useOn(Items.AIR, JobNpc.spawn(game, TRADER));
        selectFirstRow(game);
        pay(game, 1);
        game.click("Trade");
        assertEquals(0, JobNpc.count(game, Items.ARROW));
        assertEquals(1, game.player.containerMenu.slots.get(0).getItem().getCount());
        game.stop();
    }

    private static void selectFirstRow(TestGame game) {
        AbstractWidget row = game.screen().children().stream()
                .filter(widget -> widget.getClass().getSimpleName().equals("Row")).findFirst().orElseThrow();
        ScreenHost.clickAt(game.screen(), row.getX() + 4, row.getY() + 4);
    }

    private static void pay(TestGame game, int fire) {
        // set replaces the slot's stack, so a second pay call leaves exactly the given count
        // rather than adding to it.
        game.player.containerMenu.slots.get(0).set(new ItemStack(FIRE, fire));
    }
}
