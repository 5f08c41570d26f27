// Stand-in for the host's CustomHeadLayer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** Draws the head slot item on the head; keeps its offsets, draws nothing. */
public class CustomHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    private static final Transforms DEFAULT = new Transforms(0.0F, 0.0F, 1.0F);

    private final Transforms transforms;

    public CustomHeadLayer(RenderLayerParent<S, M> renderer, EntityModelSet modelSet, PlayerSkinRenderCache skinCache) {
        this(renderer, modelSet, skinCache, DEFAULT);
    }

    public CustomHeadLayer(RenderLayerParent<S, M> renderer, EntityModelSet modelSet, PlayerSkinRenderCache skinCache,
            Transforms transforms) {
        super(renderer);
        this.transforms = transforms;
    }

    public Transforms transforms() {
        return transforms;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
    }

    /** Offsets of the head item and its scale. */
    public record Transforms(float offsetY, float offsetZ, float scale) {
    }
}
