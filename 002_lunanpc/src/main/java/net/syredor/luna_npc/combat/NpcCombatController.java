package net.syredor.luna_npc.combat;

import com.mojang.logging.LogUtils;

import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcAttackSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcProjectileSettings;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcArrowEntity;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Drives an entity's combat: target acquisition (using the alliance system and host armament) and per-tick
 * melee/ranged attacks steered by the per-NPC {@link NpcCombatSettings}.
 */
public class NpcCombatController {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Also the period at which a range switch that scans nearby entities is re-evaluated.
     */
    private static final int REPATH_INTERVAL_TICKS = 10;
    private static final double MIN_MELEE_REACH = 0.5;
    private static final float BASE_ENCHANT_BONUS = 0.5F;
    /** Base attack damage added to a weapon's own attack-damage modifiers. */
    private static final float PLAYER_BASE_ATTACK_DAMAGE = 1.0F;
    /** Band around the ranged distance preference inside which the npc holds its ground rather than chase/strafe. */
    private static final float DISTANCE_BAND = 2.0F;
    /** Inaccuracy applied to a shot at 0 % accuracy. */
    private static final float MAX_SPREAD_DEGREES = 20.0F;
    /** Delay (ticks) between starting a melee swing and landing its hit, capped at half the attack interval. */
    private static final int MELEE_SWING_PEAK_TICKS = 3;
    /** Ticks a ranged fighter holds fire while backing away from a too-close target. */
    private static final int BACK_AWAY_GRACE_TICKS = 40;
    /** Cap on remembered gave-up targets (see {@link #gaveUp}) so the map can never grow without bound. */
    private static final int MAX_GIVE_UP_MEMORY = 16;
    /** How long (ticks) a recent attacker stays a candidate for fight-back retaliation. */
    private static final int RECENT_ATTACKER_MEMORY_TICKS = 20 * 10;
    /** Cap on remembered recent attackers; pruned by age, cleared wholesale if it still overflows. */
    private static final int MAX_RECENT_ATTACKERS = 8;
    /** The current target stays locked until it has been out of attack range this many ticks; a new candidate must then beat its score by {@link #TARGET_SWITCH_MARGIN}. */
    private static final int TARGET_LOCK_TICKS = 20 * 2;
    /**
     * Measured in score points, on the same scale as the SCORE_* constants.
     */
    private static final int TARGET_SWITCH_MARGIN = 20;
    /** Utility-scoring components (higher = more attractive target). */
    private static final double SCORE_BASE = 10.0;
    private static final double SCORE_PROXIMITY = 1.0;
    private static final double SCORE_LINE_OF_SIGHT = 6.0;
    private static final double SCORE_ATTACKER = 100.0;
    /**
     * 0.4 points per tick of recency: a hit on the current tick adds up to 200 * 0.4 = 80 on top
     * of SCORE_ATTACKER.
     */
    private static final double SCORE_ATTACKER_RECENCY = 40.0 / 100.0;
    /** Bonus for joining a fight on the side of a mate already fighting (team coordination). */
    private static final double SCORE_DEFEND_MATE = 40.0;
    /** Water melee: minimum horizontal distance between the body centres for a strike. */
    private static final double FLANK_MIN_HORIZONTAL_DISTANCE = 0.9;
    /** Water melee: largest vertical gap between the bounding boxes that still allows a strike. */
    private static final double FLANK_VERTICAL_SLACK = 0.5;
    /** Extra depth tolerance beyond the navigator's hold band before a water mover's target counts as out of depth. */
    private static final double KEEP_ENGAGED_DEPTH_MARGIN = 1.0;
    /** Ticks a water mover keeps a target that sits outside that band before giving it up. */
    private static final int OUT_OF_DEPTH_GRACE_TICKS = 20;

    private final NpcEntity entity;
    /** The server-tick combat state machine (see {@link net.syredor.luna_npc.combat.advanced.AdvancedCombatEngine});
     *  ticked instead of the legacy branch whenever {@link NpcCombatSettings#combatMode()} is {@code ADVANCED}. */
    private final net.syredor.luna_npc.combat.advanced.AdvancedCombatEngine advancedEngine;

    /** The entity being fought against. */
    private LivingEntity target;
    private int meleeCooldownTicks;
    private int rangedCooldownTicks;
    private int repathCooldownTicks;
    private int backAwayTicks;

    /**
     * Ticks since the npc last damaged its current target; drives giveUpSeconds.
     */
    private int ticksSinceDamage;
    /** Consecutive ticks the current target has sat outside every enabled attack range. */
    private int targetOutOfReachTicks;
    /** Consecutive ticks a water mover's target has sat outside the depth hold band. */
    private int outOfDepthBandTicks;
    /**
     * -1 = no swing pending; a positive value counts down to the hit.
     */
    private int pendingMeleeTicks = -1;
    private NpcAttackSettings pendingMelee;

    /** Forced attack range when the range switch decided explicitly; {@code null} = mode decides. */
    private NpcAttackRange forcedRange;

    /** Targets given up on (no damage dealt for too long); {@code true} = lost from sight since, so seeing it again forgives it. */
    private final java.util.Map<java.util.UUID, Boolean> gaveUp = new java.util.HashMap<>();

    /** Recent attackers → game tick of the hit, for fight-back target scoring (bounded + pruned by age). */
    private final java.util.Map<java.util.UUID, Integer> recentAttackers = new java.util.HashMap<>();

    /** What the npc flees from, and the remaining flee time. */
    private net.minecraft.world.entity.LivingEntity fleeFrom;
    private int fleeTicks;
    private int fleeDistance;

    public NpcCombatController(final NpcEntity entity) {
        this.entity = entity;
        this.advancedEngine = new net.syredor.luna_npc.combat.advanced.AdvancedCombatEngine(entity, this);
    }

    /** The server-tick state machine; {@link #tick()} drives it in advanced mode. */
    public net.syredor.luna_npc.combat.advanced.AdvancedCombatEngine advancedEngine() {
        return this.advancedEngine;
    }

    // ---------------------------------------------------------------- flee / fight_back

    /**
     * Called when the npc is hit by {@code attacker}: damage from a protected ally is not a reason to flee or
     * fight back; otherwise the npc either flees or remembers the attacker and engages it.
     */
    public void onAttacked(final net.minecraft.world.entity.LivingEntity attacker) {
        if (attacker == this.entity) {
            return;
        }
        // a new hit forgives an earlier give-up
        this.gaveUp.remove(attacker.getUUID());
        final boolean protectedAlly = this.isProtectedAlly(attacker);
        final net.syredor.luna_npc.api.NpcReactionSettings reaction = this.entity.traitsSettings().reaction();
        if (net.syredor.luna_npc.LunaNpcConfig.combatDebug()
                && this.entity.level() instanceof net.minecraft.server.level.ServerLevel debugLevel) {
            final net.syredor.luna_npc.api.NpcCombatSettings combat = this.entity.combatSettings();
            LOGGER.info("[combat] {} (luna {}) hit by {} — relation={} reaction={} protectedAlly={} armed={} canEngage={} target={}",
                    this.entity.getName().getString(), this.entity.lunaId(), attacker.getName().getString(),
                    net.syredor.luna_npc.alliance.NpcAllianceManager.get(debugLevel.getServer())
                            .classify(this.entity, attacker),
                    reaction.mode(), protectedAlly,
                    combat.melee().enabled() || combat.ranged().enabled(),
                    this.canEngage(attacker),
                    this.target != null ? this.target.getName().getString() : "none");
        }
        // The debug line is still logged for protected allies; only the reaction is skipped.
        if (protectedAlly) {
            return;
        }
        if (reaction.flees()) {
            this.startFleeing(attacker, reaction.fleeSeconds(), reaction.fleeDistance());
        } else {
            this.rememberRecentAttacker(attacker);
            this.engageIfArmed(attacker);
        }
    }

