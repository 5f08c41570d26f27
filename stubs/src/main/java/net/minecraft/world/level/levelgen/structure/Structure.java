// Stand-in for the host's Structure: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure; the stand-in generates none. */
public class Structure {
    public Structure() {
    }
}
