package net.syredor.luna_npc.pathfinding;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.syredor.luna_npc.LunaNpcConfig;
import net.syredor.luna_npc.api.NpcHeightPreference;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Steers an NPC along a planned route.
 *
 * <p>Ground movers follow A* waypoints, rounding corners early where the
 * straight line to the next waypoint is walkable and easing off the throttle
 * while the body is still turning. The turn rate and steering authority scale
 * with the body's size.
 *
 * <p>Progress is measured against the best weighted distance to the target
 * reached so far. When the body stops moving for too long, the cells ahead are
 * remembered as obstacles and the route is re-planned, within a budget.
 *
 * <p>Flying and swimming movers ({@link #isVolumeMover}) follow routes from the
 * volume planner instead and steer their velocity directly.
 */
public class NpcNavigation {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final double ARRIVE_DISTANCE = 1.5;
    private static final double ARRIVE_VERTICAL = 2.0;
    private static final double APPROACH_DISTANCE = 8.0;
    private static final int MAX_FALL = 3;

    private static final int STUCK_TICKS_BEFORE_REPLAN = 40;
    private static final int MAX_REPLANS = 4;
    private static final int MAX_STALE_CHAINS = 3;
    /** Stale-chain budget for trips owned by a directive. */
    private static final int MAX_STALE_CHAINS_SCRIPTED = 8;

    /** Body-turn slew while walking, in turn-degrees per tick – max and floor. */
    private static final float TURN_DEGREES_PER_TICK = 45.0f;
    private static final float MIN_TURN_DEGREES_PER_TICK = 8.0f;

    /** Steering authority (fraction of intent per tick) – max and floor. */
    private static final double STEER_ACCEL = 0.5;
    private static final double MIN_STEER_ACCEL = 0.18;

    /** Slack ticks after first passing a waypoint before abandoning it for the next. */
    private static final int OVERSHOOT_TICKS = 3;

    private static final int MAX_STUCK_CELLS = 24;
    /** Water movers only: cost multiplier for out-of-medium cells in the volume view. */
    private static final float OUT_OF_MEDIUM_PENALTY = 6.0f;
    /** Water movers only: breach depth passed to the volume view. */
    private static final int WATER_BREACH_DEPTH = 2;
    private static final int START_SNAP_RADIUS = 3;
    private static final int GOAL_SNAP_RADIUS = 6;

    /** Within this distance of the current target, a new target counts as the same trip. */
    private static final double SAME_TRIP_DISTANCE = 8.0;

    /** The goal must shift this many blocks before an in-flight plan is replaced. */
    private static final double REPLAN_GOAL_SHIFT = 2.0;

    /** A waypoint this far above the grounded NPC means it fell off the route. */
    private static final double FELL_BELOW_WAYPOINT = 1.5;

    /** Horizontal distance from the current waypoint that counts as off-route. */
    private static final double OFF_ROUTE_DISTANCE = 4.0;

    private final NpcEntity entity;
    /**
     * Cells are stored as packed block positions and shared by ground and volume planning.
     */
    private final Set<Long> stuckCells = new HashSet<>();
    private final NpcDoorController doorController;
    private NpcPath path;
    /** Walkability view of the params the current ground plan was computed for. */
    private PathWorldView routeWorld;
    private Vec3 target;
    /** The target the current path was computed for - decides goal-moved vs. stale. */
    private Vec3 plannedTarget;
    /** How far an agent-center position is offset from the block grid it plans on. */
    private double cellOffset;
    private boolean running;
    /** Whether this trip is owned by a directive rather than a point order. */
    private boolean scripted;
    private int stuckTicks;
    private int replans;
    /** A fresh plan that still made no progress - catches an endless same-path loop. */
    private int staleChains;
    /** While positive, the navigation does not steer the NPC. */
    private int inputPauseTicks;
    private double lastX;
    private double lastY;
    private double lastZ;
    /** Best weighted distance-to-goal seen this attempt - only real progress toward the goal counts. */
    private double bestDistanceToTarget;
    /** Gap to the current waypoint last tick - used to detect overshooting it. */
    private double lastWaypointDistance;
    private int overshootTicks;

    public NpcNavigation(NpcEntity entity) {
        this.entity = entity;
        this.doorController = new NpcDoorController(entity);
    }

    /** Walk toward the target, owned by a directive. */
    public boolean moveTo(Vec3 targetPos, boolean run) {
        return moveTo(targetPos, run, true);
    }

    /**
     * Walk toward {@code targetPos}, planning a route. Returns false when no
     * route could be planned.
     *
     * @param isScripted whether the trip is owned by a directive
     */
    public boolean moveTo(Vec3 targetPos, boolean run, boolean isScripted) {
        // A nearby new target for a ground mover continues the current trip:
        // budgets and progress baselines are kept, and the existing plan stays
        // if it was computed for a goal close enough to the new one.
        if (target != null && !isVolumeMover() && target.distanceTo(targetPos) <= SAME_TRIP_DISTANCE) {
            // Only ground movers keep a trip; volume movers always fall through to the full reset.
            // Replanning from here keeps the remembered stuck cells.
            target = targetPos;
            running = run;
            scripted = isScripted;
            if (path != null && plannedTarget != null
                    && plannedTarget.distanceTo(targetPos) <= REPLAN_GOAL_SHIFT) {
                // Stuck counters and waypoint progress are left untouched as well.
                return true; // same trip: the current plan stays valid
            }
            return plan();
        }
        target = targetPos;
        running = run;
        scripted = isScripted;
        path = null;
        replans = 0;
        staleChains = 0;
        stuckCells.clear();
        stuckTicks = 0;
        lastX = entity.getX();
        lastY = entity.getY();
        lastZ = entity.getZ();
        bestDistanceToTarget = weightedDistanceToTarget();
        // Budgets, avoidance and the progress baseline are reset above before either planner runs.
        if (isVolumeMover()) return planVolume();
        return plan();
    }

    /**
     * Budgets are not reset here; because the target becomes null, the next moveTo resets them.
     */
    public void stop() {
        path = null;
        target = null;
        plannedTarget = null;
        scripted = false;
        doorController.reset();
        clearInputs();
    }

    public boolean isNavigating() {
        return target != null;
    }

    /** Whether the current trip is owned by a directive (see {@link #moveTo(Vec3, boolean, boolean)}). */
    public boolean isScripted() {
        return scripted;
    }

    /** Whether the current path reaches the goal rather than ending partway. */
    public boolean hasFullPath() {
        return path != null && path.reachedGoal();
    }

    /** Refrain from steering for {@code ticks} ticks. */
    public void pauseInputs(int ticks) {
        // Taking the maximum keeps a shorter request from cutting a longer pause short.
        inputPauseTicks = Math.max(inputPauseTicks, ticks);
    }

    /** Drive the walk one tick. */
    public void tick() {
        // Runs even without a target, so a door opened during a trip still closes after stop().
        doorController.tickPendingClose();
        if (target == null) return;
        emitDebugParticles();

        // During a pause no waypoint advances, no progress is tracked and the stuck counter does
        // not run.
        if (inputPauseTicks > 0) {
            inputPauseTicks--;
            clearInputs();
            return;
        }
        // Movement blocked by a liquid: give up the trip.
        if (entity.isMovementBlockedByLiquid()) {
            stop();
            return;
        }

        if (isVolumeMover()) {
            tickVolumePath();
        } else if (path == null) {
            // With no ground plan, planning is retried each tick until it succeeds; a failure
            // stops the trip.
            if (!plan()) stop();
        } else {
            tickGroundPath();
        }
    }

    /** Whether the body moves through the air. */
    private boolean isFlying() {
        return "air".equals(entity.effectiveMovementType());
    }

    /**
     * Whether the body swims (movement type "water") – steers through a volume
     * world that treats water as passable and holds a depth below the surface
     * ({@link NpcEntity#effectiveWaterDepth()}).
     */
    private boolean isWaterMover() {
        return "water".equals(entity.effectiveMovementType());
    }

    /** Whether the NPC steers through a 3D volume (flying or swimming). */
    private boolean isVolumeMover() {
        return isFlying() || isWaterMover();
    }

    /** How tall a gap this body needs, in blocks: height rounded up, never below one block. */
    private int bodyClearance() {
        // Example: a 1.8-tall body needs 2 blocks.
        return Math.max(1, Mth.ceil(entity.getBbHeight()));
    }

    /** Extra blocks of footprint on each side beyond a single-block body. */
    private int bodyFootprintRadius() {
        // A 0.6-wide body gives 0, a 2.5-wide one gives 1, a 3.1-wide one gives 2.
        return Math.max(0, Mth.ceil((entity.getBbWidth() - 1.0F) / 2.0F));
    }

    /**
     * Remembers that the way ahead is blocked: the foot and head cells one
     * step toward the waypoint from the anchor cell are avoided by later plans.
     */
    private void markObstacleAhead(Vec3 waypoint) {
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();
        // The 0.4 dead zone keeps an almost straight-ahead waypoint from marking a diagonal cell.
        // If both axes are inside it, nothing is marked.
        int sx = dx > 0.4 ? 1 : (dx < -0.4 ? -1 : 0);
        int sz = dz > 0.4 ? 1 : (dz < -0.4 ? -1 : 0);
        if (sx == 0 && sz == 0) return;
        // The whole memory is dropped when full rather than one entry being evicted, so only about
        // 24 cells are avoided at once.
        if (stuckCells.size() >= MAX_STUCK_CELLS) stuckCells.clear();
        // Probe from the planning anchor so the marked cells match the planner's grid.
        BlockPos ahead = anchorCell().offset(sx, 0, sz);
        stuckCells.add(ahead.asLong());
        stuckCells.add(ahead.above().asLong());
    }

    /** Re-runs A* from the NPC's current cell. False iff no path exists. */
    private boolean plan() {
        NpcMovementSettings movement = entity.movementSettings();
        PathfindingType type = PathfindingType.byId(movement.pathfindingType());
        if (type == null || target == null) return false;
        NpcTraitsSettings traits = entity.traitsSettings();
        // 15 and 0 span the whole light range, so an unset trait imposes no limit.
        int maxLight = traits.avoidLight() ? traits.avoidLightLevel() : 15;
        int minLight = traits.avoidNight() ? traits.avoidNightLevel() : 0;
        // Swimming is allowed only when the body can swim and does not avoid water.
        PathWorldView world = new PathWorldView(entity.level(), movement.avoidedBlocks(),
                MAX_FALL, maxLight, minLight, traits.avoidWater(), traits.avoidLava(),
                traits.canSwim() && !traits.avoidWater(), bodyClearance(),
                PathWorldView.footprintCells(entity.getBbWidth()), traits.canTraverseDoors());
        world.avoidCells(stuckCells);
        routeWorld = world;
        cellOffset = world.waypointOffset();
        // The target is moved into the planner's grid by the same offset the anchor uses, so start
        // and goal share one grid.
        BlockPos targetBlock = BlockPos.containing(target.x - cellOffset, target.y, target.z - cellOffset);
        int goalY = world.snapToGround(targetBlock.getX(), targetBlock.getY(), targetBlock.getZ(),
                2, 8);
        // No ground near the target column: the plan fails and the existing path is left as it
        // was.
        if (goalY == Integer.MIN_VALUE) return false;
        BlockPos goal = new BlockPos(targetBlock.getX(), goalY, targetBlock.getZ());
        path = type.createPlanner().plan(world, anchorCell(), goal);
        // Never dead-end on stale avoidance: retry once without it.
        if (path == null && !stuckCells.isEmpty()) {
            // Clearing the shared set also drops the memory for all later plans.
            stuckCells.clear();
            world.avoidCells(stuckCells);
            path = type.createPlanner().plan(world, anchorCell(), goal);
        }
        // Recorded even when planning failed, so the same-trip check compares against the last
        // attempted goal.
        plannedTarget = target;
        if (LunaNpcConfig.pathfindingDebug()) {
            LOGGER.info("[path] {} {} -> {} : {}", entity.getName().getString(),
                    anchorCell().toShortString(), goal.toShortString(),
                    path == null ? "no path"
                            : (path.reachedGoal() ? "full " : "partial ") + path.waypoints().size()
                                    + " waypoints, ends " + BlockPos.containing(path.waypoints().getLast()).toShortString());
        }
        overshootTicks = 0;
        // Starting the previous gap at MAX_VALUE means the first tick on a new waypoint can never
        // look like an overshoot.
        lastWaypointDistance = Double.MAX_VALUE;
        return path != null;
    }

    /** The planning anchor: the block-grid cell under the body, shifted by the waypoint offset. */
    private BlockPos anchorCell() {
        return BlockPos.containing(entity.getX() - cellOffset, entity.getY(), entity.getZ() - cellOffset);
    }

    /** The current waypoint expressed in body-center coordinates. */
    private Vec3 groundWaypoint() {
        return path.currentWaypoint().add(cellOffset, 0.0, cellOffset);
    }

    private void tickGroundPath() {
        // Waypoints are reached in order.
        while (!path.isDone() && isReached(groundWaypoint())) {
            // Several waypoints can be passed in one tick.
            path.advance();
            lastWaypointDistance = Double.MAX_VALUE;
            overshootTicks = 0;
        }
        if (path.isDone()) {
            onPathFinished();
            return;
        }

        roundCorner();
        Vec3 waypoint = groundWaypoint();
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();

        // Landed below the waypoint or far off-route: replan from here instead of
        // walking back toward the route.
        if (entity.onGround() && (waypoint.y - entity.getY() > FELL_BELOW_WAYPOINT
                || dx * dx + dz * dz > 16.0)) {
            // The check above uses 16.0, which is OFF_ROUTE_DISTANCE squared (4 blocks); change
            // both together. It runs only on the ground, so a fall in progress never replans. Only
            // the fall case marks cells to avoid; drifting off-route replans without new
            // avoidance.
            if (waypoint.y - entity.getY() > FELL_BELOW_WAYPOINT) markObstacleAhead(waypoint);
            if (++replans > MAX_REPLANS || !plan()) stop();
            return;
        }

        // While a door is handled, the NPC walks straight at the waypoint at full throttle. The
        // stuck counter is reset so waiting on a door never counts as stuck.
        if (doorController.handle(waypoint)) {
            faceTowards(dx, dz);
            entity.setSpeed(walkAttributeSpeed());
            entity.zza = 1.0f;
            entity.xxa = 0.0f;
            stuckTicks = 0;
            lastX = entity.getX();
            lastZ = entity.getZ();
            return;
        }

        // Overshoot escape: if the gap to a nearby waypoint keeps growing, the NPC
        // sailed past it and would otherwise circle back. Skip it.
        double waypointDistance = Math.sqrt(dx * dx + dz * dz);
        // Counts only when the gap grew by more than 0.001 and the waypoint is within 2.5 blocks.
        // Three growing ticks in a row skip the waypoint; any other tick resets the count.
        if (waypointDistance > lastWaypointDistance + 0.001 && waypointDistance < 2.5) {
            if (++overshootTicks >= OVERSHOOT_TICKS) {
                path.advance();
                lastWaypointDistance = Double.MAX_VALUE;
                overshootTicks = 0;
                return;
            }
        } else {
            overshootTicks = 0;
        }
        lastWaypointDistance = waypointDistance;

        faceTowards(dx, dz);
        entity.setSpeed(walkAttributeSpeed());
        // Ease off the throttle while the body is still swinging around the corner.
        entity.zza = turnThrottle(dx, dz);
        entity.xxa = 0.0f; // no strafing

        // Rise when the waypoint is above the feet, or when blocked horizontally
        // while in water or in front of a one-block step.
        boolean needsRise = waypoint.y - entity.getY() > 0.6
                || (entity.horizontalCollision && (entity.isInWater() || isStepAhead(dx, dz)));
        // The 0.6 threshold above lets small height changes pass without a jump. A horizontal bump
        // only counts in water or in front of a real step.
        if (entity.isInWater()) {
            entity.setJumping(false);
            // In water, lift the body directly with the configured jump velocity.
            if (needsRise && entity.getDeltaMovement().y < 0.1) {
                // Lift only while not already rising at 0.1 or more, so the push is not reapplied
                // every tick.
                entity.setDeltaMovement(entity.getDeltaMovement().x,
                        entity.configuredJumpVelocity(), entity.getDeltaMovement().z);
            }
        } else {
            // Jump only from the ground; in the air the request is cleared.
            entity.setJumping(entity.onGround() && needsRise);
        }

        // Progress is judged against the best weighted distance to the goal so far.
        trackOverallProgress();
        // Stuck detection: barely moved for too long - replan around the problem.
        double movedSquared = Mth.square(entity.getX() - lastX) + Mth.square(entity.getZ() - lastZ);
        lastX = entity.getX();
        lastZ = entity.getZ();
        // Less than 0.01 blocks of horizontal travel counts as not moving. 41 such ticks in a row,
        // about two seconds at 20 ticks per second, trigger the replan.
        stuckTicks = movedSquared < 0.0001 ? stuckTicks + 1 : 0;
        if (stuckTicks > STUCK_TICKS_BEFORE_REPLAN) {
            stuckTicks = 0;
            markObstacleAhead(waypoint);
            lastWaypointDistance = Double.MAX_VALUE;
            if (++replans > MAX_REPLANS || !plan()) stop();
        }
    }

    /**
     * Switches the active ground waypoint to the next one early when the body
     * is within turning distance of it and the straight line from the body to
     * the next waypoint is walkable. Skips at most three waypoints per tick.
     */
    private void roundCorner() {
        // Turn radius is speed divided by turn rate in radians; 0.017453292 converts degrees to
        // radians. At 0.2 blocks per tick and 45 degrees per tick this is about 0.25 blocks. A
        // body of size 2 turns 22.5 degrees per tick and gets about 0.51.
        double turnRadius = entity.getDeltaMovement().horizontalDistance()
                / (turnRate() * 0.017453292f); // turn rate in radians per tick
        // Looks ahead two turn radii plus 0.3, never less than the reach radius. With a 0.51
        // radius, the next waypoint is taken once the current one is within 1.32 blocks.
        double lookAhead = Math.max(reachRadius(), 2.0 * turnRadius + 0.3);
        List<Vec3> waypoints = path.waypoints();
        // OVERSHOOT_TICKS doubles as the cap on waypoints skipped per tick, so changing it changes
        // both.
        for (int skipped = 0; skipped < OVERSHOOT_TICKS && path.currentIndex() + 1 < waypoints.size(); skipped++) {
            Vec3 next = waypoints.get(path.currentIndex() + 1);
            // The next waypoint is taken in raw grid coordinates, like the anchor cell, so no cell
            // offset is added. A blocked straight line ends the skipping.
            if (horizontalDistanceTo(groundWaypoint()) >= lookAhead
                    || !routeWorld.isLineWalkable(anchorCell(), BlockPos.containing(next))) {
                return;
            }
            path.advance();
            lastWaypointDistance = Double.MAX_VALUE;
            overshootTicks = 0;
        }
    }

    /** A new best weighted distance to the goal resets the replan and stale-chain budgets. */
    private void trackOverallProgress() {
        double distance = weightedDistanceToTarget();
        // A new best must beat the old one by more than 0.25, so jitter around one spot does not
        // refill the budgets.
        if (distance + 0.25 < bestDistanceToTarget) {
            bestDistanceToTarget = distance;
            staleChains = 0; // genuine long-haul progress resets the budget
            replans = 0;
        }
    }

    /** The current chain ended without arriving – replan onward, with a budget. */
    private void onPathFinished() {
        // Arrival is judged against the target, not the last waypoint: within 1.5 blocks
        // horizontally and 2 vertically.
        if (horizontalDistanceToTarget() <= ARRIVE_DISTANCE && Math.abs(target.y - entity.getY()) <= ARRIVE_VERTICAL) {
            stop();
            return;
        }
        int maxStaleChains = scripted ? MAX_STALE_CHAINS_SCRIPTED : MAX_STALE_CHAINS;
        // The stale-chain count is reset only by progress in trackOverallProgress. A failed replan
        // stops the trip at once.
        if (++staleChains > maxStaleChains || !plan()) stop();
    }

    // ============ volume steering: flying + water movers ============

    /**
     * Plans a free-space route with this mover's volume planner over its medium's
     * world view ({@link #volumeWorldView}).
     */
    private boolean planVolume() {
        if (target == null) return false;
        NpcMovementSettings movement = entity.movementSettings();
        PathfindingType type = PathfindingType.byId(movement.pathfindingType());
        if (type == null) return false;

        boolean water = isWaterMover();
        NpcHeightPreference preference = entity.effectiveHeightPreference(water);
        VolumeWorldView world = volumeWorldView();

        BlockPos ePos = entity.blockPosition();
        BlockPos startPos = world.snapToOpen(ePos.getX(), ePos.getY(), ePos.getZ(), START_SNAP_RADIUS);
        if (startPos == null) startPos = ePos; // best effort: the planner rejects anyway
        double goalY = water ? swimGoalY(preference, target) : flightGoalY(preference, target);
        BlockPos goalHint = new BlockPos(Mth.floor(target.x), Mth.floor(goalY), Mth.floor(target.z));
        BlockPos goalPos = world.snapToOpen(goalHint.getX(), goalHint.getY(), goalHint.getZ(), GOAL_SNAP_RADIUS);
        if (goalPos == null) return false;
        path = type.createVolumePlanner().plan(world, startPos, goalPos);

        stuckTicks = 0;
        lastX = entity.getX();
        lastY = entity.getY();
        lastZ = entity.getZ();
        return path != null;
    }

    /**
     * The swim depth a route aims for: the preferred cruise depth while the
     * target is far away, otherwise the give-way depth toward the target.
     */
    private double swimGoalY(NpcHeightPreference preference, Vec3 targetPos) {
        if (horizontalDistanceTo(targetPos) > APPROACH_DISTANCE) return preferredSwimY();
        return giveWaySwimY(preference, targetPos.y);
    }

    /**
     * The give-way depth rule shared by pathfinding and combat: the target's
     * level, held within the preference's range around the preferred depth
     * when the preference is fixed, and kept inside the water column.
     */
    private double giveWaySwimY(NpcHeightPreference preference, double targetY) {
        double desired = targetY;
        if (preference.fixed()) {
            double preferredY = waterColumnSurface() - entity.effectiveWaterDepth();
            // Example: a preferred depth of Y 55 with range 3 keeps the aim between 52 and 58,
            // whatever the target's Y.
            desired = Mth.clamp(targetY, preferredY - preference.range(), preferredY + preference.range());
        }
        return clampToWaterColumn(desired);
    }

    /**
     * The swim Y for a combat target position: the give-way depth of
     * {@link #giveWaySwimY}, so pathfinding and combat agree.
     */
    public double combatSwimY(Vec3 combatTargetPos) {
        return giveWaySwimY(entity.effectiveHeightPreference(true), combatTargetPos.y);
    }

    /** The mirror of {@link #combatSwimY} for air movers, using the navigator's flight rule. */
    public double combatFlightY(Vec3 combatTargetPos) {
        return flightGoalY(entity.effectiveHeightPreference(false), combatTargetPos);
    }

    /**
     * Whether {@code targetY} lies within the fixed depth band (plus
     * {@code margin}) around the preferred swim depth. Always true without a
     * fixed preference.
     */
    public boolean depthWithinHoldBand(double targetY, double margin) {
        NpcHeightPreference preference = entity.effectiveHeightPreference(true);
        if (!preference.fixed()) return true;
        double preferredY = waterColumnSurface() - entity.effectiveWaterDepth();
        return Math.abs(targetY - preferredY) <= preference.range() + margin;
    }

    /**
     * The nearest water cell horizontally adjacent to the prey at fight depth
     * that the body fits in. Null when there is none.
     */
    public Vec3 waterCombatStandoff(LivingEntity prey) {
        double fightY = combatSwimY(prey.position());
        int cellY = Mth.floor(fightY);
        BlockPos preyCell = prey.blockPosition();
        VolumeWorldView world = volumeWorldView();
        Vec3 best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos cell = preyCell.relative(direction);
            // The body must fit and the cell at fight depth must hold water. Of the four
            // horizontal neighbours, the nearest wins; on a tie the first found is kept.
            if (world.fits(cell.getX(), cellY, cell.getZ())
                    && entity.level().getFluidState(new BlockPos(cell.getX(), cellY, cell.getZ())).is(FluidTags.WATER)) {
                Vec3 spot = new Vec3(cell.getX() + 0.5, fightY, cell.getZ() + 0.5);
                double distanceSq = entity.position().distanceToSqr(spot);
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    best = spot;
                }
            }
        }
        return best;
    }

    /** The cell-feasibility view volume planners verify against, for this mover's medium. */
    private VolumeWorldView volumeWorldView() {
        NpcMovementSettings movement = entity.movementSettings();
        NpcTraitsSettings traits = entity.traitsSettings();
        boolean water = isWaterMover();
        VolumeWorldView world = new VolumeWorldView(entity.level(), movement.avoidedBlocks(),
                water && !traits.avoidWater(), false, bodyClearance(), bodyFootprintRadius(),
                water ? OUT_OF_MEDIUM_PENALTY : 0.0f, water ? WATER_BREACH_DEPTH : 0);
        world.avoidCells(stuckCells);
        return world;
    }

    /** How far below the surface the body must stay to be fully submerged: its height, at least one block. */
    private double submersionDepth() {
        return Math.max(1.0, entity.getBbHeight());
    }

    /**
     * The cruise altitude: {@link NpcEntity#effectiveFlightHeight()} above the
     * motion-blocking surface of the column under the body.
     */
    private double flightCruiseY() {
        int groundY = entity.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
        return groundY + entity.effectiveFlightHeight();
    }

    /** Public face of {@link #flightCruiseY()} for combat steering. */
    public double preferredFlightY() {
        return flightCruiseY();
    }

    /**
     * The route's altitude goal: the target's own altitude when it is near and
     * the preference is not fixed, otherwise the cruise altitude.
     */
    private double flightGoalY(NpcHeightPreference preference, Vec3 goalTarget) {
        if (goalTarget != null && !preference.fixed()
                && horizontalDistanceTo(goalTarget) <= APPROACH_DISTANCE) {
            return goalTarget.y;
        }
        return flightCruiseY();
    }

    /** Advances the volumetric route one tick and steers body-center motion toward the next cell. */
    private void tickVolumePath() {
        if (path == null) {
            if (!planVolume()) stop();
            return;
        }
        while (!path.isDone() && isReached3D(path.currentWaypoint())) path.advance();
        if (path.isDone()) {
            onVolumePathFinished();
            return;
        }

        // Volume waypoints are used as body-center positions, with no cell offset.
        Vec3 waypoint = path.currentWaypoint();
        // Blocks per second over 20 ticks per second gives blocks per tick.
        double step = blocksPerSecond() / 20.0;
        double dx = waypoint.x - entity.getX();
        double dy = waypoint.y - entity.getY();
        double dz = waypoint.z - entity.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Moves at most one step per tick. At 4 blocks per second the step is 0.2, and a waypoint
        // 5 blocks away gives scale 0.04. Within one step the scale is 1 and the exact remainder
        // is used. The 0.0001 guard avoids dividing by zero.
        double scale = distance < 0.0001 ? 0.0 : Math.min(step, distance) / distance;

        // A collision below overrides this, replacing any descent, so a blocked body climbs even
        // when the waypoint is lower.
        double vy = dy * scale;
        // Bumped into something: climb at full step speed to get over it.
        if (entity.horizontalCollision) vy = step;

        // World-space desired velocity, blended in by the steering authority.
        Vec3 desired = new Vec3(dx * scale, vy, dz * scale);
        Vec3 current = entity.getDeltaMovement();
        // Moves velocity a fraction of the way toward intent each tick. With authority 0.5 and
        // intent 0.2 from rest, the body reaches 0.1, then 0.15.
        entity.setDeltaMovement(current.add(desired.subtract(current).scale(steerAccel())));
        faceTowards(dx, dz);

        trackOverallProgress();
        double movedSquared = Mth.square(entity.getX() - lastX)
                + Mth.square(entity.getY() - lastY) + Mth.square(entity.getZ() - lastZ);
        lastX = entity.getX();
        lastY = entity.getY();
        lastZ = entity.getZ();
        stuckTicks = movedSquared < 0.0001 ? stuckTicks + 1 : 0;
        if (stuckTicks > STUCK_TICKS_BEFORE_REPLAN) {
            stuckTicks = 0;
            markVolumeObstacle(waypoint);
            if (++replans > MAX_REPLANS || !planVolume()) stop();
        }
    }

    private void onVolumePathFinished() {
        if (horizontalDistanceToTarget() <= ARRIVE_DISTANCE && Math.abs(target.y - entity.getY()) <= ARRIVE_VERTICAL) {
            stop();
            return;
        }
        int maxStaleChains = scripted ? MAX_STALE_CHAINS_SCRIPTED : MAX_STALE_CHAINS;
        if (++staleChains > maxStaleChains || !planVolume()) stop();
    }

    private boolean isReached3D(Vec3 waypoint) {
        double dx = waypoint.x - entity.getX();
        double dy = waypoint.y - entity.getY();
        double dz = waypoint.z - entity.getZ();
        // Same speed-scaled rule as the ground reach, but measured in 3D and bounded between 0.6
        // and 1.2.
        double reach = Mth.clamp(entity.getDeltaMovement().length() * 1.5, 0.6, 1.2);
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    private void markVolumeObstacle(Vec3 waypoint) {
        // Unlike the ground marker there is no dead zone: any offset on an axis shifts the marked
        // cell along it. Marks use the block position directly, the same cell the volume planner
        // starts from.
        int sx = (int) Math.signum(waypoint.x - entity.getX());
        int sy = (int) Math.signum(waypoint.y - entity.getY());
        int sz = (int) Math.signum(waypoint.z - entity.getZ());
        if (sx == 0 && sy == 0 && sz == 0) return;
        if (stuckCells.size() >= MAX_STUCK_CELLS) stuckCells.clear();
        stuckCells.add(entity.blockPosition().offset(sx, sy, sz).asLong());
    }

    /**
     * The cruise depth in this column: {@link NpcEntity#effectiveWaterDepth()}
     * blocks under the surface, clamped between the column's floor and a
     * ceiling that keeps the body submerged.
     */
    public double preferredSwimY() {
        return clampToWaterColumn(waterColumnSurface() - entity.effectiveWaterDepth());
    }

    /** Clamps a desired swim Y into the column's usable span; too shallow a column yields its floor. */
    private double clampToWaterColumn(double desired) {
        double floor = waterColumnFloor() + 0.2;
        double ceiling = waterColumnSurface() - submersionDepth();
        // Example: water in cells 60 and 61 gives floor 60.2 and surface 62. A 1.8-tall body gets
        // ceiling 60.2. A 2.5-tall one would get 59.5, so it falls back to the floor.
        return ceiling < floor ? floor : Mth.clamp(desired, floor, ceiling);
    }

    /** Y of the first non-water cell above the standing cell – just above the water's top block. */
    private double waterColumnSurface() {
        BlockPos.MutableBlockPos cursor = entity.blockPosition().mutable();
        // When the standing cell is not water, the surface is the standing Y and the floor is one
        // above it. The clamp then returns standing Y + 1.2.
        while (entity.level().getFluidState(cursor).is(FluidTags.WATER)) {
            cursor.move(0, 1, 0);
        }
        return cursor.getY();
    }

    /** Y of the lowest water cell in the column under the standing cell – the floor. */
    private double waterColumnFloor() {
        BlockPos.MutableBlockPos cursor = entity.blockPosition().mutable();
        while (entity.level().getFluidState(cursor).is(FluidTags.WATER)) {
            cursor.move(0, -1, 0);
        }
        return cursor.getY() + 1;
    }

    private void faceTowards(double dx, double dz) {
        // atan2 gives the heading from +X; subtracting 90 converts it to the game's yaw, where 0
        // faces +Z.
        float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        // Limits each tick's change to the turn rate, so big bodies swing round gradually.
        float yaw = Mth.approachDegrees(entity.getYRot(), desiredYaw, turnRate());
        entity.setYRot(yaw);
        // Body and head take the same yaw so they never lag the facing.
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
    }

    /** Forward throttle scaled by how off-heading the body is – no full tilt through a turn. */
    private float turnThrottle(double dx, double dz) {
        float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float error = Mth.degreesDifferenceAbs(entity.getYRot(), desiredYaw);
        // Example: 60 degrees off heading gives cos(45°), about 0.71. At 90 degrees or more the
        // cosine is zero or negative, and the 0.1 floor applies.
        if (error <= 30.0f) return 1.0f;
        // Smooth ease-in (cosine), floored so the glide never fully stalls.
        return Math.max(0.1f, Mth.cos((error - 30.0f) * (float) (Math.PI / 180.0) * 1.5f));
    }

    /**
     * Whether the way just ahead is a step up: a collision shape at foot level
     * in the travel direction with free space above it.
     */
    private boolean isStepAhead(double dx, double dz) {
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.001) return false;
        // Probes half the width plus 0.3 blocks ahead, 0.1 above the feet, so it lands just past
        // the body's front edge.
        double probe = entity.getBbWidth() * 0.5 + 0.3;
        BlockPos feet = BlockPos.containing(
                entity.getX() + dx / length * probe,
                entity.getY() + 0.1,
                entity.getZ() + dz / length * probe);
        Level level = entity.level();
        return !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }

    /** A big body's long arc vs a small one's quick turn — derived from width and height. */
    private float bodySize() {
        // Bodies smaller than one block count as size one, so the maximum turn rate and authority
        // are the ceiling.
        return Math.max(1.0f, (entity.getBbWidth() + entity.getBbHeight()) * 0.5f);
    }

    /** How fast the body may swing its heading toward a waypoint, in degrees per tick. */
    private float turnRate() {
        // Example: a 0.6 by 1.8 body has size 1.2 and turns 37.5 degrees per tick. Any size above
        // 5.625 hits the 8-degree floor.
        return Math.max(MIN_TURN_DEGREES_PER_TICK, TURN_DEGREES_PER_TICK / bodySize());
    }

    /** How sharply volume-mover velocity blends toward intent per tick; larger bodies respond slower. */
    private double steerAccel() {
        // The same 1.2 body gets 0.5 / 1.2, about 0.42. Sizes above about 2.78 hit the 0.18 floor.
        return Math.max(MIN_STEER_ACCEL, STEER_ACCEL / bodySize());
    }

    /** Steering speed in attribute units for the walk/run mode the order asked for. */
    private float walkAttributeSpeed() {
        if (running) {
            return NpcMovementSettings.speedAttributeFromBlocksPerSecond(
                    entity.movementSettings().effectiveRunSpeed());
        }
        // Walking uses the attribute as is; running converts the configured blocks per second into
        // attribute units.
        return (float) entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Requested steering speed in blocks per second. */
    private double blocksPerSecond() {
        return running ? (double) entity.movementSettings().effectiveRunSpeed()
                : entity.movementSettings().walkSpeed();
    }

    private boolean isReached(Vec3 waypoint) {
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();
        double reach = reachRadius();
        // The feet must also be within 1.2 blocks vertically, so passing under or over a waypoint
        // does not count.
        return dx * dx + dz * dz < reach * reach
                && Math.abs(waypoint.y - entity.getY()) < 1.2;
    }

    /** How close counts as "at the waypoint": grows with horizontal speed, between 0.5 and 1.1 blocks. */
    private double reachRadius() {
        // Example: at 0.5 blocks per tick the radius is 0.75; 0.2 gives 0.3, raised to 0.5; about
        // 0.74 or more hits 1.1.
        return Mth.clamp(entity.getDeltaMovement().horizontalDistance() * 1.5, 0.5, 1.1);
    }

    private double horizontalDistanceToTarget() {
        return horizontalDistanceTo(target);
    }

    private double horizontalDistanceTo(Vec3 pos) {
        double dx = pos.x - entity.getX();
        double dz = pos.z - entity.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Progress yardstick shared by both movement families: horizontal distance
     * plus half the height difference.
     */
    private double weightedDistanceToTarget() {
        if (target == null) return Double.MAX_VALUE;
        // Example: 6 blocks away horizontally and 4 blocks higher gives 6 + 2 = 8.
        return horizontalDistanceToTarget() + Math.abs(target.y - entity.getY()) * 0.5;
    }

    private void clearInputs() {
        entity.zza = 0.0f;
        entity.xxa = 0.0f;
        entity.setJumping(false);
    }

    /**
     * Emits nav-debug particles when pathfinding debug is on: a trail of
     * remaining waypoints, a highlight on the current one and a marker at the
     * goal – only while a player is within 100 blocks.
     */
    private void emitDebugParticles() {
        // Only every fifth tick, and only on the server.
        if (!LunaNpcConfig.pathfindingDebug() || entity.tickCount % 5 != 0 || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.getNearestPlayer(entity, 100.0) == null) return;
        if (path != null) {
            List<Vec3> waypoints = path.waypoints();
            for (int i = path.currentIndex(); i < waypoints.size(); i++) {
                // Volume waypoints are body-center positions; ground waypoints
                // are shifted by the waypoint offset.
                Vec3 waypoint = isVolumeMover() ? waypoints.get(i) : waypoints.get(i).add(cellOffset, 0.0, cellOffset);
                level.sendParticles(i == path.currentIndex() ? ParticleTypes.END_ROD : ParticleTypes.HAPPY_VILLAGER,
                        waypoint.x, waypoint.y + 0.3, waypoint.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        level.sendParticles(scripted ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                target.x, target.y + 1.0, target.z, 3, 0.1, 0.3, 0.1, 0.0);
    }
}
