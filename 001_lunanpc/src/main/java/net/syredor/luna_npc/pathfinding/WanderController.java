package net.syredor.luna_npc.pathfinding;

import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Decides when the NPC should pick a new idle-wander goal. */
public class WanderController {
    /**
     * Sentinel meaning no delay has been drawn yet; the default behavior draws a fresh random
     * delay when it sees it.
     */
    private static final int NO_COOLDOWN = -1;
    /** A restless NPC that found no wander point retries after this long. */
    private static final int FAILED_PLAN_RETRY_TICKS = 20;
    /** How often an emergency-seek scan runs while no safe ground is known. */
    private static final int SEEK_ATTEMPT_INTERVAL_TICKS = 20;
    /** Columns scanned per scan call; a ring that has been started is always finished. */
    private static final int SEEK_COLUMN_BUDGET = 4000;
    /**
     * Ground is looked for from 3 blocks above to 4 below the starting height, in both the safety
     * scan and the water check.
     */
    private static final int SEEK_SNAP_UP = 3;
    private static final int SEEK_SNAP_DOWN = 4;
    private static final int SEEK_MAX_FALL = 3;
    /** Minimum scan reach, so a tiny wander radius can't blind the scan. */
    private static final int MIN_SEEK_RANGE = 8;
    /** After a failed full-radius scan, how long to accept the current spot. */
    private static final int TOLERATED_RESCAN_TICKS = 100;
    /**
     * Random picks tried per planning call when the goal has to meet safety, home-area or dry-land
     * rules.
     */
    private static final int SAFE_WANDER_ATTEMPTS = 12;
    /**
     * Wandering stays paused this many ticks after fighting, fleeing or job-driven movement ends.
     */
    private static final int COMBAT_COOLDOWN_TICKS = 100;

    private final NpcEntity entity;
    private int cooldownTicks = NO_COOLDOWN;
    private int combatCooldown;
    /** How far the interrupted emergency scan has already rippled outward. */
    private int seekRing;
    /**
     * Ticks left to accept an unsafe spot instead of re-scanning, set when a
     * full-radius scan finds no safe ground. Cleared once the NPC stands on a
     * safe spot or the avoidance traits no longer apply.
     */
    private int toleratedTicks;

    public WanderController(NpcEntity entity) {
        this.entity = entity;
    }

