package net.syredor.luna_npc.pathfinding;

import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses per tick whether wander may move the entity. The order is: combat/flee/farm pause, then
 * scripted navigation, then liquid block or emergency seek, then the leash, then the wander
 * behavior.
 */
public class WanderController {
    private static final int NO_COOLDOWN = -1;
    /** Short cooldown after a failed restless wander plan, so it doesn't replan every tick. */
    private static final int FAILED_PLAN_RETRY_TICKS = 20;
    /** Re-scan for a safe spot this often instead of every tick. */
    private static final int SEEK_ATTEMPT_INTERVAL_TICKS = 20;
    /** Per-scan candidate budget (expanding square outward), so seeking stays cheap even on a miss. */
    private static final int SEEK_COLUMN_BUDGET = 4000;
    /** Snap margins: a spot may sit a bit above or below the scanned column height. */
    private static final int SEEK_SNAP_UP = 3;
    private static final int SEEK_SNAP_DOWN = 4;
    private static final int SEEK_MAX_FALL = 3;
    /** Lower bound on the seek range when the wander radius is smaller. */
    private static final int MIN_SEEK_RANGE = 8;
    /** After a seek finds no safe spot in range, wait this long before seeking again. */
    private static final int TOLERATED_RESCAN_TICKS = 100;
    /** Random candidates sampled per filtered wander attempt. */
    private static final int SAFE_WANDER_ATTEMPTS = 12;
    /** Pause after combat/flee/farm work before wander resumes. */
    private static final int COMBAT_COOLDOWN_TICKS = 100;

    private final NpcEntity entity;
    /**
     * NO_COOLDOWN means no delay has been drawn yet. Every branch that yields movement resets it,
     * so a fresh delay is drawn afterwards.
     */
    private int cooldownTicks = NO_COOLDOWN;
    private int combatCooldown;
    /** Expanding-ring progress of the current emergency seek scan. */
    private int seekRing;
    /** Ticks remaining on the "no safe spot in range" tolerance window. */
    private int toleratedTicks;

    public WanderController(NpcEntity entity) {
        this.entity = entity;
    }

