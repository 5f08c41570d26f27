package net.syredor.luna_npc.pathfinding;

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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Path-following controller for {@link NpcEntity}.
 * <p>
 * Ground movers follow a planned path of waypoints, jumping when blocked or when the next
 * waypoint is higher, and re-plan around cells where they got stuck. Air and water movers
 * follow a volumetric path (see {@link VolumeWorldView}) with steered velocity.
 */
public class NpcNavigation {

    /** Horizontal distance at which the destination counts as reached. */
    private static final double ARRIVE_DISTANCE = 1.5;
    /** Vertical tolerance on arrival. */
    private static final double ARRIVE_VERTICAL = 2.0;
    /** Horizontal distance beyond which a volume mover holds its preferred height instead of the target's. */
    private static final double APPROACH_DISTANCE = 8.0;

    private static final int MAX_FALL = 3;
    /** Ticks without meaningful movement before a re-plan is forced. */
    private static final int STUCK_TICKS_BEFORE_REPLAN = 40;
    /** Re-plan retries without progress before giving up. */
    private static final int MAX_REPLANS = 4;
    /** Consecutive path completions without overall progress before giving up (target unreachable). */
    private static final int MAX_STALE_CHAINS = 3;
    /** Looser cap for scripted walks. */
    private static final int MAX_STALE_CHAINS_SCRIPTED = 8;

    /** Degrees per tick a small mob can turn; scaled down for larger bodies. */
    private static final float TURN_DEGREES_PER_TICK = 45.0f;
    /** The slowest allowed turn, so enormous bodies still turn. */
    private static final float MIN_TURN_DEGREES_PER_TICK = 8.0f;
    /** Per-tick velocity blend toward the desired direction for a small mob (0 = ice, 1 = instant). */
    private static final double STEER_ACCEL = 0.5;
    /** Lower bound for the steering blend of larger bodies. */
    private static final double MIN_STEER_ACCEL = 0.18;
    /** Ticks of consecutive distance increase (within 2.5 blocks) before a waypoint is treated as passed. */
    private static final int OVERSHOOT_TICKS = 3;

    /** Stuck cells remembered before the blacklist is cleared. */
    private static final int MAX_STUCK_CELLS = 24;

    private static final float OUT_OF_MEDIUM_PENALTY = 6.0f;

    private static final int WATER_BREACH_DEPTH = 2;

    /** Snap radius for the start/goal of a volume path (how far a free cell may be searched for). */
    private static final int START_SNAP_RADIUS = 3;
    /**
     * Wider than the start radius because a goal that cannot be snapped aborts the plan, while an
     * unsnapped start falls back to the entity's own cell.
     */
    private static final int GOAL_SNAP_RADIUS = 6;

    private final NpcEntity entity;
    /** Cells the NPC got stuck heading into, so a re-plan goes around instead of re-picking the same route. */
    private final Set<Long> stuckCells = new HashSet<>();
    private final NpcDoorController doorController;

    private NpcPath path;
    private Vec3 target;
    private boolean running;
    private boolean scripted;
    private int stuckTicks;
    private int replans;
    private int staleChains;
    private int inputPauseTicks;
    private double lastX;
    private double lastY;
    private double lastZ;
    private double bestDistanceToTarget;
    private double lastWaypointDistance;
    private int overshootTicks;

    public NpcNavigation(NpcEntity entity) {
        this.entity = entity;
        this.doorController = new NpcDoorController(entity);
    }

    /**
     * Starts (or retargets) a scripted movement toward {@code targetPos}. Equivalent to
     * {@link #moveTo(Vec3, boolean, boolean) moveTo(target, run, true)}.
     * @return whether a path was found immediately
     */
    public boolean moveTo(Vec3 targetPos, boolean run) {
        return moveTo(targetPos, run, true);
    }

