// Stand-in for the host's ModelPart: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** One part of a model: its pose, its boxes and its named children. Nothing is drawn. */
public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    /**
     * The named child. The stand-in bakes no layer definitions, so a child the part lacks is added
     * empty on first ask, which lets models built from any baked layer construct.
     */
    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, key -> new ModelPart(List.of(), Map.of()));
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    /** This part and all parts below it. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        loadPose(pose);
    }

    /** Moves and turns a pose stack into this part's space. */
    public void translateAndRotate(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.rotate(com.mojang.math.Axis.ZP, zRot);
        poseStack.rotate(com.mojang.math.Axis.YP, yRot);
        poseStack.rotate(com.mojang.math.Axis.XP, xRot);
        poseStack.scale(xScale, yScale, zScale);
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /** A box from its lowest corner to its highest, in model pixels, with its texture offset. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            int u, int v, boolean mirror) {
    }
}
