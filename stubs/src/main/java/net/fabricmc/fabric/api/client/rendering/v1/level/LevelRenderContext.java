// Stand-in for Fabric API's LevelRenderContext: written from luna_npc's calls, not the real interface.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** What a level render listener may draw with. */
public interface LevelRenderContext {
    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();

    static LevelRenderContext of(PoseStack poseStack, SubmitNodeCollector collector) {
        return new LevelRenderContext() {
            @Override
            public PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }
        };
    }
}
