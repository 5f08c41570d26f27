/*
 * Checks whether a player's inventory covers a list of item requests, and removes those items.
 * hasAll does the check and take does the removal; both resolve each request's item id through
 * NpcEquipment and skip any that resolve to an empty stack. take does not recheck the counts, so
 * callers run hasAll first.
 */
package net.syredor.luna_npc.job;

import java.util.List;

import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Checks whether a player is carrying the listed items, and takes them. */
public final class PlayerItems {
    private PlayerItems() {
    }

    /** {@code true} when the player holds at least the requested amount of every item. */
    public static boolean hasAll(Player player, List<NpcTradeStack> stacks) {
        for (NpcTradeStack wanted : stacks) {
            ItemStack resolved = NpcEquipment.resolve(wanted.itemId());
            if (resolved.isEmpty()) {
                continue;
            }
            // Compares the inventory against the sum of every request naming this item, not just
            // this entry's count. With entries for 3 bread and 2 bread, the player needs 5 bread
            // in total, and both entries give the same answer.
            if (count(player.getInventory(), resolved.getItem()) < totalOf(stacks, resolved.getItem())) {
                return false;
            }
        }
        return true;
    }

    /** Remove the requested items from the player. Only call after {@link #hasAll} returned true. */
    public static void take(Player player, List<NpcTradeStack> stacks) {
        Inventory inventory = player.getInventory();
        for (NpcTradeStack take : stacks) {
            ItemStack resolved = NpcEquipment.resolve(take.itemId());
            if (resolved.isEmpty()) {
                continue;
            }
            int remaining = take.count();
            // Takes from slots in index order until this entry's count is met; if the inventory
            // runs short, the rest is left untaken.
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty() && stack.is(resolved.getItem())) {
                    int taken = Math.min(remaining, stack.getCount());
                    inventory.removeItem(slot, taken);
                    remaining -= taken;
                }
            }
        }
    }

    private static int count(Inventory inventory, Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Resolves each requested id again, so ids that resolve to an empty stack add nothing to the
     * total.
     */
    private static int totalOf(List<NpcTradeStack> stacks, Item item) {
        int total = 0;
        for (NpcTradeStack stack : stacks) {
            if (NpcEquipment.resolve(stack.itemId()).is(item)) {
                total += stack.count();
            }
        }
        return total;
    }
}
