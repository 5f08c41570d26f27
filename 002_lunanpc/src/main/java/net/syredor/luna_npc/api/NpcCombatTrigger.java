/*
 * A record describing when a combat action fires: a trigger type plus seconds, threshold and key
 * parameters, whose meaning depends on the type. The Codec requires only "type" and fills the
 * others with 0, 0 and an empty key. The StreamCodec always writes all four fields. always()
 * builds the parameterless ALWAYS trigger.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcCombatTrigger(
        NpcCombatTriggerType type,
        float seconds,
        float threshold,
        String key
) {
    public static final Codec<NpcCombatTrigger> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcCombatTriggerType.CODEC.fieldOf("type").forGetter(NpcCombatTrigger::type),
            Codec.FLOAT.optionalFieldOf("seconds", 0.0F).forGetter(NpcCombatTrigger::seconds),
            Codec.FLOAT.optionalFieldOf("threshold", 0.0F).forGetter(NpcCombatTrigger::threshold),
            Codec.STRING.optionalFieldOf("key", "").forGetter(NpcCombatTrigger::key)
    ).apply(instance, NpcCombatTrigger::new));

    /**
     * Fields are written and read in the listed order: type byte, two floats, then a UTF-8 string.
     */
    public static final StreamCodec<ByteBuf, NpcCombatTrigger> STREAM_CODEC = StreamCodec.composite(
            NpcCombatTriggerType.STREAM_CODEC, NpcCombatTrigger::type,
            ByteBufCodecs.FLOAT, NpcCombatTrigger::seconds,
            ByteBufCodecs.FLOAT, NpcCombatTrigger::threshold,
            ByteBufCodecs.STRING_UTF8, NpcCombatTrigger::key,
            NpcCombatTrigger::new
    );

    public static NpcCombatTrigger always() {
        return new NpcCombatTrigger(NpcCombatTriggerType.ALWAYS, 0.0F, 0.0F, "");
    }

    /**
     * Only seconds is range-checked; any threshold and an empty key are accepted.
     */
    public boolean isValid() {
        return this.type != null && this.key != null && this.seconds >= 0.0F;
    }
}
