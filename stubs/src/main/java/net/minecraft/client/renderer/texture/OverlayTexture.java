// Stand-in for the host's OverlayTexture: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