    // ------------------------------------------------------------------ provocation + utility scoring

    /**
     * Records a retaliation candidate; bounded by {@link #MAX_RECENT_ATTACKERS} (pruned by age, cleared
     * wholesale as a last resort) so hit-spam by many entities cannot grow the map without limit.
     */
    private void rememberRecentAttacker(final net.minecraft.world.entity.LivingEntity attacker) {
        // Pruning runs only when the map is full and the attacker is new. A repeat hit from a
        // known attacker just refreshes its tick.
        if (this.recentAttackers.size() >= MAX_RECENT_ATTACKERS
                && !this.recentAttackers.containsKey(attacker.getUUID())) {
            this.pruneRecentAttackers();
            if (this.recentAttackers.size() >= MAX_RECENT_ATTACKERS) {
                this.recentAttackers.clear();
            }
        }
        this.recentAttackers.put(attacker.getUUID(), this.entity.tickCount);
    }

    private void pruneRecentAttackers() {
        // Removing through the values view drops the whole entry. An entry exactly
        // RECENT_ATTACKER_MEMORY_TICKS old is kept.
        this.recentAttackers.values().removeIf(tick -> this.entity.tickCount - tick > RECENT_ATTACKER_MEMORY_TICKS);
    }

    /**
     * Whether {@code other} is off-limits as a target: a MATE always is, and so is anyone sharing an alliance
     * with the npc in which friendly fire is not allowed.
     */
    private boolean isProtectedAlly(final net.minecraft.world.entity.LivingEntity other) {
        if (!(this.entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return false;
        }
        final net.syredor.luna_npc.alliance.NpcAllianceManager alliances =
                net.syredor.luna_npc.alliance.NpcAllianceManager.get(level.getServer());
        // A MATE is protected regardless of the friendly-fire setting; the alliance loop below is
        // reached only for other relations.
        if (alliances.classify(this.entity, other) == net.syredor.luna_npc.api.NpcAlliance.Relation.MATE) {
            return true;
        }
        final java.util.Set<String> mine = alliances.alliancesOf(this.entity);
        final boolean friendlyFire = this.entity.combatSettings().friendlyFire();
        for (final String shared : alliances.alliancesOf(other)) {
            // One shared alliance that disallows friendly fire is enough to protect; the npc's own
            // friendlyFire setting is passed in for that decision.
            if (mine.contains(shared) && !alliances.friendlyFireAllowed(shared, friendlyFire)) {
                return true;
            }
        }
        return false;
    }

    /** fight_back: engage immediately — but never interrupt a fight against a target that is still within attack range. */
    private void engageIfArmed(final net.minecraft.world.entity.LivingEntity attacker) {
        final net.syredor.luna_npc.api.NpcCombatSettings combat = this.entity.combatSettings();
        // Parsed as (neither combat type enabled) or the attacker cannot be engaged.
        if (!combat.melee().enabled() && !combat.ranged().enabled() || !this.canEngage(attacker)) {
            return;
        }
        // A different attacker is ignored while the current target is alive and has been out of
        // reach for fewer than TARGET_LOCK_TICKS ticks. Re-engaging the same attacker is a no-op
        // in engage.
        if (this.target != null && this.target != attacker && this.target.isAlive() && !this.target.isRemoved()
                && this.targetOutOfReachTicks < TARGET_LOCK_TICKS) {
            return;
        }
        this.engage(attacker);
    }

    /**
     * Whether {@code candidate} may be targeted: in a reachable medium, not an ignored player, inside a water
     * mover's depth hold band, and inside the home area unless combat may leave it.
     */
    private boolean canEngage(final net.minecraft.world.entity.LivingEntity candidate) {
        if (!this.inReachableMedium(candidate) || isIgnoredPlayer(candidate)) {
            return false;
        }
        // Acquiring uses a margin of 0.0 while keeping a target uses KEEP_ENGAGED_DEPTH_MARGIN.
        // This gap means a target near the band edge is not dropped and re-acquired on alternate
        // ticks.
        if (this.isWaterMover() && !this.entity.navigation().depthWithinHoldBand(candidate.getY(), 0.0)) {
            return false;
        }
        return this.entity.leaveAreaInCombatAllowed() || this.entity.isInHomeArea(candidate.blockPosition());
    }

    private boolean inReachableMedium(final net.minecraft.world.entity.LivingEntity candidate) {
        return !this.isWaterMover() || candidate.isInWater();
    }

    /**
     * Players in creative or spectator mode are never valid targets.
     */
    public static boolean isIgnoredPlayer(final net.minecraft.world.entity.LivingEntity candidate) {
        return candidate instanceof net.minecraft.world.entity.player.Player player
                && (player.isCreative() || player.isSpectator());
    }

    // ------------------------------------------------------------------ attack range

    /**
     * Whether the current target is within an enabled attack range: ranged within the aggro range (and in
     * sight when required), or melee within reach (flanking for water movers).
     */
    private boolean isTargetInAttackRange(final NpcCombatSettings combat, final double distance) {
        // The ranged check reuses the aggro range with a floor of 1 block, so a ranged fighter
        // counts any target it may still hold as in range, unless line of sight is required and
        // missing.
        if (combat.ranged().enabled() && distance <= Math.max(1.0F, combat.aggroRange())
                && (!combat.requireLineOfSight() || this.entity.hasLineOfSight(this.target))) {
            return true;
        }
        if (combat.melee().enabled()) {
            final double reach = Math.max(MIN_MELEE_REACH, combat.melee().range());
            // The 0.5 slack matches the re-check in resolveMeleeSwing. tickMelee starts a swing
            // only within the plain reach.
            return this.isWaterMover() ? this.flanksTarget(reach) : distance <= reach + 0.5;
        }
        return false;
    }

    /**
     * Water melee reach: the target must be horizontally between {@link #FLANK_MIN_HORIZONTAL_DISTANCE} and
     * {@code reach} away, with the bounding boxes vertically no more than {@link #FLANK_VERTICAL_SLACK} apart.
     */
    private boolean flanksTarget(final double reach) {
        final double dx = this.target.getX() - this.entity.getX();
        final double dz = this.target.getZ() - this.entity.getZ();
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < FLANK_MIN_HORIZONTAL_DISTANCE || horizontal > reach) {
            return false;
        }
        final net.minecraft.world.phys.AABB mine = this.entity.getBoundingBox();
        final net.minecraft.world.phys.AABB theirs = this.target.getBoundingBox();
        // The gap is negative when the boxes overlap vertically. Example: boxes spanning 0–1 and
        // 1.4–2.4 are 0.4 apart and still allowed; at 1.6–2.6 they are 0.6 apart and refused.
        final double verticalGap = Math.max(theirs.minY - mine.maxY, mine.minY - theirs.maxY);
        return verticalGap <= FLANK_VERTICAL_SLACK;
    }

