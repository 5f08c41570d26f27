// Stand-in for the host's StructureStart: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.levelgen.structure;

/** One placed structure; the stand-in never places any, so only the invalid start exists. */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    private StructureStart() {
    }

    public boolean isValid() {
        return this != INVALID_START;
    }
}
