// Stand-in for the host's Heightmap: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks count as the top of a column; the stand-in counts every non-air block. */
    public enum Types {
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
