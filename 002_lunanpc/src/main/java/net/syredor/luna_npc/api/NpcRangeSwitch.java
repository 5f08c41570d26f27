/*
 * Holds whether range triggers are on for an NPC and the ordered rules they use, with one codec
 * for saved data and one for network sync. Both codecs and the with-methods build through the
 * compact constructor, so the stored rule list is always an unmodifiable copy.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Range trigger bundle for one {@link NpcDefinition}: an on/off switch plus its rules.
 */
public record NpcRangeSwitch(boolean enabled, List<NpcRangeRule> rules) {
    /**
     * Both keys are optional: a missing "enabled" reads as false and missing "rules" as an empty
     * list, so an empty object decodes to the same value as defaults().
     */
    public static final Codec<NpcRangeSwitch> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(NpcRangeSwitch::enabled),
            NpcRangeRule.CODEC.listOf().optionalFieldOf("rules", List.of()).forGetter(NpcRangeSwitch::rules)
    ).apply(i, NpcRangeSwitch::new));

    public static final StreamCodec<ByteBuf, NpcRangeSwitch> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // The flag is written before the length-prefixed rule list; the decoder reads them
                // back in that order because Java evaluates constructor arguments left to right.
                ByteBufCodecs.BOOL.encode(buffer, value.enabled());
                NpcRangeRule.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.rules());
            },
            buffer -> new NpcRangeSwitch(
                    ByteBufCodecs.BOOL.decode(buffer),
                    NpcRangeRule.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer)));

    public NpcRangeSwitch {
        // List.copyOf throws NullPointerException for a null list or a null rule, and later edits
        // to the caller's list do not reach this record.
        rules = List.copyOf(rules);
    }

    public static NpcRangeSwitch defaults() {
        return new NpcRangeSwitch(false, List.of());
    }

    public NpcRangeSwitch withEnabled(boolean enabled) {
        return new NpcRangeSwitch(enabled, rules);
    }

    public NpcRangeSwitch withRules(List<NpcRangeRule> rules) {
        return new NpcRangeSwitch(enabled, rules);
    }

    /** Whether any rule counts enemies in a radius, i.e. needs nearby entities to be scanned. */
    public boolean scansNearbyEntities() {
        for (NpcRangeRule rule : rules) {
            // The loop returns true at the first ENEMIES_IN_RADIUS rule; an empty list gives
            // false.
            if (rule.metric() == NpcRangeMetric.ENEMIES_IN_RADIUS) return true;
        }
        return false;
    }

    public boolean isValid() {
        for (NpcRangeRule rule : rules) {
            if (!rule.isValid()) return false;
        }
        return true;
    }
}
