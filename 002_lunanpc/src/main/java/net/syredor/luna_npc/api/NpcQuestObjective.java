/*
 * Represents one quest objective as a type, a target id, a required count and a weapon id. In
 * config, amount defaults to 1 and weapon to an empty string, and on the network the fields are
 * written in declaration order.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcQuestObjective(
        NpcObjectiveType type,
        String targetId,
        int amount,
        String requiredWeaponId
) {
    public static final Codec<NpcQuestObjective> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcObjectiveType.CODEC.fieldOf("type").forGetter(NpcQuestObjective::type),
            Codec.STRING.fieldOf("target").forGetter(NpcQuestObjective::targetId),
            Codec.INT.optionalFieldOf("amount", 1).forGetter(NpcQuestObjective::amount),
            Codec.STRING.optionalFieldOf("weapon", "").forGetter(NpcQuestObjective::requiredWeaponId)
    ).apply(instance, NpcQuestObjective::new));

    public static final StreamCodec<ByteBuf, NpcQuestObjective> STREAM_CODEC = StreamCodec.composite(
            NpcObjectiveType.STREAM_CODEC,
            NpcQuestObjective::type,
            ByteBufCodecs.STRING_UTF8,
            NpcQuestObjective::targetId,
            ByteBufCodecs.VAR_INT,
            NpcQuestObjective::amount,
            ByteBufCodecs.STRING_UTF8,
            NpcQuestObjective::requiredWeaponId,
            NpcQuestObjective::new
    );

    /**
     * For types whose isEnterObjective() returns true, amount is forced to 1 whatever value was
     * passed, so counts from config or from the network are overridden.
     */
    public NpcQuestObjective {
        if (type != null && type.isEnterObjective()) {
            amount = 1;
        }
    }

    /**
     * Every field must be non-null and amount must be at least 1; only KILL_PLAYERS may have a
     * blank target.
     */
    public boolean isValid() {
        return type != null && targetId != null && amount >= 1
                && requiredWeaponId != null
                && (type == NpcObjectiveType.KILL_PLAYERS || !targetId.isBlank());
    }
}
