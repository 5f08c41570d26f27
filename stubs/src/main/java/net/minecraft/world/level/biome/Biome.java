// Stand-in for the host's Biome: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.biome;

/** A biome; the stand-in's levels are all one biome. */
public class Biome {
    public Biome() {
    }
}
