// Stand-in for the host's DoubleBlockHalf: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER,
    UPPER
}
