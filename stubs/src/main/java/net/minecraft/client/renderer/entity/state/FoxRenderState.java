// Stand-in for the host's FoxRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

public class FoxRenderState extends LivingEntityRenderState {
}
