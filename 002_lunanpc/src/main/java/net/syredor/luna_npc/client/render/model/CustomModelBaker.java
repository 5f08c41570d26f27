package net.syredor.luna_npc.client.render.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.syredor.luna_npc.client.render.model.CustomModel.Bone;
import net.syredor.luna_npc.client.render.model.CustomModel.Cube;
import net.syredor.luna_npc.client.render.model.CustomModel.Vec3;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Turns a parsed {@link CustomModel} into model parts, and measures it for the NPC's hitbox.
 *
 * <p>Entity models are in pixels with y pointing down and y 24 at the feet, while the parsed
 * geometry has y up from the feet; x, z and the rotation angles carry over unchanged. Each bone
 * becomes a part at its pivot, and a cube with its own rotation becomes an extra part at the
 * cube's pivot.
 */
public final class CustomModelBaker {
    private static final float FEET_Y = 24f;
    private static final float PIXELS_PER_BLOCK = 16f;
    /** Eye height as a share of the height when the model has no head bone. */
    private static final float EYE_SHARE = 0.85f;

    private CustomModelBaker() {
    }

    public static BakedCustomModel bake(CustomModel model) {
        MeshDefinition mesh = new MeshDefinition();
        List<Planned> planned = new ArrayList<>();
        Set<String> rootNames = new HashSet<>();
        for (Bone bone : model.roots()) {
            addBone(mesh.getRoot(), bone, null, List.of(), rootNames, planned);
        }
        ModelPart root = LayerDefinition.create(mesh, model.textureWidth(), model.textureHeight()).bakeRoot();

        List<BakedCustomModel.PosedPart> parts = new ArrayList<>(planned.size());
        for (Planned plan : planned) {
            ModelPart part = root;
            for (String name : plan.path()) part = part.getChild(name);
            float[] rest = plan.rest();
            parts.add(new BakedCustomModel.PosedPart(plan.name().toLowerCase(Locale.ROOT), part,
                    rest[0], rest[1], rest[2], rest[3], rest[4], rest[5]));
        }
        Bone head = findHead(model.roots());
        return new BakedCustomModel(root, parts, head == null ? null : head.name().toLowerCase(Locale.ROOT),
                model.animations());
    }

    /**
     * {width, height, eyeHeight} in blocks, from the cubes in their rest pose: the wider of the
     * x and z spans, the top above the feet, and the middle of the head bone's cubes (or 85% of
     * the height without one). A model without cubes measures 0, which keeps the default size.
     */
    public static float[] measure(CustomModel model) {
        Bounds all = new Bounds();
        Bounds head = new Bounds();
        Bone headBone = findHead(model.roots());
        for (Bone bone : model.roots()) {
            measureBone(bone, null, new Matrix4f(), headBone, all, head);
        }
        if (all.isEmpty()) return new float[]{0f, 0f, 0f};
        float width = Math.max(all.max.x - all.min.x, all.max.z - all.min.z) / PIXELS_PER_BLOCK;
        // The top above the feet; a model that floats below them is measured top to bottom.
        float height = (FEET_Y - all.min.y) / PIXELS_PER_BLOCK;
        if (height <= 0f) height = (all.max.y - all.min.y) / PIXELS_PER_BLOCK;
        float eye = head.isEmpty() ? height * EYE_SHARE
                : (FEET_Y - (head.min.y + head.max.y) / 2f) / PIXELS_PER_BLOCK;
        eye = Math.max(0f, Math.min(height, eye));
        return new float[]{round(width), round(height), round(eye)};
    }

    /** A bone's place in the baked tree (names from the root down) and its rest offset and rotation. */
    private record Planned(String name, List<String> path, float[] rest) {}

    private static void addBone(PartDefinition parent, Bone bone, Vec3 parentPivot, List<String> parentPath,
                                Set<String> siblingNames, List<Planned> planned) {
        Vec3 pivot = bone.pivot();
        float[] rest = {
                parentPivot == null ? pivot.x() : pivot.x() - parentPivot.x(),
                parentPivot == null ? FEET_Y - pivot.y() : parentPivot.y() - pivot.y(),
                parentPivot == null ? pivot.z() : pivot.z() - parentPivot.z(),
                radians(bone.rotation().x()), radians(bone.rotation().y()), radians(bone.rotation().z())};
        PartPose pose = PartPose.offsetAndRotation(rest[0], rest[1], rest[2], rest[3], rest[4], rest[5]);

        CubeListBuilder cubes = CubeListBuilder.create();
        List<Cube> rotated = new ArrayList<>();
        for (Cube cube : bone.cubes()) {
            if (cube.rotation().isZero()) {
                addBox(cubes, cube, pivot);
            } else {
                rotated.add(cube);
            }
        }
        // Part names must be unique among siblings; repeated bone names get a number.
        String name = unique(bone.name(), siblingNames);
        PartDefinition part = parent.addOrReplaceChild(name, cubes, pose);
        List<String> path = new ArrayList<>(parentPath);
        path.add(name);
        planned.add(new Planned(bone.name(), List.copyOf(path), rest));

        Set<String> childNames = new HashSet<>();
        for (Bone child : bone.children()) {
            addBone(part, child, pivot, path, childNames, planned);
        }
        for (Cube cube : rotated) {
            Vec3 cubePivot = cube.pivot();
            CubeListBuilder single = CubeListBuilder.create();
            addBox(single, cube, cubePivot);
            part.addOrReplaceChild(unique("cube", childNames), single, PartPose.offsetAndRotation(
                    cubePivot.x() - pivot.x(), pivot.y() - cubePivot.y(), cubePivot.z() - pivot.z(),
                    radians(cube.rotation().x()), radians(cube.rotation().y()), radians(cube.rotation().z())));
        }
    }

