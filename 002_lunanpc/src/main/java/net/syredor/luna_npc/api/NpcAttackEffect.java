/*
 * Holds one on-hit effect entry: an id, a duration in seconds and an amplifier. The id is either a
 * bare enchantment-style id or a namespaced mob effect id. isEnchantLike splits the two kinds by
 * the presence of a colon, and isValid checks each kind against its own source. The with methods
 * return copies with one field changed.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Prepared attack effect entry. A string without namespace is treated as an enchantment id.
 */
public record NpcAttackEffect(String effectId, float durationSeconds, int amplifier) {
    /**
     * Only effect is required; duration defaults to 5 seconds and amplifier to 0.
     */
    public static final Codec<NpcAttackEffect> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("effect").forGetter(NpcAttackEffect::effectId),
            Codec.FLOAT.optionalFieldOf("duration_seconds", 5.0f).forGetter(NpcAttackEffect::durationSeconds),
            Codec.INT.optionalFieldOf("amplifier", 0).forGetter(NpcAttackEffect::amplifier)
    ).apply(instance, NpcAttackEffect::new));

    public static final StreamCodec<ByteBuf, NpcAttackEffect> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcAttackEffect::effectId,
            ByteBufCodecs.FLOAT, NpcAttackEffect::durationSeconds,
            ByteBufCodecs.VAR_INT, NpcAttackEffect::amplifier,
            NpcAttackEffect::new
    );

    public NpcAttackEffect withEffectId(String newEffectId) {
        return new NpcAttackEffect(newEffectId, this.durationSeconds, this.amplifier);
    }

    public NpcAttackEffect withDuration(float newDurationSeconds) {
        return new NpcAttackEffect(this.effectId, newDurationSeconds, this.amplifier);
    }

    public NpcAttackEffect withAmplifier(int newAmplifier) {
        return new NpcAttackEffect(this.effectId, this.durationSeconds, newAmplifier);
    }

    /** Bare ids are enchantments. */
    public boolean isEnchantLike() {
        // For example "sharpness" counts as enchant-like, while "minecraft:poison" does not.
        return !this.effectId.contains(":");
    }

    public boolean isValid() {
        // Ranges are inclusive: duration from 0 to 1000 seconds and amplifier from 0 to 10.
        if (this.durationSeconds < 0.0f
                || this.durationSeconds > 1000.0f
                || this.amplifier < 0
                || this.amplifier > 10) {
            return false;
        }
        if (this.isEnchantLike()) {
            // A bare id passes only if NpcValidation.ENCHANT_EFFECTS contains it exactly.
            return NpcValidation.ENCHANT_EFFECTS.contains(this.effectId);
        }
        // A namespaced id that fails to parse yields null and is rejected; otherwise it must name
        // a registered mob effect.
        Identifier id = Identifier.tryParse(this.effectId);
        return id != null && BuiltInRegistries.MOB_EFFECT.getOptional(id).isPresent();
    }
}
