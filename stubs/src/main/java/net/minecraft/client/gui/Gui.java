// Stand-in for the host's Gui: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The in-game overlay; tells which screen is open. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }
}
