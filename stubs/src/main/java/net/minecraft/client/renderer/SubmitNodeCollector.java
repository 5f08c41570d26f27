// Stand-in for the host's SubmitNodeCollector: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what a frame submits; the stand-in draws nothing and only records custom geometry. */
public class SubmitNodeCollector {
    private final List<CustomGeometry> customGeometry = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        customGeometry.add(new CustomGeometry(poseStack.last().copy(), renderType, renderer));
    }

    /** The custom geometry submitted so far, in order; a caller may replay it into a consumer. */
    public List<CustomGeometry> customGeometry() {
        return Collections.unmodifiableList(customGeometry);
    }

    public void clear() {
        customGeometry.clear();
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record CustomGeometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }
}
