// Stand-in for the host's PlayerFaceExtractor: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

/** Draws a player's face; draws nothing here. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, ResolvableProfile profile, int x, int y,
            int size) {
    }
}
