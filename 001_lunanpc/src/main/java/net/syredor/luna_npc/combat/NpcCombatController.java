package net.syredor.luna_npc.combat;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.LunaNpcConfig;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcAttackSettings;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcProjectileSettings;
import net.syredor.luna_npc.api.NpcRangeRule;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcReactionSettings;
import net.syredor.luna_npc.combat.advanced.AdvancedCombatEngine;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcArrowEntity;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.entity.NpcProjectileEntity;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Static combat: the NPC moves into range, strikes its target with the configured melee attack
 * and/or fires configured projectiles from a bow, crossbow or as throwables. Swinging uses the held
 * item's vanilla animation.
 * <p>
 * Target selection is relation-driven: per its reaction settings the NPC hunts ENEMY entities in its
 * aggro range, fights back against recent attackers, defends its mates from their attackers, and
 * remembers targets it gave up on. Pathfinding is throttled (repath every 10 ticks).
 */
public class NpcCombatController {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Combat movement orders are re-issued at most once per this many ticks. */
    private static final int REPATH_INTERVAL_TICKS = 10;
    /** Floor for the close-combat reach. */
    private static final double MIN_MELEE_REACH = 0.5;

    /** Bound for the give-up memory; both grudge maps are wiped when it is full. */
    private static final int MAX_GIVE_UP_MEMORY = 16;
    /** Minimum lifetime of a grudge in ticks, whatever the NPC's own give-up time. */
    private static final int MIN_GRUDGE_TICKS = 200;
    /** A stray attacker stays a potential target this long after their last hit. */
    private static final int RECENT_ATTACKER_MEMORY_TICKS = 200;
    /** How many stray hits one NPC remembers at once to count as retaliatable — wipes like grudges when full. */
    private static final int MAX_RECENT_ATTACKERS = 8;
    /** The current target is kept until it has been out of reach this long. */
    private static final int TARGET_LOCK_TICKS = 40;
    /** Score lead a new candidate needs over the current target to take over. */
    private static final int TARGET_SWITCH_MARGIN = 20;
    /**
     * Scoring weights for scoreTarget. Proximity adds 1 per block inside the aggro range. The
     * recency bonus is at most 200 × 0.4 = 80 for a hit this tick. Defending a mate adds 40 on top
     * of the attacker's normal score.
     */
    private static final double SCORE_BASE = 10.0;
    private static final double SCORE_PROXIMITY = 1.0;
    private static final double SCORE_LINE_OF_SIGHT = 6.0;
    private static final double SCORE_ATTACKER = 100.0;
    private static final double SCORE_ATTACKER_RECENCY = 0.4;
    private static final double SCORE_DEFEND_MATE = 40.0;
    /**
     * With a distance preference of 10, a close-range NPC switches to long range at 7 blocks (5 +
     * 2), but a long-range NPC falls back only below 5. Between 5 and 7 the current mode is kept.
     */
    private static final double RANGE_SWITCH_MARGIN = 2.0;
    /**
     * After any switch, a reversal is refused for this many ticks, provided the current mode's
     * weapon is still enabled.
     */
    private static final int RANGE_SWITCH_HOLD_TICKS = 20;
    private static final double FLANK_MIN_HORIZONTAL_DISTANCE = 0.9;
    private static final double FLANK_VERTICAL_SLACK = 0.5;

    /**
     * A water NPC keeps its target while the target stays within 1 block beyond the hold band.
     * Beyond that it has 20 ticks of grace before the target is dropped.
     */
    private static final double KEEP_ENGAGED_DEPTH_MARGIN = 1.0;
    private static final int OUT_OF_DEPTH_GRACE_TICKS = 20;

    private final NpcEntity entity;
    /** The advanced engine; takes over combat entirely in {@link NpcCombatMode#ADVANCED}. */
    private final AdvancedCombatEngine advancedEngine;
    private LivingEntity target;
    /** Ticks until the next close-combat swing is allowed. */
    private int meleeCooldownTicks;
    /** Ticks until the next projectile is allowed. */
    private int rangedCooldownTicks;
    /** Consecutive ticks spent backing away from a target that is too close for ranged combat. */
    private int backAwayTicks;
    /**
     * Shared by fleeing, chasing and both attack modes. It is pre-decremented, so 0 or less issues
     * a movement order this tick.
     */
    private int repathCooldownTicks;
    /** Tick of the last hit landed on the target. */
    private int lastLandedHitTick = Integer.MIN_VALUE / 2;
    /**
     * Counts ticks since the last landed hit on the current target; drives giving up.
     */
    private int ticksSinceDamage;
    /** Consecutive ticks the target stood outside every usable attack range. */
    private int targetOutOfReachTicks;
    /** Hysteresis hold (ticks) on an auto-switch so combination weapons don't flap between ranges. */
    private int rangeHoldTicks;
    /** Ticks a water NPC's target has stayed outside its usable depth band. */
    private int outOfDepthBandTicks;
    /** Ticks until the pending swing resolves; -1 = no swing pending. */
    private int pendingMeleeTicks = -1;
    /**
     * The attack settings captured when the swing started; the hit resolves with these even if the
     * settings change mid-swing.
     */
    private NpcAttackSettings pendingMelee;
    /** The range auto-switch outcome, held between entity-scan checks. */
    private NpcAttackRange forcedRange;
    /**
     * Targets we gave up on, mapped to whether line of sight to them has been broken since;
     * {@link #updateGaveUpSight} refreshes the flag while a grudge runs.
     */
    private final Map<UUID, Boolean> gaveUp = new HashMap<>();
    /** Tick at which each given-up target was given up on. */
    private final Map<UUID, Integer> gaveUpAtTick = new HashMap<>();
    /** Stray attackers of a retaliation NPC, mapped to the server tick they last hit us. */
    private final Map<UUID, Integer> recentAttackers = new HashMap<>();
    /**
     * Flee state; a positive fleeTicks means fleeing, and fleeing takes over the whole tick.
     */
    private LivingEntity fleeFrom;
    private int fleeTicks;
    private int fleeDistance;

    public NpcCombatController(NpcEntity entity) {
        this.entity = entity;
        this.advancedEngine = new AdvancedCombatEngine(entity, this);
    }

    public AdvancedCombatEngine advancedEngine() {
        return advancedEngine;
    }

    /**
     * Retaliation hook, fired when something hurts this NPC. Protected allies never become targets:
     * mates always, team members while the team's friendly-fire is off. Otherwise the NPC flees
     * (reaction "Flee") or remembers the attacker and engages it if armed.
     */
    public void onAttacked(LivingEntity attacker) {
        // Self-inflicted damage never causes fleeing or retaliation.
        if (attacker == entity) {
            return;
        }
        // Being hit again lifts any grudge against the attacker, so it can be targeted again
        // straight away.
        gaveUp.remove(attacker.getUUID());
        boolean protectedAlly = isProtectedAlly(attacker);
        NpcReactionSettings reaction = entity.traitsSettings().reaction();
        if (LunaNpcConfig.combatDebug() && entity.level() instanceof ServerLevel debugLevel) {
            NpcCombatSettings combat = entity.combatSettings();
            LOGGER.info("[combat] {} (luna {}) hit by {} \u2014 relation={} reaction={} protectedAlly={} "
                            + "armed={} canEngage={} target={}",
                    entity.getName().getString(), entity.lunaId(), attacker.getName().getString(),
                    NpcAllianceManager.get(debugLevel.getServer()).classify(entity, attacker),
                    reaction.mode(), protectedAlly,
                    combat.melee().enabled() || combat.ranged().enabled(),
                    canEngage(attacker),
                    target == null ? "none" : target.getName().getString());
        }
        // A bodyguard never turns on the entity it is guarding.
        if (!protectedAlly && !entity.bodyguardController().isGuarding(attacker)) {
            // Fleeing NPCs do not record the attacker for fighting back.
            if (reaction.flees()) {
                startFleeing(attacker, reaction.fleeSeconds(), reaction.fleeDistance());
            } else {
                rememberRecentAttacker(attacker);
                engageIfArmed(attacker);
            }
        }
    }