    /**
     * Starts (or retargets) movement toward {@code targetPos}: {@code true} = a scripted
     * walk-to, {@code false} = a wander.
     * @return whether a path was found immediately
     */
    public boolean moveTo(Vec3 targetPos, boolean run, boolean scripted) {
        this.target = targetPos;
        this.running = run;
        this.scripted = scripted;
        this.path = null;
        this.replans = 0;
        this.staleChains = 0;
        // A new move forgets cells blacklisted on the previous route.
        this.stuckCells.clear();
        // Must come after target is set: weightedDistanceToTarget returns Double.MAX_VALUE while
        // target is null.
        this.bestDistanceToTarget = weightedDistanceToTarget();
        this.stuckTicks = 0;
        this.lastX = entity.getX();
        this.lastY = entity.getY();
        this.lastZ = entity.getZ();
        if (isVolumeMover()) return planVolume();
        return plan();
    }

    public void stop() {
        // Clearing target ends navigation, since isNavigating and tick both key on it. The budgets
        // and blacklist stay until the next moveTo resets them.
        this.path = null;
        this.target = null;
        this.scripted = false;
        this.doorController.reset();
        clearInputs();
    }

    public boolean isNavigating() {
        return this.target != null;
    }

    /** Whether the active move is a scripted walk-to rather than a wander. */
    public boolean isScripted() {
        return this.scripted;
    }

    /** Whether the current path reaches the real goal (a partial path ends short of it). */
    public boolean hasFullPath() {
        return this.path != null && this.path.reachedGoal();
    }

    /**
     * Holds the path-following steering for {@code ticks} ticks, with {@code zza}/{@code xxa}
     * zeroed each tick so another behaviour can drive movement instead.
     */
    public void pauseInputs(int ticks) {
        // Keeps the longer of the running and the requested pause; zero or a negative count
        // changes nothing.
        this.inputPauseTicks = Math.max(this.inputPauseTicks, ticks);
    }

    /** Drives the mob one tick along its current path. */
    public void tick() {
        // Runs before the target check, so the door controller keeps ticking when no move is
        // active.
        this.doorController.tickPendingClose();

        if (this.target == null) return;
        emitDebugParticles();
        if (this.inputPauseTicks > 0) {
            this.inputPauseTicks--;
            clearInputs();
            return;
        }
        if (entity.isMovementBlockedByLiquid()) {
            stop();
            return;
        }

        if (isVolumeMover()) {
            tickVolumePath();
            return;
        }

        // moveTo keeps the target even when its first plan fails, so planning is retried here
        // once; a second failure ends the move.
        if (this.path == null) {
            if (!plan()) stop();
            return;
        }

        tickGroundPath();
    }

    private boolean isFlying() {
        return "air".equals(entity.effectiveMovementType());
    }

    private boolean isWaterMover() {
        return "water".equals(entity.effectiveMovementType());
    }

    /** Whether this mob travels a 3D volume path (a swimming or a flying mover). */
    private boolean isVolumeMover() {
        return isFlying() || isWaterMover();
    }

    /** The full-block air column this NPC's body needs (its height, minimum 1). */
    private int bodyClearance() {
        // Example: height 1.8 gives 2 and 0.5 gives 1.
        return Math.max(1, Mth.ceil(entity.getBbHeight()));
    }

    /** How many blocks a wide body extends beyond its centre cell (0 for a body up to one block wide). */
    private int bodyFootprintRadius() {
        // Example: width 1.0 gives 0, 1.6 gives 1, 3.0 gives 1 and 3.2 gives 2.
        return Math.max(0, Mth.ceil((entity.getBbWidth() - 1.0F) / 2.0F));
    }

    /**
     * Blacklists the cell a stalled mob was heading into, so the next re-plan forms a route
     * around it. The blacklist is cleared once it is full.
     */
    private void markObstacleAhead(Vec3 waypoint) {
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();
        // A 0.4 dead band per axis: only a clear offset picks a neighbour cell. Example: dx 0.7,
        // dz -0.2 marks the cell one step in +x.
        int sx = dx > 0.4 ? 1 : (dx < -0.4 ? -1 : 0);
        int sz = dz > 0.4 ? 1 : (dz < -0.4 ? -1 : 0);
        if (sx == 0 && sz == 0) return;
        // The whole set is dropped at once when full, so every earlier avoidance is lost together;
        // it never holds more than 25 cells.
        if (this.stuckCells.size() >= MAX_STUCK_CELLS) this.stuckCells.clear();
        // Mark both the feet and the head cell ahead so the re-plan avoids the whole column.
        BlockPos ahead = entity.blockPosition().offset(sx, 0, sz);
        stuckCells.add(ahead.asLong());
        stuckCells.add(ahead.above().asLong());
    }

