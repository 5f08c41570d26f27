// Stand-in for the host's ItemStackRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** An item ready to draw. The stand-in resolves no item models, so it stays empty and draws nothing. */
public class ItemStackRenderState {
    public boolean isEmpty() {
        return true;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
