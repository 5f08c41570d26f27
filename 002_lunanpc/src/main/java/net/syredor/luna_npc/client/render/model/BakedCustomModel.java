package net.syredor.luna_npc.client.render.model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syredor.luna_npc.client.render.NpcRenderState;
import net.syredor.luna_npc.client.render.model.CustomModel.Animation;
import net.syredor.luna_npc.client.render.model.CustomModel.BoneTrack;
import net.syredor.luna_npc.client.render.model.CustomModel.Interpolation;
import net.syredor.luna_npc.client.render.model.CustomModel.Keyframe;
import net.syredor.luna_npc.client.render.model.CustomModel.LoopMode;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * A baked custom model, posed every frame from the NPC's state and the model's own animations.
 *
 * <p>Animations are chosen by name: one whose last name segment contains "death" or "die" plays
 * while the NPC dies, "walk", "move" or "run" while it moves, "idle" otherwise (or the model's
 * only looping animation), and "attack", "swing" or "melee" plays over them during a melee swing.
 * Animations add to the rest pose; the head bone also turns to where the NPC looks.
 */
public class BakedCustomModel extends EntityModel<NpcRenderState> {
    /** Ticks a melee swing lasts, matching the renderer's attackTicksRemaining. */
    private static final float SWING_TICKS = 10f;
    /** Below this walk speed the NPC counts as standing. */
    private static final float MOVING_SPEED = 0.05f;

    /** A bone's part and the offset and rotation it was baked with. */
    record PosedPart(String name, ModelPart part, float x, float y, float z, float xRot, float yRot, float zRot) {}

    private final List<PosedPart> parts;
    /** Parts by lower-cased bone name; the first bone wins where names repeat. */
    private final Map<String, PosedPart> byName = new HashMap<>();
    private final PosedPart head;
    private final Animation idle;
    private final Animation walk;
    private final Animation attack;
    private final Animation death;
    private final float[] sample = new float[3];

    BakedCustomModel(ModelPart root, List<PosedPart> parts, String headName, Map<String, Animation> animations) {
        super(root);
        this.parts = List.copyOf(parts);
        for (PosedPart part : this.parts) byName.putIfAbsent(part.name(), part);
        this.head = headName == null ? null : byName.get(headName);
        this.walk = find(animations, "walk", "move", "run");
        this.attack = find(animations, "attack", "swing", "melee");
        this.death = find(animations, "death", "die");
        Animation idleByName = find(animations, "idle");
        // A model with a single looping animation plays it as its idle.
        if (idleByName == null) {
            Animation only = null;
            int looping = 0;
            for (Animation animation : animations.values()) {
                if (animation.loop() == LoopMode.LOOP) {
                    only = animation;
                    looping++;
                }
            }
            if (looping == 1 && only != walk && only != attack && only != death) {
                idleByName = only;
            }
        }
        this.idle = idleByName;
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        // Every bone starts from its rest pose, so nothing carries over from the last frame.
        for (PosedPart posed : parts) {
            ModelPart part = posed.part();
            part.x = posed.x();
            part.y = posed.y();
            part.z = posed.z();
            part.xRot = posed.xRot();
            part.yRot = posed.yRot();
            part.zRot = posed.zRot();
            part.xScale = 1f;
            part.yScale = 1f;
            part.zScale = 1f;
        }
        float age = state.ageInTicks / 20f;
        if (state.deathTime > 0f && death != null) {
            apply(death, state.deathTime / 20f);
            return;
        }
        Animation base = state.walkAnimationSpeed > MOVING_SPEED && walk != null ? walk : idle;
        if (base != null) apply(base, age);
        if (state.attackTicksRemaining > 0f && attack != null) {
            float progress = 1f - Math.min(1f, state.attackTicksRemaining / SWING_TICKS);
            apply(attack, progress * attack.length());
        }
        if (head != null) {
            head.part().xRot += state.xRot * ((float) Math.PI / 180f);
            head.part().yRot += state.yRot * ((float) Math.PI / 180f);
        }
    }

    /** Adds one animation at the given time (seconds) onto the current pose. */
    private void apply(Animation animation, float time) {
        float length = animation.length();
        float animTime = time;
        if (length > 0f) {
            animTime = animation.loop() == LoopMode.LOOP ? time % length : Math.min(time, length);
        }
        for (Map.Entry<String, BoneTrack> entry : animation.bones().entrySet()) {
            PosedPart posed = byName.get(entry.getKey());
            if (posed == null) continue;
            ModelPart part = posed.part();
            BoneTrack track = entry.getValue();
            if (sample(track.rotation(), animTime)) {
                part.xRot += sample[0] * ((float) Math.PI / 180f);
                part.yRot += sample[1] * ((float) Math.PI / 180f);
                part.zRot += sample[2] * ((float) Math.PI / 180f);
            }
            if (sample(track.position(), animTime)) {
                // Animation offsets have y up; model parts have y down.
                part.x += sample[0];
                part.y -= sample[1];
                part.z += sample[2];
            }
            if (sample(track.scale(), animTime)) {
                part.xScale *= sample[0];
                part.yScale *= sample[1];
                part.zScale *= sample[2];
            }
        }
    }

    /**
     * Writes the channel's value at the time into {@link #sample}; false for an empty channel.
     * Before the first keyframe its arriving value holds, after the last its leaving value.
     */
    private boolean sample(List<Keyframe> frames, float time) {
        if (frames.isEmpty()) return false;
        int index = -1;
        while (index + 1 < frames.size() && frames.get(index + 1).time() <= time) index++;
        if (index < 0) {
            read(frames.getFirst().pre(), sample);
            return true;
        }
        Keyframe from = frames.get(index);
        if (index == frames.size() - 1 || from.interpolation() == Interpolation.STEP) {
            read(from.post(), sample);
            return true;
        }
        Keyframe to = frames.get(index + 1);
        float span = to.time() - from.time();
        float alpha = span <= 0f ? 1f : (time - from.time()) / span;
        float[] a = new float[3];
        float[] b = new float[3];
        read(from.post(), a);
        read(to.pre(), b);
        if (from.interpolation() == Interpolation.CATMULLROM || to.interpolation() == Interpolation.CATMULLROM) {
            // The neighbours shape the curve; at the ends the segment's own keyframes stand in.
            float[] before = a;
            float[] after = b;
            if (index > 0) {
                before = new float[3];
                read(frames.get(index - 1).post(), before);
            }
            if (index + 2 < frames.size()) {
                after = new float[3];
                read(frames.get(index + 2).pre(), after);
            }
            for (int i = 0; i < 3; i++) sample[i] = catmullRom(alpha, before[i], a[i], b[i], after[i]);
        } else {
            for (int i = 0; i < 3; i++) sample[i] = a[i] + (b[i] - a[i]) * alpha;
        }
        return true;
    }

    private static void read(float[] values, float[] out) {
        System.arraycopy(values, 0, out, 0, 3);
    }

    private static float catmullRom(float t, float p0, float p1, float p2, float p3) {
        return 0.5f * (2f * p1 + (p2 - p0) * t
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t * t
                + (3f * p1 - p0 - 3f * p2 + p3) * t * t * t);
    }

    /** The first animation whose last name segment contains a keyword, trying keywords in order. */
    private static Animation find(Map<String, Animation> animations, String... keywords) {
        for (String keyword : keywords) {
            for (Animation animation : animations.values()) {
                String name = animation.name().toLowerCase(Locale.ROOT);
                if (name.substring(name.lastIndexOf('.') + 1).contains(keyword)) return animation;
            }
        }
        return null;
    }
}