    /** Plans a fresh route, returns whether one was found at all. */
    private boolean plan() {
        NpcMovementSettings movement = entity.movementSettings();
        PathfindingType type = PathfindingType.byId(movement.pathfindingType());
        if (type == null || this.target == null) return false;
        NpcTraitsSettings traits = entity.traitsSettings();
        // 15 and 0 span the full light range, so a disabled trait sets no limit.
        int maxLight = traits.avoidLight() ? traits.avoidLightLevel() : 15;
        int minLight = traits.avoidNight() ? traits.avoidNightLevel() : 0;
        // avoidWater wins a conflict with canSwim.
        PathWorldView world = new PathWorldView(entity.level(), movement.avoidedBlocks(), 3,
                maxLight, minLight,
                traits.avoidWater(), traits.avoidLava(), traits.canSwim() && !traits.avoidWater(),
                bodyClearance(), bodyFootprintRadius(), traits.canTraverseDoors());
        // Avoided cells must be set before planning so the new route goes around the cells that
        // stalled earlier routes.
        world.avoidCells(this.stuckCells);

        BlockPos targetBlock = BlockPos.containing(this.target);
        int goalY = world.snapToGround(targetBlock.getX(), targetBlock.getY(), targetBlock.getZ(),
                2, 8);
        // No standable cell near the target. plan() returns false here without touching path.
        if (goalY == Integer.MIN_VALUE) return false; // completely unreachable
        BlockPos start = entity.blockPosition();
        BlockPos snapTarget = new BlockPos(targetBlock.getX(), goalY, targetBlock.getZ());

        this.path = type.createPlanner().plan(world, start, snapTarget);
        // Per-path counters start over, and lastWaypointDistance is set to MAX_VALUE so the first
        // waypoint cannot count as overshot.
        this.stuckTicks = 0;
        this.overshootTicks = 0;
        this.lastWaypointDistance = Double.MAX_VALUE;
        return this.path != null;
    }

