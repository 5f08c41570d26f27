// Stand-in for the host's IllagerModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.illager;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HeadedModel;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

/**
 * Poses held items at the matching arm part and returns the head part from the root.
 */
public class IllagerModel extends EntityModel<IllagerRenderState> implements ArmedModel, HeadedModel {
    public IllagerModel(ModelPart root) {
        super(root);
    }

    @Override
    public void translateToHand(EntityRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root().getChild(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm").translateAndRotate(poseStack);
    }

    @Override
    public ModelPart getHead() {
        return root().getChild("head");
    }
}
