package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One advanced-combat rule: WHEN trigger, IF every condition holds, THEN run the actions in order.
 * After firing it waits cooldownSeconds; a once rule fires at most once per fight. graphX and graphY
 * are the card's position on the editor canvas, in whole world units, and do not affect combat.
 */
public record NpcCombatRule(
        NpcCombatTrigger trigger,
        List<NpcCombatCondition> conditions,
        List<NpcCombatAction> actions,
        float cooldownSeconds,
        boolean once,
        int graphX,
        int graphY
) {
    /**
     * Every field is optional: an ALWAYS trigger, no conditions or actions, no cooldown, not once,
     * at the canvas origin.
     */
    public static final Codec<NpcCombatRule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcCombatTrigger.CODEC.optionalFieldOf("trigger", NpcCombatTrigger.always()).forGetter(NpcCombatRule::trigger),
            NpcCombatCondition.CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(NpcCombatRule::conditions),
            NpcCombatAction.CODEC.listOf().optionalFieldOf("actions", List.of()).forGetter(NpcCombatRule::actions),
            Codec.FLOAT.optionalFieldOf("cooldown_seconds", 0.0f).forGetter(NpcCombatRule::cooldownSeconds),
            Codec.BOOL.optionalFieldOf("once", false).forGetter(NpcCombatRule::once),
            Codec.INT.optionalFieldOf("graph_x", 0).forGetter(NpcCombatRule::graphX),
            Codec.INT.optionalFieldOf("graph_y", 0).forGetter(NpcCombatRule::graphY)
    ).apply(instance, NpcCombatRule::new));

    /**
     * Encoder and decoder must handle the components in the same order, and each nested type's
     * STREAM_CODEC must stay in step with it.
     */
    public static final StreamCodec<ByteBuf, NpcCombatRule> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                NpcCombatTrigger.STREAM_CODEC.encode(buffer, value.trigger());
                NpcCombatCondition.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.conditions());
                NpcCombatAction.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.actions());
                ByteBufCodecs.FLOAT.encode(buffer, value.cooldownSeconds());
                ByteBufCodecs.BOOL.encode(buffer, value.once());
                ByteBufCodecs.VAR_INT.encode(buffer, value.graphX());
                ByteBufCodecs.VAR_INT.encode(buffer, value.graphY());
            },
            buffer -> new NpcCombatRule(
                    NpcCombatTrigger.STREAM_CODEC.decode(buffer),
                    NpcCombatCondition.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer),
                    NpcCombatAction.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer)
            )
    );

    /**
     * List.copyOf gives immutable lists and throws on a null list or null entry, so the loops in
     * isValid need no null checks.
     */
    public NpcCombatRule {
        conditions = List.copyOf(conditions);
        actions = List.copyOf(actions);
    }

    /**
     * The trigger, every condition and every action must be valid, and the cooldown must not be
     * negative (NaN fails).
     */
    public boolean isValid() {
        if (this.trigger == null || !this.trigger.isValid() || !(this.cooldownSeconds >= 0.0f)) {
            return false;
        }
        for (NpcCombatCondition condition : this.conditions) {
            if (!condition.isValid()) {
                return false;
            }
        }
        for (NpcCombatAction action : this.actions) {
            if (!action.isValid()) {
                return false;
            }
        }
        return true;
    }
}