    public void tick() {
        NpcWanderSettings wander = entity.movementSettings().wander();
        NpcNavigation navigation = entity.navigation();
        if (entity.combatController().isFighting() || entity.combatController().isFleeing() || entity.jobOwnsMovement()) {
            combatCooldown = COMBAT_COOLDOWN_TICKS;
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (combatCooldown > 0) {
            combatCooldown--;
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (navigation.isNavigating() && navigation.isScripted()) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (entity.isMovementBlockedByLiquid()) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        // Runs before the home-area return, so reaching safe ground wins over going back inside
        // the home area.
        if (tickEmergencySeek(navigation, wander)) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (!entity.leaveAreaAllowed() && !entity.isInHomeArea(entity.blockPosition())) {
            // Only issued while idle, so the walk home is not restarted every tick.
            if (!navigation.isNavigating()) {
                navigation.moveTo(entity.homeAnchor(), false, false);
            }
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if ("static".equals(wander.behavior())) {
            cooldownTicks = NO_COOLDOWN;
            return;
        }
        if (navigation.isNavigating()) {
            cooldownTicks = NO_COOLDOWN;
        } else if ("restless".equals(wander.behavior())) {
            // A restless NPC plans as soon as it is idle, since the sentinel -1 is not above zero;
            // a failed plan waits FAILED_PLAN_RETRY_TICKS.
            if (cooldownTicks > 0) {
                cooldownTicks--;
            } else if (!wanderToRandomPoint(wander)) {
                cooldownTicks = FAILED_PLAN_RETRY_TICKS;
            }
        } else {
            // Reset to the sentinel after every attempt, failed or not, so each wander waits a
            // fresh random delay.
            if (cooldownTicks == NO_COOLDOWN) {
                cooldownTicks = nextDelayTicks(wander);
            }
            cooldownTicks--;
            if (cooldownTicks <= 0) {
                wanderToRandomPoint(wander);
                cooldownTicks = NO_COOLDOWN;
            }
        }
    }

    /**
     * Enforces the avoidance traits by relocating to a safe spot, with
     * destinations scanned under the avoided-block list and water rules.
     * Returns true when it should not wander this tick.
     */
    private boolean tickEmergencySeek(NpcNavigation navigation, NpcWanderSettings wander) {
        NpcTraitsSettings traits = entity.traitsSettings();
        // Clears the scan progress and tolerance so that turning the traits back on starts a fresh
        // scan.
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
            toleratedTicks--;
            return false; // accept the hopeless spot instead of re-scanning
        }
        // Scans only run while idle and on every SEEK_ATTEMPT_INTERVAL_TICKS-th tick.
        if (navigation.isNavigating() || (entity.tickCount % SEEK_ATTEMPT_INTERVAL_TICKS) != 0) {
            // Returning true while a move is underway keeps wandering from replacing the path to
            // safety.
            return true;
        }
        // Example: a wander radius of 3 still scans 8 rings out.
        int range = Math.max(wander.radius(), MIN_SEEK_RANGE);
        BlockPos safe = scanForSafeSpot(traits, range);
        if (safe != null) {
            // An unreachable spot moves the next scan on to the following ring.
            if (navigation.moveTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(safe), true, false)) seekRing = 0;
            else seekRing++;
        } else if (seekRing > range) {
            // The full radius was covered from this spot with nothing safe:
            // accept here for a while rather than re-scanning.
            seekRing = 0;
            toleratedTicks = TOLERATED_RESCAN_TICKS;
            return false;
        }
        // Nothing found yet: keep rippling outward (seekRing persists), but stay put.
        return true;
    }

    /** Nearest walkable column satisfying the avoidance traits, ripple-scanned outward. */
    private BlockPos scanForSafeSpot(NpcTraitsSettings traits, int range) {
        // 15 and 0 leave brightness unrestricted when the matching trait is off.
        int maxLight = traits.avoidLight() ? traits.avoidLightLevel() : 15;
        int minLight = traits.avoidNight() ? traits.avoidNightLevel() : 0;
        PathWorldView world = new PathWorldView(entity.level(), entity.movementSettings().avoidedBlocks(),
                3, maxLight, minLight,
                traits.avoidWater(), traits.avoidLava(), traits.canSwim() && !traits.avoidWater(),
                Math.max(1, net.minecraft.util.Mth.ceil(entity.getBbHeight())),
                PathWorldView.footprintCells(entity.getBbWidth()),
                // The scan assumes the same door rule as the path search.
                traits.canTraverseDoors());
        BlockPos origin = entity.blockPosition();
        int budget = SEEK_COLUMN_BUDGET;
        while (seekRing <= range && budget > 0) {
            int ring = seekRing;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the ring's perimeter counts, so each column is checked once across
                    // rings; ring 2 has 16 columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // Columns with no ground still use budget. Example: range 8 covers 17 x 17 =
                    // 289 columns, well within one call.
                    budget--;
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    int y = world.snapToGround(x, origin.getY(), z, SEEK_SNAP_UP, SEEK_SNAP_DOWN);
                    // Integer.MIN_VALUE means no ground in the snap window.
                    if (y == Integer.MIN_VALUE) {
                        continue;
                    }
                    BlockPos spot = new BlockPos(x, y, z);
                    if (isLightCompliant(spot) && !isBurningExposed(spot)) {
                        return spot;
                    }
                }
            }
            // Advanced only after a whole ring fails; a hit leaves it for the caller to reset.
            seekRing++;
        }
        return null;
    }

    private boolean isSafeSpot(BlockPos pos) {
        return isLightCompliant(pos) && !isBurningExposed(pos);
    }

    /**
     * With both traits on and the night level above the light level, no brightness passes, so the
     * scan ends in the tolerated state.
     */
    private boolean isLightCompliant(BlockPos pos) {
        NpcTraitsSettings traits = entity.traitsSettings();
        int light = entity.level().getMaxLocalRawBrightness(pos);
        if (traits.avoidLight() && light > traits.avoidLightLevel()) {
            return false;
        }
        return !traits.avoidNight() || light >= traits.avoidNightLevel();
    }

    /**
     * Rain at the position counts as cover from burning.
     */
    private boolean isBurningExposed(BlockPos pos) {
        NpcTraitsSettings traits = entity.traitsSettings();
        if (!traits.burnInDaylight()) {
            return false;
        }
        return entity.level().isBrightOutside()
                && entity.level().canSeeSky(pos)
                && !entity.level().isRainingAt(pos);
    }

    /** Tries a handful of random spots, skipping unsafe picks, before giving up that tick. */
    private boolean wanderToRandomPoint(NpcWanderSettings wander) {
        NpcTraitsSettings traits = entity.traitsSettings();
        // Safe goals are only demanded while the NPC stands safely; when already on a tolerated or
        // unsafe spot, any pick is allowed.
        boolean keepSafe = traits.hasAvoidanceCondition()
                && toleratedTicks == 0
                && isSafeSpot(entity.blockPosition());
        boolean tethered = !entity.leaveAreaAllowed();
        boolean dryLand = "ground".equals(entity.movementSettings().movementType());
        if (!keepSafe && !tethered && !dryLand) {
            // No rule applies, so one unchecked pick is handed straight to navigation.
            return entity.navigation().moveTo(randomPoint(wander), false, false);
        }
        // Ground movement must not be handed a target in water; retry for a dry spot instead.
        PathWorldView world = dryLand ? wanderWorldView() : null;
        for (int attempt = 0; attempt < SAFE_WANDER_ATTEMPTS; attempt++) {
            Vec3 candidate = randomPoint(wander);
            BlockPos block = BlockPos.containing(candidate);
            if ((!keepSafe || isSafeSpot(block))
                    && (!tethered || entity.isInHomeArea(block))
                    && (!dryLand || !isWaterGoal(world, block))) {
                return entity.navigation().moveTo(candidate, false, false);
            }
        }
        return false;
    }

    /** Whether a candidate wander destination lands in water. */
    private boolean isWaterGoal(PathWorldView world, BlockPos block) {
        int y = world.snapToGround(block.getX(), block.getY(), block.getZ(),
                SEEK_SNAP_UP, SEEK_SNAP_DOWN);
        if (y == Integer.MIN_VALUE) {
            // A column with no ground in the window does not count as water.
            return false;
        }
        BlockPos feet = new BlockPos(block.getX(), y, block.getZ());
        // Water in the feet block or the block below it rejects the goal.
        return entity.level().getFluidState(feet).is(FluidTags.WATER)
                || entity.level().getFluidState(feet.below()).is(FluidTags.WATER);
    }

    /** Snap view without light limits, used to reject wander goals in water. */
    private PathWorldView wanderWorldView() {
        NpcTraitsSettings traits = entity.traitsSettings();
        return new PathWorldView(entity.level(), entity.movementSettings().avoidedBlocks(),
                3, 15, 0,
                traits.avoidWater(), traits.avoidLava(), traits.canSwim() && !traits.avoidWater(),
                Math.max(1, net.minecraft.util.Mth.ceil(entity.getBbHeight())),
                PathWorldView.footprintCells(entity.getBbWidth()),
                traits.canTraverseDoors());
    }

    private Vec3 randomPoint(NpcWanderSettings wander) {
        double angle = entity.getRandom().nextDouble() * Math.PI * 2.0D;
        // Capped at the radius so the lerp bounds never invert. Example: min 4, radius 10 gives a
        // squared distance in [16, 100] and a distance of 4 to 10.
        double minDistance = Math.min(wander.minGoalDistance(), wander.radius());
        // sqrt keeps the distribution area-uniform: without it a wide-open
        // wanderer clusters near its home instead of using the whole radius.
        double distance = Math.sqrt(net.minecraft.util.Mth.lerp(entity.getRandom().nextDouble(),
                minDistance * minDistance, (double) wander.radius() * wander.radius()));
        // Offsets are from the current position with no height change; height is left to
        // navigation.
        return entity.position().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
    }

    /**
     * Inclusive random span in seconds at 20 ticks each; a max below the min yields exactly the
     * min. Example: 5 to 10 s gives 100 to 200 ticks.
     */
    private int nextDelayTicks(NpcWanderSettings wander) {
        int span = wander.maxSeconds() - wander.minSeconds();
        int seconds = wander.minSeconds() + (span <= 0 ? 0 : entity.getRandom().nextInt(span + 1));
        return seconds * 20;
    }
}
