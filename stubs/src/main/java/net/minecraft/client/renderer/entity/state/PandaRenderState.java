// Stand-in for the host's PandaRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

public class PandaRenderState extends LivingEntityRenderState {
}
