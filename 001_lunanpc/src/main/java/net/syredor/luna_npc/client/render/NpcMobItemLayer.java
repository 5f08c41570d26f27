/*
 * Draws the main-hand item for adapted mob models that lack hands. It builds a pose on the pose
 * stack and submits the item's render state there, either across crossed arms or at a fox's mouth.
 * Each branch pushes and pops its own pose, so these offsets never leak into later layers.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.animal.fox.FoxModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders the main-hand item for adapted mob models without hands: in a villager's crossed arms
 * or in a fox's mouth.
 */
public class NpcMobItemLayer extends RenderLayer<NpcRenderState, EntityModel<NpcRenderState>> {

    public NpcMobItemLayer(
            RenderLayerParent<NpcRenderState, EntityModel<NpcRenderState>> parent) {
        super(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            NpcRenderState state,
            float yRot,
            float xRot) {
        ItemStackRenderState item = state.getMainHandItemState();
        // Returns early for an empty item, a model that is not adapted, or a type that hides
        // main-hand gear. The pattern variable adapted is only bound after this check.
        if (item.isEmpty()
                || !(getParentModel() instanceof AdaptedEntityModel<?> adapted)
                || !NpcModelCatalog.showsGear(state.modelType, NpcModelCatalog.GearSlot.MAIN_HAND)) {
            return;
        }
        if (adapted.holdsInCrossedArms()) {
            // Villager-style models hold the item in their crossed arms.
            poseStack.pushPose();
            // The pose starts from the arms' transform, tilts 0.75 radians (about 43 degrees)
            // around X, scales up by 7%, offsets, and then turns half a turn around X.
            adapted.translateToArms(poseStack);
            poseStack.rotate(Axis.XP, 0.75F);
            poseStack.scale(1.07F, 1.07F, 1.07F);
            poseStack.translate(0.0F, 0.13F, -0.34F);
            poseStack.rotate(Axis.XP, (float) Math.PI);
            item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        } else if (adapted.delegateModel() instanceof FoxModel fox) {
            // Places the item at the fox's mouth, relative to its head bone.
            poseStack.pushPose();
            // Model part positions are in sixteenths of a block, so dividing by 16 gives block
            // units; a head y of 16 moves the item one block.
            poseStack.translate(
                    fox.head.x / 16.0F, fox.head.y / 16.0F, fox.head.z / 16.0F);
            // Applies the head yaw and pitch passed to the layer, so the item turns with the head
            // before the mouth offset and the 90-degree tilt.
            poseStack.rotateDegrees(Axis.YP, yRot);
            poseStack.rotateDegrees(Axis.XP, xRot);
            poseStack.translate(0.06F, 0.27F, -0.5F);
            poseStack.rotateDegrees(Axis.XP, 90.0F);
            item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }
    }
}
