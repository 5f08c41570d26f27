package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.syredor.luna_npc.client.ClientSkins;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Renders NPCs, picking the entity model per model type and id each frame and passing the body
 * part scales on to the model through the render state.
 */
public class NpcRenderer extends LivingEntityRenderer<NpcEntity, NpcRenderState, EntityModel<NpcRenderState>> {

    private static final Identifier FALLBACK_TEXTURE = Identifier.withDefaultNamespace(
            "textures/entity/player/wide/steve.png");

    /** Entity models by model key (player models and adapters for built-in mobs). */
    private final Map<String, EntityModel<NpcRenderState>> models;
    /** Resolves {@link ItemStack}s held by the NPC into renderable state each frame. */
    private final ItemModelResolver itemModelResolver;

    /** Squared distance beyond which the name tag is not shown. */
    private static final double NAME_TAG_RANGE_SQ = 32.0 * 32.0;

    public NpcRenderer(EntityRendererProvider.Context context) {
        // This model is only the initial one; submit replaces this.model per NPC.
        super(context, new StretchableHumanoidModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.itemModelResolver = context.getItemModelResolver();
        this.models = NpcClientModels.buildModels(context);
        // Layers render in the order added, always against the model chosen in submit.
        this.addLayer(new NpcArmorLayer(this, context));
        // Renders the head slot item on the head.
        this.addLayer(new NpcHeadItemLayer(this, context));
        // Renders the item held in the main hand.
        this.addLayer(new NpcHeldItemLayer(this));
        // Renders held items for mobs without hands (villager arms, fox mouth).
        this.addLayer(new NpcMobItemLayer(this));
    }

    @Override
    public NpcRenderState createRenderState() {
        return new NpcRenderState();
    }

    @Override
    protected boolean shouldShowName(NpcEntity entity, double distanceToCameraSq) {
        // Squared distances avoid a square root: 32 blocks gives 1024.
        return distanceToCameraSq <= NAME_TAG_RANGE_SQ
                && entity.isCustomNameVisible()
                && super.shouldShowName(entity, distanceToCameraSq);
    }

    @Override
    public void extractRenderState(NpcEntity entity, NpcRenderState state, float partialTick) {
        // The super and humanoid extraction run first. applyBowPose only sets a pose when one
        // applies, so other arm poses stay as extracted.
        super.extractRenderState(entity, state, partialTick);
        // Fills in the humanoid state, such as held items and armor.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, this.itemModelResolver);
        // Ranged-weapon arm poses from the NPC's combat state.
        applyBowPose(entity, state);
        state.aggressive = entity.isCombatAggressive();
        float swing = entity.getSwingAnimation(partialTick);
        // A swing of 0.25 gives 7.5 ticks remaining. No swing gives 0.
        state.attackTicksRemaining = swing > 0.0F ? (1.0F - swing) * 10.0F : 0.0F;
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
     * Sets the arm pose for a ranged or kinetic weapon on the NPC's main arm: while the weapon is
     * being used in the main hand, or while the NPC is aggressive and holds a bow or a charged
     * crossbow.
     */
    private static void applyBowPose(NpcEntity entity, NpcRenderState state) {
        ItemStack main = entity.getMainHandItem();
        HumanoidModel.ArmPose pose = null;
        if (entity.isUsingItem() && entity.getUsedItemHand() == InteractionHand.MAIN_HAND) {
            ItemStack used = entity.getUseItem();
            if (used.getItem() instanceof CrossbowItem) {
                // Loading a crossbow.
                pose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            } else if (used.getItem() instanceof BowItem) {
                // Drawing a bow.
                pose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else if (used.has(DataComponents.KINETIC_WEAPON)) {
                // Kinetic weapons use the spear pose.
                pose = HumanoidModel.ArmPose.SPEAR;
            }
        } else if (entity.isCombatAggressive()) {
            // Not using an item: a charged crossbow is held ready, a bow is raised.
            if (main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main)) {
                pose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            } else if (main.getItem() instanceof BowItem) {
                pose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
        }
        // With no matching pose, both arm poses stay as extracted.
        if (pose == null) {
            return;
        }
        // Only the main arm gets the pose, so a left-handed NPC raises its left arm.
        if (entity.getMainArm() == HumanoidArm.RIGHT) {
            state.rightArmPose = pose;
        } else {
            state.leftArmPose = pose;
        }
    }

    @Override
    public void submit(
            NpcRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState cameraState) {
        // Switches to the model for this NPC before the layers render against it.
        this.model = this.modelFor(state);
        // Must be set before super.submit, because the layers read getParentModel during it.
        super.submit(state, poseStack, collector, cameraState);
    }

    private EntityModel<NpcRenderState> modelFor(NpcRenderState state) {
        // A model registered for this exact model id wins.
        EntityModel<NpcRenderState> perModel = this.models.get(state.modelType + "/" + state.modelId);
        if (perModel != null) {
            return perModel;
        }
        // Slim skins use the Alex model.
        if (ClientSkins.isSlim(state.modelType, state.modelId)) {
            // Checked before the per-type lookup, so a slim skin overrides any model registered
            // for its type.
            return this.models.get("player/alex");
        }
        EntityModel<NpcRenderState> perType = this.models.get(state.modelType);
        if (perType != null) {
            return perType;
        }
        // Reached only when the model map has no entry for this NPC.
        if (NpcModelCatalog.isCustomCategory(state.modelType)) {
            BakedCustomModel custom = CustomModelCache.get(state.modelType);
            if (custom != null) {
                return custom;
            }
        }
        // Last resort when nothing else matched.
        return this.models.get("player/steve");
    }

    @Override
    protected boolean shouldRenderLayers(NpcRenderState state) {
        // Custom models render without layers.
        return !NpcModelCatalog.isCustomCategory(state.modelType) && super.shouldRenderLayers(state);
    }

    @Override
    public Identifier getTextureLocation(NpcRenderState state) {
        if (NpcModelCatalog.isCustomCategory(state.modelType)) {
            Identifier custom = CustomModelStore.textureFor(state.modelType, state.modelId);
            // A missing custom texture falls back to the default Steve skin.
            return custom != null ? custom : FALLBACK_TEXTURE;
        }
        // A skin downloaded from the server wins for player models.
        Identifier downloaded = ClientSkins.textureFor(state.modelType, state.modelId);
        if (downloaded != null) {
            return downloaded;
        }
        return NpcClientModels.textureFor(state.modelType + "/" + state.modelId, FALLBACK_TEXTURE);
    }
}
