package net.syredor.luna_npc.client.render.model;

import java.util.List;
import java.util.Map;

/**
 * A user model as read from a Blockbench or Bedrock geometry file, before baking.
 *
 * <p>All geometry is in Bedrock model space: pixels, y up, the origin between the feet. Pivots and
 * cube origins are absolute (not relative to the parent bone) and rotations are in degrees.
 *
 * @param animations by animation name, in file order; empty when the model has none
 * @param embeddedTexturePng the first texture of a bbmodel when it is stored inside the file,
 *                           otherwise null
 */
public record CustomModel(int textureWidth, int textureHeight, List<Bone> roots,
                          Map<String, Animation> animations, byte[] embeddedTexturePng) {

    public record Vec3(float x, float y, float z) {
        public static final Vec3 ZERO = new Vec3(0f, 0f, 0f);

        public boolean isZero() {
            return x == 0f && y == 0f && z == 0f;
        }
    }

    /** A named group of cubes that rotates around its pivot, carrying its child bones along. */
    public record Bone(String name, Vec3 pivot, Vec3 rotation, List<Cube> cubes, List<Bone> children) {}

    /**
     * A box from origin (its lowest corner) of the given size. A cube with a non-zero rotation
     * turns around its own pivot. u and v are the top-left corner of its box-layout texture area;
     * mirror flips the texture across the x axis.
     */
    public record Cube(Vec3 origin, Vec3 size, float inflate, Vec3 pivot, Vec3 rotation,
                       int u, int v, boolean mirror) {}

    /** How an animation behaves past its length: stop, start over, or hold the last frame. */
    public enum LoopMode { ONCE, LOOP, HOLD }

    /**
     * @param length in seconds
     * @param bones keyframe tracks keyed by lower-cased bone name
     */
    public record Animation(String name, float length, LoopMode loop, Map<String, BoneTrack> bones) {}

    /** Keyframes per channel, sorted by time; an empty list leaves that channel alone. */
    public record BoneTrack(List<Keyframe> rotation, List<Keyframe> position, List<Keyframe> scale) {}

    /**
     * One keyframe. pre is the value arriving at the keyframe and post the value leaving it; they
     * differ only where the file gives both. Values are three components (x, y, z) in Bedrock
     * terms: degrees, pixels with y up, and scale factors.
     */
    public record Keyframe(float time, float[] pre, float[] post, Interpolation interpolation) {}

    public enum Interpolation { LINEAR, STEP, CATMULLROM }
}
