// Stand-in for the host's ItemLike: written from luna_npc's calls, not the real class.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