    /** Retaliation memory: who hit us and when, bounded like the grudge maps (cleared when full). */
    private void rememberRecentAttacker(LivingEntity attacker) {
        // Only a new attacker can trigger the cleanup; a known attacker just gets its tick
        // refreshed. Stale entries are pruned first, and everything is wiped only if 8 recent ones
        // remain.
        if (recentAttackers.size() >= MAX_RECENT_ATTACKERS && !recentAttackers.containsKey(attacker.getUUID())) {
            pruneRecentAttackers();
            if (recentAttackers.size() >= MAX_RECENT_ATTACKERS) {
                recentAttackers.clear();
            }
        }
        recentAttackers.put(attacker.getUUID(), entity.tickCount);
    }

    private void pruneRecentAttackers() {
        // Removing through the values view removes whole map entries; entries older than 200 ticks
        // go.
        recentAttackers.values().removeIf(tick -> entity.tickCount - tick > RECENT_ATTACKER_MEMORY_TICKS);
    }

    /**
     * Mates are always protected; members of a shared alliance are protected while that alliance's
     * friendly-fire is off.
     */
    private boolean isProtectedAlly(LivingEntity other) {
        // Without a server level there is no alliance data, so nobody counts as protected.
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        NpcAllianceManager alliances = NpcAllianceManager.get(level.getServer());
        if (alliances.classify(entity, other) == NpcAlliance.Relation.MATE) {
            return true;
        }
        Set<String> mine = alliances.alliancesOf(entity);
        boolean friendlyFire = entity.combatSettings().friendlyFire();
        // Any one shared alliance with friendly-fire off is enough to protect.
        for (String shared : alliances.alliancesOf(other)) {
            if (mine.contains(shared) && !alliances.friendlyFireAllowed(shared, friendlyFire)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a fight if armed, able to engage the attacker, and not already busy with an active fight. */
    private void engageIfArmed(LivingEntity attacker) {
        NpcCombatSettings combat = entity.combatSettings();
        // Unarmed, unable to engage, or retreating as a bodyguard: the attacker is remembered but
        // not engaged.
        if (!(combat.melee().enabled() || combat.ranged().enabled()) || !canEngage(attacker)
                || entity.bodyguardController().isRetreating()) {
            return;
        }
        // Stick with a live, reachable foe; a fresh attacker only takes over once that fight is
        // stale — out of reach, or no hit landed for 3 s.
        if (target != null && target != attacker && target.isAlive() && !target.isRemoved()
                && targetOutOfReachTicks == 0 && entity.tickCount - lastLandedHitTick <= 60) {
            // A fresh attacker is ignored only while the current fight is live: reachable, and a
            // hit landed within the last 60 ticks. lastLandedHitTick starts at Integer.MIN_VALUE /
            // 2 so that tickCount minus it stays a large positive number. With Integer.MIN_VALUE
            // the subtraction would overflow to a negative value, and a target never hit would
            // look like a fresh fight.
            return;
        }
        engage(attacker);
    }

    /** A target the NPC may take on: reachable medium, reachable depth, home area rules. */
    private boolean canEngage(LivingEntity candidate) {
        // Engaging uses a depth margin of 0, while tick keeps a target with a margin of
        // KEEP_ENGAGED_DEPTH_MARGIN. This gap stops a water NPC from flapping between engaging and
        // dropping a target right at the band's edge.
        return inReachableMedium(candidate) && !isIgnoredPlayer(candidate)
                && !entity.bodyguardController().isGuarding(candidate)
                && (!isWaterMover() || entity.navigation().depthWithinHoldBand(candidate.getY(), 0.0))
                && (entity.leaveAreaInCombatAllowed() || entity.isInHomeArea(candidate.blockPosition()));
    }

    private boolean inReachableMedium(LivingEntity candidate) {
        // Land movers may target anything; water movers only targets that are in water.
        return !isWaterMover() || candidate.isInWater();
    }

    /** Creative and spectator players are never combat targets. */
    public static boolean isIgnoredPlayer(LivingEntity candidate) {
        return candidate instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /** Whether the target is within a usable attack range right now. */
    private boolean isTargetInAttackRange(NpcCombatSettings combat, double distance) {
        // Ranged combat counts as in range anywhere within the aggro range (at least 1), subject
        // to line of sight if required. Melee counts only at an actual strike position.
        if (combat.ranged().enabled() && distance <= Math.max(1, combat.aggroRange())
                && (!combat.requireLineOfSight() || entity.hasLineOfSight(target))) {
            return true;
        }
        if (combat.melee().enabled()) {
            return inMeleeStrikePosition(combat.melee(), distance);
        }
        return false;
    }

    private boolean isWaterMover() {
        return "water".equals(entity.movementSettings().movementType());
    }

    /** Runs from {@code from} for {@code seconds}, keeping at least {@code distance} between them. */
    public void startFleeing(LivingEntity from, int seconds, int distance) {
        this.fleeFrom = from;
        // At 20 ticks per second, a duration below 1 second still flees for 20 ticks.
        this.fleeTicks = Math.max(1, seconds) * 20;
        this.fleeDistance = distance;
        clearTarget();
        stopChase();
    }

    public boolean isFleeing() {
        return fleeTicks > 0;
    }

    /** Driven from {@link #tick} while fleeing; {@code true} = the flee owns this tick entirely. */
    private boolean tickFlee() {
        if (fleeTicks <= 0) {
            return false;
        }
        // The flee ends early once the threat is gone, dead or in another dimension.
        if (fleeFrom == null || fleeFrom.isRemoved() || fleeFrom.isDeadOrDying()
                || fleeFrom.level() != entity.level()) {
            fleeTicks = 0;
            fleeFrom = null;
            return false;
        }
        fleeTicks--;
        target = null;
        double distance = entity.distanceTo(fleeFrom);
        // Example: flee distance 12 at distance 5 moves to a point 11 blocks further away. This
        // uses the navigator directly, so fleeing is not held to the home area.
        if (distance < fleeDistance) {
            if (--repathCooldownTicks <= 0) {
                Vec3 away = entity.position().subtract(fleeFrom.position()).normalize();
                entity.navigation().moveTo(entity.position().add(away.scale(fleeDistance - distance + 4)),
                        true, true);
                repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else {
            // Far enough: stop and wait; if it approaches again, we run again.
            stopChase();
        }
        return true;
    }

    /**
     * Periodically picks a target per the reaction settings. Scans a box of the aggro range and
     * relation-classifies each candidate: enemies are hunted, recent attackers fought back against,
     * and the attackers of mates are targeted when defending.
     */
    public void acquireTarget(NpcAllianceManager alliances) {
        NpcCombatSettings combat = entity.combatSettings();
        NpcReactionSettings reaction = entity.traitsSettings().reaction();
        pruneRecentAttackers();
        // && binds tighter than ||, so fighting back only justifies a scan while some attacker is
        // still remembered.
        boolean mayScan = reaction.huntsEnemies() || reaction.defendsMates()
                || reaction.fightsBack() && !recentAttackers.isEmpty();
        if (!(combat.melee().enabled() || combat.ranged().enabled()) || !mayScan
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // The lock also covers targets set through onAttacked or engage, not only ones found by
        // scanning.
        if (target != null && targetOutOfReachTicks < TARGET_LOCK_TICKS) {
            return; // Stick with the current target until it has been unreachable for a moment.
        }
        double range = Math.max(1.0, combat.aggroRange());
        double rangeSq = range * range;
        Set<String> myAlliances = alliances.alliancesOf(entity);
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double currentScore = Double.NEGATIVE_INFINITY;
        Set<UUID> grudgesInRange = new HashSet<>();
        // The box is a cube; the distance check below trims its corners to a sphere.
        AABB box = entity.getBoundingBox().inflate(range);
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != entity && other.isAlive())) {
            double distSq = entity.distanceToSqr(candidate);
            if (distSq > rangeSq) {
                continue;
            }
            // An expired grudge is dropped before the skip test, so the candidate can be scored in
            // the same scan.
            if (gaveUp.containsKey(candidate.getUUID()) && grudgeExpired(candidate.getUUID())) {
                gaveUp.remove(candidate.getUUID());
                gaveUpAtTick.remove(candidate.getUUID());
            }
            if (gaveUp.containsKey(candidate.getUUID())) {
                grudgesInRange.add(candidate.getUUID());
                updateGaveUpSight(candidate);
                continue; // A given-up target is skipped while the grudge runs.
            }
            NpcAlliance.Relation relation = alliances.classify(myAlliances, alliances.alliancesOf(candidate));
            // A mate never counts as a stray attacker, even if it hit us.
            boolean recentAttacker = relation != NpcAlliance.Relation.MATE
                    && recentAttackers.containsKey(candidate.getUUID());
            // Either hunting enemies or fighting back qualifies a candidate; canEngage applies to
            // both.
            if ((reaction.huntsEnemies() && relation == NpcAlliance.Relation.ENEMY
                    || reaction.fightsBack() && recentAttacker)
                    && canEngage(candidate)) {
                double score = scoreTarget(candidate, distSq, range, recentAttacker);
                // currentScore stays at negative infinity when the current target is not among
                // this scan's viable candidates. Negative infinity plus the margin is still
                // negative infinity, so any candidate then replaces it.
                if (candidate == target) {
                    currentScore = Math.max(currentScore, score);
                }
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (reaction.defendsMates() && relation == NpcAlliance.Relation.MATE) {
                LivingEntity attacker = candidate.getLastHurtByMob();
                // The mate's attacker must itself classify as ENEMY, be within the aggro sphere,
                // and not be a grudge. It may lie outside the scan box's candidates.
                if (attacker != null && attacker != entity && attacker.isAlive()
                        && !gaveUp.containsKey(attacker.getUUID()) && entity.distanceToSqr(attacker) <= rangeSq
                        && alliances.classify(myAlliances, alliances.alliancesOf(attacker)) == NpcAlliance.Relation.ENEMY
                        && canEngage(attacker)) {
                    double score = scoreTarget(attacker, entity.distanceToSqr(attacker), range,
                            recentAttackers.containsKey(attacker.getUUID()))
                            + SCORE_DEFEND_MATE;
                    if (attacker == target) {
                        currentScore = Math.max(currentScore, score);
                    }
                    if (score > bestScore) {
                        best = attacker;
                        bestScore = score;
                    }
                }
            }
        }
        // Grudges outside the scan box count as out of sight.
        for (Map.Entry<UUID, Boolean> grudge : gaveUp.entrySet()) {
            if (!grudgesInRange.contains(grudge.getKey())) {
                grudge.setValue(Boolean.TRUE);
            }
        }
        if (best == null) {
            return;
        }
        // Hysteresis: keep a viable current target unless the new candidate is clearly better.
        if (target == null) {
            engage(best);
        } else if (best != target && bestScore > currentScore + TARGET_SWITCH_MARGIN) {
            engage(best);
        }
    }

    /** Higher = better. Stray attackers outrank generic hostiles; proximity and line of sight break ties. */
    private double scoreTarget(LivingEntity candidate, double distSq, double range, boolean recentAttacker) {
        // Worked score: range 16, distance 6, last hit 50 ticks ago, in sight: 10 + 10 + 100 +
        // (200 - 50) × 0.4 + 6 = 186. A plain enemy at distance 2 in sight scores 10 + 14 + 6 =
        // 30, so any stray attacker outranks generic hostiles.
        double distance = Math.sqrt(distSq);
        double score = SCORE_BASE
                + Math.max(0.0, range - distance) * SCORE_PROXIMITY;
        if (recentAttacker) {
            Integer hitTick = recentAttackers.get(candidate.getUUID());
            // With no recorded hit tick, the age counts as the full memory span, so the recency
            // bonus is 0 and only the flat attacker bonus applies.
            int age = hitTick == null ? RECENT_ATTACKER_MEMORY_TICKS : entity.tickCount - hitTick;
            score += SCORE_ATTACKER
                    + Math.max(0, RECENT_ATTACKER_MEMORY_TICKS - age) * SCORE_ATTACKER_RECENCY;
        }
        if (entity.hasLineOfSight(candidate)) {
            score += SCORE_LINE_OF_SIGHT;
        }
        return score;
    }

    /** Targets an entity directly; {@code null} disengages. */
    public void engage(LivingEntity newTarget) {
        // Re-engaging the current target changes nothing and fires no event.
        if (target != newTarget) {
            LivingEntity previous = target;
            target = newTarget;
            ticksSinceDamage = 0;
            targetOutOfReachTicks = 0;
            outOfDepthBandTicks = 0;
            forcedRange = null;
            stopChase();
            LunaNpcEvents.fireTargetChanged(entity, previous, newTarget);
        }
    }

    public void disengage() {
        engage(null);
    }

    public LivingEntity target() {
        return target;
    }

    public boolean isFighting() {
        return target != null;
    }

    /**
     * True when the target is a player instance that is no longer the one the server's player list
     * holds for its UUID (disconnected or respawned).
     */
    private boolean isStalePlayerReference(LivingEntity candidate) {
        // Compared by reference: a reconnected or respawned player is a new instance, and a
        // missing one yields null.
        return candidate instanceof Player
                && entity.level() instanceof ServerLevel level
                && level.getServer().getPlayerList().getPlayer(candidate.getUUID()) != candidate;
    }

    /** Called when the bound entity deals damage to something — the NPC is making progress. */
    public void notifyDamageDealt(LivingEntity victim) {
        // Hits on anything but the current target do not keep the fight alive.
        if (victim == target) {
            ticksSinceDamage = 0;
            lastLandedHitTick = entity.tickCount;
        }
    }

    /** Records a target we gave up on; it stays a skipped grudge until LOS to it first really breaks. */
    private void rememberGaveUp(LivingEntity victim) {
        if (victim == null) {
            return;
        }
        // All grudges are dropped together once 16 are held, not just the oldest.
        if (gaveUp.size() >= MAX_GIVE_UP_MEMORY) {
            gaveUp.clear();
            gaveUpAtTick.clear();
        }
        // FALSE means line of sight has not yet broken since giving up. While it stays FALSE,
        // seeing the target does not end the grudge.
        gaveUp.put(victim.getUUID(), Boolean.FALSE);
        gaveUpAtTick.put(victim.getUUID(), entity.tickCount);
    }

    /** True once this grudge's forget time has passed (grudges without a stamp count as expired). */
    private boolean grudgeExpired(UUID id) {
        Integer since = gaveUpAtTick.get(id);
        // Example: giveUpSeconds 5 gives 100 ticks, raised to the 200-tick floor; giveUpSeconds 30
        // gives 600 ticks.
        int forgetTicks = Math.max(MIN_GRUDGE_TICKS, entity.combatSettings().giveUpSeconds() * 20);
        return since == null || entity.tickCount - since >= forgetTicks;
    }

    /** Refreshes a grudge's sight flag; regaining LOS after it broke ends the grudge. */
    private void updateGaveUpSight(LivingEntity candidate) {
        // Regaining sight removes the grudge flag but leaves its give-up tick recorded.
        boolean visible = entity.hasLineOfSight(candidate);
        if (!visible) {
            gaveUp.put(candidate.getUUID(), Boolean.TRUE);
        } else if (Boolean.TRUE.equals(gaveUp.get(candidate.getUUID()))) {
            gaveUp.remove(candidate.getUUID());
        }
    }

    /** Per-tick combat update. */
    public void tick() {
        // Advanced mode bypasses everything below, including fleeing and giving up.
        if (entity.combatSettings().combatMode() == NpcCombatMode.ADVANCED) {
            advancedEngine.tick();
            return;
        }
        if (tickFlee()) {
            return;
        }
        if (target == null) {
            return;
        }
        NpcCombatSettings combat = entity.combatSettings();
        boolean melee = combat.melee().enabled();
        boolean ranged = combat.ranged().enabled();
        // Any of these drops the target without recording a grudge.
        if (!(melee || ranged) || target.isRemoved() || target.isDeadOrDying()
                || target.level() != entity.level() || entity.distanceTo(target) > Math.max(1, combat.aggroRange())
                || !inReachableMedium(target) || isIgnoredPlayer(target) || isStalePlayerReference(target)) {
            clearTarget();
            return;
        }
        if (isWaterMover()) {
            if (entity.navigation().depthWithinHoldBand(target.getY(), KEEP_ENGAGED_DEPTH_MARGIN)) {
                outOfDepthBandTicks = 0;
            } else {
                outOfDepthBandTicks++;
                if (outOfDepthBandTicks > OUT_OF_DEPTH_GRACE_TICKS) {
                    clearTarget();
                    return;
                }
            }
        }
        // Unless allowed to leave, fight only while both sides are inside the home area.
        if (!entity.leaveAreaInCombatAllowed()
                && (!entity.isInHomeArea(entity.blockPosition()) || !entity.isInHomeArea(target.blockPosition()))) {
            clearTarget();
            return;
        }
        ticksSinceDamage++;
        // A give-up time of 0 disables giving up. Example: 8 seconds means 160 ticks without a
        // landed hit.
        if (combat.giveUpSeconds() > 0 && ticksSinceDamage >= combat.giveUpSeconds() * 20) {
            rememberGaveUp(target);
            clearTarget();
            return;
        }
        if (meleeCooldownTicks > 0) {
            meleeCooldownTicks--;
        }
        // -1 means no swing is pending. A pending swing resolves on the tick its countdown reaches
        // 0.
        if (pendingMeleeTicks > 0 && --pendingMeleeTicks == 0) {
            resolveMeleeSwing();
        }
        if (rangedCooldownTicks > 0) {
            rangedCooldownTicks--;
        }
        // Without the required line of sight: drop any draw and move toward the target.
        if (combat.requireLineOfSight() && !entity.hasLineOfSight(target)) {
            entity.releaseDraw();
            faceTarget();
            if (--repathCooldownTicks <= 0) {
                chaseMoveTo(target.position());
                repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
            return;
        }
        double distance = entity.distanceTo(target);
        if (isTargetInAttackRange(combat, distance)) {
            targetOutOfReachTicks = 0;
        } else {
            targetOutOfReachTicks++; // Lets acquireTarget re-score a target that stays unusable.
        }
        // Range selection runs every tick even when nothing can fire, so the shown range tracks
        // distance.
        if (fightAtLongRange(combat, melee, ranged, distance)) {
            entity.showAttackRange(NpcAttackRange.LONG);
            tickRanged(combat, distance);
        } else {
            entity.showAttackRange(NpcAttackRange.CLOSE);
            tickMelee(combat.melee(), distance);
        }
    }

    /**
     * Whether the NPC fights this tick at long range. After a switch the previous mode is held for
     * a short while against threshold flapping. Single-mode NPCs use their fixed range.
     */
    private boolean fightAtLongRange(NpcCombatSettings combat, boolean melee, boolean ranged, double distance) {
        // Relies on the entity's active range being the one shown on the previous tick.
        boolean currentlyLong = entity.activeAttackRange() == NpcAttackRange.LONG;
        boolean wantLong = desiredLongRange(combat, melee, ranged, distance, currentlyLong);
        if (rangeHoldTicks > 0) {
            rangeHoldTicks--;
            // Stays put only if the current mode's weapon is still enabled; otherwise the switch
            // goes through even during the hold.
            if (wantLong != currentlyLong && (currentlyLong ? ranged : melee)) {
                return currentlyLong; // just switched: stay put against threshold flapping
            }
        }
        if (wantLong != currentlyLong) {
            // Every real switch restarts the hold.
            rangeHoldTicks = RANGE_SWITCH_HOLD_TICKS;
        }
        return wantLong;
    }

    /** The range wanted for this tick: the range-switch rules if enabled, else the distance preference. */
    private boolean desiredLongRange(NpcCombatSettings combat, boolean melee, boolean ranged, double distance,
            boolean currentlyLong) {
        NpcAttackRange forced = updateForcedRange(combat, distance);
        if (forced == NpcAttackRange.LONG) {
            // A forced long range without a ranged attack falls back to close range, and a forced
            // close range without melee falls back to long range.
            return ranged;
        }
        if (forced == NpcAttackRange.CLOSE) {
            return !melee;
        }
        double closeBelow = combat.distancePreference() * 0.5
                + (currentlyLong ? 0.0 : RANGE_SWITCH_MARGIN);
        // Example with preference 10 while currently close: closeBelow is 7, so 6.5 blocks stays
        // close and 7 goes long. A ranged-only NPC is always long, a melee-only NPC always close.
        return ranged && (!melee || !(distance < closeBelow));
    }

    private NpcAttackRange updateForcedRange(NpcCombatSettings combat, double distance) {
        NpcRangeSwitch rangeSwitch = combat.rangeSwitch();
        if (!rangeSwitch.enabled()) {
            forcedRange = null;
            return null;
        }
        // Rules that scan nearby entities are re-evaluated only every 10 ticks.
        if (rangeSwitch.scansNearbyEntities() && forcedRange != null
                && (entity.tickCount + entity.getId()) % 10 != 0) {
            // The cached outcome is reused between scans. Adding the entity id staggers the scans
            // so NPCs don't all count nearby entities on the same tick.
            return forcedRange;
        }
        forcedRange = resolveRange(rangeSwitch, distance);
        return forcedRange;
    }

    /** First matching rule in a switch's order decides the range; none matching = close-range. */
    private NpcAttackRange resolveRange(NpcRangeSwitch rangeSwitch, double distance) {
        for (NpcRangeRule rule : rangeSwitch.rules()) {
            if (ruleMatches(rule, distance)) {
                return rule.result();
            }
        }
        // Also reached when the rule list is empty.
        return NpcAttackRange.CLOSE;
    }

    private boolean ruleMatches(NpcRangeRule rule, double distance) {
        return switch (rule.metric()) {
            case OTHERWISE -> true;
            case SELF_HP -> rule.comparator().test(entity.getHealth(), rule.value());
            case TARGET_HP_PERCENT -> rule.comparator().test(
                    target.getMaxHealth() <= 0 ? 0 : target.getHealth() / target.getMaxHealth() * 100.0f,
                    rule.value());
            case DISTANCE -> rule.comparator().test((float) distance, rule.value());
            case ENEMIES_IN_RADIUS -> rule.comparator().test(countNearbyEnemies(rule.radius()), rule.value());
        };
    }

    private float countNearbyEnemies(int radius) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return 0;
        }
        NpcAllianceManager alliances = NpcAllianceManager.get(level.getServer());
        Set<String> mine = alliances.alliancesOf(entity);
        // Widened to double before squaring so a large radius cannot overflow int.
        double radiusSq = (double) radius * radius;
        AABB box = entity.getBoundingBox().inflate(radius);
        int count = 0;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != entity && other.isAlive())) {
            if (entity.distanceToSqr(candidate) <= radiusSq
                    && alliances.classify(mine, alliances.alliancesOf(candidate)) == NpcAlliance.Relation.ENEMY) {
                count++;
            }
        }
        return count;
    }

    /**
     * Close-range strike test: line of sight and distance on land; for a water mover, a level flank
     * within reach (see {@link #flanksTarget}).
     */
    private boolean inMeleeStrikePosition(NpcAttackSettings melee, double distance) {
        double reach = Math.max(MIN_MELEE_REACH, melee.range());
        return isWaterMover() ? flanksTarget(reach) : distance <= reach && entity.hasLineOfSight(target);
    }

    private void tickMelee(NpcAttackSettings melee, double distance) {
        double reach = Math.max(MIN_MELEE_REACH, melee.range());
        boolean water = isWaterMover();
        if (inMeleeStrikePosition(melee, distance)) {
            stopChase();
            faceTarget();
            if (meleeCooldownTicks <= 0) {
                // Example: 0.6 s gives 12 ticks; any interval under 0.05 s gives the 1-tick floor.
                int interval = Math.max(1, net.minecraft.util.Mth.ceil(melee.intervalSeconds() * 20));
                beginMeleeSwing(melee, interval);
                meleeCooldownTicks = interval;
            }
        } else {
            // Kinetic weapons (spears) are held ready while closing in.
            net.minecraft.world.item.component.KineticWeapon kinetic =
                    entity.getMainHandItem().get(net.minecraft.core.component.DataComponents.KINETIC_WEAPON);
            // Starts the draw only once, not every tick, so the ready sound plays at the start of
            // the approach.
            if (kinetic != null && !entity.isUsingItem()) {
                entity.beginDraw();
                kinetic.makeSound(entity);
            }
            // Still closing: chase throughout the approach, the interval only gates the strikes.
            if (--repathCooldownTicks <= 0) {
                Vec3 destination;
                if (water) {
                    Vec3 standoff = entity.navigation().waterCombatStandoff(target);
                    // No standoff found: head straight for the target.
                    destination = standoff != null ? standoff : target.position();
                } else {
                    destination = meleeApproachPoint(reach);
                }
                // The melee approach uses the navigator directly, without chaseMoveTo's home-area
                // check.
                entity.navigation().moveTo(destination, true, true);
                repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        }
    }

    /**
     * The land-melee chase point: inside the reach ring (0.7 × reach) on our side of the target,
     * shifted sideways by up to ±0.4 blocks so several chasers don't path to the same block. Falls
     * back to the target's position on a height difference or when the spot is not walkable ground.
     */
    private Vec3 meleeApproachPoint(double reach) {
        // Different heights: take the exact pathed route to the target.
        if (Math.abs(target.getY() - entity.getY()) > 0.5) {
            return target.position();
        }
        Vec3 fromTarget = entity.position().subtract(target.position());
        double horizontal = Math.sqrt(fromTarget.x * fromTarget.x + fromTarget.z * fromTarget.z);
        // Example: reach 3 puts the spot 2.1 blocks from the target on our side. The sidestep is
        // uniform in [-0.4, 0.4).
        Vec3 dir = horizontal > 0.001 ? new Vec3(fromTarget.x / horizontal, 0.0, fromTarget.z / horizontal)
                : new Vec3(1.0, 0.0, 0.0); // Perfectly stacked: any direction beats a div-by-zero.
        double sidestep = (entity.getRandom().nextDouble() - 0.5) * 0.8;
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x).scale(sidestep);
        Vec3 spot = target.position().add(dir.scale(reach * 0.7)).add(side);
        return isGroundAtTargetLevel(spot) ? spot : target.position();
    }

    /** A walkable foot spot at the target's level: no collision inside it, collision ground below. */
    private boolean isGroundAtTargetLevel(Vec3 spot) {
        // The 0.01 lift keeps feet standing exactly on a block edge inside the foot block rather
        // than the one below.
        BlockPos feet = BlockPos.containing(spot.x, target.getY() + 0.01, spot.z);
        net.minecraft.world.level.Level level = entity.level();
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty();
    }

    /** Water close combat: level with the target, horizontally between the minimum standoff and reach. */
    private boolean flanksTarget(double reach) {
        double dx = target.getX() - entity.getX();
        double dz = target.getZ() - entity.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < FLANK_MIN_HORIZONTAL_DISTANCE || horizontal > reach) {
            return false;
        }
        AABB mine = entity.getBoundingBox();
        AABB theirs = target.getBoundingBox();
        // Negative when the boxes overlap vertically, which always passes.
        double verticalGap = Math.max(theirs.minY - mine.maxY, mine.minY - theirs.maxY);
        return verticalGap <= FLANK_VERTICAL_SLACK;
    }

    private void tickRanged(NpcCombatSettings combat, double distance) {
        double preference = combat.distancePreference();
        boolean holdFire = false;
        // Example with preference 10: beyond 12 the NPC chases; between 5 and 8 it backs away; at
        // 5 or closer, or between 8 and 12, it holds and shoots. Inside half the preference it
        // stops retreating and fights.
        if (distance > preference + 2.0) {
            backAwayTicks = 0;
            if (--repathCooldownTicks <= 0) {
                chaseMoveTo(target.position());
                repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else if (distance > preference * 0.5 && distance < preference - 2.0) {
            // Too close: back away, holding fire for the first 40 ticks.
            backAwayTicks++;
            // Fire resumes after 40 consecutive ticks of backing away even if still too close.
            holdFire = backAwayTicks <= 40;
            if (--repathCooldownTicks <= 0) {
                Vec3 away = entity.position().subtract(target.position()).normalize();
                // Example: preference 10 at distance 6 aims 6 blocks further away.
                chaseMoveTo(entity.position().add(away.scale(preference - distance + 2.0)));
                repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else {
            // At preferred distance: hold position and shoot.
            backAwayTicks = 0;
            stopChase();
        }
        // Faces the target after the movement decision, so a stopped NPC aims at it.
        faceTarget();
        tickRangedFire(combat, distance, holdFire);
    }

    private void tickRangedFire(NpcCombatSettings combat, double distance, boolean holdFire) {
        if (entity.getMainHandItem().getItem() instanceof net.minecraft.world.item.CrossbowItem) {
            tickCrossbow(combat, distance, holdFire);
            return;
        }
        int drawTicks = drawDurationTicks(entity.getMainHandItem());
        // Anything other than a bow or crossbow counts as an instant throwable.
        if (drawTicks <= 0) {
            // Throwables (snowball, pearl): instant-use, one throw per cooldown.
            if (!holdFire && rangedCooldownTicks <= 0) {
                shoot(combat, distance);
                entity.swing(InteractionHand.MAIN_HAND, entity.getMainHandItem().getAttackAnimation(), true);
                rangedCooldownTicks = rangedIntervalTicks(combat);
            }
            return;
        }
        if (holdFire) {
            // Backing away mid-draw: let go instead of firing on the retreat.
            entity.releaseDraw();
            return;
        }
        // Hold mode: the interval is shorter than a draw, so the bow stays drawn between shots.
        boolean holdMode = rangedIntervalTicks(combat) < drawTicks;
        // Otherwise the draw starts only once the cooldown is within the draw time.
        if (holdMode || rangedCooldownTicks <= drawTicks) {
            entity.beginDraw();
        } else {
            entity.releaseDraw();
        }
        // A shot needs both the cooldown at 0 and a full draw.
        if (rangedCooldownTicks <= 0 && entity.getTicksUsingItem() >= drawTicks) {
            shoot(combat, distance);
            if (!holdMode) {
                entity.releaseDraw(); // Hold mode keeps drawing for the next automatic shot.
            }
            rangedCooldownTicks = rangedIntervalTicks(combat);
        }
    }

    /**
     * Crossbow: an unloaded crossbow charges for 20 ticks, then fires once the cooldown allows.
     * With an interval of 20 ticks or more it unloads after each shot and charges again.
     */
    private void tickCrossbow(NpcCombatSettings combat, double distance, boolean holdFire) {
        // Intervals under 20 ticks keep the crossbow loaded between shots.
        boolean holdMode = rangedIntervalTicks(combat) < 20;
        if (!entity.isCrossbowLoaded()) {
            // Charge for 20 ticks, then load the configured projectile.
            entity.beginDraw();
            if (entity.getTicksUsingItem() < 20) {
                return;
            }
            entity.releaseDraw();
            entity.setCrossbowLoaded(true, combat.projectile().itemId());
        }
        if (!holdFire && rangedCooldownTicks <= 0) {
            shoot(combat, distance);
            rangedCooldownTicks = rangedIntervalTicks(combat);
            if (!holdMode) {
                // The empty id marks the crossbow as unloaded, so the next tick charges again.
                entity.setCrossbowLoaded(false, "");
            }
        }
    }

    private int rangedIntervalTicks(NpcCombatSettings combat) {
        return Math.max(1, net.minecraft.util.Mth.ceil(combat.ranged().intervalSeconds() * 20));
    }

    /** Applies freshly edited intervals to the running cooldowns; only ever shortens them. */
    public void onCombatSettingsChanged(NpcCombatSettings combat) {
        // Example: 30 ticks left with a new 10-tick interval becomes 10; 5 ticks left stays 5.
        meleeCooldownTicks = Math.min(meleeCooldownTicks,
                Math.max(1, net.minecraft.util.Mth.ceil(combat.melee().intervalSeconds() * 20)));
        rangedCooldownTicks = Math.min(rangedCooldownTicks, rangedIntervalTicks(combat));
    }

    /** Draw time for holdable ranged weapons: charged vanilla bows take a full 20-tick draw. */
    private int drawDurationTicks(ItemStack weapon) {
        return weapon.getItem() instanceof net.minecraft.world.item.BowItem ? 20 : 0;
    }

    private void shoot(NpcCombatSettings combat, double distance) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        net.syredor.luna_npc.api.NpcAttackSettings ranged = combat.ranged();
        NpcProjectileSettings projectile = combat.projectile();
        // Configured accuracy (percent) at this distance.
        float accuracy = projectile.accuracyAt((float) distance) / 100.0f;
        // 100 % accuracy gives 0 spread, 75 % gives 5, 0 % gives 20.
        float inaccuracy = (1.0f - accuracy) * 20.0f; // vanilla spread; 0 = perfect aim
        ItemStack rangedWeapon = entity.rangedWeaponStack();
        // The weapon's real enchantments count only when the NPC's gear affects its stats.
        boolean realGear = entity.gearAffectsStats() && !rangedWeapon.isEmpty();
        int itemMultishot = realGear ? itemEnchantLevel(rangedWeapon, Enchantments.MULTISHOT, level) : 0;
        int itemPierce = realGear ? itemEnchantLevel(rangedWeapon, Enchantments.PIERCING, level) : 0;
        int shots = 1 + Math.max(ranged.enchantLevel("multishot"),
                itemMultishot > 0 ? itemMultishot + 1 : 0);
        int pierce = Math.max(ranged.enchantLevel("piercing"), itemPierce);
        // Example: 60 blocks per second is 3 blocks per tick.
        float speedPerTick = projectile.speedBps() / 20.0f;
        net.minecraft.world.item.ItemStack displayed = NpcEquipment.resolve(projectile.itemId());
        // No item or an arrow item flies as an arrow; anything else as a thrown item projectile.
        boolean arrowStyle = displayed.isEmpty() || displayed.getItem() instanceof net.minecraft.world.item.ArrowItem;
        for (int shot = 0; shot < shots; shot++) {
            Projectile bullet;
            if (arrowStyle) {
                NpcArrowEntity arrow = LunaNpcEntities.ARROW.create(level, EntitySpawnReason.TRIGGERED);
                // A failed spawn ends the volley; the far sound is then not played.
                if (arrow == null) {
                    return;
                }
                arrow.configure(ranged.damage(), projectile.homing(), projectile.curve(),
                        projectile.curveMaxDistance(), pierce, target, displayed, speedPerTick);
                bullet = arrow;
            } else {
                NpcProjectileEntity thrown = LunaNpcEntities.PROJECTILE.create(level, EntitySpawnReason.TRIGGERED);
                if (thrown == null) {
                    return;
                }
                thrown.setItem(displayed);
                thrown.configure(ranged.damage(), projectile.homing(), projectile.curve(),
                        projectile.curveMaxDistance(), pierce, target, speedPerTick);
                bullet = thrown;
            }
            bullet.setOwner(entity);
            bullet.setPos(entity.getX(), entity.getEyeY() - 0.1, entity.getZ());
            Vec3 direction = target.getBoundingBox().getCenter().subtract(bullet.position());
            if (shot > 0) {
                // Multishot spread: alternate sides, 6° wider per pair.
                float fan = (shot % 2 == 0 ? 1 : -1) * ((shot + 1) / 2) * 6.0f;
                direction = direction.yRot((float) Math.toRadians(fan));
            }
            bullet.shoot(direction.x, direction.y, direction.z, speedPerTick, inaccuracy);
            level.addFreshEntity(bullet);
        }
        ImpactEffects.playSoundAt(level, entity.position(), entity.combatFarSoundId());
    }

    /** Level of one enchantment on a real stack via the server registry (0 when absent). */
    private static int itemEnchantLevel(ItemStack stack, net.minecraft.resources.ResourceKey<Enchantment> key,
            ServerLevel level) {
        if (stack.isEmpty()) {
            return 0;
        }
        // An enchantment missing from the registry counts as level 0.
        return level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                .get(key)
                .map(holder -> net.minecraft.world.item.enchantment.EnchantmentHelper
                        .getItemEnchantmentLevel(holder, stack))
                .orElse(0);
    }

    /** Applies the configured ranged hit (with the attack's enchant levels added) to a struck entity. */
    public static void applyRangedHit(ServerLevel level, NpcEntity npc, net.minecraft.world.entity.projectile.Projectile projectile,
            LivingEntity target, float damage) {
        net.syredor.luna_npc.api.NpcAttackSettings ranged = npc.combatSettings().ranged();
        net.minecraft.world.item.ItemStack weapon = npc.rangedWeaponStack();
        // With difficulty scaling the vanilla mob projectile source is used, else the NPC's own.
        net.minecraft.world.damagesource.DamageSource source = npc.combatSettings().difficultyScaling()
                ? level.damageSources().mobProjectile(projectile, npc)
                : NpcDamageSources.npcProjectile(level, projectile, npc);
        if (applyHit(level, npc, target, ranged, weapon, source, damage)) {
            npc.onCombatDamageDealt(target);
        }
    }

    /** Advanced-mode ranged hit: plain damage plus the effects of the advanced profile's attack. */
    public static void applyAdvancedHit(ServerLevel level, NpcEntity npc,
            net.minecraft.world.entity.projectile.Projectile projectile, LivingEntity target, float damage,
            java.util.List<net.syredor.luna_npc.api.NpcAttackEffect> effects) {
        net.minecraft.world.damagesource.DamageSource source = NpcDamageSources.npcProjectile(level, projectile, npc);
        // Effects and the damage notification apply only if the hurt actually landed.
        if (target.hurtServer(level, source, damage)) {
            applyAttackEffects(level, npc, target, effects);
            npc.onCombatDamageDealt(target);
        }
    }

    /**
     * Applies enchant-like effects (fire, knockback) and timed mob effects to a struck target.
     */
    public static void applyAttackEffects(ServerLevel level, NpcEntity npc, LivingEntity target,
            java.util.List<net.syredor.luna_npc.api.NpcAttackEffect> effects) {
        for (net.syredor.luna_npc.api.NpcAttackEffect effect : effects) {
            if (effect.isEnchantLike()) {
                // Amplifier 0 is strength 1. Fire then lasts 80 ticks and knockback pushes 0.5
                // horizontally and 0.1 up per strength.
                int strength = effect.amplifier() + 1;
                switch (effect.effectId()) {
                    case "fire_aspect", "flame" -> target.igniteForTicks(80 * strength);
                    case "knockback", "punch" -> {
                        Vec3 direction = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ())
                                .normalize();
                        target.push(direction.x * 0.5 * strength, 0.1, direction.z * 0.5 * strength);
                        // Marks the velocity for syncing so clients see the push.
                        target.syncVelocity = true;
                    }
                    default -> {
                    }
                }
                continue;
            }
            if (effect.durationSeconds() <= 0) {
                continue;
            }
            // Unparsable or unregistered effect ids are skipped silently.
            net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(effect.effectId());
            if (parsed == null) {
                continue;
            }
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                    .getOptional(parsed)
                    .map(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                    .ifPresent(holder -> target.addEffect(
                            new net.minecraft.world.effect.MobEffectInstance(holder,
                                    net.minecraft.util.Mth.ceil(effect.durationSeconds() * 20),
                                    effect.amplifier()), npc));
        }
    }

    /** Spear charge bonus captured at the start of the current swing. */
    private float pendingChargeBonus;

    /**
     * Spear charge damage: closing speed (blocks per second) × the kinetic weapon's damage
     * multiplier, floored, while the spear is held ready and gear affects stats. Moving away never
     * gives a negative bonus.
     */
    private float spearChargeBonus() {
        net.minecraft.world.item.component.KineticWeapon kinetic =
                entity.getMainHandItem().get(net.minecraft.core.component.DataComponents.KINETIC_WEAPON);
        if (kinetic == null || !entity.isUsingItem() || !entity.gearAffectsStats()) {
            return 0;
        }
        Vec3 toTarget = target.position().subtract(entity.position()).normalize();
        // Known speeds are per tick; ×20 turns them into blocks per second along the line to the
        // target. Example: closing at 6 blocks per second with a multiplier of 1.5 floors to 9.
        double closing = entity.getKnownSpeed().subtract(target.getKnownSpeed()).scale(20d).dot(toTarget);
        return net.minecraft.util.Mth.floor(Math.max(0, closing) * kinetic.damageMultiplier());
    }

    /**
     * The hit moment's sound: a charged spear plays its own hit sound; otherwise a piercing weapon
     * plays its hit sound.
     */
    private void playSpearHitSound(ServerLevel level, net.minecraft.world.item.ItemStack weapon) {
        net.minecraft.world.item.component.KineticWeapon kinetic =
                weapon.get(net.minecraft.core.component.DataComponents.KINETIC_WEAPON);
        // The spear's own hit sound needs a positive charge bonus captured at the swing.
        if (pendingChargeBonus > 0 && kinetic != null && kinetic.hitSound().isPresent()) {
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    kinetic.hitSound().get(), entity.getSoundSource(), 1, 1);
            return;
        }
        net.minecraft.world.item.component.PiercingWeapon piercing =
                weapon.get(net.minecraft.core.component.DataComponents.PIERCING_WEAPON);
        if (piercing != null) {
            piercing.makeHitSound(target);
        }
    }

    /**
     * Starts a close-combat swing: kinetic weapons release their charge, the swing sounds play now,
     * and the hit itself resolves a few ticks later at the swing's strike point.
     */
    private void beginMeleeSwing(NpcAttackSettings melee, int intervalTicks) {
        // Read before releaseDraw below, because spearChargeBonus returns 0 once the NPC is no
        // longer using the item. Reversing these two steps would silently drop every spear charge
        // bonus.
        pendingChargeBonus = spearChargeBonus(); // Closing speed read now, at the jab.
        ItemStack weapon = entity.getMainHandItem();
        if (weapon.has(net.minecraft.core.component.DataComponents.KINETIC_WEAPON)) {
            entity.releaseDraw(); // The jab releases the held charge.
        }
        net.minecraft.world.item.component.PiercingWeapon piercing =
                weapon.get(net.minecraft.core.component.DataComponents.PIERCING_WEAPON);
        if (piercing != null) {
            piercing.makeSound(entity);
        }
        entity.swing(InteractionHand.MAIN_HAND, weapon.getAttackAnimation(), true);
        if (entity.level() instanceof ServerLevel level) {
            ImpactEffects.playSoundAt(level, entity.position(), entity.combatCloseSoundId());
        }
        pendingMelee = melee;
        // The hit lands at the strike point: 3 ticks in, or half the interval when that is shorter.
        pendingMeleeTicks = Math.min(MELEE_SWING_PEAK_TICKS, intervalTicks / 2);
        if (pendingMeleeTicks <= 0) {
            resolveMeleeSwing();
        }
    }

    /** Ticks from the start of a swing to its strike point, at most. */
    private static final int MELEE_SWING_PEAK_TICKS = 3;

    /**
     * The pending state is cleared before any check, so an aborted swing is never retried.
     */
    private void resolveMeleeSwing() {
        net.syredor.luna_npc.api.NpcAttackSettings melee = pendingMelee;
        pendingMelee = null;
        pendingMeleeTicks = -1;
        if (melee == null || target == null || target.isRemoved() || target.isDeadOrDying()
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        double reach = Math.max(MIN_MELEE_REACH, melee.range());
        // Same strike test as at the swing's start, with half a block of slack on land.
        boolean inReach = isWaterMover() ? flanksTarget(reach)
                : entity.distanceTo(target) <= reach + 0.5 && entity.hasLineOfSight(target);
        if (!inReach) {
            return;
        }
        ItemStack weapon = entity.getMainHandItem();
        net.minecraft.world.damagesource.DamageSource source = entity.combatSettings().difficultyScaling()
                ? level.damageSources().mobAttack(entity)
                : NpcDamageSources.npcAttack(level, entity);
        if (applyHit(level, entity, target, melee, weapon, source, melee.damage() + pendingChargeBonus)) {
            // Reset directly here as well as through notifyDamageDealt, so melee hits keep the
            // fight alive.
            ticksSinceDamage = 0;
            lastLandedHitTick = entity.tickCount;
            playSpearHitSound(level, weapon);
            ImpactEffects.trigger(level, target.getBoundingBox().getCenter(), melee.impact(),
                    entity.closeImpactSoundId());
        }
    }

    /** Applies the attack's base damage plus real gear (when allowed) and all enchant knobs. */
    private static boolean applyHit(ServerLevel level, NpcEntity npc, LivingEntity target,
            NpcAttackSettings attack, ItemStack weapon, net.minecraft.world.damagesource.DamageSource source,
            float damage) {
        boolean realGear = npc.gearAffectsStats() && !weapon.isEmpty();
        if (realGear) {
            // The wielded weapon's real stats and enchantments add to the hit.
            damage += weaponAttackDamage(weapon);
            damage = net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDamage(level, weapon, target,
                    source, damage);
        }
        int damageLevels = attack.enchantLevel("sharpness") + attack.enchantLevel("power");
        if (damageLevels > 0) {
            // Sharpness and power levels are summed. Example: 3 levels add 2.0.
            damage += 0.5f * damageLevels + 0.5f; // Vanilla Sharpness: 0.5 per level + 0.5.
        }
        // Fast attacks would otherwise lose hits to the target's invulnerability time.
        if (attack.intervalSeconds() * 20f < 10f) {
            target.setInvulnerableTime(0);
        }
        // A refused hit applies no knockback, fire or effects.
        if (!target.hurtServer(level, source, damage)) {
            return false;
        }
        int knockbackLevels = attack.enchantLevel("knockback") + attack.enchantLevel("punch");
        if (knockbackLevels > 0) {
            Vec3 direction = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ()).normalize();
            target.push(direction.x * 0.5 * knockbackLevels, 0.1, direction.z * 0.5 * knockbackLevels);
            target.syncVelocity = true;
        }
        int fireLevels = attack.enchantLevel("fire_aspect") + attack.enchantLevel("flame");
        if (fireLevels > 0) {
            target.igniteForTicks(80 * fireLevels); // Fire Aspect: 4 s per level.
        }
        for (net.syredor.luna_npc.api.NpcAttackEffect effect : attack.effects()) {
            if (effect.isEnchantLike() || effect.durationSeconds() <= 0) {
                continue;
            }
            net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(effect.effectId());
            if (parsed == null) {
                continue;
            }
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                    .getOptional(parsed)
                    .map(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                    .ifPresent(holder -> target.addEffect(
                            new net.minecraft.world.effect.MobEffectInstance(holder,
                                    net.minecraft.util.Mth.ceil(effect.durationSeconds() * 20),
                                    effect.amplifier()), npc));
        }
        // Item post-attack enchantment effects run only with real gear.
        if (realGear) {
            net.minecraft.world.item.enchantment.EnchantmentHelper.doPostAttackEffectsWithItemSource(
                    level, target, source, weapon);
        }
        return true;
    }

    /** The weapon's real ATTACK_DAMAGE additions (plus the base 1), or 0 when it has none. */
    private static float weaponAttackDamage(ItemStack weapon) {
        net.minecraft.world.item.component.ItemAttributeModifiers modifiers =
                weapon.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return 0f;
        }
        float modifierTotal = 0f;
        for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            // Only additive ATTACK_DAMAGE modifiers count; multiplicative ones are ignored.
            // Example: +6 gives 7.
            if (entry.attribute().value() == net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE.value()
                    && entry.modifier().operation()
                    == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
                modifierTotal += (float) entry.modifier().amount();
            }
        }
        // A total of 0 or less adds nothing, so negative modifiers never lower the damage.
        return modifierTotal > 0f ? modifierTotal + 1.0f : 0f;
    }


    /** Halts any in-progress pathfinding and forces a repath on the next combat tick. */
    private void stopChase() {
        if (entity.navigation().isNavigating()) {
            entity.navigation().stop();
        }
        // The next pre-decrement yields -1, so the very next movement order goes out at once.
        repathCooldownTicks = 0;
    }

    /** Chase destination gate: destinations outside the home area are refused unless leaving is allowed. */
    private boolean chaseMoveTo(Vec3 destination) {
        // Refused destinations leave the NPC standing; the caller still resets its repath
        // cooldown.
        if (!entity.leaveAreaInCombatAllowed() && !entity.isInHomeArea(BlockPos.containing(destination))) {
            return false;
        }
        return entity.navigation().moveTo(destination, true, true);
    }

    /**
     * Unlike engage(null), this also releases the draw, cancels a pending swing and leaves
     * ticksSinceDamage as it was.
     */
    private void clearTarget() {
        LivingEntity previous = target;
        target = null;
        entity.releaseDraw();
        forcedRange = null;
        pendingMelee = null;
        pendingMeleeTicks = -1;
        targetOutOfReachTicks = 0;
        entity.showAttackRange(NpcAttackRange.CLOSE);
        if (previous != null) {
            LunaNpcEvents.fireTargetChanged(entity, previous, null);
        }
        // No target left: stop scripted navigation.
        if (entity.navigation().isScripted()) {
            entity.navigation().stop();
        }
    }

    private void faceTarget() {
        // Facing is skipped while navigating, so a moving NPC can strike or shoot without turning.
        if (entity.navigation().isNavigating()) {
            return; // The navigator is steering the body; don't fight its yaw choices.
        }
        double dx = target.getX() - entity.getX();
        double dz = target.getZ() - entity.getZ();
        // Converts the atan2 angle to yaw where 0 faces +Z. Example: a target due +Z gives 90 - 90
        // = 0.
        float desiredYaw = (float) (net.minecraft.util.Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        entity.setYRot(desiredYaw);
        entity.setYBodyRot(desiredYaw);
        entity.setYHeadRot(desiredYaw);
    }
}
