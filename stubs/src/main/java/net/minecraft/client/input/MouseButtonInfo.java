// Stand-in for the host's MouseButtonInfo: written from luna_npc's calls, not the real class.
package net.minecraft.client.input;

/** A mouse button (numbered as the later host does: 1 left, 2 middle, 3 right) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {
    public static final int LEFT = 1;
    public static final int RIGHT = 3;
}
