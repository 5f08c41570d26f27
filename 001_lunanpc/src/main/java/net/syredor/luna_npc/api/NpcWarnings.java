package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.npc.NpcEquipment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the things worth flagging in an NPC's configuration, so they can be
 * shown in the editor and echoed to the server console.
 *
 * <p>This is a <i>static</i> check on the definition only -- it needs no spawned
 * entity.
 *
 * <p>These are <i>facts</i>, not opinions about what the user meant: a negative
 * knockback might be deliberate, so the message explains the effect rather than
 * "fixing" it.
 */
public final class NpcWarnings {

    /**
     * Console lines carry the "LunaNPC" logger name, not this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");

    /**
     * Static helpers only; never instantiated.
     */
    private NpcWarnings() {}

    // ---- Primitive rules ----------------------------------------------------

    /** Natural spawning with respawn on, so the population can climb without limit. */
    public static boolean spawnLoop(NpcSpawnSettings spawn) {
        // Both flags must be on. Respawn alone, or natural spawning alone, is not flagged.
        return spawn.naturalSpawnEnabled() && spawn.respawnEnabled();
    }

    /**
     * Natural spawns that never despawn pile up as players explore. Distinct from
     * {@link #spawnLoop}: that one is about respawning, this one about persistence.
     */
    public static boolean spawnPersistentPileup(NpcSpawnSettings spawn) {
        // Checked apart from spawnLoop, so one definition can raise both warnings.
        return spawn.naturalSpawnEnabled() && spawn.naturalPersistent();
    }

    /**
     * Negative knockback does not weaken a hit -- it pulls the target toward the NPC.
     * Legal, which is why this is a warning to read rather than a value to block.
     */
    public static boolean negativeKnockback(float knockback) {
        return knockback < 0F;
    }

    /**
     * A ranged attack with homing off can miss anything that is fast or moving. Only
     * flagged when ranged is actually on.
     */
    public static boolean rangedWithoutHoming(boolean rangedEnabled, boolean homing) {
        // Homing is not checked unless ranged is on, so a homing setting left over on a disabled
        // ranged attack is never reported.
        return rangedEnabled && !homing;
    }

    /**
     * "Gear affects stats" is on, so equipped gear can override or amplify the
     * configured combat values.
     */
    public static boolean gearOverridesCombat(boolean gearAffectsStats) {
        return gearAffectsStats;
    }

    /**
     * Range switching that can select a range whose attack is off; the NPC then
     * silently falls back to whichever attack is armed.
     */
    public static boolean rangeSwitchMissingAttack(NpcCombatSettings combat) {
        // Each range is checked on its own. A switch whose rules only ever pick LONG is flagged
        // only when ranged is off, even if melee is off too.
        NpcRangeSwitch rangeSwitch = combat.rangeSwitch();
        if (!rangeSwitch.enabled()) {
            return false;
        }
        if (selectsRange(rangeSwitch, NpcAttackRange.LONG) && !combat.ranged().enabled()) {
            return true;
        }

        return selectsRange(rangeSwitch, NpcAttackRange.CLOSE) && !combat.melee().enabled();
    }

    /**
     * True if any rule's result is this range. An empty rule list selects nothing, so it never
     * flags.
     */
    private static boolean selectsRange(NpcRangeSwitch rangeSwitch, NpcAttackRange range) {
        for (NpcRangeRule rule : rangeSwitch.rules()) {
            if (rule.result() == range) {
                return true;
            }
        }

        return false;
    }

    /**
     * A bow/crossbow fire interval shorter than one second (20 ticks). The NPC
     * then holds the fully-drawn pose and fires without re-drawing between shots.
     */
    public static boolean rangedDrawHeld(boolean rangedEnabled, boolean drawnWeapon, float intervalSeconds) {
        // Seconds times 20 gives ticks, compared against the 20-tick draw. So 0.5 s is 10 ticks
        // and is flagged, while exactly 1.0 s is 20 ticks and is not, because the test is strict.
        return rangedEnabled && drawnWeapon
                && intervalSeconds * 20F < 20F;
    }

