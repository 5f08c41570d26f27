package net.syredor.luna_npc.client.render;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * The humanoid model with per-limb scaling and, optionally, a zombie-style arm pose
 * while the NPC is aggressive.
 */
public class StretchableHumanoidModel extends HumanoidModel<NpcRenderState> {
    private final boolean zombieArms;

    public StretchableHumanoidModel(ModelPart root) {
        this(root, false);
    }

    public StretchableHumanoidModel(ModelPart root, boolean zombieArms) {
        super(root);
        this.zombieArms = zombieArms;
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        super.setupAnim(state);
        // The zombie pose is skipped while an item is in use.
        if (zombieArms && state.aggressive && !state.isUsingItem) {
            applyZombieArms(state);
        }
        // Scales multiply onto the current part scale and would compound if applied twice without
        // a reset. They must run after super.setupAnim.
        scalePart(head, state.headScale);
        scalePart(body, state.bodyScale);
        scalePart(leftArm, state.leftArmScale);
        scalePart(rightArm, state.rightArmScale);
        scalePart(leftLeg, state.leftLegScale);
        scalePart(rightLeg, state.rightLegScale);
        // Must run after scaling, since the lift depends on the final limb scales.
        lift(state);
    }

    /**
     * Scaled limbs hang from their pivot, so longer legs sink below the ground; shift
     * every part up by the leg overshoot plus any arm overhang.
     */
    private void lift(NpcRenderState state) {
        float maxLegScale = Math.max(state.leftLegScale, state.rightLegScale);
        float maxArmScale = Math.max(state.leftArmScale, state.rightArmScale);
        float legPixels = NpcModelCatalog.legPixels(state.modelType);
        // Example: with 12 leg pixels, a leg scale of 1.5 lifts 6 pixels, plus any arm overhang.
        float liftPixels = (maxLegScale - 1f) * legPixels
                + NpcModelCatalog.armOverhangPixels(state.modelType, maxArmScale, maxLegScale);
        if (liftPixels == 0f) {
            return;
        }
        for (ModelPart part : new ModelPart[]{head, body, leftArm, rightArm, leftLeg, rightLeg}) {
            // Model y points down, so subtracting raises the part.
            part.y -= liftPixels;
        }
    }

    /**
     * Zombie-style pose: arms raised forward, swung down on attack with eased
     * attackTime/sin curves, plus a small idle sway.
     */
    private void applyZombieArms(NpcRenderState state) {
        float attack = state.attackTime;
        float reach = Mth.sin(attack * (float) Math.PI);
        // Eases out. At attack 0.5, reach is 1 and recover is sin(0.75π), about 0.71.
        float recover = Mth.sin((1.0f - (1.0f - attack) * (1.0f - attack)) * (float) Math.PI);
        rightArm.zRot = 0.0f;
        leftArm.zRot = 0.0f;
        rightArm.yRot = -(0.1f - reach * 0.6f);
        leftArm.yRot = 0.1f - reach * 0.6f;
        // -π/2 holds the arms straight forward before the attack offset.
        rightArm.xRot = -(float) (Math.PI / 2) + (reach * 1.2f - recover * 0.4f);
        leftArm.xRot = -(float) (Math.PI / 2) + (reach * 1.2f - recover * 0.4f);
        // zRot was zeroed above, so the sway is an absolute offset, not cumulative across frames.
        rightArm.zRot += Mth.cos(state.ageInTicks * 0.09f) * 0.05f + 0.05f;
        leftArm.zRot -= Mth.cos(state.ageInTicks * 0.09f) * 0.05f + 0.05f;
        rightArm.xRot += Mth.sin(state.ageInTicks * 0.067f) * 0.05f;
        leftArm.xRot -= Mth.sin(state.ageInTicks * 0.067f) * 0.05f;
    }

    private static void scalePart(ModelPart part, float scale) {
        part.xScale *= scale;
        part.yScale *= scale;
        part.zScale *= scale;
    }
}
