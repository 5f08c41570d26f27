// Stand-in for the host's Enchantment: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** An enchantment: its shown name and highest level; any item may carry it. */
public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isSupportedItem(ItemStack stack) {
        return !stack.isEmpty();
    }
}
