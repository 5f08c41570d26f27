// Stand-in for the host's MultiPlayerGameMode: written from luna_npc's calls, not the real class.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** The client's side of playing. */
public class MultiPlayerGameMode {
    /**
     * Tells the server that button buttonId was pressed in menu containerId: the connected server
     * player's open menu takes the click when it is that menu.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = ClientPlayNetworking.connectedPlayer();
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }
}
