/*
 * Describes one step run by a combat action set: an action type plus a fixed set of parameters
 * (target, placement, amount, duration, delay, a string argument, effects and a flag) shared by
 * every type. Like the other settings records, it has a keyed codec with defaults and a positional
 * stream codec. It copies its effect list on construction, and isValid checks nulls, nested
 * validity and non-negative tick counts.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One action executed by a combat action set. */
public record NpcCombatAction(
        NpcCombatActionType type,
        NpcTargetSelector target,
        NpcCombatPlacement placement,
        NpcValueSource amount,
        int durationTicks,
        int delayTicks,
        String stringArg,
        List<NpcAttackEffect> effects,
        boolean flag
) {
    /**
     * Only type is required. A bare entry targets PRIMARY at the target's placement with a
     * constant amount of 0, no duration or delay, an empty arg, no effects and flag false.
     */
    public static final Codec<NpcCombatAction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcCombatActionType.CODEC.fieldOf("type").forGetter(NpcCombatAction::type),
            NpcTargetSelector.CODEC.optionalFieldOf("target", NpcTargetSelector.PRIMARY).forGetter(NpcCombatAction::target),
            NpcCombatPlacement.CODEC.optionalFieldOf("placement", NpcCombatPlacement.atTarget()).forGetter(NpcCombatAction::placement),
            NpcValueSource.CODEC.optionalFieldOf("amount", NpcValueSource.constant(0.0f)).forGetter(NpcCombatAction::amount),
            Codec.INT.optionalFieldOf("duration_ticks", 0).forGetter(NpcCombatAction::durationTicks),
            Codec.INT.optionalFieldOf("delay_ticks", 0).forGetter(NpcCombatAction::delayTicks),
            Codec.STRING.optionalFieldOf("arg", "").forGetter(NpcCombatAction::stringArg),
            NpcAttackEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(NpcCombatAction::effects),
            Codec.BOOL.optionalFieldOf("flag", false).forGetter(NpcCombatAction::flag)
    ).apply(instance, NpcCombatAction::new));

    public static final StreamCodec<ByteBuf, NpcCombatAction> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // This is a positional layout: the decoder must read the same codecs in the same
                // order, so field order here is part of the byte format.
                NpcCombatActionType.STREAM_CODEC.encode(buffer, value.type());
                NpcTargetSelector.STREAM_CODEC.encode(buffer, value.target());
                NpcCombatPlacement.STREAM_CODEC.encode(buffer, value.placement());
                NpcValueSource.STREAM_CODEC.encode(buffer, value.amount());
                ByteBufCodecs.VAR_INT.encode(buffer, value.durationTicks());
                ByteBufCodecs.VAR_INT.encode(buffer, value.delayTicks());
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.stringArg());
                // ByteBufCodecs.list() wraps the effect codec in a length-prefixed list; the same
                // wrapped codec is built again for decoding.
                NpcAttackEffect.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.effects());
                ByteBufCodecs.BOOL.encode(buffer, value.flag());
            },
            buffer -> new NpcCombatAction(
                    NpcCombatActionType.STREAM_CODEC.decode(buffer),
                    NpcTargetSelector.STREAM_CODEC.decode(buffer),
                    NpcCombatPlacement.STREAM_CODEC.decode(buffer),
                    NpcValueSource.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    NpcAttackEffect.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    public NpcCombatAction {
        // Stores an unmodifiable copy, so a null effects list or a null element throws at
        // construction.
        effects = List.copyOf(effects);
    }

    public boolean isValid() {
        // Each null check comes before the matching isValid call, and || stops at the first true
        // condition, so a null placement or amount returns false instead of throwing.
        if (this.type == null
                || this.target == null
                || this.placement == null
                || !this.placement.isValid()
                || this.amount == null
                || !this.amount.isValid()
                || this.stringArg == null
                || this.durationTicks < 0
                || this.delayTicks < 0) {
            return false;
        }
        // Every effect must be valid, but unlike NpcAttackSettings there is no limit on the count,
        // and duplicate effect ids are allowed.
        for (NpcAttackEffect effect : this.effects) {
            if (!effect.isValid()) {
                return false;
            }
        }
        return true;
    }
}
