/*
 * Bundles one attack's configuration: whether it is on, damage, reach, time between attacks, a
 * list of on-hit effects and impact settings. Instances are immutable; each with method builds a
 * new record, and the compact constructor turns the effect list into an unmodifiable copy.
 * defaultMelee and defaultRanged give starting points that melee and ranged then adjust.
 * enchantLevel reads a level out of the effect list, and isValid checks every bound and each
 * nested part.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Structured attack configuration.
 */
public record NpcAttackSettings(
        boolean enabled,
        float damage,
        float range,
        float intervalSeconds,
        List<NpcAttackEffect> effects,
        NpcImpactSettings impact
) {
    /**
     * Every keyed field is optional, and the damage, range and interval defaults match
     * defaultMelee, but enabled defaults to false here, whereas defaultMelee is enabled.
     */
    public static final Codec<NpcAttackSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(NpcAttackSettings::enabled),
            Codec.FLOAT.optionalFieldOf("damage", 5.0f).forGetter(NpcAttackSettings::damage),
            Codec.FLOAT.optionalFieldOf("range", 3.0f).forGetter(NpcAttackSettings::range),
            Codec.FLOAT.optionalFieldOf("interval_seconds", 2.0f).forGetter(NpcAttackSettings::intervalSeconds),
            NpcAttackEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(NpcAttackSettings::effects),
            NpcImpactSettings.CODEC.optionalFieldOf("impact", NpcImpactSettings.defaults()).forGetter(NpcAttackSettings::impact)
    ).apply(instance, NpcAttackSettings::new));

    public static final StreamCodec<ByteBuf, NpcAttackSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, NpcAttackSettings::enabled,
            ByteBufCodecs.FLOAT, NpcAttackSettings::damage,
            ByteBufCodecs.FLOAT, NpcAttackSettings::range,
            ByteBufCodecs.FLOAT, NpcAttackSettings::intervalSeconds,
            ByteBufCodecs.collection(java.util.ArrayList::new, NpcAttackEffect.STREAM_CODEC), NpcAttackSettings::effects,
            NpcImpactSettings.STREAM_CODEC, NpcAttackSettings::impact,
            NpcAttackSettings::new
    );

    public NpcAttackSettings {
        // List.copyOf gives an unmodifiable list and rejects a null list or null elements, which
        // is why withEffect copies into an ArrayList before editing.
        effects = List.copyOf(effects);
    }

    public static NpcAttackSettings defaultMelee() {
        return new NpcAttackSettings(true, 5.0f, 3.0f, 2.0f, List.of(), NpcImpactSettings.defaults());
    }

    public static NpcAttackSettings defaultRanged() {
        // Ranged starts disabled with a reach of 16, inside the limit of 32 that isValid enforces.
        return new NpcAttackSettings(false, 5.0f, 16.0f, 2.0f, List.of(), NpcImpactSettings.defaults());
    }

    public NpcAttackSettings withEnabled(boolean newEnabled) {
        return new NpcAttackSettings(newEnabled, this.damage, this.range, this.intervalSeconds, this.effects, this.impact);
    }

    public NpcAttackSettings withDamage(float newDamage) {
        return new NpcAttackSettings(this.enabled, newDamage, this.range, this.intervalSeconds, this.effects, this.impact);
    }

    public NpcAttackSettings withRange(float newRange) {
        return new NpcAttackSettings(this.enabled, this.damage, newRange, this.intervalSeconds, this.effects, this.impact);
    }

    public NpcAttackSettings withInterval(float newIntervalSeconds) {
        return new NpcAttackSettings(this.enabled, this.damage, this.range, newIntervalSeconds, this.effects, this.impact);
    }

    /**
     * Any entry with the same id is removed and the new one is appended at the end; for effects
     * [a, b], passing a new a gives [b, a].
     */
    public NpcAttackSettings withEffect(NpcAttackEffect effect) {
        List<NpcAttackEffect> updated = new java.util.ArrayList<>(this.effects);
        updated.removeIf(existing -> existing.effectId().equals(effect.effectId()));
        updated.add(effect);
        return new NpcAttackSettings(this.enabled, this.damage, this.range, this.intervalSeconds, updated, this.impact);
    }

    public NpcAttackSettings withEffects(List<NpcAttackEffect> newEffects) {
        return new NpcAttackSettings(this.enabled, this.damage, this.range, this.intervalSeconds, new java.util.ArrayList<>(newEffects), this.impact);
    }

    public NpcAttackSettings withImpact(NpcImpactSettings newImpact) {
        return new NpcAttackSettings(this.enabled, this.damage, this.range, this.intervalSeconds, this.effects, newImpact);
    }

    public static NpcAttackSettings melee(float damage, float range) {
        // defaultMelee is already enabled, so withEnabled(true) changes nothing here.
        return defaultMelee().withEnabled(true).withDamage(damage).withRange(range);
    }

    public static NpcAttackSettings ranged(float damage, float range) {
        // withEnabled(true) matters here because defaultRanged starts disabled.
        return defaultRanged().withEnabled(true).withDamage(damage).withRange(range);
    }

    /**
     * Returns the amplifier of the first enchant-like effect whose id equals enchantId, or 0 when
     * none matches. A namespaced enchantId never matches, because entries with a colon are not
     * enchant-like.
     */
    public int enchantLevel(String enchantId) {
        for (NpcAttackEffect effect : this.effects) {
            if (effect.isEnchantLike() && effect.effectId().equals(enchantId)) {
                return effect.amplifier();
            }
        }
        return 0;
    }

    public boolean isValid() {
        // Bounds: damage from 0 to 1000, range from 0 to 32, interval from 0.1 to 120 seconds, at
        // most 20 effects, and the impact must itself be valid.
        if (this.damage < 0.0f
                || this.damage > 1000.0f
                || this.range < 0.0f
                || this.range > 32.0f
                || this.intervalSeconds < 0.1f
                || this.intervalSeconds > 120.0f
                || this.effects.size() > 20
                || !this.impact.isValid()) {
            return false;
        }
        // Set.add returns false for an id already seen, so two entries with the same effect id
        // make the whole settings invalid, as does any single invalid effect.
        Set<String> seen = new HashSet<>();
        for (NpcAttackEffect effect : this.effects) {
            if (!effect.isValid() || !seen.add(effect.effectId())) {
                return false;
            }
        }
        return true;
    }
}
