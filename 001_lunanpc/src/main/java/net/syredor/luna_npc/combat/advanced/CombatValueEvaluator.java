/*
 * Turns combat operands into floats and checks conditions built from them. evaluate reads one
 * source from the NPC, its primary target or the engine. matches compares two evaluated operands
 * with the condition's comparator and optional negation, and allMatch ANDs a list of conditions.
 */
package net.syredor.luna_npc.combat.advanced;

import java.util.List;

import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcValueSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves {@link NpcValueSource} operands and {@link NpcCombatCondition}s against the
 * live combat state. Values are computed on every evaluation; nothing is cached.
 */
final class CombatValueEvaluator {
    private CombatValueEvaluator() {
    }

    /**
     * The switch covers every source type. Target-based types fall back when there is no primary
     * target: 0 for health and line of sight, and Float.MAX_VALUE for distance, so a "distance
     * below N" test fails with no target.
     */
    static float evaluate(NpcValueSource source, CombatContext ctx) {
        AdvancedCombatEngine engine = ctx.engine;
        LivingEntity target = ctx.primaryTarget;
        return switch (source.type()) {
            case CONSTANT -> source.value();
            case SELF_HP -> (float) ctx.npc.lunaHealth();
            case SELF_HP_PERCENT -> percent(ctx.npc.lunaHealth(), ctx.npc.lunaMaxHealth());
            // Inverse of the health percentage: 30 of 40 health gives 75, so this gives 25. With a
            // non-positive max, percent yields 0 and this yields 100.
            case MISSING_HP_PERCENT -> 100.0F - percent(ctx.npc.lunaHealth(), ctx.npc.lunaMaxHealth());
            case TARGET_HP -> target == null ? 0.0F : target.getHealth();
            case TARGET_HP_PERCENT -> target == null ? 0.0F : percent(target.getHealth(), target.getMaxHealth());
            case DISTANCE_TO_TARGET -> target == null ? Float.MAX_VALUE : ctx.npc.distanceTo(target);
            case HOSTILES_IN_RADIUS -> engine.countHostilesInRadius(source.radius());
            case PLAYERS_IN_RADIUS -> engine.countPlayersInRadius(source.radius());
            case SUMMONS_ALIVE -> engine.summonsAlive();
            case TIME_IN_COMBAT -> engine.secondsInCombat();
            case TIME_SINCE_HIT -> engine.secondsSinceHit();
            case FLAG_VALUE -> engine.flag(source.key());
            case COUNTER_VALUE -> engine.counter(source.key());
            // Picks a value between value and value2: with value 2 and value2 5 it is 2 plus the
            // random float times 3. If value2 is below value, the span clamps to 0 and the result
            // is exactly value.
            case RANDOM -> source.value() + engine.random().nextFloat() * Math.max(0.0F, source.value2() - source.value());
            case PLAYER_COUNT -> engine.playersInEngagement();
            case TARGET_IN_LINE_OF_SIGHT -> target != null && ctx.npc.hasLineOfSight(target) ? 1.0F : 0.0F;
        };
    }

    static boolean matches(NpcCombatCondition condition, CombatContext ctx) {
        float left = evaluate(condition.left(), ctx);
        float right = evaluate(condition.right(), ctx);
        boolean result = condition.comparator().test(left, right);
        return condition.negate() ? !result : result;
    }

    /**
     * Stops at the first failing condition. An empty list matches.
     */
    static boolean allMatch(List<NpcCombatCondition> conditions, CombatContext ctx) {
        for (NpcCombatCondition condition : conditions) {
            if (!matches(condition, ctx)) {
                return false;
            }
        }
        return true;
    }

    private static float percent(double current, double max) {
        // Guards against a zero or negative max, which yields 0. For example, 15 of 20 gives 75.
        return max <= 0.0D ? 0.0F : (float) (current / max * 100.0D);
    }
}
