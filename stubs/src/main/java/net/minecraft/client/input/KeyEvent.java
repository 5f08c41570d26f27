// Stand-in for the host's KeyEvent: written from luna_npc's calls, not the real class.
package net.minecraft.client.input;

/** A key pressed (GLFW key codes, e.g. 256 escape, 257 enter, 259 backspace). */
public record KeyEvent(int key, int scancode, int modifiers) {
}
