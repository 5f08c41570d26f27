// Stand-in for the host's PoseStack: written from luna_npc's calls, not the real class.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of poses; each pose keeps a joml matrix and its normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    /**
     * Only the pose matrix is scaled here; PoseStack itself also adjusts the normal matrix when
     * scaling.
     */
    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
    }

    public void rotate(Axis axis, float radians) {
        Quaternionf rotation = axis.rotation(radians);
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        rotate(axis, (float) Math.toRadians(degrees));
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
