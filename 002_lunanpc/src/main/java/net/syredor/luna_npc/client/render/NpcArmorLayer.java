/*
 * Draws worn armor on NPCs by wrapping vanilla's humanoid armor layer. The constructor bakes the
 * player armor layers into StretchableHumanoidModel instances and builds the vanilla layer around
 * the same parent and the context's equipment renderer. Each submit forwards to that layer only
 * for model types NpcModelCatalog marks as stretchable, so other model types get no armor from
 * this layer.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Armor for humanoid NPCs via vanilla's HumanoidArmorLayer, using the player
 * armor layers baked into stretch-aware humanoid models.
 */
public class NpcArmorLayer extends RenderLayer<NpcRenderState, EntityModel<NpcRenderState>> {
    /**
     * Built once per construction, holding the baked armor models for reuse on every submit.
     */
    private final HumanoidArmorLayer vanillaLayer;

    public NpcArmorLayer(RenderLayerParent<NpcRenderState, EntityModel<NpcRenderState>> parent,
                         EntityRendererProvider.Context context) {
        super(parent);
        ArmorModelSet<StretchableHumanoidModel> armorModels = ArmorModelSet.bake(
                ModelLayers.PLAYER_ARMOR,
                context.getModelSet(),
                StretchableHumanoidModel::new);
        vanillaLayer = new HumanoidArmorLayer(
                parent,
                armorModels,
                context.getEquipmentRenderer());
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       NpcRenderState state, float yRot, float xRot) {
        // Armor uses a standard humanoid model, so it is only drawn on
        // stretchable model types.
        if (NpcModelCatalog.isStretchable(state.modelType)) {
            // The pose stack, light, state and rotations pass through unchanged, so the armor
            // follows the same transform as the NPC's body.
            vanillaLayer.submit(poseStack, collector, light, state, yRot, xRot);
        }
    }
}
