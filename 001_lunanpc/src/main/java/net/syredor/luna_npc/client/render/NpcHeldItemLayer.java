/*
 * Decides each frame whether the NPC's main-hand item is drawn, and if so hands the drawing to a
 * vanilla item-in-hand layer built over the same parent renderer.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Renders the item in the NPC's main hand through the vanilla {@link ItemInHandLayer}, for
 * stretchable player models and adapted models that have hands.
 */
public class NpcHeldItemLayer extends RenderLayer<NpcRenderState, EntityModel<NpcRenderState>> {

    private final ItemInHandLayer vanillaLayer;

    public NpcHeldItemLayer(
            RenderLayerParent<NpcRenderState, EntityModel<NpcRenderState>> parent) {
        super(parent);
        this.vanillaLayer = new ItemInHandLayer(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            NpcRenderState state,
            float yRot,
            float xRot) {
        // Stretchable player models always count as armed; any other model counts only if it is an
        // adapted model that reports hands. Because && binds tighter than ||, the pattern variable
        // is used only inside its own instanceof check.
        boolean armed = NpcModelCatalog.isStretchable(state.modelType)
                || getParentModel() instanceof AdaptedEntityModel<?> adapted && adapted.hasHands();
        // The main-hand gear visibility rule still applies to armed models, so a model type can
        // hide held items even when it has hands.
        if (armed && NpcModelCatalog.showsGear(state.modelType, NpcModelCatalog.GearSlot.MAIN_HAND)) {
            vanillaLayer.submit(poseStack, collector, light, state, yRot, xRot);
        }
    }
}
