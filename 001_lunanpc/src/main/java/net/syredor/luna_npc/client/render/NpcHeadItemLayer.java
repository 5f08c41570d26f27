package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Renders the head slot item on the NPC's head. Adapted mob models only get it when they have a
 * head; models that hold items in crossed arms use villager offsets.
 */
public class NpcHeadItemLayer extends RenderLayer<NpcRenderState, EntityModel<NpcRenderState>> {

    /** Head item offsets for villager-style models. */
    private static final CustomHeadLayer.Transforms VILLAGER_TRANSFORMS =
            new CustomHeadLayer.Transforms(-0.1171875F, -0.07421875F, 1.0F);

    /**
     * Both delegates are built once; submit picks one per frame.
     */
    private final CustomHeadLayer defaultLayer;
    private final CustomHeadLayer villagerLayer;

    public NpcHeadItemLayer(
            RenderLayerParent<NpcRenderState, EntityModel<NpcRenderState>> parent,
            EntityRendererProvider.Context context) {
        super(parent);
        this.defaultLayer =
                new CustomHeadLayer(parent, context.getModelSet(), context.getPlayerSkinRenderCache());
        this.villagerLayer = new CustomHeadLayer(
                parent,
                context.getModelSet(),
                context.getPlayerSkinRenderCache(),
                VILLAGER_TRANSFORMS);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            NpcRenderState state,
            float yRot,
            float xRot) {
        // Visibility per model type is checked first, so a hidden head slot skips every model
        // branch.
        if (!NpcModelCatalog.showsGear(state.modelType, NpcModelCatalog.GearSlot.HEAD)) {
            return;
        }
        // Adapted models without a head draw nothing. Non-adapted models that are not stretchable
        // also draw nothing.
        if (getParentModel() instanceof AdaptedEntityModel<?> adapted) {
            if (adapted.hasHead()) {
                (adapted.holdsInCrossedArms() ? villagerLayer : defaultLayer)
                        .submit(poseStack, collector, light, state, yRot, xRot);
            }
        } else if (NpcModelCatalog.isStretchable(state.modelType)) {
            // Stretchable player models wear head gear through the default layer.
            defaultLayer.submit(poseStack, collector, light, state, yRot, xRot);
        }
    }
}
