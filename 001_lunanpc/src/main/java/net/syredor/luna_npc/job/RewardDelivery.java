package net.syredor.luna_npc.job;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Hands reward items to a player: what doesn't fit in the inventory is dropped rather than destroyed. */
public final class RewardDelivery {

    private RewardDelivery() {
    }

    public static void give(Player player, ItemStack stack) {
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
