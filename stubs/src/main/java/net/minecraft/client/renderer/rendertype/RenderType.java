// Stand-in for the host's RenderType: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.rendertype;

/** A named kind of geometry; the stand-in only keeps its name. */
public class RenderType {
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
