// Stand-in for the host's HumanoidMobRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    /** Fills the humanoid part of a render state; the stand-in resolves no items or poses, so it leaves the state as is. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
    }
}
