// Stand-in for the host's ArmedEntityRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public float attackTime;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();

    public ItemStackRenderState getMainHandItemState() {
        return mainArm == HumanoidArm.RIGHT ? rightHandItemState : leftHandItemState;
    }
}