    public void tick() {
        NpcWanderSettings wander = entity.movementSettings().wander();
        NpcNavigation nav = entity.navigation();
        if (entity.combatController().isFighting() || entity.combatController().isFleeing() || entity.farmController().isWorking()) {
            // This is refilled every tick while busy, so the 100-tick pause only counts down once
            // the activity ends.
            combatCooldown = COMBAT_COOLDOWN_TICKS;
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (combatCooldown > 0) {
            combatCooldown--;
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        // Scripted navigation is never preempted by wander.
        if (nav.isNavigating() && nav.isScripted()) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        // Short-circuits: while movement is blocked by liquid, the emergency seek is not ticked.
        if (entity.isMovementBlockedByLiquid() || tickEmergencySeek(nav, wander)) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        // Leash: a tethered entity outside its home area heads back to its anchor.
        if (!entity.leaveAreaAllowed() && !entity.isInHomeArea(entity.blockPosition())) {
            if (nav.isNavigating()) {
                cooldownTicks = NO_COOLDOWN;
                return;
            }
            // The result is not checked, so if no path starts, the next tick tries again.
            nav.moveTo(entity.homeAnchor(), false, false);
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        boolean navigating = nav.isNavigating();
        // Any behavior other than "static" or "restless" uses the timed-delay branch below.
        if ("static".equals(wander.behavior()) || navigating) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if ("restless".equals(wander.behavior())) {
            if (cooldownTicks > 0) {
                cooldownTicks--;
                return;
            }
            // On failure back off briefly and let a later tick try a different random point.
            if (!wanderToRandomPoint(wander)) cooldownTicks = FAILED_PLAN_RETRY_TICKS;
            return;
        }

        if (cooldownTicks == NO_COOLDOWN) cooldownTicks = nextDelayTicks(wander);
        // Pre-decrement: with min 3 and max 5 seconds the delay is 60–100 ticks. A drawn delay of
        // 0 fires on the same tick.
        if (--cooldownTicks <= 0) {
            wanderToRandomPoint(wander);
            cooldownTicks = NO_COOLDOWN;
        }
    }

    /** Emergency seek: when an avoid condition applies and the current spot is unsafe, navigate to the
     *  nearest safe spot found by a ring scan. Returns true when this controller owns the movement
     *  slot this tick. */
    private boolean tickEmergencySeek(NpcNavigation nav, NpcWanderSettings wander) {
        NpcTraitsSettings traits = entity.traitsSettings();
        if (!traits.hasAvoidanceCondition() || !traits.emergencySeek()) {
            seekRing = 0;
            toleratedTicks = 0;
            return false;
        }
        if (isSafeSpot(entity.blockPosition())) {
            seekRing = 0;
            toleratedTicks = 0;
            return false;
        }
        if (toleratedTicks > 0) {
            // Tolerance window: stay on normal rules without seeking.
            toleratedTicks--;
            return false;
        }
        // Any active navigation keeps the slot here, including one that seek did not start.
        if (nav.isNavigating()) return true;
        // Between scans this still returns true, so wander stays paused until the next 20th tick.
        if (entity.tickCount % SEEK_ATTEMPT_INTERVAL_TICKS != 0) return true;
        int range = Math.max(wander.radius(), MIN_SEEK_RANGE);
        BlockPos target = scanForSafeSpot(traits, range);
        if (target != null) {
            // An unreachable spot moves the next scan on to the following ring.
            if (nav.moveTo(Vec3.atBottomCenterOf(target), true, false)) seekRing = 0;
            else seekRing++;
        } else if (seekRing > range) {
            // Scanned the whole range without a safe spot: start the tolerance window and reset
            // the rings so the next scan covers the full range again.
            seekRing = 0;
            toleratedTicks = TOLERATED_RESCAN_TICKS;
            return false;
        }
        // Scan still in progress (or a move was issued): hold movement.
        return true;
    }

    /** Nearest safe standing spot within {@code range} (Chebyshev ring distance from the entity), or
     *  {@code null}. Only the border shell of each ring is scanned; progress carries over between
     *  calls via {@code seekRing}, bounded per call by the column budget. */
    private BlockPos scanForSafeSpot(NpcTraitsSettings traits, int range) {
        // Light levels 15 and 0 disable those gates. The footprint radius is ceil((width - 1) /
        // 2): width 0.6 gives 0, width 1.4 gives 1.
        PathWorldView seekWorld = new PathWorldView(entity.level(), entity.movementSettings().avoidedBlocks(), SEEK_MAX_FALL,
                traits.avoidLight() ? traits.avoidLightLevel() : 15,
                traits.avoidNight() ? traits.avoidNightLevel() : 0,
                traits.avoidWater(), traits.avoidLava(), traits.canSwim() && !traits.avoidWater(),
                Math.max(1, Mth.ceil(entity.getBbHeight())),
                Math.max(0, Mth.ceil((entity.getBbWidth() - 1f) / 2f)), traits.canTraverseDoors());
        BlockPos home = entity.blockPosition();
        int budget = SEEK_COLUMN_BUDGET;
        // The budget is checked only between rings, so a started ring always finishes, and the
        // budget can go negative.
        while (seekRing <= range && budget > 0) {
            int ring = seekRing;
            for (int x = -ring; x <= ring; x++)
                for (int z = -ring; z <= ring; z++) {
                    // The full square is iterated but only shell cells count against the budget.
                    // Ring r has 8r cells, and ring 0 has 1.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue; // ring shell only
                    budget--;
                    int cx = home.getX() + x;
                    int cz = home.getZ() + z;
                    int y = seekWorld.snapToGround(cx, home.getY(), cz, SEEK_SNAP_UP, SEEK_SNAP_DOWN);
                    if (y == Integer.MIN_VALUE) continue;
                    BlockPos candidate = new BlockPos(cx, y, cz);
                    if (!isLightCompliant(candidate) || isBurningExposed(candidate)) continue;
                    // Returning mid-ring leaves seekRing unchanged, so the next scan resumes at
                    // that ring.
                    return candidate;
                }
            seekRing++;
        }
        return null;
    }

    /** "Safe spot" for the avoid conditions: the configured light gates pass and the spot is not
     *  exposed to daylight burning. */
    private boolean isSafeSpot(BlockPos pos) {
        return isLightCompliant(pos) && !isBurningExposed(pos);
    }

    private boolean isLightCompliant(BlockPos pos) {
        NpcTraitsSettings traits = entity.traitsSettings();
        int light = entity.level().getMaxLocalRawBrightness(pos);
        return (!traits.avoidLight() || light <= traits.avoidLightLevel())
                && (!traits.avoidNight() || light >= traits.avoidNightLevel());
    }

    /** Daylight + open sky without rain at {@code pos}, for entities that burn in daylight. */
    private boolean isBurningExposed(BlockPos pos) {
        NpcTraitsSettings traits = entity.traitsSettings();
        if (!traits.burnInDaylight()) return false;
        return entity.level().isBrightOutside()
                && entity.level().canSeeSky(pos) // no roof over the head
                && !entity.level().isRainingAt(pos); // rain puts the fire out
    }

    /** One wander attempt. Returns whether the target was handed to the navigation. Random points
     *  are filtered by safety, the home area and (for ground walkers) water goals when those apply. */
    private boolean wanderToRandomPoint(NpcWanderSettings wander) {
        NpcTraitsSettings traits = entity.traitsSettings();
        boolean avoid = traits.hasAvoidanceCondition();
        // No safety filtering during the tolerance window or when the current spot is already
        // unsafe.
        boolean keepSafe = avoid && toleratedTicks == 0
                && isSafeSpot(entity.blockPosition()); // don't wander from a safe spot onto an unsafe one
        boolean confined = !entity.leaveAreaAllowed();
        // Ground walkers reject random goals that resolve onto water.
        boolean groundOnly = "ground".equals(entity.movementSettings().movementType());
        // With no filter active, a single unfiltered random point is used.
        if (!keepSafe && !confined && !groundOnly)
            return entity.navigation().moveTo(randomPoint(wander), false, false);
        PathWorldView groundView = groundOnly ? wanderWorldView() : null;
        for (int i = 0; i < SAFE_WANDER_ATTEMPTS; i++) {
            Vec3 candidate = randomPoint(wander);
            BlockPos spot = BlockPos.containing(candidate);
            if (keepSafe && !isSafeSpot(spot)) continue;
            if (confined && !entity.isInHomeArea(spot)) continue;
            if (groundOnly && isWaterGoal(groundView, spot)) continue;
            return entity.navigation().moveTo(candidate, false, false);
        }
        // If all 12 candidates are rejected, this returns false; restless mode then backs off for
        // 20 ticks.
        return false;
    }

    /** Would this goal stand the entity in or on water? Unresolvable columns don't count as water. */
    private boolean isWaterGoal(PathWorldView groundView, BlockPos goal) {
        int y = groundView.snapToGround(goal.getX(), goal.getY(), goal.getZ(),
                SEEK_SNAP_UP, SEEK_SNAP_DOWN);
        if (y == Integer.MIN_VALUE) return false;
        BlockPos feet = new BlockPos(goal.getX(), y, goal.getZ());
        // Water at the feet or in the block underneath both count.
        return entity.level().getFluidState(feet).is(FluidTags.WATER)
                || entity.level().getFluidState(feet.below()).is(FluidTags.WATER);
    }

    /** The entity's world view with its own traits but without light gates (max light 15, min 0). */
    private PathWorldView wanderWorldView() {
        NpcTraitsSettings traits = entity.traitsSettings();
        return new PathWorldView(entity.level(), entity.movementSettings().avoidedBlocks(), SEEK_MAX_FALL,
                15, 0, traits.avoidWater(), traits.avoidLava(), traits.canSwim() && !traits.avoidWater(),
                Math.max(1, Mth.ceil(entity.getBbHeight())),
                Math.max(0, Mth.ceil((entity.getBbWidth() - 1f) / 2f)), traits.canTraverseDoors());
    }

    private Vec3 randomPoint(NpcWanderSettings wander) {
        double angle = entity.getRandom().nextDouble() * Math.PI * 2.0;
        double minDistance = Math.min(wander.minGoalDistance(), wander.radius());
        // Interpolating squared distances and taking the root spreads goals evenly over the ring's
        // area. For example, min 4, radius 10 and a draw of 0.5 give sqrt(58) ≈ 7.6. The minimum
        // is capped at the radius.
        double distance = Math.sqrt(Mth.lerp(entity.getRandom().nextDouble(), minDistance * minDistance, (double) wander.radius() * wander.radius()));
        return entity.position().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }

    private int nextDelayTicks(NpcWanderSettings wander) {
        int spread = wander.maxSeconds() - wander.minSeconds();
        int selected = wander.minSeconds() + (spread <= 0 ? 0 : entity.getRandom().nextInt(spread + 1));
        // Seconds are converted to ticks at 20 per second.
        return selected * 20;
    }
}
