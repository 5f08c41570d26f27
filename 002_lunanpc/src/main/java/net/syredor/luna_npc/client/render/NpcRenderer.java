/*
 * Draws NPC entities with a model and texture chosen per frame. extractRenderState copies the
 * humanoid pose, the bow or crossbow aim, the combat and swing data, the model selection and the
 * limb scales from the entity into NpcRenderState. submit then picks a model through modelFor and
 * stores it in the inherited model field before the base renderer draws, so the armor and
 * held-item layers added in the constructor see the swapped model. Custom categories take textures
 * from CustomModelStore and skip all layers, while other types use NpcClientModels; both fall back
 * to the wide Steve skin.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.syredor.luna_npc.client.render.model.BakedCustomModel;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;

/** Client-side renderer that swaps the NPC's humanoid model from its model state. */
public class NpcRenderer extends LivingEntityRenderer<NpcEntity, NpcRenderState, EntityModel<NpcRenderState>> {
    /**
     * Used whenever no texture can be resolved for the state.
     */
    private static final Identifier FALLBACK_TEXTURE =
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    /**
     * Keys are either "category/modelId" or a bare "category"; modelFor tries them in that order.
     */
    private final Map<String, EntityModel<NpcRenderState>> models;
    private final ItemModelResolver itemModelResolver;

    /** Only show the name tag for NPCs within 32 blocks (squared distance). */
    private static final double NAME_TAG_RANGE_SQ = 32 * 32;

    public NpcRenderer(EntityRendererProvider.Context context) {
        // The starting model, a stretchable player rig with a 0.5 shadow radius; submit replaces
        // it every frame.
        super(context, new StretchableHumanoidModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        itemModelResolver = context.getItemModelResolver();
        models = NpcClientModels.buildModels(context);
        addLayer(new NpcArmorLayer(this, context));
        addLayer(new NpcHeldItemLayer(this));
    }

    @Override
    public NpcRenderState createRenderState() {
        return new NpcRenderState();
    }

    /** Hide the name tag beyond the name tag range. */
    @Override
    protected boolean shouldShowName(NpcEntity entity, double distanceToCameraSq) {
        // The name needs all three: within range, the custom-name-visible flag set, and the base
        // renderer's own checks.
        return distanceToCameraSq <= NAME_TAG_RANGE_SQ && entity.isCustomNameVisible()
                && super.shouldShowName(entity, distanceToCameraSq);
    }

    @Override
    public void extractRenderState(NpcEntity entity, NpcRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Sets the arm poses and held items as for a humanoid mob. applyBowPose runs afterwards so
        // its aiming pose overrides these.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
        applyBowPose(entity, state);
        state.aggressive = entity.isCombatAggressive();
        float swing = entity.getAttackAnim(partialTick);
        // getAttackAnim runs from 0 to 1. A swing of 0.25 gives (1 - 0.25) * 10 = 7.5 ticks left,
        // and 0 gives 0.
        state.attackTicksRemaining = swing > 0.0f ? (1.0f - swing) * 10.0f : 0.0f;
        state.modelType = entity.modelTypeId();
        state.modelId = entity.modelId();
        state.headScale = entity.headScale();
        state.bodyScale = entity.bodyScale();
        state.leftArmScale = entity.leftArmScale();
        state.rightArmScale = entity.rightArmScale();
        state.leftLegScale = entity.leftLegScale();
        state.rightLegScale = entity.rightLegScale();
    }

    /**
     * Sets the aiming arm pose while the NPC draws a bow or charges a crossbow in its
     * main hand.
     */
    private static void applyBowPose(NpcEntity entity, NpcRenderState state) {
        // Off-hand use leaves the pose from extraction unchanged.
        if (!entity.isUsingItem() || entity.getUsedItemHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        HumanoidModel.ArmPose pose;
        Item item = entity.getUseItem().getItem();
        if (item instanceof CrossbowItem) {
            pose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
        } else if (item instanceof BowItem) {
            pose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            return;
        }
        // The pose goes on the main arm, so a left-handed NPC aims with its left arm.
        if (entity.getMainArm() == HumanoidArm.RIGHT) {
            state.rightArmPose = pose;
        } else {
            state.leftArmPose = pose;
        }
    }

    @Override
    public void submit(NpcRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraState) {
        // This must come before super.submit, which draws from the model field. The choice stays
        // until the next submit.
        model = modelFor(state);
        super.submit(state, poseStack, collector, cameraState);
    }

    private EntityModel<NpcRenderState> modelFor(NpcRenderState state) {
        // Most specific first: per model id, per category, baked custom model, then steve.
        EntityModel<NpcRenderState> perModel = models.get(state.modelType + "/" + state.modelId);
        if (perModel != null) {
            return perModel;
        }
        EntityModel<NpcRenderState> perType = models.get(state.modelType);
        if (perType != null) {
            return perType;
        }
        if (NpcModelCatalog.isCustomCategory(state.modelType)) {
            // The baked model is looked up by category alone, so every model id in a custom
            // category shares its geometry and differs only by texture.
            BakedCustomModel custom = CustomModelCache.get(state.modelType);
            if (custom != null) {
                return custom;
            }
        }
        // Last resort when no other key or custom model matches.
        return models.get("player/steve");
    }

    /** Custom-model NPCs render no layers. */
    @Override
    protected boolean shouldRenderLayers(NpcRenderState state) {
        // Custom-category NPCs draw neither armor nor held items.
        return !NpcModelCatalog.isCustomCategory(state.modelType) && super.shouldRenderLayers(state);
    }

    @Override
    public Identifier getTextureLocation(NpcRenderState state) {
        if (NpcModelCatalog.isCustomCategory(state.modelType)) {
            // A missing or invalid custom PNG shows the Steve skin.
            Identifier custom = CustomModelStore.textureFor(state.modelType, state.modelId);
            return custom != null ? custom : FALLBACK_TEXTURE;
        }
        // Non-custom types look up "type/id" and get FALLBACK_TEXTURE when there is no entry.
        return NpcClientModels.textureFor(state.modelType + "/" + state.modelId, FALLBACK_TEXTURE);
    }
}
