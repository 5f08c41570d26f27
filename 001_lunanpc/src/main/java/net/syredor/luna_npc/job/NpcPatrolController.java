package net.syredor.luna_npc.job;

import java.util.List;

import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.route.RouteManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the NPC along a {@link NpcRoute} for the patrol-type job it has rolled.
 *
 * <p>When (re)starting, the NPC resumes at the route point <i>nearest where it
 * currently stands</i>, not necessarily at point zero. The route itself is never
 * modified.
 *
 * <p>Each point can be "normal", in which case the NPC only walks through, or
 * "waiting", in which case it stops for the seconds configured on it, optionally
 * facing a fixed direction while resting.
 *
 * <p>The route is resolved from the server's {@link RouteManager} by the id of the
 * sub-type rolled for this cycle.
 */
public final class NpcPatrolController {
    /**
     * Save keys for the walked index and ping-pong direction only; every other field is rebuilt
     * after a load.
     */
    private static final String INDEX_KEY = "luna_patrol_index";
    private static final String DIRECTION_KEY = "luna_patrol_direction";

    /** A point counts as reached within this horizontal distance², and this vertical slack. */
    private static final double ARRIVE_HORIZONTAL_SQ = 1.0;
    private static final double ARRIVE_VERTICAL = 1.5;
    /** Ticks to wait before planning again, so an impossible route does not re-path every tick. */
    private static final int REPLAN_COOLDOWN_TICKS = 40;
    /** Consecutive failed plans before skipping to the next point, so one bad waypoint cannot stall the loop. */
    private static final int FAILURES_BEFORE_SKIP = 3;

    private final NpcEntity entity;

    /** The index the NPC is walking towards, or {@code -1} while it is yet to choose. */
    private int pointIndex = -1;
    /** Direction of travel for ping-pong mode: {@code +1} or {@code -1}. */
    private int direction = 1;

    /** The index the current leg started from. */
    private int legStartIndex = -1;

    // --- transient, not persisted ---
    private int waitTicks;
    private boolean waiting;
    /** Set when the next tick must re-anchor on the route instead of continuing a leg. */
    private boolean resumeAtNearest = true;
    private int replanCooldown;
    private int failedPlans;
    /** The route the anchor was taken against, so a changed route can force a re-anchor. */
    private String walkedRouteId = "";
    private int walkedRouteSize;

    public NpcPatrolController(NpcEntity entity) {
        this.entity = entity;
    }

    public boolean isWorking() {
        return activeSubType() != null && activeRoute() != null;
    }

    /** {@code true} while holding a point that fixes the look direction. */
    public boolean holdsLookDirection() {
        NpcRoute route = activeRoute();
        // The bounds checks matter because the route can shrink while pointIndex still points past
        // its end.
        return waiting && route != null
                && pointIndex >= 0
                && pointIndex < route.size()
                && route.point(pointIndex).look();
    }

    /** The route id being followed this cycle, or empty while the job is off duty. */
    public String routeId() {
        NpcPatrolSubType sub = activeSubType();
        return sub == null ? "" : sub.routeId();
    }

    /** The point index currently being walked to, or {@code -1}. */
    public int pointIndex() {
        return pointIndex;
    }

    /** Make the NPC resume its patrol at a specific point. */
    public void setPointIndex(int index) {
        NpcRoute route = activeRoute();
        if (route == null || index < 0 || index >= route.size()) {
            return;
        }
        this.pointIndex = index;
        this.legStartIndex = index;
        this.waiting = false;
        // Cleared so the next tick keeps this index rather than snapping to the nearest point.
        this.resumeAtNearest = false;
        this.failedPlans = 0;
        this.entity.navigation().stop();
    }

    /** The patrol sub-type rolled for this cycle, or {@code null} while off duty. */
    private NpcPatrolSubType activeSubType() {
        if (entity.jobSettings().jobType() != NpcJobType.PATROL || !entity.jobActive()) {
            return null;
        }
        int rolled = entity.rolledJobSubType();
        List<NpcPatrolSubType> subTypes = entity.jobSettings().patrolSubTypes();
        return rolled < 0 || rolled >= subTypes.size() ? null : subTypes.get(rolled);
    }

