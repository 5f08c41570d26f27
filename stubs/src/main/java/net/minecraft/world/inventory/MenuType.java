// Stand-in for the host's MenuType: written from luna_npc's calls, not the real class.
package net.minecraft.world.inventory;

/** A kind of container menu, registered under an id. */
public class MenuType<T extends AbstractContainerMenu> {
    public MenuType() {
    }
}
