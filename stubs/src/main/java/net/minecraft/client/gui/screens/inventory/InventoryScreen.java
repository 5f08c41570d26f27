// Stand-in for the host's InventoryScreen: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

/** Only the entity preview helper is used; it draws nothing here. */
public final class InventoryScreen {
    private InventoryScreen() {
    }

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x1, int y1, int x2,
            int y2, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
