// Stand-in for the host's PlayerSkinRenderCache: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer;

/** Handed from the renderer context to head layers; holds nothing in the stand-in. */
public class PlayerSkinRenderCache {
}
