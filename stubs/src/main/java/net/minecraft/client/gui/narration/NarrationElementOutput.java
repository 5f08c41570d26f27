// Stand-in for the host's NarrationElementOutput: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.narration;

/** Where a widget tells a narrator what it is; nothing is narrated here. */
public interface NarrationElementOutput {
}
