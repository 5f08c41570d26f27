// Stand-in for the host's ArrowItem: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