    /** The route the rolled sub-type names, resolved live — a removed route is simply not found. */
    private NpcRoute activeRoute() {
        NpcPatrolSubType sub = activeSubType();
        if (sub == null || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        NpcRoute route = RouteManager.get(level.getServer()).byId(sub.routeId());
        // Empty routes and routes in another dimension count as missing, so tick never indexes an
        // empty point list.
        if (route != null && route.size() != 0
                && route.dimension().equals(level.dimension().identifier().toString())) {
            return route;
        }
        return null;
    }

    public void tick() {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NpcPatrolSubType subType = activeSubType();
        NpcRoute route = activeRoute();
        if (subType == null || route == null) {
            waiting = false;
            // Off duty: the next start resumes at the nearest point.
            resumeAtNearest = true;
            return;
        }

        // A fight or an interaction owns the navigation: wait them out and re-anchor afterwards.
        if (entity.combatController().isFighting()
                || entity.combatController().isFleeing()
                || entity.isHoldingForInteraction()
                || entity.navigation().isNavigating() && entity.navigation().isScripted()) {
            // With this set, the NPC carries on from whichever point is nearest once the fight or
            // interaction ends, not from the leg it was pulled off.
            resumeAtNearest = true;
            waiting = false;
            return;
        }

        // A changed route with the index now out of range — or a fresh start — re-anchors on the nearest point.
        if (!route.id().equals(walkedRouteId) || route.size() != walkedRouteSize) {
            // Switching from one walked route to another re-anchors.
            resumeAtNearest |= !walkedRouteId.isEmpty() && !route.id().equals(walkedRouteId);
            walkedRouteId = route.id();
            walkedRouteSize = route.size();
            // A resized route, or the first route walked, keeps the current index while it is still
            // in range; an unset or out-of-range index forces a re-anchor. Because the tracked id
            // starts empty, the first tick always passes through here.
            resumeAtNearest |= pointIndex < 0 || pointIndex >= route.size();
        }
        if (resumeAtNearest) {
            pointIndex = route.nearestPointIndex(entity.getX(), entity.getY(), entity.getZ());
            legStartIndex = pointIndex;
            resumeAtNearest = false;
            waiting = false;
            failedPlans = 0;
        }

        NpcRoutePoint point = route.point(pointIndex);

        if (waiting) {
            tickWaiting(route, subType, point);
            return;
        }

        // The target is the bottom centre of the point's block; for example, block 10,64,-3 gives
        // 10.5, 64, -2.5.
        Vec3 destination = Vec3.atBottomCenterOf(point.pos());
        if (hasArrived(destination)) {
            arrive(route, subType, point);
            return;
        }

        if (entity.navigation().isNavigating()) {
            return; // let the current path run.
        }
        if (replanCooldown > 0) {
            replanCooldown--;
            return;
        }

        // Bring the destination's chunk in before planning towards it.
        entity.chunkLoader().keepDestinationLoaded(level, point.pos());
        // The load request may not be in effect yet, so an unloaded target is retried after the
        // cooldown instead of being planned now.
        if (!level.isLoaded(point.pos())) {
            // Not loaded yet: try again after the cooldown.
            replanCooldown = REPLAN_COOLDOWN_TICKS;
            return;
        }

        // legStartIndex is not saved, so after a load it is -1 and the leg is planned as if it
        // started at the target point.
        int legStart = legStartIndex >= 0 && legStartIndex < route.size() ? legStartIndex : pointIndex;
        if (!entity.navigation().moveTo(destination, subType.runsFrom(route, legStart), false)) {
            // A failed plan waits REPLAN_COOLDOWN_TICKS before retrying. The third failure in a
            // row gives up on this point and advances, so a bad waypoint costs three attempts
            // about 40 ticks apart.
            replanCooldown = REPLAN_COOLDOWN_TICKS;
            if (++failedPlans >= FAILURES_BEFORE_SKIP) {
                failedPlans = 0;
                advance(route, subType);
            }
        }
    }

    private boolean hasArrived(Vec3 destination) {
        double dx = destination.x - entity.getX();
        double dz = destination.z - entity.getZ();
        // Reached within one block horizontally (distance² ≤ 1) and 1.5 blocks vertically of the
        // target.
        return dx * dx + dz * dz <= ARRIVE_HORIZONTAL_SQ
                && Math.abs(destination.y - entity.getY()) <= ARRIVE_VERTICAL;
    }

    private void arrive(NpcRoute route, NpcPatrolSubType subType, NpcRoutePoint point) {
        entity.navigation().stop();
        failedPlans = 0;
        LunaNpcEvents.firePatrolPointReached(entity, route.id(), pointIndex);
        // For example, 3 seconds gives 60 ticks. A zero or negative wait advances in the same tick
        // without resting.
        waitTicks = point.waitSeconds() * 20;
        waiting = true;
        if (waitTicks <= 0) {
            waiting = false;
            advance(route, subType);
        }
    }

    private void tickWaiting(NpcRoute route, NpcPatrolSubType subType, NpcRoutePoint point) {
        if (point.look()) {
            // Hold the configured direction.
            entity.setYRot(point.lookYaw());
            entity.setYHeadRot(point.lookYaw());
            entity.setYBodyRot(point.lookYaw());
        }
        // Counts down from waitTicks, so a 60-tick wait advances on the 60th waiting tick.
        if (--waitTicks <= 0) {
            waiting = false;
            advance(route, subType);
        }
    }

    /** Choose the next point to walk to, per the sub-type's route mode. */
    private void advance(NpcRoute route, NpcPatrolSubType subType) {
        int size = route.size();
        // With one point the index stays put, so the NPC arrives at that point again and repeats
        // its wait.
        if (size <= 1) {
            return; // a single point has nowhere else to go.
        }
        legStartIndex = pointIndex;
        pointIndex = switch (subType.mode()) {
            case LOOP -> (pointIndex + 1) % size;
            case PING_PONG -> {
                // For example, with size 4 at index 3 moving +1, the step would leave the route,
                // so direction flips and the next point is 2.
                if (pointIndex + direction < 0 || pointIndex + direction >= size) {
                    direction = -direction;
                }
                yield pointIndex + direction;
            }
            case RANDOM -> {
                // Never re-pick the point just reached.
                int next = entity.getRandom().nextInt(size - 1);
                yield next >= pointIndex ? next + 1 : next;
            }
        };
    }

    public void save(ValueOutput output) {
        output.putInt(INDEX_KEY, pointIndex);
        output.putInt(DIRECTION_KEY, direction);
    }

    public void load(ValueInput input) {
        pointIndex = input.getIntOr(INDEX_KEY, -1);
        // Any non-negative saved value reads as +1, so direction always stays ±1.
        direction = input.getIntOr(DIRECTION_KEY, 1) < 0 ? -1 : 1;
        // Without a saved index, re-anchor on the nearest point.
        resumeAtNearest = pointIndex < 0;
    }
}
