// Stand-in for Fabric API's ExtendedMenuProvider: written from luna_npc's calls, not the real interface.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Opens a menu on the server and gives the data the client's menu is built from. */
public interface ExtendedMenuProvider<D> {
    Component getDisplayName();

    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);

    D getScreenOpeningData(ServerPlayer player);
}
