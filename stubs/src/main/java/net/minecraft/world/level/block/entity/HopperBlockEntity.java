// Stand-in for the host's HopperBlockEntity: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /** Moves the stack into the container (matching stacks first, then empty slots); returns the rest. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction face) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < destination.getContainerSize() && !rest.isEmpty(); i++) {
            ItemStack here = destination.getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                int move = Math.min(rest.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < destination.getContainerSize() && !rest.isEmpty(); i++) {
            if (destination.getItem(i).isEmpty()) {
                destination.setItem(i, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            }
        }
        destination.setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
