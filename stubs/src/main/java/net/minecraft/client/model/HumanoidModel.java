// Stand-in for the host's HumanoidModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** A body with head, body, two arms and two legs, taken from the root's children. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        // This stub only resets the pose here, while the game's HumanoidModel also turns the head
        // and swings the arms and legs from the render state.
        super.setupAnim(state);
    }

    public enum ArmPose {
        EMPTY,
        BOW_AND_ARROW,
        CROSSBOW_CHARGE,
        CROSSBOW_HOLD,
        SPEAR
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
