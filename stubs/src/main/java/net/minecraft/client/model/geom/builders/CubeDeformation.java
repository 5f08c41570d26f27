// Stand-in for the host's CubeDeformation: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.geom.builders;

/** How far a box grows on every side, in model pixels. */
public record CubeDeformation(float grow) {
}
