/*
 * Turns each value source into a float by reading the NPC's own health, the primary target, or
 * counters and timers kept by the combat engine. matches evaluates both sides of a condition,
 * applies its comparator and then the optional negation. allMatch chains matches over a list and
 * stops at the first failure, so an empty list always passes.
 */
package net.syredor.luna_npc.combat.advanced;

import java.util.List;

import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcValueSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves {@link NpcValueSource}s and {@link NpcCombatCondition}s against the
 * current engagement.
 */
final class CombatValueEvaluator {
    private CombatValueEvaluator() {
    }

    static float evaluate(final NpcValueSource source, final CombatContext ctx) {
        final AdvancedCombatEngine engine = ctx.engine;
        final LivingEntity target = ctx.primaryTarget;
        return switch (source.type()) {
            case CONSTANT -> source.value();
            case SELF_HP -> (float) ctx.npc.lunaHealth();
            // percent returns 0 when max health is not positive, so MISSING_HP_PERCENT then reads
            // 100.
            case SELF_HP_PERCENT -> percent(ctx.npc.lunaHealth(), ctx.npc.lunaMaxHealth());
            case MISSING_HP_PERCENT -> 100.0F - percent(ctx.npc.lunaHealth(), ctx.npc.lunaMaxHealth());
            case TARGET_HP -> target == null ? 0.0F : target.getHealth();
            case TARGET_HP_PERCENT -> target == null ? 0.0F : percent(target.getHealth(), target.getMaxHealth());
            // With no target the distance is Float.MAX_VALUE, so a "less than" comparison against
            // any range fails rather than passing as it would with zero.
            case DISTANCE_TO_TARGET -> target == null ? Float.MAX_VALUE : ctx.npc.distanceTo(target);
            case HOSTILES_IN_RADIUS -> engine.countHostilesInRadius(source.radius());
            case PLAYERS_IN_RADIUS -> engine.countPlayersInRadius(source.radius());
            case SUMMONS_ALIVE -> engine.summonsAlive();
            case TIME_IN_COMBAT -> engine.secondsInCombat();
            case TIME_SINCE_HIT -> engine.secondsSinceHit();
            case FLAG_VALUE -> engine.flag(source.key());
            case COUNTER_VALUE -> engine.counter(source.key());
            // Uniform draw from value up to value2, for example value 2 and value2 6 give 2 + r *
            // 4 in [2, 6); if value2 is below value the span clamps to 0 and the result is just
            // value.
            case RANDOM -> source.value() + engine.random().nextFloat() * Math.max(0.0F, source.value2() - source.value());
            case PLAYER_COUNT -> engine.playersInEngagement();
        };
    }

    static boolean matches(final NpcCombatCondition condition, final CombatContext ctx) {
        final float left = evaluate(condition.left(), ctx);
        final float right = evaluate(condition.right(), ctx);
        final boolean result = condition.comparator().test(left, right);
        return condition.negate() ? !result : result;
    }

    static boolean allMatch(final List<NpcCombatCondition> conditions, final CombatContext ctx) {
        for (final NpcCombatCondition condition : conditions) {
            if (!matches(condition, ctx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: current 15 and max 20 give 15 / 20 * 100 = 75.
     */
    private static float percent(final double current, final double max) {
        return max <= 0.0 ? 0.0F : (float) (current / max * 100.0);
    }
}
