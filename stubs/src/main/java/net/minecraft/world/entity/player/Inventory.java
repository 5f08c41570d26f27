// Stand-in for the host's Inventory: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots: hotbar 0..8, main grid 9..35. */
public class Inventory extends SimpleContainer {
    public static final int SIZE = 36;
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(SIZE);
        this.player = player;
    }

    /** Adds the whole stack if it fits, otherwise as much as fits; true when any went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int count = stack.getCount();
        ItemStack rest = addItem(stack);
        int left = rest.getCount();
        stack.setCount(left);
        return left < count;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}
