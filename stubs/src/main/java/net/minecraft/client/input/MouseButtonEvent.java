// Stand-in for the host's MouseButtonEvent: written from luna_npc's calls, not the real class.
package net.minecraft.client.input;

/** A mouse button pressed or released at x, y (GUI pixels). */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
