// Stand-in for the host's CharacterEvent: written from luna_npc's calls, not the real class.
package net.minecraft.client.input;

/** One character typed. */
public record CharacterEvent(int codepoint, int modifiers) {
}
