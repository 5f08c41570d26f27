/*
 * Detects sanity problems in NPC definitions and zones and turns them into NpcWarning entries.
 * Each public predicate tests one condition over plain values or settings records.
 * of(NpcDefinition) runs the NPC-level predicates in a fixed order and wraps each hit with its Id,
 * severity and message, and of(NpcZone) does the same for the one zone check. problemsOf is
 * separate: it asks each settings block's isValid() and yields ERROR entries, so a caller that
 * wants both lists must call both. log prints a list from either method, picking the log level per
 * entry, and no state is kept between calls.
 */
package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.npc.NpcEquipment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sanity warnings — guidance, never enforcement: settings with warnings still apply
 * as configured. Detection is pure over values.
 */
public final class NpcWarnings {

    /**
     * Static helpers only; the private constructor stops instances.
     */
    private NpcWarnings() {}

    // --- NPC-level warnings ---

    public static boolean spawnLoop(NpcSpawnSettings spawn) {
        // Both flags must be on; respawn alone or natural spawning alone does not count as a loop.
        return spawn.naturalSpawnEnabled() && spawn.respawnEnabled();
    }

    public static boolean spawnPersistentPileup(NpcSpawnSettings spawn) {
        return spawn.naturalSpawnEnabled() && spawn.naturalPersistent();
    }

    public static boolean negativeKnockback(float knockback) {
        // Strictly below zero; a knockback of exactly 0 raises nothing.
        return knockback < 0;
    }

    public static boolean rangedWithoutHoming(boolean rangedEnabled, boolean homing) {
        // Fires only when ranged is on; with ranged off the homing flag is ignored.
        return rangedEnabled && !homing;
    }

    /**
     * Real gear stats are on — equipped gear can diverge from the configured combat
     * values, or overwrite them outright.
     */
    public static boolean gearOverridesCombat(boolean gearAffectsStats) {
        // Returns the flag unchanged, so the note appears whenever gear stats are on, whatever
        // gear is equipped.
        return gearAffectsStats;
    }

    /**
     * The range switch can select a range whose attack is toggled off.
     */
    public static boolean rangeSwitchMissingAttack(NpcCombatSettings combat) {
        NpcRangeSwitch rs = combat.rangeSwitch();
        // With the switch off no rule is read, so its rules never warn even if they name a
        // disabled attack.
        if (!rs.enabled()) return false;
        // Each range is checked only against its own attack: a LONG result needs ranged on and a
        // CLOSE result needs melee on. Example: rules yielding only CLOSE, with melee on and
        // ranged off, give false because LONG is never selected.
        return (selectsRange(rs, NpcAttackRange.LONG) && !combat.ranged().enabled())
                || (selectsRange(rs, NpcAttackRange.CLOSE) && !combat.melee().enabled());
    }

    private static boolean selectsRange(NpcRangeSwitch rs, NpcAttackRange range) {
        // Stops at the first rule whose result matches; an empty rule list returns false.
        for (NpcRangeRule rule : rs.rules()) if (rule.result() == range) return true;
        return false;
    }

    /**
     * Ranged fire rate (in ticks) is faster than the bow/crossbow draw of 20 ticks:
     * the NPC holds the fully-drawn pose and fires without re-drawing between shots.
     */
    public static boolean rangedDrawHeld(boolean rangedEnabled, boolean drawnWeapon,
            float intervalSeconds) {
        // Multiplying by 20 converts seconds to ticks, so the test reduces to an interval under
        // one second: 0.5 s gives 10 ticks and warns, 1.0 s gives exactly 20 ticks and does not.
        return rangedEnabled && drawnWeapon && intervalSeconds * 20f < 20f;
    }

    /**
     * Advanced combat with no rules.
     */
    public static boolean advancedNoRules(NpcCombatSettings combat) {
        // Only ADVANCED mode counts; a simple-mode NPC with an empty rule list raises nothing.
        return combat.combatMode() == NpcCombatMode.ADVANCED && combat.advanced().rules().isEmpty();
    }