    // ------------------------------------------------------------------ flee

    public void startFleeing(final net.minecraft.world.entity.LivingEntity from, final int seconds, final int distance) {
        this.fleeFrom = from;
        // Zero or negative seconds still flee for 1 second. Example: 3 seconds gives 60 ticks.
        this.fleeTicks = Math.max(1, seconds) * 20;
        this.fleeDistance = distance;
        this.target = null;
        this.stopChase();
    }

    public boolean isFleeing() {
        return this.fleeTicks > 0;
    }

    /** Runs one flee tick; returns {@code true} while fleeing (the rest of the combat tick then stays out of the way). */
    private boolean tickFlee() {
        if (this.fleeTicks <= 0) {
            return false;
        }
        // Fleeing ends at once when its source is gone, dying or in another level, and the normal
        // combat tick resumes on this same tick.
        if (this.fleeFrom == null || this.fleeFrom.isRemoved() || this.fleeFrom.isDeadOrDying()
                || this.fleeFrom.level() != this.entity.level()) {
            this.fleeTicks = 0;
            this.fleeFrom = null;
            return false;
        }
        this.fleeTicks--;
        this.target = null; // never attack while fleeing
        final double distance = this.entity.distanceTo(this.fleeFrom);
        if (distance < this.fleeDistance) {
            // This shares repathCooldownTicks with the chase logic, so a repath scheduled before
            // fleeing carries over.
            if (--this.repathCooldownTicks <= 0) {
                final Vec3 away = this.entity.position().subtract(this.fleeFrom.position()).normalize();
                // Example: a flee distance of 16 at distance 10 aims 16 - 10 + 4 = 10 blocks
                // directly away.
                this.entity.navigation().moveTo(this.entity.position().add(away.scale(this.fleeDistance - distance + 4.0)), true, true);
                this.repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else {
            this.stopChase();
        }
        return true;
    }

    public void acquireTarget(final NpcAllianceManager alliances) {
        final net.syredor.luna_npc.api.NpcCombatSettings combat = this.entity.combatSettings();
        final net.syredor.luna_npc.api.NpcReactionSettings reaction = this.entity.traitsSettings().reaction();
        this.pruneRecentAttackers();
        // Skip the world scan when no reaction could produce a target: fight_back alone needs a
        // remembered attacker.
        final boolean mayScan = reaction.huntsEnemies() || reaction.defendsMates()
                || reaction.fightsBack() && !this.recentAttackers.isEmpty();
        // Parsed as (no melee and no ranged) or not mayScan or not a server level; any of these
        // ends the scan.
        if (!combat.melee().enabled() && !combat.ranged().enabled() || !mayScan
                || !(this.entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return; // without any combat type the npc stands by — no provocation catching
        }
        // Keep the current target while it has recently been within attack range.
        if (this.target != null && this.targetOutOfReachTicks < TARGET_LOCK_TICKS) {
            return;
        }
        final double range = Math.max(1.0, combat.aggroRange());
        final double rangeSq = range * range;
        final java.util.Set<String> myAlliances = alliances.alliancesOf(this.entity);

        net.minecraft.world.entity.LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double currentScore = Double.NEGATIVE_INFINITY;
        // given-up targets seen within range during this scan
        final java.util.Set<java.util.UUID> grudgesInRange = new java.util.HashSet<>();
        final net.minecraft.world.phys.AABB box = this.entity.getBoundingBox().inflate(range);
        for (final net.minecraft.world.entity.LivingEntity candidate : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box,
                other -> other != this.entity && other.isAlive())) {
            // the squared distance is computed once and reused for scoring
            final double distSq = this.entity.distanceToSqr(candidate);
            // The entity query returns a cube around the npc; this check trims it to a sphere of
            // the aggro range.
            if (distSq > rangeSq) {
                continue;
            }
            // given-up targets are skipped; only their sight state is updated
            if (this.gaveUp.containsKey(candidate.getUUID())) {
                grudgesInRange.add(candidate.getUUID());
                this.updateGaveUpSight(candidate);
                continue;
            }
            final net.syredor.luna_npc.api.NpcAlliance.Relation relation = alliances.classify(myAlliances, alliances.alliancesOf(candidate));
            // A MATE never counts as a recent attacker, even if it has hit the npc.
            final boolean recentAttacker = relation != net.syredor.luna_npc.api.NpcAlliance.Relation.MATE
                    && this.recentAttackers.containsKey(candidate.getUUID());
            if (reaction.huntsEnemies() && relation == net.syredor.luna_npc.api.NpcAlliance.Relation.ENEMY && this.canEngage(candidate)
                    || reaction.fightsBack() && recentAttacker && this.canEngage(candidate)) {
                final double score = scoreTarget(candidate, distSq, range, recentAttacker);
                if (candidate == this.target) {
                    // When the current target is not found in this scan, currentScore stays
                    // negative infinity, so any best candidate replaces it without needing the
                    // switch margin.
                    currentScore = Math.max(currentScore, score); // lock compares against the current target, wherever it ranks
                }
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            // defend mates (team coordination): an attacker of a nearby ally is re-used as a target
            if (reaction.defendsMates() && relation == net.syredor.luna_npc.api.NpcAlliance.Relation.MATE) {
                final net.minecraft.world.entity.LivingEntity attacker = candidate.getLastHurtByMob();
                if (attacker != null && attacker != this.entity && attacker.isAlive()
                        && !this.gaveUp.containsKey(attacker.getUUID()) && this.entity.distanceToSqr(attacker) <= rangeSq
                        && alliances.classify(myAlliances, alliances.alliancesOf(attacker)) == net.syredor.luna_npc.api.NpcAlliance.Relation.ENEMY
                        && this.canEngage(attacker)) {
                    // The defend-mate bonus stacks on the normal score, so an enemy hitting a mate
                    // outranks the same enemy hitting no one.
                    final double score = scoreTarget(attacker, this.entity.distanceToSqr(attacker), range,
                            this.recentAttackers.containsKey(attacker.getUUID())) + SCORE_DEFEND_MATE;
                    if (attacker == this.target) {
                        currentScore = Math.max(currentScore, score);
                    }
                    if (score > bestScore) {
                        best = attacker;
                        bestScore = score;
                    }
                }
            }
        }
        // Given-up targets not seen within range during this scan count as lost from sight,
        // so they are forgiven once they are seen again.
        for (final java.util.Map.Entry<java.util.UUID, Boolean> grudge : this.gaveUp.entrySet()) {
            if (!grudgesInRange.contains(grudge.getKey())) {
                grudge.setValue(Boolean.TRUE);
            }
        }
        if (best != null) {
            if (this.target == null) {
                this.engage(best);
            } else if (best != this.target && bestScore > currentScore + TARGET_SWITCH_MARGIN) {
                this.engage(best); // decisive switch — marginal wobble keeps current lock
            }
        }
    }

    /** Utility score (higher = more attractive), see the SCORE_* constants. */
    private double scoreTarget(final net.minecraft.world.entity.LivingEntity candidate, final double distSq,
                               final double range, final boolean recentAttacker) {
        final double distance = Math.sqrt(distSq); // caller passes the already-evaluated squared distance
        // Example: range 16 and distance 4 give 10 + 12 = 22 points, and a candidate at the edge
        // of range keeps only the base 10.
        double score = SCORE_BASE + Math.max(0.0, range - distance) * SCORE_PROXIMITY;
        if (recentAttacker) {
            final Integer hitTick = this.recentAttackers.get(candidate.getUUID());
            final int age = hitTick != null ? this.entity.tickCount - hitTick : RECENT_ATTACKER_MEMORY_TICKS;
            // Example: a hit on this tick adds 100 + 200 * 0.4 = 180 points; one 100 ticks old
            // adds 100 + 40; one at the memory limit adds only the flat 100.
            score += SCORE_ATTACKER + Math.max(0, RECENT_ATTACKER_MEMORY_TICKS - age) * SCORE_ATTACKER_RECENCY;
        }
        if (this.entity.hasLineOfSight(candidate)) {
            score += SCORE_LINE_OF_SIGHT;
        }
        return score;
    }

    /** Enters combat against {@code newTarget} (fires the switch event and resets the give-up clock). */
    public void engage(final net.minecraft.world.entity.LivingEntity newTarget) {
        // Engaging the current target again changes nothing. A pending melee swing is kept, and
        // resolveMeleeSwing hits whatever the target is when it lands.
        if (this.target != newTarget) {
            final net.minecraft.world.entity.LivingEntity previous = this.target;
            this.target = newTarget;
            this.ticksSinceDamage = 0;
            this.targetOutOfReachTicks = 0;
            this.outOfDepthBandTicks = 0;
            this.forcedRange = null;
            this.stopChase();
            net.syredor.luna_npc.api.LunaNpcEvents.fireTargetChanged(this.entity, previous, newTarget);
        }
    }

    /** Drops the current target without adding it to the give-up set. */
    public void disengage() {
        // Unlike clearTarget, this leaves pendingMelee and the forced range display untouched,
        // though engage resets forcedRange.
        this.engage(null);
    }

    public net.minecraft.world.entity.LivingEntity target() {
        return this.target;
    }

    public boolean isFighting() {
        return this.target != null;
    }

    /**
     * A player target that is no longer the instance registered in the server's player list (e.g. after
     * disconnecting) is a stale reference.
     */
    private boolean isStalePlayerReference(final net.minecraft.world.entity.LivingEntity candidate) {
        return candidate instanceof net.minecraft.world.entity.player.Player
                && this.entity.level() instanceof net.minecraft.server.level.ServerLevel level
                && level.getServer().getPlayerList().getPlayer(candidate.getUUID()) != candidate;
    }

    /**
     * Called when the npc damages {@code victim}; a hit on the current target resets the give-up clock.
     */
    public void notifyDamageDealt(final net.minecraft.world.entity.LivingEntity victim) {
        if (victim == this.target) {
            this.ticksSinceDamage = 0;
        }
    }

    /** Remembers {@code victim} as a target that could not be attacked productively. */
    private void rememberGaveUp(final net.minecraft.world.entity.LivingEntity victim) {
        if (victim == null) {
            return;
        }
        // At the cap the whole map is cleared rather than evicting one entry, so all earlier
        // grudges are forgiven at once.
        if (this.gaveUp.size() >= MAX_GIVE_UP_MEMORY) {
            this.gaveUp.clear(); // bounded memory
        }
        // FALSE means the target has not yet been lost from sight since the give-up.
        this.gaveUp.put(victim.getUUID(), Boolean.FALSE);
    }

    /** Re-sights a given-up target: hidden → marked as lost from sight; visible again after that → forgiven. */
    private void updateGaveUpSight(final net.minecraft.world.entity.LivingEntity candidate) {
        final boolean visible = this.entity.hasLineOfSight(candidate);
        if (!visible) {
            // Losing sight marks the entry TRUE; only a later sighting while TRUE removes it, so a
            // target must vanish and reappear to be forgiven.
            this.gaveUp.put(candidate.getUUID(), Boolean.TRUE);
        } else if (Boolean.TRUE.equals(this.gaveUp.get(candidate.getUUID()))) {
            this.gaveUp.remove(candidate.getUUID());
        }
    }

    public void tick() {
        // Advanced mode is checked first each tick, so flee, give-up and attack-range logic here
        // never run in that mode.
        if (this.entity.combatSettings().combatMode() == net.syredor.luna_npc.api.NpcCombatMode.ADVANCED) {
            // Advanced combat owns movement and attacks through its state machine: the legacy
            // flee/chase/strike logic of the branch below stays untouched and inert.
            this.advancedEngine.tick();
            return;
        }
        if (this.tickFlee()) {
            return;
        }
        if (this.target == null) {
            return;
        }
        final net.syredor.luna_npc.api.NpcCombatSettings combat = this.entity.combatSettings();
        final boolean melee = combat.melee().enabled();
        final boolean ranged = combat.ranged().enabled();
        // Clearing happens before the cooldowns tick, so a dropped target costs no cooldown time.
        // This check covers disabled combat, a dead or removed target, a change of level, leaving
        // aggro range, the wrong medium, creative or spectator players, and disconnected players.
        if (!melee && !ranged || this.target.isRemoved() || this.target.isDeadOrDying() || this.target.level() != this.entity.level()
                || this.entity.distanceTo(this.target) > Math.max(1.0F, combat.aggroRange())
                || !this.inReachableMedium(this.target) || isIgnoredPlayer(this.target)
                || this.isStalePlayerReference(this.target)) {
            this.clearTarget();
            return;
        }
        // water movers give up a target that stays outside the depth hold band for too long
        if (this.isWaterMover()) {
            if (this.entity.navigation().depthWithinHoldBand(this.target.getY(), KEEP_ENGAGED_DEPTH_MARGIN)) {
                this.outOfDepthBandTicks = 0;
            } else if (++this.outOfDepthBandTicks > OUT_OF_DEPTH_GRACE_TICKS) {
                this.clearTarget();
                return;
            }
        }
        // Both the npc and its target must be inside the home area; leaving it with either one
        // drops the target.
        if (!this.entity.leaveAreaInCombatAllowed()
                && (!this.entity.isInHomeArea(this.entity.blockPosition())
                || !this.entity.isInHomeArea(this.target.blockPosition()))) {
            this.clearTarget();
            return;
        }
        // gave-up: no damage dealt for too long → drop the target and remember it
        this.ticksSinceDamage++;
        // A give-up time of 0 or less turns giving up off. Example: 5 seconds gives up after 100
        // ticks without a hit on the target.
        if (combat.giveUpSeconds() > 0 && this.ticksSinceDamage >= combat.giveUpSeconds() * 20) {
            this.rememberGaveUp(this.target);
            this.clearTarget();
            return;
        }

        if (this.meleeCooldownTicks > 0) {
            this.meleeCooldownTicks--;
        }
        // pendingMeleeTicks is -1 when no swing is pending. The swing resolves on the tick its
        // counter reaches 0, after the melee cooldown has already been decremented.
        if (this.pendingMeleeTicks > 0 && --this.pendingMeleeTicks == 0) {
            this.resolveMeleeSwing();
        }
        if (this.rangedCooldownTicks > 0) {
            this.rangedCooldownTicks--;
        }

        // While the target is hidden, the attack-range count below is not advanced, so the target
        // lock does not run down during this branch.
        if (combat.requireLineOfSight() && !this.entity.hasLineOfSight(this.target)) {
            this.entity.releaseDraw(); // never dry-fire a held bow at a target the mover cannot see
            this.faceTarget();
            if (--this.repathCooldownTicks <= 0) {
                this.chaseMoveTo(this.target.position());
                this.repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
            return;
        }

        final double distance = this.entity.distanceTo(this.target);
        // Ticks out of attack range release the target lock, so another target may be picked.
        if (this.isTargetInAttackRange(combat, distance)) {
            this.targetOutOfReachTicks = 0;
        } else {
            this.targetOutOfReachTicks++;
        }
        if (this.fightAtLongRange(combat, melee, ranged, distance)) {
            this.entity.showAttackRange(net.syredor.luna_npc.api.NpcAttackRange.LONG);
            this.tickRanged(combat, distance);
        } else {
            this.entity.showAttackRange(net.syredor.luna_npc.api.NpcAttackRange.CLOSE);
            this.tickMelee(combat.melee(), distance);
        }
    }

    /**
     * Decides between ranged and melee engagement: forced by the range switch when it decided explicitly,
     * otherwise ranged-only entities always shoot and mixed entities shoot unless closer than half the
     * distance preference.
     */
    private boolean fightAtLongRange(final net.syredor.luna_npc.api.NpcCombatSettings combat, final boolean melee,
                                     final boolean ranged, final double distance) {
        final net.syredor.luna_npc.api.NpcAttackRange forced = this.updateForcedRange(combat, distance);
        if (forced == net.syredor.luna_npc.api.NpcAttackRange.LONG) {
            return ranged; // an entity without ranged cannot honor a LONG switch
        }
        if (forced == net.syredor.luna_npc.api.NpcAttackRange.CLOSE) {
            return !melee; // an entity without melee cannot honor a CLOSE switch
        }
        // unforced: ranged-only entities always shoot; mixed entities shoot from half the preference onward
        return ranged && (!melee || !(distance < combat.distancePreference() * 0.5));
    }

    /**
     * Evaluates the range-switch program and returns the forced attack range — or {@code null} when the
     * switch is disabled. With nearby-entity scans the result is cached and re-evaluated every 10 ticks
     * (plus at engage time).
     */
    private net.syredor.luna_npc.api.NpcAttackRange updateForcedRange(final net.syredor.luna_npc.api.NpcCombatSettings combat,
                                                                       final double distance) {
        final net.syredor.luna_npc.api.NpcRangeSwitch rangeSwitch = combat.rangeSwitch();
        if (!rangeSwitch.enabled()) {
            this.forcedRange = null;
            return null;
        }
        if (rangeSwitch.scansNearbyEntities() && this.forcedRange != null
                && (this.entity.tickCount + this.entity.getId()) % REPATH_INTERVAL_TICKS != 0) {
            return this.forcedRange; // cached; entity-scan decisions refresh every 10 ticks, staggered per entity id
        }
        this.forcedRange = this.resolveRange(rangeSwitch, distance);
        return this.forcedRange;
    }

    private net.syredor.luna_npc.api.NpcAttackRange resolveRange(final net.syredor.luna_npc.api.NpcRangeSwitch rangeSwitch, final double distance) {
        for (final net.syredor.luna_npc.api.NpcRangeRule rule : rangeSwitch.rules()) {
            if (this.ruleMatches(rule, distance)) {
                return rule.result();
            }
        }
        // With no matching rule the fighter is forced to CLOSE, which fightAtLongRange turns into
        // ranged only for entities without melee.
        return net.syredor.luna_npc.api.NpcAttackRange.CLOSE; // no rule matched
    }

    private boolean ruleMatches(final net.syredor.luna_npc.api.NpcRangeRule rule, final double distance) {
        return switch (rule.metric()) {
            case OTHERWISE -> true;
            case DISTANCE -> rule.comparator().test((float) distance, rule.value());
            case SELF_HP -> rule.comparator().test(this.entity.getHealth(), rule.value());
            case TARGET_HP_PERCENT -> {
                final float maxHealth = this.target.getMaxHealth();
                // A max health of zero or less counts as 0 % rather than dividing by zero.
                final float percent = maxHealth <= 0.0F ? 0.0F : this.target.getHealth() / maxHealth * 100.0F;
                yield rule.comparator().test(percent, rule.value());
            }
            case ENEMIES_IN_RADIUS -> rule.comparator().test(this.countNearbyEnemies(rule.radius()), rule.value());
        };
    }

    /** Enemy-sided living entities within {@code radius} of the fighter (alliance relation ENEMY). */
    private float countNearbyEnemies(final int radius) {
        if (!(this.entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return 0.0F;
        }
        final net.syredor.luna_npc.alliance.NpcAllianceManager alliances =
                net.syredor.luna_npc.alliance.NpcAllianceManager.get(level.getServer());
        final java.util.Set<String> mine = alliances.alliancesOf(this.entity);
        // Casting before multiplying keeps the square in double arithmetic for large radii.
        final double radiusSq = (double) radius * radius;
        int count = 0;
        final net.minecraft.world.phys.AABB box = this.entity.getBoundingBox().inflate(radius);
        for (final net.minecraft.world.entity.LivingEntity candidate : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box,
                other -> other != this.entity && other.isAlive())) {
            // Same cube-to-sphere trim as in acquireTarget, against the rule's radius.
            if (this.entity.distanceToSqr(candidate) > radiusSq) {
                continue;
            }
            if (alliances.classify(mine, alliances.alliancesOf(candidate)) == net.syredor.luna_npc.api.NpcAlliance.Relation.ENEMY) {
                count++;
            }
        }
        return (float) count;
    }

    private void tickMelee(final NpcAttackSettings melee, final double distance) {
        final double reach = Math.max(MIN_MELEE_REACH, melee.range());
        final boolean water = this.isWaterMover();
        // Water: the target must be flanked (see flanksTarget); land: plain distance within reach.
        final boolean inStrikePosition = water ? this.flanksTarget(reach) : distance <= reach;
        if (inStrikePosition) {
            this.stopChase();
            this.faceTarget();
            if (this.meleeCooldownTicks <= 0) {
                // Example: 0.5 s gives 10 ticks, and 0 s is lifted to 1 tick so the cooldown
                // always advances.
                final int interval = Math.max(1, Mth.ceil(melee.intervalSeconds() * 20.0F));
                this.beginMeleeSwing(melee, interval);
                this.meleeCooldownTicks = interval;
            }
        } else if (--this.repathCooldownTicks <= 0) {
            final Vec3 destination;
            if (water) {
                // move to the navigator's water standoff point beside the target, or straight at it
                final Vec3 standoff = this.entity.navigation().waterCombatStandoff(this.target);
                destination = standoff != null ? standoff : this.target.position();
            } else {
                destination = this.meleeApproachPoint(reach);
            }
            this.entity.navigation().moveTo(destination, true, true);
            this.repathCooldownTicks = REPATH_INTERVAL_TICKS;
        }
    }

    /**
     * Horizontal approach spot for land movers: 70 % of the reach short of the target, with a random sidestep
     * perpendicular to the approach line so several chasers spread out around the target.
     */
    private Vec3 meleeApproachPoint(final double reach) {
        final Vec3 fromTarget = this.entity.position().subtract(this.target.position());
        final double horizontal = Math.sqrt(fromTarget.x * fromTarget.x + fromTarget.z * fromTarget.z);
        // The 1.0E-3 guard avoids dividing by a near-zero horizontal distance.
        final Vec3 dir = horizontal > 1.0E-3
                ? new Vec3(fromTarget.x / horizontal, 0.0, fromTarget.z / horizontal)
                : new Vec3(1.0, 0.0, 0.0); // directly on top of the target: any heading works
        // The sidestep is random within ±0.4 blocks and is drawn again on every repath.
        final double sidestep = (this.entity.getRandom().nextDouble() - 0.5) * 0.8;
        final Vec3 side = new Vec3(-dir.z, 0.0, dir.x).scale(sidestep);
        // Example: a reach of 2 puts the spot 1.4 blocks from the target, inside the plain reach
        // that tickMelee tests.
        return this.target.position().add(dir.scale(reach * 0.7)).add(side);
    }

    private void tickRanged(final NpcCombatSettings combat, final double distance) {
        final double preference = combat.distancePreference();
        boolean holdFire = false;
        // Bands for a preference of 10: beyond 12 the fighter chases; between 5 and 8 it backs
        // away; at 5 or closer, and from 8 to 12, it stands and stops pathing.
        if (distance > preference + DISTANCE_BAND) {
            this.backAwayTicks = 0;
            if (--this.repathCooldownTicks <= 0) {
                this.chaseMoveTo(this.target.position());
                this.repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else if (distance > preference * 0.5 && distance < preference - DISTANCE_BAND) {
            // Too close: retreat toward the preference band, holding fire during a short grace window;
            // after it the fighter shoots even while still backing away.
            holdFire = ++this.backAwayTicks <= BACK_AWAY_GRACE_TICKS;
            if (--this.repathCooldownTicks <= 0) {
                final Vec3 away = this.entity.position().subtract(this.target.position()).normalize();
                // Example: a preference of 10 at distance 6 aims 10 - 6 + 2 = 6 blocks further
                // away, which overshoots into the hold band.
                this.chaseMoveTo(this.entity.position().add(away.scale(preference - distance + DISTANCE_BAND)));
                this.repathCooldownTicks = REPATH_INTERVAL_TICKS;
            }
        } else {
            this.backAwayTicks = 0;
            this.stopChase();
        }
        this.faceTarget();
        this.tickRangedFire(combat, distance, holdFire);
    }

    /**
     * Bows and crossbows are drawn for {@link #drawDurationTicks} before a shot leaves. When the interval is
     * shorter than a full draw the weapon stays drawn between shots; otherwise the draw is released after each
     * shot and started again once the cooldown is within a full draw. Other held items shoot instantly with
     * a swing.
     */
    private void tickRangedFire(final NpcCombatSettings combat, final double distance, final boolean holdFire) {
        final int drawTicks = this.drawDurationTicks(this.entity.getMainHandItem());
        if (drawTicks <= 0) {
            if (!holdFire && this.rangedCooldownTicks <= 0) {
                this.shoot(combat, distance);
                this.entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                this.rangedCooldownTicks = this.rangedIntervalTicks(combat);
            }
            return;
        }
        if (holdFire) {
            this.entity.releaseDraw(); // no drawing while holding fire
            return;
        }
        // Example: a 0.5 s interval is 10 ticks, below the 20-tick draw, so the bow stays drawn. A
        // 2 s interval is 40 ticks, so drawing starts once the cooldown is down to 20.
        final boolean holdMode = this.rangedIntervalTicks(combat) < drawTicks; // interval below a full draw: stand drawn
        if (holdMode || this.rangedCooldownTicks <= drawTicks) {
            this.entity.beginDraw(); // the cooldown ends within a full draw
        } else {
            this.entity.releaseDraw(); // too early to start drawing
        }
        // A shot needs both the cooldown to have run out and a full draw held; whichever finishes
        // later decides when the arrow leaves.
        if (this.rangedCooldownTicks <= 0 && this.entity.getTicksUsingItem() >= drawTicks) {
            this.shoot(combat, distance);
            if (!holdMode) {
                this.entity.releaseDraw(); // the next shot needs a fresh full draw
            }
            this.rangedCooldownTicks = this.rangedIntervalTicks(combat);
        }
    }

    private int rangedIntervalTicks(final NpcCombatSettings combat) {
        return Math.max(1, Mth.ceil(combat.ranged().intervalSeconds() * 20.0F));
    }

    /** Bow/crossbow: 20 ticks = the vanilla full draw; every other held item shoots instantly. */
    private int drawDurationTicks(final ItemStack weapon) {
        if (weapon.getItem() instanceof net.minecraft.world.item.BowItem
                || weapon.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
            return 20;
        }
        return 0;
    }

    /**
     * Fires the configured projectile at the target: an arrow when no item or an arrow item is configured
     * ({@link NpcProjectileSettings#itemId()}), otherwise a thrown projectile carrying that item. Homing,
     * curve, speed and accuracy come from the projectile settings; multishot shots fan out around the aim
     * direction.
     */
    private void shoot(final NpcCombatSettings combat, final double distance) {
        if (!(this.entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        final NpcAttackSettings ranged = combat.ranged();
        final NpcProjectileSettings projectile = combat.projectile();
        final float accuracy = projectile.accuracyAt((float) distance) / 100.0F;
        // Example: 75 % accuracy gives (1 - 0.75) * 20 = 5 degrees of spread.
        final float inaccuracy = (1.0F - accuracy) * MAX_SPREAD_DEGREES; // 0 % -> 20, 100 % -> perfectly straight
        final net.minecraft.world.item.ItemStack rangedWeapon = this.entity.rangedWeaponStack();
        final boolean realGear = this.entity.gearAffectsStats() && !rangedWeapon.isEmpty();
        final int itemMultishot = realGear
                ? itemEnchantLevel(rangedWeapon, net.minecraft.world.item.enchantment.Enchantments.MULTISHOT, level) : 0;
        final int itemPierce = realGear
                ? itemEnchantLevel(rangedWeapon, net.minecraft.world.item.enchantment.Enchantments.PIERCING, level) : 0;
        // The larger of the settings' level and the weapon's enchantment wins; a multishot weapon adds
        // its level plus one extra shots.
        final int shots = 1 + Math.max(ranged.enchantLevel("multishot"), itemMultishot > 0 ? itemMultishot + 1 : 0);
        final int pierce = Math.max(ranged.enchantLevel("piercing"), itemPierce);
        // Blocks per second divided by 20 ticks: 40 bps moves 2 blocks per tick.
        final float speedPerTick = projectile.speedBps() / 20.0F;
        final net.minecraft.world.item.ItemStack displayed =
                net.syredor.luna_npc.npc.NpcEquipment.resolve(projectile.itemId());
        // An empty item or an arrow item uses the arrow entity; any other item is thrown and shown
        // as that item.
        final boolean arrowStyle = displayed.isEmpty() || displayed.getItem() instanceof ArrowItem;
        for (int shot = 0; shot < shots; shot++) {
            final net.minecraft.world.entity.projectile.Projectile bullet;
            if (arrowStyle) {
                final NpcArrowEntity arrow = LunaNpcEntities.ARROW.create(level, EntitySpawnReason.TRIGGERED);
                // A failed create ends the whole volley, skipping the remaining shots and the
                // sound.
                if (arrow == null) {
                    return;
                }
                arrow.configure(ranged.damage(), projectile.homing(),
                        projectile.curve(), projectile.curveMaxDistance(), pierce, this.target, displayed, speedPerTick);
                bullet = arrow;
            } else {
                final net.syredor.luna_npc.entity.NpcProjectileEntity thrown =
                        LunaNpcEntities.PROJECTILE.create(level, EntitySpawnReason.TRIGGERED);
                if (thrown == null) {
                    return;
                }
                thrown.setItem(displayed);
                thrown.configure(ranged.damage(), projectile.homing(), projectile.curve(),
                        projectile.curveMaxDistance(), pierce, this.target, speedPerTick);
                bullet = thrown;
            }
            bullet.setOwner(this.entity);
            // Spawned 0.1 below eye height, then aimed at the centre of the target's box, not at
            // its feet.
            bullet.setPos(this.entity.getX(), this.entity.getEyeY() - 0.1, this.entity.getZ());
            final Vec3 center = this.target.getBoundingBox().getCenter();
            Vec3 direction = center.subtract(bullet.position());
            if (shot > 0) {
                // multishot fan: alternating left/right, growing angles
                final float fan = ((shot % 2 == 0) ? 1 : -1) * ((shot + 1) / 2) * 6.0F;
                direction = direction.yRot((float) Math.toRadians(fan));
            }
            bullet.shoot(direction.x, direction.y, direction.z, speedPerTick, inaccuracy);
            level.addFreshEntity(bullet);
        }
        // The sound plays once per volley, not once per projectile.
        ImpactEffects.playSoundAt(level, this.entity.position(), this.entity.combatFarSoundId());
    }

    private static int itemEnchantLevel(final net.minecraft.world.item.ItemStack stack,
                                        final net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key,
                                        final net.minecraft.server.level.ServerLevel level) {
        if (stack.isEmpty()) {
            return 0;
        }
        return level.registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                .get(key)
                .map(holder -> net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(holder, stack))
                .orElse(0);
    }

    // ------------------------------------------------------------------ hit resolution (shared)

    /**
     * Applies a projectile hit from an NPC shot through {@link #applyHit} and reports the damage dealt.
     */
    public static void applyRangedHit(final net.minecraft.server.level.ServerLevel level,
                                      final NpcEntity npc, final net.minecraft.world.entity.projectile.Projectile projectile,
                                      final net.minecraft.world.entity.LivingEntity target, final float damage) {
        final NpcAttackSettings ranged = npc.combatSettings().ranged();
        final net.minecraft.world.item.ItemStack weapon = npc.rangedWeaponStack();
        // difficulty-scaling NPCs use the vanilla mob projectile source, all others the custom NPC source
        final net.minecraft.world.damagesource.DamageSource source =
                npc.combatSettings().difficultyScaling()
                        ? level.damageSources().mobProjectile(projectile, npc)
                        : NpcDamageSources.npcProjectile(level, projectile, npc);
        // A ranged hit takes its enchant levels and effects from the ranged settings and its gear
        // bonus from the ranged weapon stack, not the main hand.
        if (applyHit(level, npc, target, ranged, weapon, source, damage)) {
            npc.onCombatDamageDealt(target);
        }
    }

    /**
     * Advanced-combat projectile hit: the custom NPC projectile source, then the given attack effects;
     * no enchant or gear bonuses.
     */
    public static void applyAdvancedHit(final net.minecraft.server.level.ServerLevel level,
                                        final NpcEntity npc, final net.minecraft.world.entity.projectile.Projectile projectile,
                                        final net.minecraft.world.entity.LivingEntity target, final float damage,
                                        final java.util.List<NpcAttackEffect> effects) {
        final net.minecraft.world.damagesource.DamageSource source =
                NpcDamageSources.npcProjectile(level, projectile, npc);
        // Effects and the damage report apply only when hurtServer accepts the hit.
        if (target.hurtServer(level, source, damage)) {
            applyAttackEffects(level, npc, target, effects);
            npc.onCombatDamageDealt(target);
        }
    }

    /**
     * Applies attack effects: enchant-like entries (flame/fire aspect ignite, knockback/punch push) scale with
     * amplifier + 1, everything else becomes a timed mob effect with the npc recorded as its source.
     */
    public static void applyAttackEffects(final net.minecraft.server.level.ServerLevel level, final NpcEntity npc,
                                          final net.minecraft.world.entity.LivingEntity target,
                                          final java.util.List<NpcAttackEffect> effects) {
        for (final NpcAttackEffect effect : effects) {
            if (effect.isEnchantLike()) {
                // Example: amplifier 0 gives strength 1, which means 80 ticks of fire or a 0.5
                // horizontal push; amplifier 2 triples both.
                final int strength = effect.amplifier() + 1;
                switch (effect.effectId()) {
                    case "flame", "fire_aspect" -> target.igniteForTicks(80 * strength);
                    case "knockback", "punch" -> {
                        final Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ()).normalize();
                        target.push(direction.x * 0.5 * strength, 0.1, direction.z * 0.5 * strength);
                        target.hurtMarked = true;
                    }
                    default -> {
                        // unknown enchant-like id: ignored like any other unmapped effect id
                    }
                }
                continue;
            }
            if (effect.durationSeconds() <= 0.0F) {
                continue;
            }
            final net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(effect.effectId());
            if (parsed == null) {
                continue;
            }
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getOptional(parsed)
                    .map(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                    .ifPresent(holder -> target.addEffect(new net.minecraft.world.effect.MobEffectInstance(holder,
                            net.minecraft.util.Mth.ceil(effect.durationSeconds() * 20.0F), effect.amplifier()), npc));
        }
    }

    // ------------------------------------------------------------------ melee

    /**
     * Starts the melee swing and schedules its damage {@link #MELEE_SWING_PEAK_TICKS} later, capped at half
     * the interval; when that leaves no delay the hit lands right away.
     */
    private void beginMeleeSwing(final NpcAttackSettings melee, final int intervalTicks) {
        this.entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        if (this.entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
            ImpactEffects.playSoundAt(level, this.entity.position(), this.entity.combatCloseSoundId());
        }
        this.pendingMelee = melee;
        // Example: an interval of 4 ticks gives min(3, 2) = 2 ticks of delay, and an interval of 1
        // tick gives 0, so the hit resolves at once.
        this.pendingMeleeTicks = Math.min(MELEE_SWING_PEAK_TICKS, intervalTicks / 2);
        if (this.pendingMeleeTicks <= 0) {
            this.resolveMeleeSwing(); // interval too short for a delay: strike with the swing itself
        }
    }

    /** Lands the pending swing's damage if the target is still alive and in reach. */
    private void resolveMeleeSwing() {
        final NpcAttackSettings melee = this.pendingMelee;
        this.pendingMelee = null;
        // The pending state is cleared before the checks, so an aborted swing never fires later.
        this.pendingMeleeTicks = -1;
        if (melee == null || this.target == null || this.target.isRemoved() || this.target.isDeadOrDying()
                || !(this.entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        // range re-check after the delay: a sidestepping target must not be hit from outside the reach
        final double reach = Math.max(MIN_MELEE_REACH, melee.range());
        final boolean inReach = this.isWaterMover() ? this.flanksTarget(reach) : this.entity.distanceTo(this.target) <= reach + 0.5;
        if (!inReach) {
            return;
        }
        final net.minecraft.world.item.ItemStack weapon = this.entity.getMainHandItem();
        // difficulty-scaling NPCs use the vanilla mob attack source, all others the custom NPC source
        final net.minecraft.world.damagesource.DamageSource source =
                this.entity.combatSettings().difficultyScaling()
                        ? level.damageSources().mobAttack(this.entity)
                        : NpcDamageSources.npcAttack(level, this.entity);
        if (applyHit(level, this.entity, this.target, melee, weapon, source, melee.damage())) {
            // The give-up clock is reset here directly, on top of any report through
            // notifyDamageDealt.
            this.ticksSinceDamage = 0;
            ImpactEffects.trigger(level, this.target.getBoundingBox().getCenter(), melee.impact(),
                    this.entity.closeImpactSoundId());
        }
    }

    /**
     * Shared hit formula for ranged and melee:
     *
     * <ol>
     *   <li>with real gear: the weapon's attack damage is added and {@link EnchantmentHelper#modifyDamage}
     *       applies its damage enchantments,</li>
     *   <li>the settings' sharpness/power levels add 0.5 per level plus 0.5,</li>
     *   <li>the damage is dealt; on a hit the settings' knockback/punch and fire aspect/flame levels apply,
     *       then the settings' timed attack effects, then (with real gear) the weapon's post-attack
     *       enchantment effects.</li>
     * </ol>
     */
    private static boolean applyHit(final net.minecraft.server.level.ServerLevel level, final NpcEntity npc,
                                    final net.minecraft.world.entity.LivingEntity target, final NpcAttackSettings attack,
                                    final net.minecraft.world.item.ItemStack weapon,
                                    final net.minecraft.world.damagesource.DamageSource source, final float damage) {
        final boolean realGear = npc.gearAffectsStats() && !weapon.isEmpty();
        float dealt = damage;
        if (realGear) {
            dealt += weaponAttackDamage(weapon);
            // The weapon's damage is added first so that its damage enchantments scale the
            // combined value.
            dealt = EnchantmentHelper.modifyDamage(level, weapon, target, source, dealt);
        }
        // settings enchant levels: +0.5 per level plus 0.5
        final int damageLevels = attack.enchantLevel("sharpness") + attack.enchantLevel("power");
        if (damageLevels > 0) {
            // Example: sharpness 2 gives 0.5 * 2 + 0.5 = 1.5 extra damage. Sharpness and power
            // levels are summed.
            dealt += BASE_ENCHANT_BONUS * damageLevels + BASE_ENCHANT_BONUS;
        }
        // A rejected hit, such as a blocked or invulnerable target, skips every on-hit effect and
        // returns false.
        if (!target.hurtServer(level, source, dealt)) {
            return false;
        }
        // knockback + fire from the settings' enchant levels
        final int knockbackLevels = attack.enchantLevel("knockback") + attack.enchantLevel("punch");
        if (knockbackLevels > 0) {
            final Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ()).normalize();
            target.push(direction.x * 0.5 * knockbackLevels, 0.1, direction.z * 0.5 * knockbackLevels);
            target.hurtMarked = true;
        }
        final int fireLevels = attack.enchantLevel("fire_aspect") + attack.enchantLevel("flame");
        if (fireLevels > 0) {
            // 80 ticks (4 s) of fire per summed fire aspect and flame level.
            target.igniteForTicks(80 * fireLevels);
        }
        // Settings-defined timed attack effects.
        for (final net.syredor.luna_npc.api.NpcAttackEffect effect : attack.effects()) {
            if (effect.isEnchantLike() || effect.durationSeconds() <= 0.0F) {
                continue; // enchant-like ids are covered by the enchant levels above; zero duration is a no-op
            }
            final net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(effect.effectId());
            if (parsed == null) {
                continue;
            }
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getOptional(parsed)
                    .map(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                    .ifPresent(holder -> target.addEffect(new net.minecraft.world.effect.MobEffectInstance(holder,
                            net.minecraft.util.Mth.ceil(effect.durationSeconds() * 20.0F), effect.amplifier()), npc));
        }
        if (realGear) {
            EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
        }
        return true;
    }

    /**
     * The weapon's own attack damage: the sum of its ADD_VALUE attack-damage modifiers plus the base attack
     * damage, or 0 when it has none.
     */
    private static float weaponAttackDamage(final net.minecraft.world.item.ItemStack weapon) {
        final net.minecraft.world.item.component.ItemAttributeModifiers modifiers =
                weapon.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return 0.0F;
        }
        float modifierTotal = 0.0F;
        for (final net.minecraft.world.item.component.ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            // Only flat ADD_VALUE attack-damage modifiers count; multiplied modifiers are ignored.
            if (entry.attribute().value() == net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE.value()
                    && entry.modifier().operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
                modifierTotal += (float) entry.modifier().amount();
            }
        }
        // Example: a +6 modifier gives 7 damage; a weapon without positive modifiers adds nothing,
        // not even the base 1.
        return modifierTotal > 0.0F ? modifierTotal + (float) PLAYER_BASE_ATTACK_DAMAGE : 0.0F;
    }

    // ------------------------------------------------------------------ locomotion helpers

    /** Whether the npc uses water movement. */
    private boolean isWaterMover() {
        // Only the exact string "water" selects water movement; every other value counts as a land
        // mover.
        return "water".equals(this.entity.movementSettings().movementType());
    }

    /** Stops combat pathing and allows an immediate repath. */
    private void stopChase() {
        if (this.entity.navigation().isNavigating()) {
            this.entity.navigation().stop();
        }
        // Zero makes the next pre-decrement fall to -1 or below, so the next movement call repaths
        // at once.
        this.repathCooldownTicks = 0; // repath at the next chance
    }

    /** Chase/strafe repath: refuses destinations outside the home area unless combat may leave it. */
    private boolean chaseMoveTo(final Vec3 destination) {
        // BlockPos.containing floors the point to the block that holds it before the home-area
        // test.
        if (!this.entity.leaveAreaInCombatAllowed() && !this.entity.isInHomeArea(BlockPos.containing(destination))) {
            return false;
        }
        return this.entity.navigation().moveTo(destination, true, true);
    }

    private void clearTarget() {
        final net.minecraft.world.entity.LivingEntity previous = this.target;
        this.target = null;
        this.forcedRange = null;
        this.pendingMelee = null;
        this.pendingMeleeTicks = -1;
        this.targetOutOfReachTicks = 0;
        // Resets the shown range to CLOSE whenever the target is cleared.
        this.entity.showAttackRange(net.syredor.luna_npc.api.NpcAttackRange.CLOSE);
        if (previous != null) {
            net.syredor.luna_npc.api.LunaNpcEvents.fireTargetChanged(this.entity, previous, null);
        }
        // Only scripted navigation is stopped; other navigation is left running.
        if (this.entity.navigation().isScripted()) {
            this.entity.navigation().stop();
        }
    }

    private void faceTarget() {
        final double dx = this.target.getX() - this.entity.getX();
        final double dz = this.target.getZ() - this.entity.getZ();
        // Converts the atan2 angle into the game's yaw, where 0 faces +Z. A target due south (dx
        // 0, dz 1) gives 90 - 90 = 0.
        final float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        this.entity.setYRot(desiredYaw);
        this.entity.setYBodyRot(desiredYaw);
        this.entity.setYHeadRot(desiredYaw);
    }
}