    private void tickGroundPath() {
        // Consume waypoints the body has reached.
        while (!this.path.isDone() && isReached(this.path.currentWaypoint())) {
            this.path.advance();
            this.lastWaypointDistance = Double.MAX_VALUE;
            this.overshootTicks = 0;
        }
        if (this.path.isDone()) {
            onPathFinished();
            return;
        }

        Vec3 wp = this.path.currentWaypoint();
        double dx = wp.x - entity.getX();
        double dz = wp.z - entity.getZ();

        // While a door between us and the waypoint is being handled, keep steering at it.
        if (this.doorController.handle(wp)) {
            faceTowards(dx, dz);
            entity.setSpeed(walkAttributeSpeed());
            entity.zza = 1.0f;
            entity.xxa = 0.0f;
            this.stuckTicks = 0; // a door wait is not "stuck", so don't burn a re-plan
            this.lastX = entity.getX();
            this.lastZ = entity.getZ();
            return;
        }

        // If the body is drifting away from a nearby waypoint, treat it as passed.
        double curDistance = Math.sqrt(dx * dx + dz * dz);
        // Only counts drift within 2.5 blocks, with a 0.001 tolerance so standing jitter does not
        // count. On the third rising tick in a row the waypoint is skipped, and the return leaves
        // last tick's inputs in effect.
        if (curDistance > this.lastWaypointDistance + 1.0e-3 && curDistance < 2.5) {
            if (++this.overshootTicks >= OVERSHOOT_TICKS) {
                this.path.advance();
                this.lastWaypointDistance = Double.MAX_VALUE;
                this.overshootTicks = 0;
                return;
            }
        } else {
            this.overshootTicks = 0;
        }
        this.lastWaypointDistance = curDistance;

        faceTowards(dx, dz);
        entity.setSpeed(walkAttributeSpeed());
        entity.zza = 1.0f;
        entity.xxa = 0.0f;

        // Jump when the way is blocked or the waypoint is up on a ledge.
        boolean wantJump = entity.horizontalCollision || (wp.y - entity.getY()) > 0.6;
        // In water, rise with the configured jump velocity instead of starting a jump.
        if (entity.isInWater()) {
            entity.setJumping(false);
            // The upward push is applied only while vertical speed is below 0.1, so it is not
            // stacked onto an ascent already under way.
            if (wantJump && entity.getDeltaMovement().y < 0.1) {
                entity.setDeltaMovement(entity.getDeltaMovement().x, entity.configuredJumpVelocity(),
                        entity.getDeltaMovement().z);
            }
        } else {
            entity.setJumping(entity.onGround() && wantJump);
        }

        // Stuck detection: when stuck, force a re-plan routing around this spot.
        trackOverallProgress();
        // Only horizontal motion counts, so a mob jumping in place against a wall still
        // accumulates stuck ticks.
        double movedSq = Mth.square(entity.getX() - this.lastX) + Mth.square(entity.getZ() - this.lastZ);
        this.lastX = entity.getX();
        this.lastZ = entity.getZ();
        // A squared threshold of 1e-4 is 0.01 blocks per tick; a re-plan fires on the 41st such
        // tick.
        if (movedSq < 1.0e-4) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        if (this.stuckTicks > STUCK_TICKS_BEFORE_REPLAN) {
            this.stuckTicks = 0;
            markObstacleAhead(wp);
            // replans is reset only by trackOverallProgress, so a fifth stall without gaining more
            // than 0.25 ends the move, as does a failed plan.
            if (++this.replans > MAX_REPLANS || !plan()) stop();
        }
    }

    /**
     * Tracks real progress toward the destination. A mob that keeps completing path legs
     * without getting closer is told apart from one that is advancing.
     */
    private void trackOverallProgress() {
        double d = weightedDistanceToTarget();
        // Progress must beat the best so far by more than 0.25, so small back-and-forth motion
        // does not refill the re-plan and stale-chain budgets.
        if (d + 0.25 < this.bestDistanceToTarget) {
            this.bestDistanceToTarget = d;
            this.staleChains = 0;
            this.replans = 0;
        }
    }

    /**
     * The current path was consumed. On arrival the move ends; otherwise the next leg is
     * planned, unless too many legs were consumed without overall progress.
     */
    private void onPathFinished() {
        // Arrival is judged against the target, not the path end, so a partial path that runs out
        // leads to planning the next leg.
        if (horizontalDistanceToTarget() <= ARRIVE_DISTANCE
                && Math.abs(this.target.y - entity.getY()) <= ARRIVE_VERTICAL) {
            stop();
            return;
        }
        int maxChains = this.scripted ? MAX_STALE_CHAINS_SCRIPTED : MAX_STALE_CHAINS;
        // staleChains counts finished legs since the last real progress. A wander gives up on the
        // 4th stale finish, a scripted walk on the 9th.
        if (++this.staleChains > maxChains || !plan()) stop();
    }

