/*
 * Lets an NPC render state drive a model built for another entity's render state. The constructor
 * builds the delegate model on the same root part and creates one reusable delegate state. Each
 * setupAnim copies the NPC's shared animation fields into that state, lets the optional animator
 * adjust it, then passes it to the delegate. Hand, head and crossed-arm queries forward to the
 * interfaces the delegate implements, so callers can ask before drawing items or head gear.
 * translateToHand reads whatever the last setupAnim left in the delegate state.
 */
package net.syredor.luna_npc.client.render;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

/**
 * S is the delegate's state type; the delegate accepts any supertype of S, so one S instance can
 * feed it.
 */
public class AdaptedEntityModel<S extends EntityRenderState> extends EntityModel<NpcRenderState> implements ArmedModel, HeadedModel {
    private final EntityModel<? super S> delegateModel;
    /**
     * One instance is reused for every call; fields that neither copyAnimationFields nor the
     * animator write keep their earlier values, including those set by stateInitializer.
     */
    private final S delegateState;
    private final BiConsumer<NpcRenderState, S> animator;

    public AdaptedEntityModel(ModelPart root,
                              Function<ModelPart, EntityModel<? super S>> modelFactory,
                              Supplier<S> stateFactory,
                              Consumer<S> stateInitializer,
                              BiConsumer<NpcRenderState, S> animator) {
        // The delegate is built on the same root, so the parts it poses are the parts this model
        // renders.
        super(root);
        delegateModel = modelFactory.apply(root);
        delegateState = stateFactory.get();
        this.animator = animator;
        // Runs once, after the state exists; per-frame copying later overwrites any field it
        // shares with NpcRenderState.
        if (stateInitializer != null) stateInitializer.accept(delegateState);
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        // Copy first so the animator sees the copied values and can override them; the delegate
        // then poses its parts from the result.
        copyAnimationFields(state, delegateState);
        if (animator != null) animator.accept(state, delegateState);
        delegateModel.setupAnim(delegateState);
    }

    public EntityModel<? super S> delegateModel() {
        return delegateModel;
    }

    /** Whether the delegate holds items in its hands. */
    public boolean hasHands() {
        return delegateModel instanceof ArmedModel;
    }

    /** Whether the delegate has a head that head gear can be worn on. */
    public boolean hasHead() {
        return delegateModel instanceof HeadedModel;
    }

    /** Villager-like delegates hold an item in their crossed arms rather than in a hand. */
    public boolean holdsInCrossedArms() {
        return delegateModel instanceof VillagerModel || delegateModel instanceof WitchModel;
    }

    /** Moves the pose stack to the delegate's crossed arms. */
    public void translateToArms(PoseStack poseStack) {
        root().getChild("arms").translateAndRotate(poseStack);
    }

    @Override
    public void translateToHand(EntityRenderState state, HumanoidArm arm, PoseStack poseStack) {
        // The passed state is ignored and the delegate state from the last setupAnim is used,
        // since that is the type the delegate reads; a delegate without arms leaves the pose stack
        // unchanged.
        if (delegateModel instanceof ArmedModel armed) armed.translateToHand(delegateState, arm, poseStack);
    }

    @Override
    public ModelPart getHead() {
        // Falls back to the whole root so head gear still has a part to attach to.
        return delegateModel instanceof HeadedModel headed ? headed.getHead() : root();
    }

    // Copies the NPC's animation fields into the delegate's own state type.
    private static void copyAnimationFields(NpcRenderState src, EntityRenderState dst) {
        dst.ageInTicks = src.ageInTicks;
        if (dst instanceof LivingEntityRenderState d) {
            d.bodyRot = src.bodyRot;
            d.yRot = src.yRot;
            d.xRot = src.xRot;
            d.deathTime = src.deathTime;
            d.walkAnimationPos = src.walkAnimationPos;
            d.walkAnimationSpeed = src.walkAnimationSpeed;
            d.scale = src.scale;
            d.ageScale = src.ageScale;
            d.pose = src.pose;
            // Set to false whatever the NPC's state holds, so the delegate never takes its baby
            // path.
            d.isBaby = false;
            d.isInWater = src.isInWater;
            d.isUpsideDown = src.isUpsideDown;
        }
        if (dst instanceof ArmedEntityRenderState arm) {
            arm.mainArm = src.mainArm;
            arm.attackTime = src.attackTime;
        }
    }
}
