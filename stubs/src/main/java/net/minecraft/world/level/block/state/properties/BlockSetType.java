// Stand-in for the host's BlockSetType: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block.state.properties;

/** The material family of a door or similar block: whether a hand can open it. */
public record BlockSetType(String name, boolean canOpenByHand) {
}