    /** Plans a fresh volumetric path for a water or flying mover, false if no target or no route. */
    private boolean planVolume() {
        if (this.target == null) return false;
        NpcMovementSettings movement = entity.movementSettings();
        PathfindingType type = PathfindingType.byId(movement.pathfindingType());
        if (type == null) return false;

        boolean water = isWaterMover();
        NpcHeightPreference preference = entity.effectiveHeightPreference(water);
        VolumeWorldView world = volumeWorldView();

        BlockPos start = entity.blockPosition();
        BlockPos startCell = world.snapToOpen(start.getX(), start.getY(), start.getZ(), START_SNAP_RADIUS);
        if (startCell == null) startCell = start;

        double goalY = water ? swimGoalY(preference, this.target) : flightGoalY(preference, this.target);
        BlockPos goalHint = new BlockPos(Mth.floor(this.target.x), Mth.floor(goalY), Mth.floor(this.target.z));
        BlockPos goalCell = world.snapToOpen(goalHint.getX(), goalHint.getY(), goalHint.getZ(), GOAL_SNAP_RADIUS);
        if (goalCell == null) return false;

        this.path = type.createVolumePlanner().plan(world, startCell, goalCell);
        this.stuckTicks = 0;
        this.lastX = entity.getX();
        this.lastY = entity.getY();
        this.lastZ = entity.getZ();
        return this.path != null;
    }

    /**
     * The height a swimmer heads for: far from the target it holds {@link #preferredSwimY()},
     * close to it the give-way depth toward the target's height.
     */
    private double swimGoalY(NpcHeightPreference preference, Vec3 targetPos) {
        if (horizontalDistanceTo(targetPos) > APPROACH_DISTANCE) return preferredSwimY();
        return giveWaySwimY(preference, targetPos.y);
    }

    /** The depth a swimmer should head for at the given target height, kept within its depth band when fixed and clamped into the water column. */
    private double giveWaySwimY(NpcHeightPreference preference, double targetY) {
        double goalY = targetY;
        if (preference.fixed()) {
            double preferredY = waterColumnSurface() - entity.effectiveWaterDepth();
            // Example: surface 63 and water depth 3 give preferredY 60; a range of 2 keeps goalY
            // within [58, 62] before the water-column clamp.
            goalY = Mth.clamp(targetY, preferredY - preference.range(), preferredY + preference.range());
        }
        return clampToWaterColumn(goalY);
    }

    /** The depth a swimmer should hold while fighting a prey at the given position. */
    public double combatSwimY(Vec3 combatTargetPos) {
        return giveWaySwimY(entity.effectiveHeightPreference(true), combatTargetPos.y);
    }

    /** The height a flyer should hold while fighting a prey at the given position, by the same rule as {@link #flightGoalY}. */
    public double combatFlightY(Vec3 combatTargetPos) {
        return flightGoalY(entity.effectiveHeightPreference(false), combatTargetPos);
    }

    /**
     * Whether {@code targetY} lies within the swimmer's depth band (plus {@code margin}) around
     * its preferred depth. Always true for a flexible depth preference.
     */
    public boolean depthWithinHoldBand(double targetY, double margin) {
        NpcHeightPreference preference = entity.effectiveHeightPreference(true);
        if (!preference.fixed()) return true;
        double preferredY = waterColumnSurface() - entity.effectiveWaterDepth();
        return Math.abs(targetY - preferredY) <= preference.range() + margin;
    }

