// Stand-in for the host's ChargedProjectiles: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The ammunition loaded into a crossbow. */
public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public static ChargedProjectiles ofNonEmpty(List<ItemStack> items) {
        return new ChargedProjectiles(items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
