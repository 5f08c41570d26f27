/*
 * Describes where an NPC numeric value comes from: a source type plus two float parameters, a
 * radius and a string key. It is read from data files through CODEC and sent over the network
 * through STREAM_CODEC, whose field order matches the record components.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * NPC数值源引用
 * <p>
 * 格式: { "type": "...", "value": 0, "value2": 0, "radius": 0, "key": "" }
 * </p>
 */
public record NpcValueSource(
    NpcValueSourceType type,
    float value,
    float value2,
    int radius,
    String key
) {

    /**
     * Only type is required. A map such as {"type": "random"} decodes with value and value2 at 0,
     * radius at 0 and key set to the empty string.
     */
    public static final Codec<NpcValueSource> CODEC = RecordCodecBuilder.create(i -> i.group(
        NpcValueSourceType.CODEC.fieldOf("type").forGetter(NpcValueSource::type),
        Codec.FLOAT.optionalFieldOf("value", 0f).forGetter(NpcValueSource::value),
        Codec.FLOAT.optionalFieldOf("value2", 0f).forGetter(NpcValueSource::value2),
        Codec.INT.optionalFieldOf("radius", 0).forGetter(NpcValueSource::radius),
        Codec.STRING.optionalFieldOf("key", "").forGetter(NpcValueSource::key)
    ).apply(i, NpcValueSource::new));

    public static final StreamCodec<ByteBuf, NpcValueSource> STREAM_CODEC = StreamCodec.composite(
        NpcValueSourceType.STREAM_CODEC, NpcValueSource::type,
        ByteBufCodecs.FLOAT, NpcValueSource::value,
        ByteBufCodecs.FLOAT, NpcValueSource::value2,
        ByteBufCodecs.VAR_INT, NpcValueSource::radius,
        ByteBufCodecs.STRING_UTF8, NpcValueSource::key,
        NpcValueSource::new
    );

    /**
     * Builds a CONSTANT source that carries v in value. The other parameters get the same values
     * the codec uses for missing keys.
     */
    public static NpcValueSource constant(float v) {
        return new NpcValueSource(NpcValueSourceType.CONSTANT, v, 0, 0, "");
    }

    /**
     * Checks only that type and key are present and that radius is not negative. value and value2
     * are not range-checked.
     */
    public boolean isValid() {
        return type != null && key != null && radius >= 0;
    }

}
