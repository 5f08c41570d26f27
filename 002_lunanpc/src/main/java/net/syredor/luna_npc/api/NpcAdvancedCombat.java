/*
 * Immutable combat settings combining an on switch, an engagement radius, an attack list and a
 * rule list. The data codec falls back to off, 24 and empty lists for missing fields, and the
 * network codec writes the four fields in declaration order. The compact constructor copies both
 * lists, so later edits to a caller's list do not reach the record. Each wither rebuilds the whole
 * record. attackByName resolves an attack from its name, and isValid checks the radius, requires
 * every attack name to be unique and checks each attack and rule.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Advanced combat configuration for one NPC: an engagement radius, a library of named
 * {@link net.syredor.luna_npc.api.NpcCombatAttack attacks} and the {@link #rules} that
 * choose among them.
 */
public record NpcAdvancedCombat(
        boolean enabled,
        float engagementRadius,
        List<NpcCombatAttack> attackLibrary,
        List<NpcCombatRule> rules) {

    public static final Codec<NpcAdvancedCombat> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(NpcAdvancedCombat::enabled),
            Codec.FLOAT.optionalFieldOf("engagement_radius", 24f).forGetter(NpcAdvancedCombat::engagementRadius),
            NpcCombatAttack.CODEC.listOf().optionalFieldOf("attacks", List.of())
                    .forGetter(NpcAdvancedCombat::attackLibrary),
            NpcCombatRule.CODEC.listOf().optionalFieldOf("rules", List.of())
                    .forGetter(NpcAdvancedCombat::rules))
            .apply(instance, NpcAdvancedCombat::new));

    /**
     * The encoder and decoder must handle the same four fields in the same order. Adding a field
     * means editing both lambdas, or the stream misaligns.
     */
    public static final StreamCodec<ByteBuf, NpcAdvancedCombat> STREAM_CODEC = StreamCodec.of(
            (buffer, advanced) -> {
                ByteBufCodecs.BOOL.encode(buffer, advanced.enabled());
                ByteBufCodecs.FLOAT.encode(buffer, advanced.engagementRadius());
                NpcCombatAttack.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, advanced.attackLibrary());
                NpcCombatRule.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, advanced.rules());
            },
            buffer -> new NpcAdvancedCombat(
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    NpcCombatAttack.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer),
                    NpcCombatRule.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer)));

    /**
     * List.copyOf yields an unmodifiable list and throws on a null list or a null element, so
     * lists passed in or decoded must contain no nulls.
     */
    public NpcAdvancedCombat {
        attackLibrary = List.copyOf(attackLibrary);
        rules = List.copyOf(rules);
    }

    /**
     * Matches the codec's optional-field fallbacks, so an empty stored object decodes to a value
     * equal to this one.
     */
    public static NpcAdvancedCombat defaults() {
        return new NpcAdvancedCombat(false, 24f, List.of(), List.of());
    }

    public NpcAdvancedCombat withEnabled(boolean value) {
        return new NpcAdvancedCombat(value, engagementRadius, attackLibrary, rules);
    }

    public NpcAdvancedCombat withEngagementRadius(float value) {
        return new NpcAdvancedCombat(enabled, value, attackLibrary, rules);
    }

    /**
     * Passes through the compact constructor, so the given list is copied as well.
     */
    public NpcAdvancedCombat withRules(List<NpcCombatRule> value) {
        return new NpcAdvancedCombat(enabled, engagementRadius, attackLibrary, value);
    }

    public NpcAdvancedCombat withAttackLibrary(List<NpcCombatAttack> value) {
        return new NpcAdvancedCombat(enabled, engagementRadius, value, rules);
    }

    /**
     * Scans the list in order and returns the first match, or null when none matches. If names
     * repeat, which isValid rejects, the earliest attack wins.
     */
    public NpcCombatAttack attackByName(String name) {
        for (NpcCombatAttack attack : attackLibrary) {
            if (attack.name().equals(name)) return attack;
        }
        return null;
    }

    public boolean isValid() {
        // The radius must lie in 1..64 inclusive. The default 24 passes, while 0.5 or 65 fails.
        if (engagementRadius < 1f || engagementRadius > 64f) return false;
        Set<String> names = new HashSet<>();
        for (NpcCombatAttack attack : attackLibrary) {
            // HashSet.add returns false on a repeat name. For example, two attacks both called
            // slash make the whole configuration invalid even if each attack is valid on its own.
            if (!attack.isValid() || !names.add(attack.name())) return false;
        }
        // Each rule is validated on its own.
        for (NpcCombatRule rule : rules) {
            if (!rule.isValid()) return false;
        }
        return true;
    }
}
