// Stand-in for the host's AbstractTexture: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager holds; nothing is uploaded anywhere. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
