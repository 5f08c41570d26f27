// Stand-in for the host's AllayModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.allay;

import net.minecraft.client.model.ArmedModel;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AllayRenderState;

/**
 * Only resets the pose here; the game's AllayModel also animates its wings and arms.
 */
public class AllayModel extends EntityModel<AllayRenderState> implements ArmedModel {
    public AllayModel(ModelPart root) {
        super(root);
    }

    @Override
    public void translateToHand(EntityRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root().getChild(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm").translateAndRotate(poseStack);
    }
}
