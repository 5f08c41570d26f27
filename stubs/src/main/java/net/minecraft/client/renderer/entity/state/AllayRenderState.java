// Stand-in for the host's AllayRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

public class AllayRenderState extends LivingEntityRenderState {
}