    /**
     * Advanced combat mode with no rules at all. Empty is a legal list, but the
     * NPC will stand there and do nothing.
     */
    public static boolean advancedNoRules(NpcCombatSettings combat) {
        // Only ADVANCED mode counts. Rules left over from another mode are ignored here.
        return combat.combatMode() == NpcCombatMode.ADVANCED && combat.advanced().rules().isEmpty();
    }

    /**
     * Advanced combat referencing an attack by name that is not in the attack
     * library. That action then simply does nothing.
     */
    public static boolean advancedMissingAttack(NpcCombatSettings combat) {
        // An early return, so stale attack names in a non-advanced setup are not reported.
        if (combat.combatMode() != NpcCombatMode.ADVANCED) {
            return false;
        }
        net.syredor.luna_npc.api.NpcAdvancedCombat advanced = combat.advanced();
        for (NpcCombatRule rule : advanced.rules()) {
            for (NpcCombatAction action : rule.actions()) {
                // Only USE_ATTACK actions name an attack, and a null lookup means the name is
                // missing. It stops at the first miss, so many bad names still give one warning.
                if (action.type() == NpcCombatActionType.USE_ATTACK
                        && advanced.attackByName(action.stringArg()) == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A zone flat on the Y axis with {@code ignoreHeight} off: nothing can spawn
     * in a one-block plane.
     */
    public static boolean zoneFlatNoSpawns(ZoneShape shape, boolean ignoreHeight) {
        // Only an exact match of minY and maxY counts. With ignoreHeight on, a flat zone is not
        // flagged.
        return shape.minY() == shape.maxY() && !ignoreHeight;
    }

    /**
     * A farming NPC with natural spawning on. Farming is a manual-spawn job, so
     * a naturally-spawned copy appears without its job.
     */
    public static boolean farmingOnNaturalSpawn(NpcJobSettings jobs, NpcSpawnSettings spawn) {
        return jobs.jobType() == NpcJobType.FARMING && spawn.naturalSpawnEnabled();
    }

    /**
     * A patrolling NPC with natural spawning on. Patrol is a manual-spawn job, so
     * a naturally-spawned copy appears without its job.
     */
    public static boolean patrolOnNaturalSpawn(NpcJobSettings jobs, NpcSpawnSettings spawn) {
        return jobs.jobType() == NpcJobType.PATROL && spawn.naturalSpawnEnabled();
    }

    /**
     * A patrol NPC with no usable route to walk: no patrol variants at all, or
     * one whose route is left unset. One warning per NPC, not per variant.
     */
    public static boolean patrolWithoutRoute(NpcJobSettings jobs) {
        // Either case flags: an empty variant list, or any variant whose routeId is blank.
        // Whitespace-only counts as blank. anyMatch gives one result per NPC.
        return jobs.jobType() == NpcJobType.PATROL
                && (jobs.patrolSubTypes().isEmpty()
                || jobs.patrolSubTypes().stream().anyMatch(type -> type.routeId().isBlank()));
    }

    /**
     * A bodyguard with melee and ranged attacks both off: it follows, but can't
     * defend anyone.
     */
    public static boolean bodyguardWithoutAttack(NpcJobSettings jobs, boolean meleeEnabled, boolean rangedEnabled) {
        return jobs.jobType() == NpcJobType.BODYGUARD && !meleeEnabled && !rangedEnabled;
    }

    /** A bodyguard whose protect list selects nobody. */
    public static boolean bodyguardProtectsNobody(NpcJobSettings jobs) {
        return jobs.jobType() == NpcJobType.BODYGUARD && jobs.bodyguard().protectsNobody();
    }

    /**
     * A bodyguard without teleporting whose range is no wider than its stay
     * radius or walk distance, so it gives up as soon as its protectee steps away.
     */
    public static boolean bodyguardRangeTooShort(NpcJobSettings jobs) {
        net.syredor.luna_npc.api.NpcBodyguardSettings guard = jobs.bodyguard();
        // A teleportDistance of 0 is read as teleport off. The range must beat the larger of stay
        // and walk. For example, with stay 4 and walk 6, a range of 6 is flagged and 7 is not.
        return jobs.jobType() == NpcJobType.BODYGUARD
                && guard.teleportDistance() == 0
                && guard.range() <= Math.max(guard.stayRadius(), guard.walkWithin());
    }

    /**
     * A bodyguard whose teleport distance is within its stay radius or the
     * 3 blocks it lands within, so it keeps teleporting while standing guard.
     */
    public static boolean bodyguardTeleportTooClose(NpcJobSettings jobs) {
        net.syredor.luna_npc.api.NpcBodyguardSettings guard = jobs.bodyguard();
        // Zero is excluded because it means teleport off. The floor is 3 even when stayRadius is
        // smaller. For example, stay 2 and teleport 3 is flagged, since max(2, 3) = 3; teleport 4
        // is not.
        return jobs.jobType() == NpcJobType.BODYGUARD
                && guard.teleportDistance() > 0
                && guard.teleportDistance() <= Math.max(guard.stayRadius(), 3);
    }

    /**
     * A bodyguard with retreat on whose retreat distance is no wider than its
     * stay radius, so it drops every fight right away.
     */
    public static boolean bodyguardRetreatTooClose(NpcJobSettings jobs) {
        net.syredor.luna_npc.api.NpcBodyguardSettings guard = jobs.bodyguard();
        // Only checked with retreat on. An equal distance counts as too close.
        return jobs.jobType() == NpcJobType.BODYGUARD
                && guard.retreat()
                && guard.retreatDistance() <= guard.stayRadius();
    }

    /**
     * A chunk loader with natural spawning on. Every naturally-spawned copy
     * keeps chunks loaded, so the loaded area grows with the population.
     */
    public static boolean chunkLoaderOnNaturalSpawn(boolean chunkLoader, NpcSpawnSettings spawn) {
        return chunkLoader && spawn.naturalSpawnEnabled();
    }

    /**
     * Staying in the spawn area (not leaving it, or not leaving it in combat)
     * while natural spawning is off. Area tethers only apply to naturally spawned
     * NPCs, so the setting does nothing here.
     */
    public static boolean areaTetherWithoutNaturalSpawn(NpcSpawnSettings spawn) {
        // Either tether flag being off is enough. Requiring natural spawning off keeps this
        // disjoint from areaCombatTether, so leaveAreaInCombat off raises exactly one of the two.
        return (!spawn.leaveArea() || !spawn.leaveAreaInCombat()) && !spawn.naturalSpawnEnabled();
    }

    /**
     * Leaving the spawn area in combat turned off. A naturally spawned NPC then
     * will not fight anyone outside its spawn area, not even an attacker.
     */
    public static boolean areaCombatTether(NpcSpawnSettings spawn) {
        // Only with natural spawning on. The off case is reported by areaTetherWithoutNaturalSpawn
        // instead.
        return !spawn.leaveAreaInCombat() && spawn.naturalSpawnEnabled();
    }

    // ---- Aggregators --------------------------------------------------------

    /**
     * Whole-definition facts. Takes the {@link NpcDefinition} rather than its parts
     * so every caller gets the same list.
     */
    public static List<NpcWarning> of(NpcDefinition npc) {
        // Each rule adds at most one entry, in the order checked here, so this order is the order
        // shown. The list is empty, never null, when nothing applies.
        List<NpcWarning> out = new ArrayList<>();
        if (spawnLoop(npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.SPAWN_UNBOUNDED_POPULATION,
                    NpcWarning.Severity.WARNING,
                    "Natural spawning and respawn are both on — the population can climb without limit as "
                            + "players explore. Cap it with Max nearby or a zone max count."));
        }
        if (spawnPersistentPileup(npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.SPAWN_PERSISTENT_PILEUP,
                    NpcWarning.Severity.WARNING,
                    "Natural spawns are set to persist — they never despawn, so they pile up as players "
                            + "explore. Turn persistence off for wild spawns, or cap it with Max nearby."));
        }
        if (negativeKnockback(npc.movement().knockback())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.NEGATIVE_KNOCKBACK,
                    NpcWarning.Severity.WARNING,
                    "Knockback is negative — hits pull the target toward the NPC instead of away."));
        }
        // Ranged state comes from the ranged block, while homing comes from the projectile block.
        if (rangedWithoutHoming(
                npc.combat().ranged().enabled(), npc.combat().projectile().homing())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.RANGED_WITHOUT_HOMING,
                    NpcWarning.Severity.WARNING,
                    "Ranged attack has homing off — fast or dodging targets may be missed."));
        }
        // A NOTE, not a WARNING, since gear affecting stats is an ordinary setup.
        if (gearOverridesCombat(npc.equipment().gearAffectsStats())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.GEAR_OVERRIDES_COMBAT,
                    NpcWarning.Severity.NOTE,
                    "Real gear stats are on — equipped gear can override or amplify the configured combat values."));
        }
        if (rangeSwitchMissingAttack(npc.combat())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.RANGE_SWITCH_MISSING_ATTACK,
                    NpcWarning.Severity.WARNING,
                    "Range switching can pick a range whose attack is off — enable both the melee and ranged "
                            + "attacks it switches between, or it silently falls back to whichever is armed."));
        }
        // The weapon check uses the configured ranged weapon id, not any item actually held.
        if (rangedDrawHeld(
                npc.combat().ranged().enabled(),
                NpcEquipment.isDrawnWeapon(
                        npc.equipment().rangedWeaponId()),
                npc.combat().ranged().intervalSeconds())) {
            // A NOTE: this describes a visual effect, not a misconfiguration.
            out.add(new NpcWarning(
                    NpcWarning.Id.RANGED_DRAW_HELD,
                    NpcWarning.Severity.NOTE,
                    "Ranged fire rate is faster than the bow/crossbow draw — the NPC holds the fully-drawn "
                            + "pose and fires without re-drawing between shots."));
        }
        if (advancedNoRules(npc.combat())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.ADVANCED_NO_RULES,
                    NpcWarning.Severity.WARNING,
                    "Advanced combat is on but has no rules — this NPC will just stand there. "
                            + "Add rules, or switch back to Simple combat."));
        }
        if (advancedMissingAttack(npc.combat())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.ADVANCED_MISSING_ATTACK,
                    NpcWarning.Severity.WARNING,
                    "An advanced-combat rule uses an attack that isn't in the attack library — "
                            + "that action will do nothing. Add the attack or fix the name."));
        }
        if (areaTetherWithoutNaturalSpawn(npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.AREA_TETHER_WITHOUT_NATURAL_SPAWN,
                    NpcWarning.Severity.WARNING,
                    "Staying in its spawn area is set, but natural spawning is off — only naturally spawned "
                            + "NPCs are tied to an area, so placed or API-spawned ones ignore it."));
        }
        if (areaCombatTether(npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.AREA_COMBAT_TETHER,
                    NpcWarning.Severity.WARNING,
                    "Leaving the area in combat is off — natural spawns of this NPC won't fight anyone outside "
                            + "their spawn area, not even someone attacking them."));
        }
        if (farmingOnNaturalSpawn(npc.jobs(), npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_FARMING_NATURAL_SPAWN,
                    NpcWarning.Severity.WARNING,
                    "Farming job with natural spawning on — farming is manual-spawn only, so wild spawns of "
                            + "this NPC appear without their job."));
        }
        if (patrolOnNaturalSpawn(npc.jobs(), npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_PATROL_NATURAL_SPAWN,
                    NpcWarning.Severity.WARNING,
                    "Patrol job with natural spawning on — patrol is manual-spawn only, so wild spawns of "
                            + "this NPC appear without their job."));
        }
        if (patrolWithoutRoute(npc.jobs())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_PATROL_NO_ROUTE,
                    NpcWarning.Severity.WARNING,
                    "Patrol job without a route — add a patrol variant and pick a route for it, "
                            + "or the NPC just stands still."));
        }
        if (bodyguardWithoutAttack(
                npc.jobs(),
                npc.combat().melee().enabled(),
                npc.combat().ranged().enabled())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_BODYGUARD_NO_ATTACK,
                    NpcWarning.Severity.WARNING,
                    "Bodyguard job with melee and ranged attacks both off — it follows, but can't defend anyone. "
                            + "Turn on an attack in the Combat tab."));
        }
        if (bodyguardProtectsNobody(npc.jobs())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_BODYGUARD_PROTECTS_NOBODY,
                    NpcWarning.Severity.WARNING,
                    "Bodyguard protects nobody — pick players, alliances or NPCs for it to protect, "
                            + "or switch it to \"Whoever hires it\"."));
        }
        if (bodyguardRangeTooShort(npc.jobs())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_BODYGUARD_RANGE_TOO_SHORT,
                    NpcWarning.Severity.WARNING,
                    "Bodyguard range is no wider than its stay or walk distance — without teleporting it gives up "
                            + "as soon as its protectee steps away."));
        }
        if (bodyguardTeleportTooClose(npc.jobs())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_BODYGUARD_TELEPORT_TOO_CLOSE,
                    NpcWarning.Severity.WARNING,
                    "Bodyguard teleport distance is within its stay radius or the 3 blocks it lands within — it keeps"
                            + " teleporting while just standing guard."));
        }
        if (bodyguardRetreatTooClose(npc.jobs())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.JOB_BODYGUARD_RETREAT_TOO_CLOSE,
                    NpcWarning.Severity.WARNING,
                    "Bodyguard retreat distance is no wider than its stay radius — it drops every fight right away."));
        }
        if (chunkLoaderOnNaturalSpawn(npc.traits().chunkLoader(), npc.spawn())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.CHUNK_LOADER_NATURAL_SPAWN,
                    NpcWarning.Severity.WARNING,
                    "Chunk loader with natural spawning on — every wild copy keeps its chunks loaded, so the "
                            + "loaded area and server load grow with the population."));
        }
        return out;
    }

    /**
     * Zones have a single rule. The result is empty, never null, when it passes.
     */
    public static List<NpcWarning> of(NpcZone zone) {
        List<NpcWarning> out = new ArrayList<>();
        if (zoneFlatNoSpawns(zone.shape(), zone.ignoreHeight())) {
            out.add(new NpcWarning(
                    NpcWarning.Id.ZONE_FLAT_NO_SPAWNS,
                    NpcWarning.Severity.WARNING,
                    "Flat zone (min Y == max Y) with Ignore height off — nothing can spawn in a one-block plane."));
        }
        return out;
    }

    /**
     * Settings blocks that fail their own validation, reported once per block
     * as an error.
     */
    public static List<NpcWarning> problemsOf(NpcDefinition npc) {
        // Each block reports only its own validity, at most one ERROR per block. The fixed order
        // here is the order shown.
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

    /**
     * A valid block adds nothing. The label is used only in the message, since every entry shares
     * the SETTINGS_INVALID id.
     */
    private static void invalidBlock(List<NpcWarning> out, String block, boolean valid) {
        if (!valid) {
            out.add(new NpcWarning(
                    NpcWarning.Id.SETTINGS_INVALID,
                    NpcWarning.Severity.ERROR,
                    block + " settings are invalid and would be rejected — check its values are in range."));
        }
    }

    // ---- Console echo -------------------------------------------------------

    /**
     * Write each warning to the server console, errors at error level and the
     * rest at warn level.
     */
    public static void log(NpcDefinition npc, List<NpcWarning> warnings) {
        // An empty list logs nothing. NOTE and WARNING both go to warn level, and only ERROR goes
        // to error level. The line format is the same at both levels.
        for (NpcWarning warning : warnings) {
            if (warning.severity() == NpcWarning.Severity.ERROR) {
                LOGGER.error(
                        "NPC '{}' (lunaId {}) [{}] {}",
                        npc.name(),
                        npc.lunaId(),
                        warning.id(),
                        warning.message());
            } else {
                LOGGER.warn(
                        "NPC '{}' (lunaId {}) [{}] {}",
                        npc.name(),
                        npc.lunaId(),
                        warning.id(),
                        warning.message());
            }
        }
    }
}
