// Stand-in for the host's LivingEntityRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders a living entity with a model and layers. Submitting poses the model from the state and
 * then lets each layer submit in the order added; nothing is drawn.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    /** Light value handed to the layers (full brightness). */
    private static final int LIGHT = 0xF000F0;

    protected M model;
    protected final float shadowRadius;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    protected boolean shouldRenderLayers(S state) {
        return true;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        poseStack.pushPose();
        model.setupAnim(state);
        if (shouldRenderLayers(state)) {
            for (RenderLayer<S, M> layer : layers) {
                layer.submit(poseStack, collector, LIGHT, state, state.yRot, state.xRot);
            }
        }
        poseStack.popPose();
    }
}
