/*
 * Holds whether an NPC shows a boss bar, the bar's colour name and an optional custom title.
 * defaults, the keyed codec's fallbacks and the stream codec all agree on the same layout, with a
 * disabled red bar and an empty name as the starting point. The with methods return edited copies,
 * and isValid checks the colour and the name length.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Per-NPC boss bar settings.
 */
public record NpcBossBarSettings(boolean enabled, String color, String customName) {
    public static final Codec<NpcBossBarSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(NpcBossBarSettings::enabled),
            Codec.STRING.optionalFieldOf("color", "red").forGetter(NpcBossBarSettings::color),
            Codec.STRING.optionalFieldOf("custom_name", "").forGetter(NpcBossBarSettings::customName)
    ).apply(instance, NpcBossBarSettings::new));

    public static final StreamCodec<ByteBuf, NpcBossBarSettings> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, NpcBossBarSettings::enabled,
            ByteBufCodecs.STRING_UTF8, NpcBossBarSettings::color,
            ByteBufCodecs.STRING_UTF8, NpcBossBarSettings::customName,
            NpcBossBarSettings::new
    );

    public static NpcBossBarSettings defaults() {
        return new NpcBossBarSettings(false, "red", "");
    }

    public NpcBossBarSettings withEnabled(boolean newEnabled) {
        return new NpcBossBarSettings(newEnabled, this.color, this.customName);
    }

    public NpcBossBarSettings withColor(String newColor) {
        return new NpcBossBarSettings(this.enabled, newColor, this.customName);
    }

    public NpcBossBarSettings withCustomName(String newCustomName) {
        return new NpcBossBarSettings(this.enabled, this.color, newCustomName);
    }

    public boolean isValid() {
        // The colour check is delegated to NpcValidation. The name must be non-null and at most 32
        // characters, counted as UTF-16 units by String.length, so an empty name passes.
        return NpcValidation.isValidBossBarColor(this.color)
                && this.customName != null
                && this.customName.length() <= 32;
    }
}
