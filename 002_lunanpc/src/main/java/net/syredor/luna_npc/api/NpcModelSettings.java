/*
 * Immutable description of an NPC's appearance: a model type and id, an overall size, six per-part
 * scales and three custom box dimensions. CODEC requires the type and id and defaults the rest to
 * scale 1 and box 0, matching defaults(); STREAM_CODEC sends all twelve fields in declaration
 * order. Each with* method returns a copy with one field or group changed, and the of factories
 * start from defaults(). isValid delegates the model and scale checks to NpcModelCatalog and
 * NpcValidation and requires each box value to be finite and not negative.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcModelSettings(
        String modelType,
        String modelId,
        float modelSize,
        float headScale,
        float bodyScale,
        float leftArmScale,
        float rightArmScale,
        float leftLegScale,
        float rightLegScale,
        float customWidth,
        float customHeight,
        float customEyeHeight
) {
    /**
     * model_type and model_id use fieldOf, so data missing either one fails to decode; the other
     * ten keys are optional.
     */
    public static final Codec<NpcModelSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("model_type").forGetter(NpcModelSettings::modelType),
            Codec.STRING.fieldOf("model_id").forGetter(NpcModelSettings::modelId),
            Codec.FLOAT.optionalFieldOf("model_size", 1.0f).forGetter(NpcModelSettings::modelSize),
            Codec.FLOAT.optionalFieldOf("head_scale", 1.0f).forGetter(NpcModelSettings::headScale),
            Codec.FLOAT.optionalFieldOf("body_scale", 1.0f).forGetter(NpcModelSettings::bodyScale),
            Codec.FLOAT.optionalFieldOf("left_arm_scale", 1.0f).forGetter(NpcModelSettings::leftArmScale),
            Codec.FLOAT.optionalFieldOf("right_arm_scale", 1.0f).forGetter(NpcModelSettings::rightArmScale),
            Codec.FLOAT.optionalFieldOf("left_leg_scale", 1.0f).forGetter(NpcModelSettings::leftLegScale),
            Codec.FLOAT.optionalFieldOf("right_leg_scale", 1.0f).forGetter(NpcModelSettings::rightLegScale),
            Codec.FLOAT.optionalFieldOf("custom_width", 0.0f).forGetter(NpcModelSettings::customWidth),
            Codec.FLOAT.optionalFieldOf("custom_height", 0.0f).forGetter(NpcModelSettings::customHeight),
            Codec.FLOAT.optionalFieldOf("custom_eye_height", 0.0f).forGetter(NpcModelSettings::customEyeHeight)
    ).apply(instance, NpcModelSettings::new));
    /**
     * Each codec/getter pair is encoded in the listed order, and the decoded values go to the
     * constructor in that order, so the list must follow the record's component order.
     */
    public static final StreamCodec<ByteBuf, NpcModelSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            NpcModelSettings::modelType,
            ByteBufCodecs.STRING_UTF8,
            NpcModelSettings::modelId,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::modelSize,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::headScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::bodyScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::leftArmScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::rightArmScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::leftLegScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::rightLegScale,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::customWidth,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::customHeight,
            ByteBufCodecs.FLOAT,
            NpcModelSettings::customEyeHeight,
            NpcModelSettings::new
    );

    /**
     * Default appearance: type "player", id "steve", every scale 1 and every custom box value 0.
     */
    public static NpcModelSettings defaults() {
        return new NpcModelSettings("player", "steve", 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Changes the type and id together, keeping size, part scales and box.
     */
    public NpcModelSettings withModel(String modelType, String modelId) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    /**
     * Sets the overall size only; the six part scales are not touched.
     */
    public NpcModelSettings withSize(float modelSize) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withModelType(String modelType) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    /**
     * Changes only the id; nothing checks it against the type until isValid runs.
     */
    public NpcModelSettings withModelId(String modelId) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withHeadScale(float headScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withBodyScale(float bodyScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withLeftArmScale(float leftArmScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withRightArmScale(float rightArmScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withLeftLegScale(float leftLegScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    public NpcModelSettings withRightLegScale(float rightLegScale) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    /**
     * Sets all six part scales to one value, keeping modelSize and the custom box. For example,
     * withAllPartScales(2) leaves a model size of 1 at 1.
     */
    public NpcModelSettings withAllPartScales(float scale) {
        return new NpcModelSettings(modelType, modelId, modelSize, scale, scale, scale, scale, scale, scale, customWidth, customHeight, customEyeHeight);
    }

    /**
     * Replaces all three box values at once; isValid accepts zero for each.
     */
    public NpcModelSettings withCustomBox(float customWidth, float customHeight, float customEyeHeight) {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale, leftArmScale, rightArmScale, leftLegScale, rightLegScale, customWidth, customHeight, customEyeHeight);
    }

    /**
     * Built on defaults(), so every scale starts at 1 and every box value at 0.
     */
    public static NpcModelSettings of(String modelType, String modelId) {
        return defaults().withModel(modelType, modelId);
    }

    /**
     * Same as the two-argument form, with the overall size set afterwards.
     */
    public static NpcModelSettings of(String modelType, String modelId, float modelSize) {
        return defaults().withModel(modelType, modelId).withSize(modelSize);
    }

    /**
     * The && chain stops at the first failure, so the catalog lookup runs first and later checks
     * are skipped once one fails.
     */
    public boolean isValid() {
        return NpcModelCatalog.isValidModel(modelType, modelId)
                && NpcValidation.isValidModelSize(modelSize)
                && NpcValidation.isValidLimbStretch(headScale)
                && NpcValidation.isValidLimbStretch(bodyScale)
                && NpcValidation.isValidLimbStretch(leftArmScale)
                && NpcValidation.isValidLimbStretch(rightArmScale)
                && NpcValidation.isValidLimbStretch(leftLegScale)
                && NpcValidation.isValidLimbStretch(rightLegScale)
                && isFiniteNonNegative(customWidth)
                && isFiniteNonNegative(customHeight)
                && isFiniteNonNegative(customEyeHeight);
    }

    private static boolean isFiniteNonNegative(float value) {
        // NaN and the infinities fail Float.isFinite; -0.0f passes because it compares equal to 0.
        return Float.isFinite(value) && value >= 0.0f;
    }
}
