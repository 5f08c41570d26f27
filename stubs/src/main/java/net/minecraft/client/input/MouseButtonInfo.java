// Stand-in for the host's MouseButtonInfo: written from luna_npc's calls, not the real class.
package net.minecraft.client.input;

/** A mouse button (GLFW numbering: 0 left, 1 right, 2 middle, 3 the fourth) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {
}
