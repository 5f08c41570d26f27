// Stand-in for the host's ThrownItemRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Renders a thrown entity as its item; keeps its scale and brightness flag, draws nothing. */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.scale = scale;
        this.fullBright = fullBright;
    }

    public float scale() {
        return scale;
    }

    public boolean fullBright() {
        return fullBright;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
