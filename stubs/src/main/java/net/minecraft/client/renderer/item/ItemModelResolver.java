// Stand-in for the host's ItemModelResolver: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.item;

/** Handed from the renderer context to the render-state extraction; resolves nothing in the stand-in. */
public class ItemModelResolver {
}
