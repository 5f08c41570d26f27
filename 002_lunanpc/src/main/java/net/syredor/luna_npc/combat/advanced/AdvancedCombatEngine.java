/*
 * Runs one NPC's scripted combat each server tick: it keeps the engaged, hostile and player lists,
 * picks and checks a primary target, and fires the configured rules whose trigger and conditions
 * match. Rule actions run at once or are queued with a tick delay, and hazards, telegraphs, timers
 * and temporary buffs count down in a fixed order inside tick(). The controller's damage hooks and
 * the tick's own steps set one-tick event flags. triggerFires reads those flags, and
 * clearTickEvents resets them at the end of the same tick. Package-private accessors and mutators
 * let the action executor and value evaluator read and change this per-NPC state.
 */
package net.syredor.luna_npc.combat.advanced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-NPC runtime for the Advanced Combat System.
 *
 * <p>Bound to an {@link NpcCombatController}. Every server tick it: refreshes the engagement set and the primary target,
 * evaluates the dispatch rules, runs scheduled (delayed) actions, ticks AoE hazards/telegraphs, ticks shields /
 * invulnerability / enrage / timers, prunes dead summons, and rotates the NPC toward its target (unless a scripted
 * move owns rotation).
 *
 * <p>It also exposes the read-only world snapshot via {@link #countHostilesInRadius(int)} etc., and the hooks the
 * controller calls ({@link #onTookDamage}, {@link #onDealtDamage}, {@link #mitigate}).
 */
public final class AdvancedCombatEngine {

    // ==================== Tuning ====================

    /** Engagement-set rebuild cadence (every N ticks). */
    private static final int ENGAGEMENT_REFRESH_TICKS = 5;
    /** Ticks over which {@code ON_DAMAGE_BURST} sums incoming damage. */
    private static final int DAMAGE_BURST_WINDOW_TICKS = 20;
    /** Max live summon UUIDs tracked per NPC; further summons are not tracked until dead ones are pruned. */
    private static final int MAX_SUMMONS = 64;

    // ==================== Bound state ====================

    private final NpcEntity npc;
    private final NpcCombatController controller;
    /** Current tick's server level, set in {@link #tick()} — used so deferred actions can resolve targets by UUID. */
    private ServerLevel level;

    // ==================== Per-NPC state ====================

    private boolean inCombat;
    /**
     * Anchor tick for INTERVAL and ON_ENRAGE_TIMER triggers and for secondsInCombat(). It is set
     * each time combat starts.
     */
    private int combatStartTick;
    /**
     * Starts at 0, so before the first hit secondsSinceHit() counts from tick 0.
     */
    private int lastHitTick;
    /**
     * HP percent at the end of the previous tick, which ON_HP_CROSSES compares against the current
     * value. It starts at 100 so a fresh NPC has no earlier crossing.
     */
    private float prevHpPercent = 100f;

    /**
     * Keyed script flags. A key that was never set reads as 0 through flag().
     */
    private final Map<String, Float> flags = new HashMap<>();
    /**
     * Keyed running sums. incCounter merges each increment into the stored value.
     */
    private final Map<String, Float> counters = new HashMap<>();
    /**
     * Ticks remaining per timer key. An entry is removed on the tick it reaches zero, and its key
     * is moved into elapsedTimers.
     */
    private final Map<String, Integer> timers = new HashMap<>();
    /**
     * UUIDs of live summons, capped at MAX_SUMMONS and pruned every tick.
     */
    private final List<UUID> summons = new ArrayList<>();
    private final Set<String> warnedSummons = new HashSet<>();
    /**
     * Delayed actions waiting for their fire tick, filled by executeRule and drained by
     * runScheduled.
     */
    private final List<Scheduled> scheduled = new ArrayList<>();

    private final List<Telegraph> telegraphs = new ArrayList<>();
    private final List<Hazard> hazards = new ArrayList<>();

    /**
     * Total damage taken from each attacker UUID, used by the HIGHEST_DAMAGE selector. It is
     * cleared when combat ends.
     */
    private final Map<UUID, Float> damageByAttacker = new HashMap<>();

    // Temporary combat states (ticks remaining).
    private int shieldTicks;
    /**
     * Remaining absorb pool. mitigate() drains it, and the shield ends early once it reaches zero.
     */
    private float shieldAmount;
    private int invulnTicks;
    private int guardTicks;
    /**
     * Fraction of damage removed while guarding, clamped to 0..1 in grantGuard.
     */
    private float guardReduction;
    private int untargetableTicks;
    private int enrageTicks;
    /**
     * Reported only while enrageTicks > 0. Otherwise enrageDamageMultiplier() returns 1.
     */
    private float enrageDamageMultiplier = 1f;

    /** Tick until which the NPC is "casting" (an action with a wind-up). {@code ON_INTERRUPTED} fires when hit before this. */
    private int castingUntilTick;

    // ==================== Per-tick context ====================

    private List<LivingEntity> engaged = List.of();
    /**
     * The subset of engaged entities whose alliances classify as ENEMY. Target selection and most
     * selectors use this list.
     */
    private List<LivingEntity> hostiles = List.of();
    /**
     * Every engaged player, whatever the alliance, so a player can appear in both this list and
     * hostiles.
     */
    private List<LivingEntity> players = List.of();

    // ==================== Rules ====================

    private NpcCombatRule[] activeRules = new NpcCombatRule[0];
    /**
     * Parallel to activeRules by index: ticks left before the rule may fire again, and whether it
     * has fired since combat began.
     */
    private int[] ruleCooldownTicks = new int[0];
    private boolean[] ruleFiredOnce = new boolean[0];

    // ==================== One-tick events ====================

    private boolean evCombatStart;
    /**
     * One-tick event flags read by triggerFires and reset by clearTickEvents at the end of every
     * tick().
     */
    private boolean evTargetAcquired;
    private boolean evTargetLost;
    private boolean evTookDamage;
    private boolean evDealtDamage;
    private boolean evKilledTarget;
    private boolean evAddDied;
    private boolean evAllAddsDead;
    private boolean evInterrupted;
    private boolean evTargetAction;
    private boolean evStatusApplied;
    /** Keys of timers that elapsed this tick — populated by {@link #tickTimers()}. */
    private final Set<String> elapsedTimers = new HashSet<>();
    /** Damage-burst log: {tick, amount} pairs, trimmed to the burst window each tick. */
    private final List<int[]> damageBurstLog = new ArrayList<>();

    /**
     * Engine state starts empty. Rules, lists and level are filled in on the first server-side
     * tick.
     */
    public AdvancedCombatEngine(NpcEntity npc, NpcCombatController controller) {
        this.npc = npc;
        this.controller = controller;
    }

    // ==================== Per-tick ====================

    public void tick() {
        // On a client-side level the engine does nothing. The server level is cached for helpers
        // and queued actions that look up entities by UUID.
        if (!(npc.level() instanceof ServerLevel sl)) return;
        this.level = sl;

        NpcAdvancedCombat adv = npc.combatSettings().advanced();
        // Runs every tick, so rule list edits take effect without rebuilding the engine.
        syncRules(adv);

        // Stagger the engagement scan across NPCs.
        if (((npc.tickCount + npc.getId()) % ENGAGEMENT_REFRESH_TICKS) == 0) {
            // Between rescans the engagement lists stay as they were, for up to four ticks. For
            // example, tickCount 3 and entity id 7 give (3+7)%5 == 0, so that NPC rescans at ticks
            // 3, 8, 13 and so on.
            refreshEngagement(adv.engagementRadius());
        }
        LivingEntity primary = updatePrimaryTarget();

        CombatContext ctx = new CombatContext(this, primary);
        evaluateRules(adv, ctx);

        // Runs after rule evaluation, so an action queued this tick with delay > 0 fires on a
        // later tick.
        runScheduled();
        tickHazards();
        tickTelegraphs();
        // Refills elapsedTimers after rules were evaluated. A timer that runs out now is therefore
        // seen by ON_TIMER_ELAPSED on the next tick.
        tickTimers();
        tickTemporaryStates();
        tickUntargetable();
        pruneSummons();

        if (primary != null && !npc.navigation().isScripted()) {
            faceEntity(primary);
        }

        // Stored only after the rules ran, so the next tick's ON_HP_CROSSES compares against this
        // tick's end state.
        prevHpPercent = hpPercent();
        clearTickEvents();
    }

    /**
     * Any change in list size or in any element's identity rebuilds both parallel arrays. That
     * resets every rule's cooldown and once state, not just the changed one. For example,
     * replacing [A, B] with [A, C] also clears A's cooldown.
     */
    private void syncRules(NpcAdvancedCombat adv) {
        List<NpcCombatRule> rs = adv.rules();
        if (activeRules.length == rs.size()) {
            // Identity check on each rule: unchanged rules keep their cooldown and once-only state.
            boolean same = true;
            for (int i = 0; i < activeRules.length; i++) if (activeRules[i] != rs.get(i)) { same = false; break; }
            if (same) return;
        }
        activeRules = rs.toArray(new NpcCombatRule[0]);
        ruleCooldownTicks = new int[activeRules.length];
        ruleFiredOnce = new boolean[activeRules.length];
    }

    private void refreshEngagement(double radius) {
        // The box query is coarse, so entities are then filtered by squared distance to a sphere.
        // A radius of 16 gives r2 = 256.
        double r2 = radius * radius;
        AABB box = npc.getBoundingBox().inflate(radius);
        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != npc && e.isAlive() && npc.distanceToSqr(e) <= r2);

        // The NPC's own alliances are fetched once and classified against each entity's alliances
        // in the loop.
        NpcAllianceManager am = NpcAllianceManager.get(level.getServer());
        Set<String> mine = am.alliancesOf(npc);
        List<LivingEntity> eng = new ArrayList<>();
        List<LivingEntity> hos = new ArrayList<>();
        List<LivingEntity> plr = new ArrayList<>();
        for (LivingEntity e : found) {
            // Entities the combat controller ignores are neither targets nor counted toward rule conditions.
            if (NpcCombatController.isIgnoredPlayer(e)) continue;
            eng.add(e);
            if (e instanceof Player p) plr.add(p);
            if (am.classify(mine, am.alliancesOf(e)) == NpcAlliance.Relation.ENEMY) hos.add(e);
        }
        this.engaged = eng;
        this.hostiles = hos;
        this.players = plr;
    }

    private LivingEntity updatePrimaryTarget() {
        // Re-checks the controller's current target every tick, using the live distance rather
        // than the possibly stale engagement lists.
        LivingEntity cur = controller.target();
        boolean stillValid = cur != null && cur.isAlive() && !cur.isRemoved()
                && cur.level() == level && withinEngagement(cur);
        // A target that died, was removed, changed level or left the radius is dropped and raises
        // ON_TARGET_LOST.
        if (cur != null && !stillValid) {
            controller.disengage();
            cur = null;
            evTargetLost = true;
        }
        // Runs in the same tick as a loss, so evTargetLost and evTargetAcquired can both be true.
        if (cur == null) {
            LivingEntity best = nearestHostile();
            if (best != null) {
                controller.engage(best);
                cur = best;
                evTargetAcquired = true;
            }
        }
        boolean combatNow = cur != null;
        if (combatNow && !inCombat) {
            inCombat = true;
            combatStartTick = npc.tickCount;
            // Resets the HP baseline at combat start, so damage taken before the fight cannot
            // trigger ON_HP_CROSSES on the first tick.
            prevHpPercent = hpPercent();
            evCombatStart = true;
            // Fresh fight: every once-only rule may fire once more.
            Arrays.fill(ruleFiredOnce, false);
        } else if (!combatNow) {
            if (inCombat) damageByAttacker.clear();
            inCombat = false;
        }
        return cur;
    }

    private boolean withinEngagement(LivingEntity e) {
        // Reads the radius on every call, so a settings change applies at once to target validity.
        double r = npc.combatSettings().advanced().engagementRadius();
        return npc.distanceToSqr(e) <= r * r;
    }

    /** The nearest engaged hostile, or {@code null}. */
    private LivingEntity nearestHostile() {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : hostiles) {
            // Hostiles can be up to four ticks stale, so entries that have since died or been
            // removed are skipped. The strict < keeps the earlier entity on a tie.
            if (!e.isAlive() || e.isRemoved()) continue;
            double d = npc.distanceToSqr(e);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // ==================== Rule evaluation ====================

    private void evaluateRules(NpcAdvancedCombat adv, CombatContext ctx) {
        // Rules are checked in list order, and several may fire in the same tick.
        for (int i = 0; i < activeRules.length; i++) {
            // The cooldown is decremented before it is checked. A cooldown of N set on tick T
            // therefore reaches 0 and allows firing again on tick T+N.
            if (ruleCooldownTicks[i] > 0) ruleCooldownTicks[i]--;
            NpcCombatRule r = activeRules[i];
            if (ruleCooldownTicks[i] > 0) continue;
            if (r.once() && ruleFiredOnce[i]) continue;
            if (!triggerFires(r.trigger(), ctx)) continue;
            if (!CombatValueEvaluator.allMatch(r.conditions(), ctx)) continue;
            executeRule(r, ctx);
            // Recorded for every rule that fires, but only consulted for rules marked once().
            ruleFiredOnce[i] = true;
            // Cooldown is ceil(seconds × 20) ticks with a floor of 1. For example, 1.5 s gives 30
            // ticks, and a 0 s cooldown still allows at most one firing per tick.
            ruleCooldownTicks[i] = Math.max(1, Mth.ceil(r.cooldownSeconds() * 20f));
        }
    }

    private boolean triggerFires(NpcCombatTrigger t, CombatContext ctx) {
        return switch (t.type()) {
            case ALWAYS -> true;
            case INTERVAL -> {
                // Example: 2.5 s gives a period of 50 ticks, so the trigger fires on the
                // combat-start tick (elapsed 0), then at +50, +100 and so on, and only while in
                // combat.
                int period = Math.max(1, Mth.ceil(t.seconds() * 20f));
                yield inCombat && ((npc.tickCount - combatStartTick) % period == 0);
            }
            case ON_COMBAT_START -> evCombatStart;
            // Fires only on a downward crossing, with the threshold in percent. From 55 to 48
            // against a threshold of 50 it fires. Healing back above 50 does not fire.
            case ON_HP_CROSSES -> prevHpPercent > t.threshold() && hpPercent() <= t.threshold();
            case ON_TOOK_DAMAGE -> evTookDamage;
            case ON_DEALT_DAMAGE -> evDealtDamage;
            case ON_KILLED_TARGET -> evKilledTarget;
            case ON_ADD_DIED -> evAddDied;
            case ON_ALL_ADDS_DEAD -> evAllAddsDead;
            case ON_TARGET_ACQUIRED -> evTargetAcquired;
            case ON_TARGET_LOST -> evTargetLost;
            case ON_TIMER_ELAPSED -> elapsedTimers.contains(t.key());
            case ON_INTERRUPTED -> evInterrupted;
            case ON_TARGET_ACTION -> evTargetAction;
            case ON_STATUS_APPLIED -> evStatusApplied;
            // Counts hostiles from the last engagement rescan, not a fresh scan.
            case ON_SURROUNDED -> hostiles.size() >= t.threshold();
            // The window sum uses rounded-up damage amounts from damageBurstLog.
            case ON_DAMAGE_BURST -> damageInWindow() >= t.threshold();
            case ON_ENRAGE_TIMER -> {
                // Fires on the single tick exactly t.seconds() after combat starts.
                int at = Math.max(1, Mth.ceil(t.seconds() * 20f));
                yield inCombat && (npc.tickCount - combatStartTick) == at;
            }
        };
    }

    private void executeRule(NpcCombatRule r, CombatContext ctx) {
        // Chain WAIT durations into the delay of every action that follows them in the rule, so `WAIT 2s; PROJECTILE ...`
        // fires the projectile 2s after the rule's trigger rather than firing both in the same tick.
        int cumulative = 0;
        for (NpcCombatAction action : r.actions()) {
            if (action.type() == NpcCombatActionType.WAIT) {
                // WAIT actions are never executed themselves. They only push back the actions
                // after them in the rule.
                cumulative += action.durationTicks();
                continue;
            }
            // Example: WAIT 40 ticks followed by an action with delayTicks 10 gives a delay of 50
            // ticks.
            int delay = cumulative + action.delayTicks();
            if (delay <= 0) {
                CombatActionExecutor.execute(action, ctx, this);
            } else {
                // Stores the target's UUID, not the entity object, so the entity can be looked up
                // again when the action fires.
                scheduled.add(new Scheduled(action, targetId(ctx.primaryTarget), npc.tickCount + delay));
                // The casting window stretches to the latest queued action. Any hit before then
                // raises ON_INTERRUPTED.
                castingUntilTick = Math.max(castingUntilTick, npc.tickCount + delay);
            }
        }
    }

    // ==================== Scheduled actions ====================

    private record Scheduled(NpcCombatAction action, UUID targetId, int fireTick) {}

    /**
     * Due entries are all removed before any of them runs. Anything an executed action adds lands
     * safely in scheduled and is not part of this pass.
     */
    private void runScheduled() {
        if (scheduled.isEmpty()) return;
        List<Scheduled> due = new ArrayList<>();
        scheduled.removeIf(s -> {
            if (s.fireTick <= npc.tickCount) { due.add(s); return true; }
            return false;
        });
        for (Scheduled s : due) {
            // Falls back to the controller's current target when no UUID was stored or the stored
            // entity is gone or dead.
            LivingEntity t = controller.target();
            if (s.targetId != null) {
                var e = level.getEntity(s.targetId);
                if (e instanceof LivingEntity le && le.isAlive()) t = le;
            }
            CombatActionExecutor.execute(s.action, new CombatContext(this, t), this);
        }
    }

    // ==================== Targeting ====================

    /** Resolve a selector to a list of targets (empty when none match). */
    List<LivingEntity> resolveTargets(NpcTargetSelector sel, LivingEntity primary) {
        return switch (sel) {
            // PRIMARY uses the target handed in by the caller, not controller.target().
            case PRIMARY -> primary != null ? List.of(primary) : List.of();
            case SELF -> List.of(npc);
            // ALL_IN_RANGE and EACH both return a fresh copy of hostiles, so the caller can change
            // the list without touching engine state.
            case ALL_IN_RANGE, EACH -> new ArrayList<>(hostiles);
            case ALL_PLAYERS -> new ArrayList<>(players);
            case NEAREST -> singletonOrEmpty(nearestHostile());
            case FARTHEST -> singletonOrEmpty(extremeHostile(false, false));
            case LOWEST_HP -> singletonOrEmpty(extremeHostile(true, true));
            case HIGHEST_DAMAGE -> singletonOrEmpty(highestDamageHostile(primary));
            // Uses the NPC's own random source to pick one hostile uniformly.
            case RANDOM -> hostiles.isEmpty() ? List.of() : List.of(hostiles.get(random().nextInt(hostiles.size())));
        };
    }

    private List<LivingEntity> singletonOrEmpty(LivingEntity e) {
        return e == null ? List.of() : List.of(e);
    }

    /**
     * byHp chooses health or squared distance as the measure, and lowest chooses minimum or
     * maximum. FARTHEST passes (false, false) and LOWEST_HP passes (true, true).
     */
    private LivingEntity extremeHostile(boolean byHp, boolean lowest) {
        LivingEntity best = null;
        double bestV = lowest ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (LivingEntity e : hostiles) {
            double v = byHp ? e.getHealth() : npc.distanceToSqr(e);
            if (lowest ? v < bestV : v > bestV) { bestV = v; best = e; }
        }
        return best;
    }

    private LivingEntity highestDamageHostile(LivingEntity fallback) {
        LivingEntity best = null;
        // Starting at -1 means even a hostile that dealt 0 damage beats it. The fallback is
        // therefore returned only when hostiles is empty.
        float bestV = -1f;
        for (LivingEntity e : hostiles) {
            float v = damageByAttacker.getOrDefault(e.getUUID(), 0f);
            if (v > bestV) { bestV = v; best = e; }
        }
        return best != null ? best : fallback;
    }

    // ==================== Read-only world queries ====================

    int countHostilesInRadius(int radius) { return countWithin(hostiles, radius); }
    /**
     * Counts within the last rescanned players list, not a fresh world scan.
     */
    int countPlayersInRadius(int radius) { return countWithin(players, radius); }

    private int countWithin(List<LivingEntity> list, int radius) {
        // A radius of 0 or less counts the whole list. Otherwise the squared distance is compared,
        // so a radius of 8 gives r2 = 64.
        if (radius <= 0) return list.size();
        double r2 = (double) radius * radius;
        int n = 0;
        for (LivingEntity e : list) if (npc.distanceToSqr(e) <= r2) n++;
        return n;
    }

    int summonsAlive() { return summons.size(); }
    int playersInEngagement() { return players.size(); }
    /**
     * Example: 70 ticks into combat gives 3.5. It is 0 whenever the NPC is not in combat.
     */
    float secondsInCombat() { return inCombat ? (npc.tickCount - combatStartTick) / 20f : 0f; }
    /**
     * Not reset when combat ends. It keeps counting from the last hit.
     */
    float secondsSinceHit() { return (npc.tickCount - lastHitTick) / 20f; }
    /**
     * A flag or counter that was never set reads as 0.
     */
    float flag(String key) { return flags.getOrDefault(key, 0f); }
    float counter(String key) { return counters.getOrDefault(key, 0f); }
    List<LivingEntity> hostiles() { return hostiles; }
    List<LivingEntity> engaged() { return engaged; }

    /**
     * Example: 30 health of 120 maximum gives 25. A maximum of 0 or less returns 0 instead of
     * dividing by it.
     */
    private float hpPercent() {
        double max = npc.lunaMaxHealth();
        if (max <= 0) return 0f;
        return (float) (npc.lunaHealth() / max * 100.0);
    }

    // ==================== Mutations ====================

    void setFlag(String k, float v) { if (!k.isEmpty()) flags.put(k, v); }
    /**
     * Removing a flag makes it read as 0 again.
     */
    void clearFlag(String k) { flags.remove(k); }
    /**
     * Empty keys are ignored. Each call adds n to the stored sum, so a negative n lowers it.
     */
    void incCounter(String k, float n) { if (!k.isEmpty()) counters.merge(k, n, Float::sum); }

    /**
     * Restarting a running timer overwrites its remaining ticks. The floor of 1 means it elapses
     * on the next tickTimers pass at the earliest.
     */
    void startTimer(String k, int ticks) {
        if (!k.isEmpty()) timers.put(k, Math.max(1, ticks));
    }

    /**
     * Once 64 are tracked, further summons are not added. They then never count toward
     * summonsAlive() or the add-death events.
     */
    void addSummon(UUID uuid) {
        if (summons.size() < MAX_SUMMONS) summons.add(uuid);
    }

    /** @return true the first time per NPC instance a given summon spec id is used (and should warn). */
    boolean shouldWarnSummon(String specId) { return warnedSummons.add(specId); }

    /**
     * Lives at least one tick, so the marker is drawn at least once.
     */
    void addTelegraph(List<Vec3> pts, double radius, int ticks, String particle) {
        telegraphs.add(new Telegraph(pts, radius, Math.max(1, ticks), particle));
    }

    /**
     * Lives at least one tick, so the damage is applied at least once.
     */
    void addHazard(List<Vec3> pts, double radius, int ticks, float dmgPerTick, List<NpcAttackEffect> onHit) {
        hazards.add(new Hazard(pts, radius, Math.max(1, ticks), dmgPerTick, onHit));
    }

    /**
     * A new grant replaces the current amount and duration instead of stacking onto them.
     */
    void grantShield(float amount, int ticks) {
        this.shieldAmount = amount;
        this.shieldTicks = Math.max(1, ticks);
    }

    void grantInvuln(int ticks) { this.invulnTicks = Math.max(1, ticks); }
    /**
     * Example: a reduction of 0.3 lets 70% of the damage through before the shield is applied.
     */
    void grantGuard(float reduction, int ticks) {
        this.guardReduction = Mth.clamp(reduction, 0f, 1f);
        this.guardTicks = Math.max(1, ticks);
    }
    void grantUntargetable(int ticks) { this.untargetableTicks = Math.max(1, ticks); }
    void enrage(float dmgMult, int ticks) {
        // Negative multipliers are clamped to 0.
        this.enrageDamageMultiplier = Math.max(0f, dmgMult);
        this.enrageTicks = Math.max(1, ticks);
    }
    float enrageDamageMultiplier() { return enrageTicks > 0 ? enrageDamageMultiplier : 1f; }

    /**
     * Null and self are ignored. The new target still faces updatePrimaryTarget's validity check
     * on the next tick.
     */
    void switchAggro(LivingEntity newTarget) {
        if (newTarget != null && newTarget != npc) controller.engage(newTarget);
    }

    /**
     * Flags, counters, timers, hazards and buffs survive this call. If a hostile is still engaged,
     * the next tick's updatePrimaryTarget can re-acquire it and raise ON_COMBAT_START again.
     */
    void endCombat() {
        controller.disengage();
        inCombat = false;
        scheduled.clear();
        castingUntilTick = 0;
        damageByAttacker.clear();
    }

    void markStatusApplied() { evStatusApplied = true; }

    /** The combat controller this engine is bound to. */
    NpcCombatController controller() { return controller; }
    NpcEntity npc() { return npc; }
    /**
     * Null until the first server-side tick().
     */
    ServerLevel level() { return level; }
    RandomSource random() { return npc.getRandom(); }

    // ==================== Damage hooks ====================

    public void onTookDamage(float amount, LivingEntity attacker) {
        lastHitTick = npc.tickCount;
        evTookDamage = true;
        // Stored rounded up as an int, so 2.3 damage is logged as 3.
        damageBurstLog.add(new int[]{npc.tickCount, Mth.ceil(amount)});
        if (attacker != null) damageByAttacker.merge(attacker.getUUID(), amount, Float::sum);
        // A hit that lands before the latest queued action's fire tick counts as an interrupt.
        if (npc.tickCount < castingUntilTick) evInterrupted = true;
    }

    public void onDealtDamage(LivingEntity target) {
        evDealtDamage = true;
        // Checked after the damage is dealt, so a target already dying or removed counts as a
        // kill.
        if (target != null && (target.isDeadOrDying() || target.isRemoved())) evKilledTarget = true;
    }

    /**
     * Run incoming damage through the temporary shield / invulnerability / guard states.
     *
     * @return the damage that should actually land (0 when invulnerable).
     */
    public float mitigate(float amount) {
        // Invulnerability returns before guard or shield, so the shield pool is not drained.
        if (invulnTicks > 0) return 0f;
        float out = amount;
        // Guard applies before the shield. Example: 10 damage with guard 0.5 leaves 5. A 3-point
        // shield absorbs 3, so 2 lands and the shield ends.
        if (guardTicks > 0) out *= (1f - guardReduction);
        if (shieldTicks > 0 && shieldAmount > 0) {
            float absorbed = Math.min(shieldAmount, out);
            shieldAmount -= absorbed;
            out -= absorbed;
            // An emptied shield ends at once instead of waiting for its ticks to run out.
            if (shieldAmount <= 0) shieldTicks = 0;
        }
        return out;
    }

    public boolean isInvulnerable() { return invulnTicks > 0; }
    public boolean isUntargetable() { return untargetableTicks > 0; }

    // ==================== Tick helpers ====================

    private void tickHazards() {
        if (hazards.isEmpty()) return;
        // Each entry deals its damage before its counter is decremented, so a hazard granted for N
        // ticks applies N times.
        hazards.removeIf(h -> {
            h.tick(this);
            h.ticksRemaining--;
            return h.ticksRemaining <= 0;
        });
    }

    /**
     * Each entry draws before its counter is decremented, so a telegraph granted for N ticks is
     * drawn N times.
     */
    private void tickTelegraphs() {
        if (telegraphs.isEmpty()) return;
        telegraphs.removeIf(t -> {
            t.tick(this);
            t.ticksRemaining--;
            return t.ticksRemaining <= 0;
        });
    }

    /**
     * elapsedTimers is cleared here rather than in clearTickEvents. Keys therefore stay visible
     * through the next tick's rule evaluation.
     */
    private void tickTimers() {
        elapsedTimers.clear();
        if (timers.isEmpty()) return;
        timers.entrySet().removeIf(e -> {
            // Example: a timer started at 3 drops to 2, then 1. On the third pass it reaches 0 and
            // is reported.
            int left = e.getValue() - 1;
            if (left <= 0) { elapsedTimers.add(e.getKey()); return true; }
            e.setValue(left);
            return false;
        });
    }

    private void tickTemporaryStates() {
        if (shieldTicks > 0) shieldTicks--;
        if (invulnTicks > 0) invulnTicks--;
        if (guardTicks > 0) guardTicks--;
        if (enrageTicks > 0) enrageTicks--;
        // Drops entries older than the burst window. One logged at tick 100 is removed at tick
        // 121.
        damageBurstLog.removeIf(e -> npc.tickCount - e[0] > DAMAGE_BURST_WINDOW_TICKS);
    }

    /** Untargetable: drop this NPC as the target of any engaged mob. */
    private void tickUntargetable() {
        if (untargetableTicks <= 0) return;
        untargetableTicks--;
        for (LivingEntity e : engaged) {
            // Runs every tick the state is active, so a mob that targets the NPC again is cleared
            // again. Only engaged mobs are checked.
            if (e instanceof Mob m && m.getTarget() == npc) m.setTarget(null);
        }
    }

    /**
     * A UUID this level cannot resolve counts the same as a dead summon and is removed.
     */
    private void pruneSummons() {
        if (summons.isEmpty()) return;
        int before = summons.size();
        summons.removeIf(uuid -> {
            Entity e = level.getEntity(uuid);
            return e == null || !e.isAlive();
        });
        // Any removal raises evAddDied, and emptying the list also raises evAllAddsDead.
        if (summons.size() < before) {
            evAddDied = true;
            if (summons.isEmpty()) evAllAddsDead = true;
        }
    }

    private float damageInWindow() {
        float sum = 0f;
        for (int[] e : damageBurstLog) {
            // Repeats the window check, since entries may be up to one tick older than the last
            // trim.
            if (npc.tickCount - e[0] <= DAMAGE_BURST_WINDOW_TICKS) sum += e[1];
        }
        return sum;
    }

    private void clearTickEvents() {
        evCombatStart = false;
        evTargetAcquired = false;
        evTargetLost = false;
        evTookDamage = false;
        evDealtDamage = false;
        evKilledTarget = false;
        evAddDied = false;
        evAllAddsDead = false;
        evInterrupted = false;
        evTargetAction = false;
        evStatusApplied = false;
    }

    private void faceEntity(LivingEntity entity) {
        double dx = entity.getX() - npc.getX();
        double dz = entity.getZ() - npc.getZ();
        // atan2 measures from +X. Subtracting 90 converts to Minecraft yaw, where 0 faces +Z.
        // Example: dx = 0, dz = 1 gives 90 − 90 = 0. Only horizontal facing is set.
        float yaw = (float) (Mth.atan2(dz, dx) * (180f / Math.PI)) - 90f;
        npc.setYRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
    }

    /**
     * Returns null when there is no target, so runScheduled falls back to the controller's target.
     */
    private UUID targetId(LivingEntity e) { return e == null ? null : e.getUUID(); }

    // ==================== Telegraph / hazard state types ====================

    private static final class Telegraph {
        /**
         * World positions, each the centre of a marker ring of the given radius.
         */
        final List<Vec3> points;
        final double radius;
        int ticksRemaining;
        final String particleId;

        Telegraph(List<Vec3> points, double radius, int ticks, String particleId) {
            this.points = points;
            this.radius = radius;
            this.ticksRemaining = ticks;
            this.particleId = particleId;
        }

        /**
         * Draws the marker ring through CombatActionExecutor using the engine's current level.
         */
        void tick(AdvancedCombatEngine e) {
            CombatActionExecutor.spawnMarkerRing(e.level(), points, radius, particleId);
        }
    }

    /**
     * A timed damage area with the same shape as Telegraph. Each tick it applies damage and on-hit
     * effects at its points through the executor.
     */
    private static final class Hazard {
        final List<Vec3> points;
        final double radius;
        int ticksRemaining;
        final float damagePerTick;
        final List<NpcAttackEffect> effects;

        Hazard(List<Vec3> points, double radius, int ticks, float dmgPerTick, List<NpcAttackEffect> effects) {
            this.points = points;
            this.radius = radius;
            this.ticksRemaining = ticks;
            this.damagePerTick = dmgPerTick;
            this.effects = effects;
        }

        /**
         * Delegates the damage, and any effects in its list, to
         * CombatActionExecutor.applyHazardTick for this tick.
         */
        void tick(AdvancedCombatEngine e) {
            CombatActionExecutor.applyHazardTick(e, points, radius, damagePerTick, effects);
        }
    }
}