    /**
     * A water spot horizontally adjacent to the prey's cell, at the combat swim depth, closest
     * to this NPC. Null when no adjacent cell is water the body fits in.
     */
    public Vec3 waterCombatStandoff(LivingEntity prey) {
        double swimY = combatSwimY(prey.position());
        int depthY = Mth.floor(swimY);
        BlockPos preyCell = prey.blockPosition();
        VolumeWorldView view = volumeWorldView();
        Vec3 best = null;
        double bestD2 = Double.MAX_VALUE;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos column = preyCell.relative(side).atY(depthY);
            // A cell must both pass the view's fit check and hold water.
            if (!view.fits(column.getX(), depthY, column.getZ())) continue;
            if (!entity.level().getFluidState(column).is(FluidTags.WATER)) continue;
            Vec3 at = new Vec3(column.getX() + 0.5, swimY, column.getZ() + 0.5);
            double d2 = entity.position().distanceToSqr(at);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = at;
            }
        }
        return best;
    }

    /** Builds the volumetric world view with this NPC's clearance, footprint and medium settings. */
    private VolumeWorldView volumeWorldView() {
        NpcMovementSettings movement = entity.movementSettings();
        NpcTraitsSettings traits = entity.traitsSettings();
        boolean water = isWaterMover();
        VolumeWorldView world = new VolumeWorldView(entity.level(), movement.avoidedBlocks(),
                water && !traits.avoidWater(), false,
                bodyClearance(), bodyFootprintRadius(), water ? 6.0f : 0.0f,
                water ? 2 : 0);
        world.avoidCells(this.stuckCells);
        return world;
    }

    /** How deep the body sits below the surface: its height, at least 1. */
    private double submersionDepth() {
        return Math.max(1.0, entity.getBbHeight());
    }

    /** The altitude a flyer cruises at: the column's ground plus its configured flight height. */
    private double flightCruiseY() {
        int groundY = entity.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(entity.getX()),
                Mth.floor(entity.getZ()));
        return groundY + entity.effectiveFlightHeight();
    }

    /** The altitude a flyer naturally holds. */
    public double preferredFlightY() {
        return flightCruiseY();
    }

    /**
     * The altitude a flyer should head for toward {@code goalTarget}: the cruise altitude for a
     * fixed preference or a far target, otherwise the target's own altitude.
     */
    private double flightGoalY(NpcHeightPreference preference, Vec3 goalTarget) {
        if (goalTarget == null || preference.fixed()) return flightCruiseY();
        if (horizontalDistanceTo(goalTarget) > APPROACH_DISTANCE) return flightCruiseY();
        return goalTarget.y;
    }

    /** Steers a volume mover along the current volume path. */
    private void tickVolumePath() {
        if (this.path == null) {
            if (!planVolume()) stop();
            return;
        }
        while (!this.path.isDone() && isReached3D(this.path.currentWaypoint())) {
            this.path.advance();
        }
        if (this.path.isDone()) {
            onVolumePathFinished();
            return;
        }

        Vec3 wp = this.path.currentWaypoint();
        // Approach the current waypoint at the gait speed, never stepping past it.
        double speed = blocksPerSecond() / 20.0; // blocks per tick
        double vx = wp.x - entity.getX();
        double vy = wp.y - entity.getY();
        double vz = wp.z - entity.getZ();
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Scaling by min(speed, dist) / dist gives a step of exactly speed, or the remaining
        // distance when closer, so the desired step never carries past the waypoint. Below 1e-4
        // the step is zero rather than dividing by a near-zero distance.
        double scale = dist < 1.0e-4 ? 0.0 : Math.min(speed, dist) / dist;
        double dyClamped = vy * scale;
        // Pushed into a wall? Rise to get over it.
        if (entity.horizontalCollision) dyClamped = speed;
        Vec3 desired = new Vec3(vx * scale, dyClamped, vz * scale);
        // Blend only a fraction of the way toward the desired velocity each tick, so the body
        // keeps momentum rather than snapping onto the line.
        Vec3 cur = entity.getDeltaMovement();
        // Example: with steerAccel 0.5, a current x velocity of 0 and a desired 0.2, x becomes 0.1
        // this tick.
        entity.setDeltaMovement(cur.add(desired.subtract(cur).scale(steerAccel())));
        faceTowards(vx, vz);

        trackOverallProgress();

        // Vertical motion counts here, so a mover that only rises or sinks is not treated as
        // stuck.
        double movedSq = Mth.square(entity.getX() - this.lastX) + Mth.square(entity.getY() - this.lastY)
                + Mth.square(entity.getZ() - this.lastZ);
        this.lastX = entity.getX();
        this.lastY = entity.getY();
        this.lastZ = entity.getZ();
        if (movedSq < 1.0e-4) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        if (this.stuckTicks > STUCK_TICKS_BEFORE_REPLAN) {
            this.stuckTicks = 0;
            markVolumeObstacle(wp);
            if (++this.replans > MAX_REPLANS || !planVolume()) stop();
        }
    }

    /** Volume analog of {@link #onPathFinished}: arrive, or re-plan until a stale run of legs. */
    private void onVolumePathFinished() {
        if (horizontalDistanceToTarget() <= ARRIVE_DISTANCE
                && Math.abs(this.target.y - entity.getY()) <= ARRIVE_VERTICAL) {
            stop();
            return;
        }
        int maxChains = this.scripted ? MAX_STALE_CHAINS_SCRIPTED : MAX_STALE_CHAINS;
        if (++this.staleChains > maxChains || !planVolume()) stop();
    }

    /** Whether the body has reached {@code wp} in all three axes, within a radius sized to speed. */
    private boolean isReached3D(Vec3 wp) {
        double dx = wp.x - entity.getX();
        double dy = wp.y - entity.getY();
        double dz = wp.z - entity.getZ();
        // Example: 0.2 blocks per tick gives 0.3, raised to the 0.6 minimum; 1.0 gives 1.5, cut to
        // 1.2.
        double a = Mth.clamp(entity.getDeltaMovement().length() * 1.5, 0.6, 1.2);
        return dx * dx + dy * dy + dz * dz < a * a;
    }

    /** Blacklists the cell a stalled volume mover was heading into, so the re-plan routes around it. */
    private void markVolumeObstacle(Vec3 wp) {
        // Unlike the ground version there is no dead band: any nonzero offset on an axis picks
        // that neighbour, and only one cell is marked.
        int sx = (int) Math.signum(wp.x - entity.getX());
        int sy = (int) Math.signum(wp.y - entity.getY());
        int sz = (int) Math.signum(wp.z - entity.getZ());
        if (sx == 0 && sy == 0 && sz == 0) return;
        if (this.stuckCells.size() >= MAX_STUCK_CELLS) this.stuckCells.clear();
        this.stuckCells.add(entity.blockPosition().offset(sx, sy, sz).asLong());
    }

    /** The preferred swim height: the configured depth below the surface, clamped into the water column. */
    public double preferredSwimY() {
        return clampToWaterColumn(waterColumnSurface() - entity.effectiveWaterDepth());
    }

    /**
     * Clamps a desired Y to [floor + 0.2 .. surface - submersion depth]. In a column too shallow
     * for that range, the floor bound is returned.
     */
    private double clampToWaterColumn(double desired) {
        double floor = waterColumnFloor() + 0.2;
        double ceiling = waterColumnSurface() - submersionDepth();
        // Example: water from y 60 to 62 gives floor 60.2; surface 63 with a body height of 1.8
        // gives ceiling 61.2. In a single water cell at 62 the ceiling (61.2) is below the floor
        // (62.2), so the floor is returned.
        return ceiling < floor ? floor : Mth.clamp(desired, floor, ceiling);
    }

    /** Y of the first non-water cell above the NPC's feet (the surface of its water column). */
    private double waterColumnSurface() {
        BlockPos.MutableBlockPos cursor = entity.blockPosition().mutable();
        // When the feet cell is not water the loop never runs, so the surface is the feet Y and
        // the floor is the feet Y plus 1.
        while (entity.level().getFluidState(cursor).is(FluidTags.WATER)) {
            cursor.move(0, 1, 0);
        }
        return cursor.getY();
    }

    /** Y of the lowest water cell in the column below the NPC's feet. */
    private double waterColumnFloor() {
        BlockPos.MutableBlockPos cursor = entity.blockPosition().mutable();
        while (entity.level().getFluidState(cursor).is(FluidTags.WATER)) {
            cursor.move(0, -1, 0);
        }
        return cursor.getY() + 1;
    }

    /** Turns body, head and yaw toward (dx, dz) at a size-scaled rate. */
    private void faceTowards(double dx, double dz) {
        // Subtracting 90 turns the atan2 angle into Minecraft yaw. Example: dx 0, dz 1 gives 90 -
        // 90 = 0, facing +z.
        float targetYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float yaw = Mth.approachDegrees(entity.getYRot(), targetYaw, turnRate());
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
    }

    /** An effective body size for scaling motion: the mean of width and height, floored at 1.0. */
    private float bodySize() {
        // Example: width 0.6 and height 1.8 give 1.2, so the turn rate is 37.5 deg/tick and the
        // steer blend about 0.42. A 4 by 4 body gives 11.25 deg/tick and a blend of 0.125, which
        // is raised to 0.18.
        return Math.max(1.0f, (entity.getBbWidth() + entity.getBbHeight()) * 0.5f);
    }

    /** The body's turn rate in deg/tick: slower for larger bodies, floored so they still turn. */
    private float turnRate() {
        return Math.max(MIN_TURN_DEGREES_PER_TICK, TURN_DEGREES_PER_TICK / bodySize());
    }

    /** The per-tick velocity blend toward the desired direction: slower for larger bodies, floored. */
    private double steerAccel() {
        return Math.max(MIN_STEER_ACCEL, STEER_ACCEL / bodySize());
    }

    /** The movement speed to set for the gait: running uses the NPC's run speed, walking its movement speed attribute. */
    private float walkAttributeSpeed() {
        if (this.running) {
            // The run speed is configured in blocks per second and converted; a walk reads the
            // attribute directly.
            return NpcMovementSettings.speedAttributeFromBlocksPerSecond(entity.movementSettings().effectiveRunSpeed());
        }
        return (float) entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Volume-mover speed in blocks/second for the active gait. */
    private double blocksPerSecond() {
        return this.running ? entity.movementSettings().effectiveRunSpeed() : entity.movementSettings().walkSpeed();
    }

    /** Whether the NPC has reached the waypoint horizontally and isn't far off it vertically. */
    private boolean isReached(Vec3 wp) {
        double dx = wp.x - entity.getX();
        double dz = wp.z - entity.getZ();
        double radius = reachRadius();
        // Also requires the waypoint to be within 1.2 blocks vertically, so a waypoint on a ledge
        // above still counts as not reached.
        return dx * dx + dz * dz < radius * radius && Math.abs(wp.y - entity.getY()) < 1.2;
    }

    /** The waypoint-reach radius, sized to speed so a fast chain of small steps still flows. */
    private double reachRadius() {
        double horizontalSpeed = entity.getDeltaMovement().horizontalDistance();
        return Mth.clamp(horizontalSpeed * 1.5, 0.5, 1.1);
    }

    /** Horizontal distance from the NPC to the current destination. */
    private double horizontalDistanceToTarget() {
        return horizontalDistanceTo(this.target);
    }

    /** Horizontal distance from the NPC to {@code pos}. */
    private double horizontalDistanceTo(Vec3 pos) {
        double dx = pos.x - entity.getX();
        double dz = pos.z - entity.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance to the destination plus half the vertical one; used to track progress. */
    private double weightedDistanceToTarget() {
        if (this.target == null) return Double.MAX_VALUE;
        // Example: 6 blocks away horizontally and 4 vertically gives 8.
        return horizontalDistanceToTarget() + Math.abs(this.target.y - entity.getY()) * 0.5;
    }

    private void clearInputs() {
        entity.zza = 0.0f;
        entity.xxa = 0.0f;
        entity.setJumping(false);
    }

    /** Shows the remaining path and the destination as particles when pathfinding debug is on and a player is near. */
    private void emitDebugParticles() {
        // Runs every 5th tick only, and only near a player within 100 blocks.
        if (!LunaNpcConfig.pathfindingDebug() || (entity.tickCount % 5) != 0) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (level.getNearestPlayer(entity, 100.0) == null) return;
        if (this.path != null) {
            List<Vec3> waypoints = this.path.waypoints();
            // Starts at the current waypoint, which is drawn as END_ROD; the rest are
            // HAPPY_VILLAGER.
            for (int i = this.path.currentIndex(); i < waypoints.size(); i++) {
                Vec3 waypoint = waypoints.get(i);
                level.sendParticles(i == this.path.currentIndex() ? ParticleTypes.END_ROD : ParticleTypes.HAPPY_VILLAGER,
                        waypoint.x, waypoint.y + 0.3, waypoint.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        level.sendParticles(this.scripted ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                this.target.x, this.target.y + 1.0, this.target.z, 3, 0.1, 0.3, 0.1, 0.0);
    }
}
