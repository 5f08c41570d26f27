// Stand-in for the host's TippableArrowRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** Renders arrows; draws nothing in the stand-in. */
public class TippableArrowRenderer extends EntityRenderer<Arrow, EntityRenderState> {
    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
