package net.syredor.luna_npc.job;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcBodyguardRelease;
import net.syredor.luna_npc.api.NpcBodyguardSettings;
import net.syredor.luna_npc.api.NpcBodyguardSource;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcPlayerRef;
import net.syredor.luna_npc.api.NpcProtectTargets;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-NPC runtime state for a bodyguard: who is guarded, what order the NPC holds, whether it is walking
 * home, and which attacker it currently fights to defend its protectee.
 *
 * <p>It owns no AI of its own; it steers the entity through its navigation and its combat controller.</p>
 *
 * <p>{@link #tick()} drives the state machine, and the methods before it are what the
 * {@link BodyguardEvents events} feed in — protectee hurt/attacked, release paths. Entities the guard
 * protects are excluded from defense through {@link #isGuarding}, so a guard never fights its own protectee.</p>
 */
public final class NpcBodyguardController {
    private static final String HIRER_KEY = "luna_bodyguard_hirer";
    private static final String HIRER_NAME_KEY = "luna_bodyguard_hirer_name";
    private static final String HIRE_ENDS_KEY = "luna_bodyguard_hire_ends";
    private static final String MODE_KEY = "luna_bodyguard_mode";
    private static final String STAY_KEY = "luna_bodyguard_stay";
    private static final String HOMEWARD_KEY = "luna_bodyguard_homeward";

    /** How often an unlocked guard re-scans for a protectee to take. */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /** Ticks between follow repaths while the protectee moves. */
    private static final int FOLLOW_REPATH_TICKS = 10;
    /** Ticks between repaths toward the home anchor or the stay post. */
    private static final int HOME_REPATH_TICKS = 40;
    /** A protectee that has shifted less than this between samples counts as standing still. */
    private static final double AFK_MOVE_SQ = 0.25;
    /**
     * Ticks stood still before the guard assumes follow AFK mode: it stops holding eye contact and paces
     * around the protectee instead.
     */
    private static final int AFK_TICKS = 100;
    /** The pacing-around-an-AFK-player beat: minimum ticks between new wander points, plus a random spread. */
    private static final int IDLE_MIN_TICKS = 60;
    private static final int IDLE_RANDOM_TICKS = 80;
    /** Closer than this, the guard steps back to a spot beside the protectee. */
    private static final double TOO_CLOSE = 1.0;
    /** The least room a guard keeps beside the protectee. */
    private static final double MIN_IDLE_OFFSET = 1.75;
    /** Within this of home the guard counts as arrived (1.5 blocks, squared). */
    private static final double HOME_ARRIVE_SQ = 2.25;
    /** Free-spot tries before a catch-up teleport gives up for this tick. */
    private static final int TELEPORT_ATTEMPTS = 20;

    private final NpcEntity entity;

    private UUID protecteeId;
    private String protecteeName = "";
    /** A player protectee is resolved through the player list, any other through an entity lookup. */
    private boolean protecteeIsPlayer;
    /** Hired (keyed to the hirer) as opposed to locked onto a protect target. */
    private boolean hired;
    /** Game time when the contract lapses; -1 for target locks and permanent hires. */
    private long hireEndsAt = -1L;
    private LivingEntity protectee;
    private NpcBodyguardMode mode = NpcBodyguardMode.FOLLOW;
    private BlockPos stayPos;
    /** True while walking back to the home anchor after giving up. */
    private boolean homeward;
    /** The attacker this guard is fighting to defend its protectee. */
    private LivingEntity defenseTarget;
    private long defenseEndsAt = -1L;
    /** True while pulled back under the retreat leash until close enough again. */
    private boolean retreating;

    private Vec3 protecteeRestPos;
    private int protecteeStillTicks;
    private int idleCooldown;

    private int scanCooldown;
    private int repathCooldown;

    public NpcBodyguardController(NpcEntity entity) {
        this.entity = entity;
    }

    private boolean isBodyguardJob() {
        return entity.jobSettings().jobType() == NpcJobType.BODYGUARD && entity.jobActive();
    }

    private NpcBodyguardSettings settings() {
        return entity.jobSettings().bodyguard();
    }

    /** Whether the guard has anything to do — guarding someone, or walking home. */
    public boolean isWorking() {
        return isBodyguardJob() && (protecteeId != null || homeward);
    }

    /** True while following a protectee that is not standing still, when this controller drives the look. */
    public boolean ownsLook() {
        // Once the protectee has stood still for AFK_TICKS, the look is given up so the pacing in
        // tickFollow can turn the guard.
        return isBodyguardJob() && protectee != null && mode == NpcBodyguardMode.FOLLOW && protecteeStillTicks < AFK_TICKS;
    }

    /** True while the guard is pulled back under the retreat leash. */
    public boolean isRetreating() {
        return retreating;
    }

    /** The player this guard is hired by, or null when it is not hired. */
    public UUID hirer() {
        return hired ? protecteeId : null;
    }

    /** The protectee's last known name. */
    public String protecteeName() {
        return protecteeName;
    }

    /** Whether the guard is bound to a protectee. */
    public boolean isLocked() {
        return protecteeId != null;
    }

    /** True when friendly fire is off and {@code attacker} is someone this guard protects. */
    public boolean ignoresHitFrom(LivingEntity attacker) {
        // With friendly fire off, hits from the protectee or protected set are ignored, matching
        // the rule that the guard never fights them.
        return isBodyguardJob() && !settings().friendlyFire() && isGuarding(attacker);
    }

    public NpcBodyguardMode mode() {
        return mode;
    }

    public LivingEntity protectee() {
        return protectee;
    }

    /** Seconds until the contract lapses, or -1 when it does not end (permanent hire, or a target lock). */
    public long remainingHireSeconds() {
        if (!hired || hireEndsAt < 0L) {
            return -1L;
        }
        // Integer division truncates, so 39 ticks left reads as 1 second. The floor of 0 covers
        // the ticks between expiry and the release in tick().
        return Math.max(0L, (hireEndsAt - entity.level().getGameTime()) / 20L);
    }

    /**
     * True when {@code candidate} is the protectee or a member of the protected set — someone the guard
     * defends but must never fight.
     */
    public boolean isGuarding(LivingEntity candidate) {
        if (!isBodyguardJob() || candidate == null) {
            return false;
        }
        // Matching by UUID covers the protectee even before it has been resolved this tick.
        if (protecteeId != null && candidate.getUUID().equals(protecteeId)) {
            return true;
        }
        return settings().source() == NpcBodyguardSource.TARGETS && matchesProtectTargets(candidate);
    }

    /** Hires — or re-hires — the guard onto {@code player} for {@code seconds} ({@code -1} = the configured hire time, {@code 0} = until released). */
    public void hire(UUID player, String name, int seconds) {
        if (protecteeId != null && !player.equals(protecteeId)) {
            release(NpcBodyguardRelease.REPLACED); // re-hired onto another player
        }
        // A replacement counts as fresh here because release() has already cleared protecteeId.
        // Re-hiring the same player only renews the name and timer, and keeps the current mode and
        // stay post.
        boolean fresh = protecteeId == null;
        int duration = seconds < 0 ? settings().hire().hireSeconds() : seconds;
        protecteeId = player;
        protecteeName = name == null ? "" : name;
        protecteeIsPlayer = true;
        hired = true;
        // Seconds become ticks: 300 seconds is 6000 ticks. A duration of 0, including a configured
        // hire time of 0, means the hire never ends.
        hireEndsAt = duration > 0 ? entity.level().getGameTime() + duration * 20L : -1L;
        homeward = false;
        if (fresh) {
            mode = NpcBodyguardMode.FOLLOW;
            stayPos = null;
            protectee = onlinePlayer(player);
            protecteeRestPos = null;
            LunaNpcEvents.fireBodyguardLocked(entity, protectee, true);
        }
    }

    /** Locks onto a protect target without a hire. */
    private void lockOn(LivingEntity target) {
        protecteeId = target.getUUID();
        protecteeName = target.getName().getString();
        protecteeIsPlayer = target instanceof Player;
        hired = false;
        hireEndsAt = -1L;
        mode = NpcBodyguardMode.FOLLOW;
        stayPos = null;
        protectee = target;
        protecteeRestPos = null;
        LunaNpcEvents.fireBodyguardLocked(entity, target, false);
    }

    /**
     * Releases the protectee and fires the released event, then applies the give-up rules —
     * except on a re-hire, where the new hire takes over untouched.
     */
    public void release(NpcBodyguardRelease reason) {
        if (protecteeId == null) {
            return;
        }
        UUID former = protecteeId;
        // The hirer has to be looked up before the fields below are cleared, because hired and
        // protecteeId are what identify it.
        ServerPlayer formerHirer = hired ? onlinePlayer(former) : null;
        protecteeId = null;
        protecteeName = "";
        protecteeIsPlayer = false;
        hired = false;
        hireEndsAt = -1L;
        protectee = null;
        mode = NpcBodyguardMode.FOLLOW;
        stayPos = null;
        retreating = false;
        dropDefense();
        entity.navigation().stop();
        scanCooldown = SCAN_INTERVAL_TICKS; // wait a scan interval before locking onto a new target
        if (formerHirer != null && reason != NpcBodyguardRelease.REPLACED) {
            LunaNpcChat.send(formerHirer, Component.translatable(
                    "message.luna_npc.bodyguard_released." + reason.name().toLowerCase(Locale.ROOT),
                    LunaNpcChat.highlight(entity.getName().getString())));
        }
        LunaNpcEvents.fireBodyguardReleased(entity, former, reason);
        // On REPLACED the give-up rules are skipped. hire() goes straight on to install the new
        // hire, so the guard must not be sent home or discarded in between.
        if (reason == NpcBodyguardRelease.REPLACED) {
            return;
        }
        switch (settings().giveUp()) {
            case GO_HOME -> homeward = true;
            case DESPAWN -> entity.discard();
            default -> {
            }
        }
    }

    /** Issues an order; only a hired guard takes orders. */
    public void order(NpcBodyguardMode order) {
        if (!hired) {
            return;
        }
        mode = order;
        // STAY pins the post to the block the guard stands on when ordered.
        stayPos = order == NpcBodyguardMode.STAY ? entity.blockPosition() : null;
        retreating = false;
        entity.navigation().stop();
    }

    /**
     * Called by {@link BodyguardEvents} when {@code attacker} struck {@code victim}. An unlocked guard that
     * protects targets locks onto a matching victim within reach; the guard then defends its protectee
     * against the attacker.
     */
    public void onProtectedHurt(LivingEntity victim, LivingEntity attacker) {
        // Only an unlocked guard that is not walking home and protects targets will lock onto a
        // victim.
        if (protecteeId == null && !homeward && settings().source() == NpcBodyguardSource.TARGETS
                && victim.isAlive() && isWithinReach(victim) && matchesProtectTargets(victim)) {
            lockOn(victim);
        }
        // This is a reference comparison with the resolved protectee. After lockOn above, the same
        // hit is defended at once.
        if (protectee == victim && isWithinReach(victim)) {
            defend(attacker);
        }
    }

    /**
     * Called by {@link BodyguardEvents} when the protectee struck {@code victim}: with assist enabled, the
     * guard joins the fight against {@code victim} if it is close enough to its protectee.
     */
    public void onProtectedAttacked(LivingEntity attackerProtectee, LivingEntity victim) {
        if (settings().assistAttacks() && protectee == attackerProtectee && isWithinReach(attackerProtectee)) {
            defend(victim);
        }
    }

    /** Whether the protected entity is in this level and within {@code settings.range} of the guard. */
    private boolean isWithinReach(LivingEntity protectedEntity) {
        return protectedEntity.level() == entity.level()
                && entity.distanceTo(protectedEntity) <= settings().range();
    }

    /** Picks up {@code threat} as this guard's defense target — unless one of the do-not-fight rules applies. */
    private void defend(LivingEntity threat) {
        // Self, protected entities, a retreating guard and HOME mode never take a defense target.
        // This is how a retreat cannot be undone by a fresh hit.
        if (threat == null || threat == entity || isGuarding(threat) || retreating
                || mode == NpcBodyguardMode.HOME) {
            return;
        }
        // The target is recorded only if the combat controller accepted it.
        if (entity.forceAttack(threat)) {
            defenseTarget = threat;
            int seconds = settings().defenseSeconds();
            // Zero or negative defenseSeconds means no timeout. For example, 10 seconds ends 200
            // ticks later.
            defenseEndsAt = seconds > 0 ? entity.level().getGameTime() + seconds * 20L : -1L;
        }
    }

    /** Gives up the current defense target, handing control back to the movement steering. */
    private void dropDefense() {
        // The controller is disengaged only if it still fights this target, so a target it picked
        // up on its own is left alone.
        if (defenseTarget != null && entity.combatController().target() == defenseTarget) {
            entity.combatController().disengage();
        }
        defenseTarget = null;
        defenseEndsAt = -1L;
    }

    public void tick() {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Only runtime references are cleared; the binding, hire and mode survive, so the guard
        // resumes once the job is active again. hireEndsAt is absolute game time, so the contract
        // keeps running out meanwhile and is checked on the next active tick.
        if (!isBodyguardJob()) {
            BodyguardEvents.untrack(entity);
            protectee = null;
            defenseTarget = null;
            retreating = false;
            return;
        }
        BodyguardEvents.track(entity);
        NpcBodyguardSettings settings = settings();
        // When the contract expires under GO_HOME, release() sets homeward and the block below
        // starts the walk on this same tick.
        if (hired && hireEndsAt >= 0L && level.getGameTime() >= hireEndsAt) {
            release(NpcBodyguardRelease.EXPIRED);
        }
        // An unlocked guard walks home or looks for a protect target on its own.
        if (protecteeId == null && !entity.isRemoved()) {
            if (homeward) {
                homeward = !walkHome(); // keep walking until the home anchor is reached
                return;
            }
            if (settings.source() == NpcBodyguardSource.TARGETS && --scanCooldown <= 0) {
                // The 0 to 7 extra ticks from the entity id keep guards that spawned together from
                // all scanning on the same tick. For example, id 13 gives 13 & 7 = 5, so the next
                // scan comes in 25 ticks.
                scanCooldown = SCAN_INTERVAL_TICKS + (entity.getId() & 7);
                LivingEntity closest = closestProtectTarget(level, settings);
                if (closest != null) {
                    lockOn(closest);
                }
            }
        }
        // The checks above may have released the guard, and a DESPAWN give-up discards the entity,
        // so both are checked again before any steering.
        if (protecteeId == null || entity.isRemoved()) {
            return;
        }
        protectee = resolveProtectee(level, settings);
        // resolveProtectee can release the guard, which may also discard it.
        if (protecteeId == null || entity.isRemoved()) {
            return; // resolveProtectee released the protectee
        }
        tickDefense(settings);
        if (protectee == null) {
            return; // no protectee resolved this tick
        }
        switch (mode) {
            case HOME -> walkHome();
            case STAY -> tickStay(settings);
            case FOLLOW -> {
                // While fighting (and not retreating) the combat controller owns movement.
                if (!entity.combatController().isFighting() || retreating) {
                    tickFollow(settings);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The protectee for this tick, or null if it could not be resolved. Releases the guard when the protectee
     * is gone, dead (unless {@code keepAfterDeath}), or out of range while teleporting is off. While following,
     * a guard too far away or in another level teleports beside its protectee when teleporting is enabled.
     */
    private LivingEntity resolveProtectee(ServerLevel level, NpcBodyguardSettings settings) {
        LivingEntity found;
        if (protecteeIsPlayer) {
            // A player protectee must be online: one that is not in the player list on any tick
            // releases the guard with GONE. Hires restored by load() are resolved this way too.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(protecteeId);
            if (player == null) {
                release(NpcBodyguardRelease.GONE);
                return null;
            }
            protecteeName = player.getGameProfile().name();
            // With keepAfterDeath the guard stays bound to a dead player but returns null. This
            // tick then runs only tickDefense and skips movement.
            if (player.isDeadOrDying()) {
                if (!settings.keepAfterDeath()) {
                    release(NpcBodyguardRelease.DIED);
                }
                return null;
            }
            found = player;
        } else {
            // The cached reference is reused while it is still in the world. Otherwise the UUID is
            // searched in every level, because an entity that changed level is a new instance.
            found = protectee != null && !protectee.isRemoved() ? protectee : findInAnyLevel(level);
            if (found == null || found.isDeadOrDying()) {
                // The release reason is DIED when the entity was found dying, or when it is no
                // longer loaded but the last cached reference was dying. It is GONE when it
                // vanished without dying.
                release(found == null && (protectee == null || !protectee.isDeadOrDying())
                        ? NpcBodyguardRelease.GONE : NpcBodyguardRelease.DIED);
                return null;
            }
        }
        if (mode != NpcBodyguardMode.FOLLOW) {
            return found; // distance checks only apply while following
        }
        // In another level the guard teleports there or is released. Either way it returns null,
        // so nothing steers toward a protectee in another level this tick.
        if (found.level() != level) {
            if (settings.teleportDistance() > 0) {
                teleportNear(found);
            } else {
                release(NpcBodyguardRelease.OUT_OF_RANGE);
            }
            return null;
        }
        // Too far away: teleport beside the protectee, or release when teleporting is off; skipped while fighting.
        if (!entity.combatController().isFighting() || retreating) {
            double distance = entity.distanceTo(found);
            // A positive teleportDistance turns teleporting on and replaces the range release, so
            // range is not checked here at all.
            if (settings.teleportDistance() > 0) {
                if (distance > settings.teleportDistance()) {
                    teleportNear(found);
                }
            } else if (distance > settings.range()) {
                release(NpcBodyguardRelease.OUT_OF_RANGE);
                return null;
            }
        }
        return found;
    }

    /** The protectee found by UUID in any level, or null when it is not loaded anywhere. */
    private LivingEntity findInAnyLevel(ServerLevel level) {
        for (ServerLevel candidate : level.getServer().getAllLevels()) {
            Entity found = candidate.getEntity(protecteeId);
            if (found instanceof LivingEntity living && !living.isRemoved()) {
                return living;
            }
        }
        return null;
    }

    /**
     * The nearest member of the protected set within {@code range} of this guard, or null — players first
     * (alive, non-spectator), then other living entities when alliance or NPC Luna ids are configured.
     */
    private LivingEntity closestProtectTarget(ServerLevel level, NpcBodyguardSettings settings) {
        NpcProtectTargets targets = settings.protect();
        double radius = settings.range();
        LivingEntity best = null;
        // Squared distances are compared throughout. For example, a range of 16 gives 256.
        double bestDistance = radius * radius;
        for (Player player : level.players()) {
            double distance = entity.distanceToSqr(player);
            if (distance <= bestDistance && !player.isSpectator() && player.isAlive() && matchesPlayer(targets, player)) {
                best = player;
                bestDistance = distance;
            }
        }
        // Other living entities can only match by alliance or Luna id, so the costlier box query
        // is skipped when neither is configured.
        if (!targets.allianceIds().isEmpty() || !targets.npcLunaIds().isEmpty()) {
            // The box is a cube around the guard; the squared-distance check below trims its
            // corners to the radius.
            AABB box = entity.getBoundingBox().inflate(radius);
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> candidate != entity && candidate.isAlive() && !(candidate instanceof Player))) {
                double distance = entity.distanceToSqr(other);
                if (distance <= bestDistance && matchesProtectTargets(other)) {
                    best = other;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Whether a candidate is in the protected set: a listed player, an NPC of a protected Luna id, or a
     * member of a protected alliance.
     */
    private boolean matchesProtectTargets(LivingEntity candidate) {
        if (candidate == entity) {
            return false;
        }
        NpcProtectTargets targets = settings().protect();
        if (candidate instanceof Player player) {
            return matchesPlayer(targets, player);
        }
        if (candidate instanceof NpcEntity npc && targets.npcLunaIds().contains(npc.lunaId())) {
            return true;
        }
        return inProtectedAlliance(targets, candidate);
    }

    private boolean matchesPlayer(NpcProtectTargets targets, Player player) {
        for (NpcPlayerRef ref : targets.players()) {
            if (ref.id().equals(player.getUUID())) {
                return true;
            }
        }
        return inProtectedAlliance(targets, player);
    }

    private boolean inProtectedAlliance(NpcProtectTargets targets, LivingEntity candidate) {
        if (targets.allianceIds().isEmpty() || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        // Any overlap between the candidate's alliances and the protected ones is enough.
        Set<String> memberships = NpcAllianceManager.get(level.getServer()).alliancesOf(candidate);
        return targets.allianceIds().stream().anyMatch(memberships::contains);
    }

    /**
     * Drops a dead/gone defense target or an elapsed timer, and pulls the guard back under the
     * {@code retreat} leash once a fight takes it too far from the spot it guards. The retreat ends once the
     * guard is back within {@code walkWithin} of that spot.
     */
    private void tickDefense(NpcBodyguardSettings settings) {
        // An elapsed timer drops the defense even while the target is still alive and fighting.
        if (defenseTarget != null
                && (!defenseTarget.isAlive() || defenseTarget.isRemoved()
                || (defenseEndsAt >= 0L && entity.level().getGameTime() >= defenseEndsAt))) {
            dropDefense();
        }
        Vec3 guardPoint = guardPoint();
        // The leash applies only during a fight, measured in 3D from the guard point. The guard
        // disengages and stays in retreating until it is back within walkWithin.
        if (settings.retreat() && guardPoint != null && entity.combatController().isFighting()
                && entity.position().distanceTo(guardPoint) > settings.retreatDistance()) {
            entity.combatController().disengage();
            defenseTarget = null;
            retreating = true;
        }
        // With no guard point there is nothing to return to, so the retreat ends at once.
        if (retreating && (guardPoint == null || entity.position().distanceTo(guardPoint) <= settings.walkWithin())) {
            retreating = false;
        }
    }

    /** The spot the guard currently guards: its stay post while staying, its protectee's position otherwise. */
    private Vec3 guardPoint() {
        if (mode == NpcBodyguardMode.STAY && stayPos != null) {
            return Vec3.atBottomCenterOf(stayPos);
        }
        return protectee == null ? null : protectee.position();
    }

    private void tickFollow(NpcBodyguardSettings settings) {
        // Outside stayRadius the guard moves to a spot beside the protectee, running when farther than
        // walkWithin. Closer than TOO_CLOSE it steps back to such a spot; otherwise it holds eye contact, or
        // paces around a protectee that has been standing still.
        double distance = horizontalDistance(protectee.position());
        updateRestState();
        if (distance > settings.stayRadius()) {
            // With idleCooldown at 0, the first pacing move after catching up happens as soon as
            // the protectee counts as AFK.
            idleCooldown = 0; // reset the idle pacing timer
            // The path is refreshed every FOLLOW_REPATH_TICKS, or at once when the previous path
            // has ended.
            if (--repathCooldown <= 0 || !entity.navigation().isNavigating()) {
                boolean run = retreating || distance > settings.walkWithin();
                entity.navigation().moveTo(spotBeside(protectee.position(), settings.stayRadius()), run, false);
                repathCooldown = FOLLOW_REPATH_TICKS;
            }
        } else if (distance >= TOO_CLOSE || entity.navigation().isNavigating()) {
            if (protecteeStillTicks >= AFK_TICKS) {
                // AFK protectee: pace around it instead of staring.
                if (!entity.navigation().isNavigating() && --idleCooldown <= 0) {
                    entity.navigation().moveTo(randomSpotAround(protectee.position(), settings.stayRadius()), false, false);
                    // The next pacing move comes 60 to 139 ticks later. The cooldown only counts
                    // down while the guard is not navigating.
                    idleCooldown = IDLE_MIN_TICKS + entity.getRandom().nextInt(IDLE_RANDOM_TICKS);
                }
            } else if (!entity.navigation().isNavigating()) {
                entity.lookAt(EntityAnchorArgument.Anchor.EYES, protectee.getEyePosition());
            }
        } else {
            // Too close: step back to a spot beside the protectee.
            entity.navigation().moveTo(spotBeside(protectee.position(), settings.stayRadius()), false, false);
        }
    }

    /** Tracks how long the protectee has been standing still. */
    private void updateRestState() {
        Vec3 position = protectee.position();
        // The protectee is compared with where it last settled, not with the previous tick. Slow
        // creeping still resets the count once it totals more than 0.5 blocks (0.25 squared).
        // AFK_TICKS of 100 is 5 seconds at 20 ticks per second.
        if (protecteeRestPos == null || protecteeRestPos.distanceToSqr(position) > AFK_MOVE_SQ) {
            protecteeRestPos = position;
            protecteeStillTicks = 0;
        } else {
            protecteeStillTicks++;
        }
    }

    private void tickStay(NpcBodyguardSettings settings) {
        // A STAY mode without a post, such as one loaded without a stored position, adopts the
        // current block.
        if (stayPos == null) {
            stayPos = entity.blockPosition();
        }
        if (entity.combatController().isFighting() && !retreating) {
            return; // the combat controller owns movement while fighting
        }
        Vec3 post = Vec3.atBottomCenterOf(stayPos);
        // The repath cooldown is decremented only when the guard is outside its post radius and
        // idle, because the || stops at the first true condition.
        if (horizontalDistance(post) <= settings.stayRadius() || entity.navigation().isNavigating()
                || --repathCooldown > 0) {
            return;
        }
        // The guard runs back to its post only while retreating.
        entity.navigation().moveTo(post, retreating, false);
        repathCooldown = HOME_REPATH_TICKS;
    }

    /** @return true once the entity stands at its home anchor */
    private boolean walkHome() {
        Vec3 home = entity.homeAnchor();
        // Arrival is a 3D check within 1.5 blocks.
        if (entity.position().distanceToSqr(home) <= HOME_ARRIVE_SQ) {
            return true;
        }
        // repathCooldown is shared with follow and stay, and counts down here only while idle and
        // not fighting.
        if (!entity.combatController().isFighting() && !entity.navigation().isNavigating() && --repathCooldown <= 0) {
            entity.navigation().moveTo(home, false, false);
            repathCooldown = HOME_REPATH_TICKS;
        }
        return false;
    }

    private double horizontalDistance(Vec3 target) {
        double dx = target.x - entity.getX();
        double dz = target.z - entity.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The spot a following guard moves toward: on the line from the target through the guard, at least
     * {@code MIN_IDLE_OFFSET} away, so it approaches from the side it already stands on.
     */
    private Vec3 spotBeside(Vec3 target, int stayRadius) {
        double dx = entity.getX() - target.x;
        double dz = entity.getZ() - target.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the guard stands almost exactly on the target there is no direction to keep, and
        // dividing by the length would blow up, so a random side is used.
        if (length < 1.0E-3) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2; // right on top of the target - any side
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            length = 1.0;
        }
        // For example, stayRadius 5 gives an offset of 3.0, while stayRadius 2 gives 1.2, raised
        // to 1.75.
        double offset = Math.max(MIN_IDLE_OFFSET, stayRadius * 0.6);
        return new Vec3(target.x + dx / length * offset, target.y, target.z + dz / length * offset);
    }

    /**
     * A random spot around an AFK protectee: within a quarter turn of the guard's current side, between
     * {@code MIN_IDLE_OFFSET} and {@code stayRadius} away.
     */
    private Vec3 randomSpotAround(Vec3 target, int stayRadius) {
        double side = Math.atan2(entity.getZ() - target.z, entity.getX() - target.x);
        // The random term spans plus or minus pi/4 around the guard's current side.
        double angle = side + (entity.getRandom().nextDouble() - 0.5) * Math.PI * 0.5;
        // With stayRadius below MIN_IDLE_OFFSET the spread is 0 and the spot sits exactly at
        // MIN_IDLE_OFFSET.
        double offset = MIN_IDLE_OFFSET + entity.getRandom().nextDouble() * Math.max(0, stayRadius - MIN_IDLE_OFFSET);
        return new Vec3(target.x + Math.cos(angle) * offset, target.y, target.z + Math.sin(angle) * offset);
    }

    /**
     * Teleports the guard to a free spot within 3 blocks of {@code target} in its level, trying
     * {@code TELEPORT_ATTEMPTS} random spots. A failed search does nothing this tick.
     */
    private void teleportNear(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel targetLevel)) {
            return;
        }
        int reach = 3;
        BlockPos base = target.blockPosition();
        for (int attempt = 0; attempt < TELEPORT_ATTEMPTS; attempt++) {
            // dx and dz fall in -3..3 and dy in -1..1.
            int dx = entity.getRandom().nextInt(reach * 2 + 1) - reach;
            int dz = entity.getRandom().nextInt(reach * 2 + 1) - reach;
            int horizontal = dx * dx + dz * dz;
            BlockPos candidate = base.offset(dx, entity.getRandom().nextInt(3) - 1, dz);
            // This keeps the spot inside a disc of radius 3 and off the target's own column. For
            // example, dx 3 and dz 1 give 10, which is over 9 and rejected.
            if (horizontal >= 1 && horizontal <= reach * reach && isFreeStandingSpot(targetLevel, candidate)) {
                // The old path and defense target belong to the old position or level, so both are
                // dropped before the teleport.
                entity.navigation().stop();
                dropDefense();
                entity.teleport(new TeleportTransition(targetLevel, Vec3.atBottomCenterOf(candidate),
                        Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING));
                return;
            }
        }
    }

    /** Solid ground to stand on, and room for the guard's bounding box at that spot. */
    private boolean isFreeStandingSpot(ServerLevel level, BlockPos feet) {
        // The block below needs a sturdy top face, and the box for the guard's current pose must
        // fit at the spot.
        return level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                && level.noCollision(entity, entity.getDimensions(entity.getPose()).makeBoundingBox(Vec3.atBottomCenterOf(feet)));
    }

    private ServerPlayer onlinePlayer(UUID id) {
        return id == null || !(entity.level() instanceof ServerLevel level) ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    public void save(ValueOutput output) {
        // Only hires are saved; hirer() is null for a target lock, so a lock is not restored after
        // load.
        output.storeNullable(HIRER_KEY, UUIDUtil.CODEC, hirer());
        output.putString(HIRER_NAME_KEY, hired ? protecteeName : "");
        output.putLong(HIRE_ENDS_KEY, hired ? hireEndsAt : -1L);
        output.putString(MODE_KEY, mode.getSerializedName());
        output.storeNullable(STAY_KEY, BlockPos.CODEC, stayPos);
        output.putBoolean(HOMEWARD_KEY, homeward);
    }

    public void load(ValueInput input) {
        protecteeId = input.read(HIRER_KEY, UUIDUtil.CODEC).orElse(null);
        hired = protecteeId != null; // only hires are persisted
        // Persisted hires are always players, so they resolve through the player list.
        protecteeIsPlayer = hired;
        protecteeName = input.getStringOr(HIRER_NAME_KEY, "");
        hireEndsAt = input.getLongOr(HIRE_ENDS_KEY, -1L);
        String storedMode = input.getStringOr(MODE_KEY, NpcBodyguardMode.FOLLOW.getSerializedName());
        // An unknown stored mode falls back to FOLLOW, and anything other than a hire always loads
        // as FOLLOW.
        mode = hired ? Arrays.stream(NpcBodyguardMode.values())
                .filter(value -> value.getSerializedName().equals(storedMode))
                .findFirst().orElse(NpcBodyguardMode.FOLLOW) : NpcBodyguardMode.FOLLOW;
        stayPos = input.read(STAY_KEY, BlockPos.CODEC).orElse(null);
        homeward = input.getBooleanOr(HOMEWARD_KEY, false);
    }
}
