// Stand-in for the host's EntityRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

/** What a renderer knows of an entity for one frame. */
public class EntityRenderState {
    public float ageInTicks;
    public int outlineColor;
}