    /** Adds the cube as a box relative to the part whose pivot is given. */
    private static void addBox(CubeListBuilder builder, Cube cube, Vec3 pivot) {
        float[] min = lowCorner(cube);
        builder.texOffs(cube.u(), cube.v()).mirror(cube.mirror()).addBox(
                min[0] - pivot.x(),
                pivot.y() - (min[1] + Math.abs(cube.size().y())),
                min[2] - pivot.z(),
                Math.abs(cube.size().x()), Math.abs(cube.size().y()), Math.abs(cube.size().z()),
                new CubeDeformation(cube.inflate()));
    }

    /** The lowest corner on each axis, also for a size given as negative. */
    private static float[] lowCorner(Cube cube) {
        Vec3 origin = cube.origin();
        Vec3 size = cube.size();
        return new float[]{Math.min(origin.x(), origin.x() + size.x()),
                Math.min(origin.y(), origin.y() + size.y()),
                Math.min(origin.z(), origin.z() + size.z())};
    }

    private static void measureBone(Bone bone, Vec3 parentPivot, Matrix4f parentMatrix, Bone headBone,
                                    Bounds all, Bounds head) {
        // The same transforms the parts get: move to the pivot, then turn z, y, x.
        Vec3 pivot = bone.pivot();
        Matrix4f matrix = new Matrix4f(parentMatrix)
                .translate(parentPivot == null ? pivot.x() : pivot.x() - parentPivot.x(),
                        parentPivot == null ? FEET_Y - pivot.y() : parentPivot.y() - pivot.y(),
                        parentPivot == null ? pivot.z() : pivot.z() - parentPivot.z())
                .rotateZYX(radians(bone.rotation().z()), radians(bone.rotation().y()), radians(bone.rotation().x()));
        for (Cube cube : bone.cubes()) {
            Matrix4f cubeMatrix = matrix;
            Vec3 relativeTo = pivot;
            if (!cube.rotation().isZero()) {
                Vec3 cubePivot = cube.pivot();
                cubeMatrix = new Matrix4f(matrix)
                        .translate(cubePivot.x() - pivot.x(), pivot.y() - cubePivot.y(), cubePivot.z() - pivot.z())
                        .rotateZYX(radians(cube.rotation().z()), radians(cube.rotation().y()),
                                radians(cube.rotation().x()));
                relativeTo = cubePivot;
            }
            float[] min = lowCorner(cube);
            float x0 = min[0] - relativeTo.x();
            float y0 = relativeTo.y() - (min[1] + Math.abs(cube.size().y()));
            float z0 = min[2] - relativeTo.z();
            for (int corner = 0; corner < 8; corner++) {
                Vector3f point = new Vector3f(
                        x0 + ((corner & 1) == 0 ? 0f : Math.abs(cube.size().x())),
                        y0 + ((corner & 2) == 0 ? 0f : Math.abs(cube.size().y())),
                        z0 + ((corner & 4) == 0 ? 0f : Math.abs(cube.size().z())));
                cubeMatrix.transformPosition(point);
                all.add(point);
                if (bone == headBone) head.add(point);
            }
        }
        for (Bone child : bone.children()) {
            measureBone(child, pivot, matrix, headBone, all, head);
        }
    }

    /**
     * The bone that turns with the NPC's look: one named "head" (any case), else the first whose
     * name contains "head", searching parents before children.
     */
    static Bone findHead(List<Bone> roots) {
        List<Bone> order = new ArrayList<>();
        List<Bone> queue = new ArrayList<>(roots);
        while (!queue.isEmpty()) {
            Bone bone = queue.removeFirst();
            order.add(bone);
            queue.addAll(bone.children());
        }
        for (Bone bone : order) {
            if (bone.name().equalsIgnoreCase("head")) return bone;
        }
        for (Bone bone : order) {
            if (bone.name().toLowerCase(Locale.ROOT).contains("head")) return bone;
        }
        return null;
    }

    private static String unique(String name, Set<String> taken) {
        String candidate = name;
        for (int n = 2; !taken.add(candidate); n++) candidate = name + "_" + n;
        return candidate;
    }

    private static float radians(float degrees) {
        return degrees * ((float) Math.PI / 180f);
    }

    private static float round(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /** A growing box around the points added, in entity-model space. */
    private static final class Bounds {
        final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);

        void add(Vector3f point) {
            min.min(point);
            max.max(point);
        }

        boolean isEmpty() {
            return min.x > max.x;
        }
    }
}
