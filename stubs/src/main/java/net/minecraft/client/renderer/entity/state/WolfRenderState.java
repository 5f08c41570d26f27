// Stand-in for the host's WolfRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

public class WolfRenderState extends LivingEntityRenderState {
}