    /**
     * An advanced-combat rule's {@code use_attack} action names an attack the library
     * doesn't have.
     */
    public static boolean advancedMissingAttack(NpcCombatSettings combat) {
        // Outside ADVANCED mode the rule list is not read at all.
        if (combat.combatMode() != NpcCombatMode.ADVANCED) return false;
        NpcAdvancedCombat ac = combat.advanced();
        for (NpcCombatRule rule : ac.rules()) {
            for (NpcCombatAction action : rule.actions()) {
                // Only USE_ATTACK actions name an attack; other action types are skipped. A null
                // from attackByName counts as missing, and the first such action ends the search.
                if (action.type() == NpcCombatActionType.USE_ATTACK
                        && ac.attackByName(action.stringArg()) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean zoneFlatNoSpawns(ZoneShape shape, boolean ignoreHeight) {
        // The two Y bounds are compared exactly; any gap of one block or more, or ignore-height
        // on, clears the warning.
        return shape.minY() == shape.maxY() && !ignoreHeight;
    }

    /**
     * A farming job on a NPC that natural spawning can also produce.
     */
    public static boolean farmingOnNaturalSpawn(NpcJobSettings jobs, NpcSpawnSettings spawn) {
        // Only the FARMING job type is checked, and only against natural spawning, not respawn.
        return jobs.jobType() == NpcJobType.FARMING && spawn.naturalSpawnEnabled();
    }

    /** Every warning that applies to this NPC, in display order. */
    public static List<NpcWarning> of(NpcDefinition npc) {
        // Conditions are independent, so several entries can appear together; the order of the
        // checks below is the order shown to the user.
        List<NpcWarning> out = new ArrayList<>();
        if (spawnLoop(npc.spawn())) out.add(new NpcWarning(NpcWarning.Id.SPAWN_UNBOUNDED_POPULATION,
                NpcWarning.Severity.WARNING,
                "Natural spawning and respawn are both on — the population can climb without limit as players explore. "
                        + "Cap it with Max nearby or a zone max count."));
        if (spawnPersistentPileup(npc.spawn())) out.add(new NpcWarning(NpcWarning.Id.SPAWN_PERSISTENT_PILEUP,
                NpcWarning.Severity.WARNING,
                "Natural spawns are set to persist — they never despawn, so they pile up as players explore. "
                        + "Turn persistence off for wild spawns, or cap it with Max nearby."));
        if (negativeKnockback(npc.movement().knockback())) out.add(new NpcWarning(NpcWarning.Id.NEGATIVE_KNOCKBACK,
                NpcWarning.Severity.WARNING,
                "Knockback is negative — hits pull the target toward the NPC instead of away."));
        if (rangedWithoutHoming(npc.combat().ranged().enabled(), npc.combat().projectile().homing()))
            out.add(new NpcWarning(NpcWarning.Id.RANGED_WITHOUT_HOMING, NpcWarning.Severity.WARNING,
                    "Ranged attack has homing off — fast or dodging targets may be missed."));
        if (gearOverridesCombat(npc.equipment().gearAffectsStats())) out.add(new NpcWarning(
                NpcWarning.Id.GEAR_OVERRIDES_COMBAT, NpcWarning.Severity.NOTE,
                "Real gear stats are on — equipped gear can override or amplify the configured combat values."));
        if (rangeSwitchMissingAttack(npc.combat())) out.add(new NpcWarning(
                NpcWarning.Id.RANGE_SWITCH_MISSING_ATTACK, NpcWarning.Severity.WARNING,
                "Range switching can pick a range whose attack is off — enable both the melee and ranged attacks "
                        + "it switches between, or it silently falls back to whichever is armed."));
        // isDrawnWeapon decides from the configured ranged weapon id whether the draw-time note
        // can apply.
        if (rangedDrawHeld(npc.combat().ranged().enabled(),
                NpcEquipment.isDrawnWeapon(npc.equipment().rangedWeaponId()),
                npc.combat().ranged().intervalSeconds())) out.add(new NpcWarning(NpcWarning.Id.RANGED_DRAW_HELD,
                NpcWarning.Severity.NOTE,
                "Ranged fire rate is faster than the bow/crossbow draw — the NPC holds the fully-drawn pose "
                        + "and fires without re-drawing between shots."));
        if (advancedNoRules(npc.combat())) out.add(new NpcWarning(NpcWarning.Id.ADVANCED_NO_RULES,
                NpcWarning.Severity.WARNING,
                "Advanced combat is on but has no rules — this NPC will just stand there. "
                        + "Add rules, or switch back to Simple combat."));
        if (advancedMissingAttack(npc.combat())) out.add(new NpcWarning(NpcWarning.Id.ADVANCED_MISSING_ATTACK,
                NpcWarning.Severity.WARNING,
                "An advanced-combat rule uses an attack that isn't in the attack library — "
                        + "that action will do nothing. Add the attack or fix the name."));
        if (farmingOnNaturalSpawn(npc.jobs(), npc.spawn())) out.add(new NpcWarning(
                NpcWarning.Id.JOB_FARMING_NATURAL_SPAWN, NpcWarning.Severity.WARNING,
                "Farming job with natural spawning on — farming is manual-spawn only, so wild spawns of this NPC "
                        + "appear without their job."));
        return out;
    }

    /**
     * One ERROR entry per settings block whose {@code isValid()} fails.
     */
    public static List<NpcWarning> problemsOf(NpcDefinition npc) {
        // Blocks are checked in a fixed order and each failing one adds its own entry, so an NPC
        // with two bad blocks gets two ERRORs naming them.
        List<NpcWarning> out = new ArrayList<>();
        invalidBlock(out, "Model", npc.modelSettings().isValid());
        invalidBlock(out, "Drops", npc.dropSettings().isValid());
        invalidBlock(out, "Movement", npc.movement().isValid());
        invalidBlock(out, "Traits", npc.traits().isValid());
        invalidBlock(out, "Combat", npc.combat().isValid());
        invalidBlock(out, "Spawn", npc.spawn().isValid());
        invalidBlock(out, "Jobs", npc.jobs().isValid());
        invalidBlock(out, "Boss bar", npc.bossBar().isValid());
        return out;
    }

    private static void invalidBlock(List<NpcWarning> out, String block, boolean valid) {
        // All these entries share the SETTINGS_INVALID id, so the block label spliced into the
        // message is what tells them apart.
        if (!valid) out.add(new NpcWarning(NpcWarning.Id.SETTINGS_INVALID, NpcWarning.Severity.ERROR,
                block + " settings are invalid and would be rejected — check its values are in range."));
    }

    /** The zone-level warnings that apply to this zone. */
    public static List<NpcWarning> of(NpcZone zone) {
        List<NpcWarning> out = new ArrayList<>();
        if (zoneFlatNoSpawns(zone.shape(), zone.ignoreHeight())) out.add(new NpcWarning(
                NpcWarning.Id.ZONE_FLAT_NO_SPAWNS, NpcWarning.Severity.WARNING,
                "Flat zone (min Y == max Y) with Ignore height off — nothing can spawn in a one-block plane."));
        return out;
    }

    /**
     * Logs entries for a NPC: ERROR severity at {@code ERROR}, everything else at {@code WARN}.
     */
    public static void log(NpcDefinition npc, List<NpcWarning> warnings) {
        for (NpcWarning w : warnings) {
            // Severity alone picks the level: NOTE and WARNING both go to warn.
            if (w.severity() == NpcWarning.Severity.ERROR) {
                LOGGER.error("NPC '{}' (lunaId {}) [{}] {}", npc.name(), npc.lunaId(), w.id(), w.message());
            } else {
                LOGGER.warn("NPC '{}' (lunaId {}) [{}] {}", npc.name(), npc.lunaId(), w.id(), w.message());
            }
        }
    }

    /**
     * Named logger used by every call to log; being a static final it is set during class
     * initialisation, before any method here runs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");
}
