// Stand-in for the host's ArmedModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** A model that holds items in its hands. */
public interface ArmedModel {
    void translateToHand(EntityRenderState state, HumanoidArm arm, PoseStack poseStack);
}
