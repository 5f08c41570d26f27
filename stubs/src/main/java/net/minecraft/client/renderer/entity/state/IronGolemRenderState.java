// Stand-in for the host's IronGolemRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

public class IronGolemRenderState extends LivingEntityRenderState {
    public float attackTicksRemaining;
}
