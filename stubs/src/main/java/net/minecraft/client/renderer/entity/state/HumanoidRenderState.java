// Stand-in for the host's HumanoidRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isUsingItem;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
}
