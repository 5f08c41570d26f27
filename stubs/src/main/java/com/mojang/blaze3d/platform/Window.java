// Stand-in for the host's Window: written from luna_npc's calls, not the real class.
package com.mojang.blaze3d.platform;

/** A window that is never opened: no native handle, a fixed GUI size for laying out screens. */
public class Window {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    /** The native window pointer; 0 as no window exists. */
    public long handle() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
