// Stand-in for the host's RenderTypes: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines");

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }
}
