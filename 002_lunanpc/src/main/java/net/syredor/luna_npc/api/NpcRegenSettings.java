/*
 * Groups the HP-regeneration on/off flag with its condition list for one NPC, with codecs for
 * saved data and network sync. Every construction passes through the compact constructor, which
 * keeps the list an unmodifiable copy, and isValid accepts the set only when each condition passes
 * its own check.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Regeneration settings for one {@link NpcDefinition}. Disabled and without conditions by default.
 */
public record NpcRegenSettings(boolean enabled, List<NpcRegenCondition> conditions) {
    /**
     * A missing "enabled" reads as false and missing "conditions" as an empty list, so an empty
     * object decodes to the same value as defaults().
     */
    public static final Codec<NpcRegenSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(NpcRegenSettings::enabled),
            NpcRegenCondition.CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(NpcRegenSettings::conditions)
    ).apply(i, NpcRegenSettings::new));

    public static final StreamCodec<ByteBuf, NpcRegenSettings> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // The flag comes before the VarInt-prefixed list, and the decoder reads them back
                // in that order.
                ByteBufCodecs.BOOL.encode(buffer, value.enabled());
                NpcRegenCondition.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.conditions());
            },
            buffer -> new NpcRegenSettings(
                    ByteBufCodecs.BOOL.decode(buffer),
                    NpcRegenCondition.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer)));

    public NpcRegenSettings {
        // Throws NullPointerException for a null list or a null entry, and later edits to the
        // caller's list do not reach this record.
        conditions = List.copyOf(conditions);
    }

    public static NpcRegenSettings defaults() {
        return new NpcRegenSettings(false, List.of());
    }

    public NpcRegenSettings withEnabled(boolean enabled) {
        return new NpcRegenSettings(enabled, conditions);
    }

    public NpcRegenSettings withConditions(List<NpcRegenCondition> conditions) {
        return new NpcRegenSettings(enabled, conditions);
    }

    public boolean isValid() {
        // An empty list is valid, so settings that are enabled but have no conditions still pass.
        for (NpcRegenCondition condition : conditions) {
            if (!condition.isValid()) return false;
        }
        return true;
    }
}
