/*
 * Drives the hire-a-bodyguard flow through the client menu with a guard whose hire price is 3 fire
 * items. It first tries to hire with nothing to pay, then pays, then gives the Stay and Dismiss
 * orders. After each click it checks the chat lines and the guard controller's hirer and mode.
 */
package net.syredor.luna_npc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.syredor.luna_npc.item.LunaNpcProjectileItems.FIRE;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.client.screen.BodyguardScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class BodyguardJobTest {
    // N21, N18: right-click a guard for hire opens the hire menu; Hire is refused without the price and
    // takes it when paid; the hirer then gets the orders menu and its orders reach the guard
    @Test
    void hireAndCommandThroughTheMenu() {
        TestGame game = TestGame.start();
        // The hire cost is three luna_npc:fire items.
        NpcEntity guard = JobNpc.spawn(game, "{job_type:bodyguard, bodyguard:{source:hire, hire:{cost:[{item:'luna_npc:fire', count:3}]}}}");
        // The test right-clicks with an empty hand again before every button press, reopening the
        // menu each time.
        game.useOn(Items.AIR, guard);
        assertInstanceOf(BodyguardScreen.class, game.screen());
        game.click("Hire");
        assertEquals(List.of("[LunaNPC] You cannot afford this bodyguard."), game.chat());
        // A refused hire leaves the guard with no hirer.
        assertNull(guard.bodyguardController().hirer());

        // Slot 5 gets 4 fire, one more than the price, so after paying 3 exactly 1 must remain.
        game.player.getInventory().setItem(5, new ItemStack(FIRE, 4));
        game.useOn(Items.AIR, guard);
        game.click("Hire");
        assertEquals(List.of("[LunaNPC] Mira is now your bodyguard."), game.chat());
        assertEquals(game.player.getUUID(), guard.bodyguardController().hirer());
        assertEquals(1, JobNpc.count(game, FIRE));

        // Once the player has hired the guard, the same right-click opens the orders menu instead
        // of the hire menu.
        game.useOn(Items.AIR, guard);
        game.click("Stay");
        assertEquals(NpcBodyguardMode.STAY, guard.bodyguardController().mode());
        game.useOn(Items.AIR, guard);
        game.click("Dismiss");
        // Dismiss clears the hirer, so the guard is free again.
        assertNull(guard.bodyguardController().hirer());
        game.stop();
    }
}
