package net.syredor.luna_npc.pathfinding;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Door traversal.
 *
 * <p>When the entity stands square at an operable door on its way to the next
 * waypoint, this walks it through one of two stages:
 * <ol>
 * <li>{@link Stage#CROSSING} &mdash; open the door if allowed, push the entity
 *     through the doorway, then close the door again after a short delay.</li>
 * <li>{@link Stage#BREAK} &mdash; a closed door the entity may not open is
 *     hammered on and then broken down.</li>
 * </ol>
 *
 * <p>The door's state is changed with {@code DoorBlock#setOpen} directly.
 */
final class NpcDoorController {

    /** Ticks a walked-through door stays open after the body passes, before closing. */
    private static final int CLOSE_DELAY = 20;
    /** Squared distance from the door within which the deferred close is held back. */
    private static final double CLOSE_CLEAR_DISTANCE_SQ = 1.0;
    /** Force-close budget once the delay has expired, so a moving body never strands the door open. */
    private static final int CLOSE_FORCE_TICKS = -40;

    /** Distance from the door along its facing axis inside which the crossing engages. */
    private static final double ENGAGE_ALONG = 1.5;
    /** Sideways tolerance for engaging at the door. */
    private static final double LATERAL_TOLERANCE = 0.6;
    /** Forward distance past the door centre that counts as fully through it. */
    private static final double CROSS_THRESHOLD = 0.8;
    /** Safety budget so a body that never closes the gap does not shove forever. */
    private static final int MAX_CROSSING_TICKS = 60;
    /** Per-tick forward nudge toward the door. */
    private static final double PUSH = 0.06;
    /** Proportional gain for the lateral centring on the door axis. */
    private static final double CENTER_GAIN = 0.35;
    /**
     * Caps the lateral correction at 0.1 per tick, e.g. being 0.5 off centre would ask for 0.175.
     */
    private static final double CENTER_MAX = 0.1;

    /** Ticks of wind-up before a door-breaker breaks the door down. */
    private static final int BREAK_TICKS = 300;
    /**
     * With 300 ticks this gives a thud every 60 ticks, at breakTicks 0, 60, 120, 180 and 240.
     */
    private static final int BREAK_STEPS = 5;
    /** How often the breaker plays the door-attack thud, in ticks. */
    private static final int BREAK_STEP_TICKS = BREAK_TICKS / BREAK_STEPS;
    /** Ticks between arm swings while breaking. */
    private static final int SWING_INTERVAL = 12;
    private static final float BREAK_VOLUME = 0.5f;

    private enum Stage {
        NONE,
        CROSSING,
        BREAK
    }

    private final NpcEntity entity;

    private Stage stage = Stage.NONE;
    // CROSSING + BREAK shared state: the door in flight and its world-forward.
    private BlockPos doorPos;
    private double fwdX;
    private double fwdZ;
    private int crossingTicks;

    // BREAK state.
    private int breakTicks;
    /**
     * -1 means no crack is shown, so the first computed stage 0 always differs and is sent.
     */
    private int breakStage = -1;

    // DEFERRED CLOSE state.
    private BlockPos closeDoor;
    /**
     * Runs past zero into negative values. Counting from arming, the door closes after 20 ticks if
     * the body is clear, and after 60 ticks at most.
     */
    private int closeTimer;
    private boolean closeArmed;

    NpcDoorController(NpcEntity entity) {
        this.entity = entity;
    }

    /**
     * Counts down the deferred close of a walked-through door and closes it once
     * the body is clear, or once the force-close budget runs out.
     */
    void tickPendingClose() {
        if (!closeArmed) {
            return;
        }
        closeTimer--;
        if (closeTimer > 0) {
            return;
        }

        double dx = (closeDoor.getX() + 0.5) - entity.getX();
        double dz = (closeDoor.getZ() + 0.5) - entity.getZ();
        // The body counts as in the doorway within 1 block of the door centre horizontally.
        if (dx * dx + dz * dz < CLOSE_CLEAR_DISTANCE_SQ && closeTimer > CLOSE_FORCE_TICKS) {
            // Body still in the doorway; hold the door open a few more ticks.
            return;
        }
        // This does nothing if the door is gone or already shut.
        setOpen(closeDoor, false);
        closeArmed = false;
        closeDoor = null;
    }

    /**
     * Handles the door in/near front of the entity. Returns {@code true} while
     * this owns the entity for the tick (a crossing or a break is in flight),
     * {@code false} when no door needs handling &mdash; the caller should then
     * fall through to its normal movement.
     */
    boolean handle(Vec3 waypoint) {
        // With door traversal disabled, drop any crossing or break in flight.
        if (!entity.traitsSettings().canTraverseDoors()) {
            // The deferred close is not cleared, so a door already walked through still closes.
            reset();
            return false;
        }

        // A new door is looked for only when idle. A door in flight is kept even if the waypoint
        // moves.
        if (stage == Stage.NONE) {
            BlockPos door = doorAhead(waypoint);
            if (door == null) {
                return false;
            }
            // begin always sets CROSSING or BREAK, so the switch below acts on the same tick.
            begin(door, waypoint);
        }

        return switch (stage) {
            case NONE -> false;
            case CROSSING -> tickCrossing();
            case BREAK -> tickBreak();
        };
    }

    /** Locks in the approach direction and picks CROSSING or BREAK for this door. */
    private void begin(BlockPos door, Vec3 waypoint) {
        doorPos = door;
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A waypoint within 1e-4 gives a zero forward vector. crossed() can then never pass and
        // there is no forward push, so only the stall budget, the square-up check or the door
        // vanishing ends the crossing.
        fwdX = len < 1e-4 ? 0.0 : dx / len;
        fwdZ = len < 1e-4 ? 0.0 : dz / len;

        BlockState state = entity.level().getBlockState(door);
        boolean closed = !state.getValue(DoorBlock.OPEN);
        // An already-open door with opening disallowed takes CROSSING, where the door is never
        // touched and no close is armed.
        if (closed && !entity.traitsSettings().canOpenDoors()) {
            // The only way through a closed door it may not open is to break it.
            // (A door already standing open is walked through with no breaking.)
            stage = Stage.BREAK;
            breakTicks = 0;
            breakStage = -1;
        } else {
            stage = Stage.CROSSING;
            crossingTicks = 0;
        }
    }

    /**
     * Opens the door if allowed and pushes the entity through the doorway, centred
     * on the door axis, until it is past the door.
     */
    private boolean tickCrossing() {
        BlockState state = entity.level().getBlockState(doorPos);
        boolean stillDoor = PathWorldView.isOperableDoor(state);
        boolean operate = entity.traitsSettings().canOpenDoors();

        if (stillDoor && operate) {
            // Called every tick, so a door shut mid-crossing is reopened. It does nothing if the
            // door is already open.
            setOpen(doorPos, true);
        }

        // Checked before the square-up test because a body through the doorway may already be
        // outside the engage box.
        if (crossed() || !stillDoor) {
            // The body is through the doorway or the door is gone - hand back to
            // the path and arm the deferred close.
            if (stillDoor && operate) {
                armClose(doorPos);
            }
            stage = Stage.NONE;
            doorPos = null;
            return false;
        }

        // Short-circuit: the counter only advances while square, giving at most 60 ticks of
        // pushing.
        if (!squaredUp(doorPos) || ++crossingTicks > MAX_CROSSING_TICKS) {
            // Could not get square or it stalled out - abandon the door and path.
            reset();
            return false;
        }

        // Lateral offset from the door tile's centre along the door-axis (wall) direction.
        double lx = entity.getX() - (doorPos.getX() + 0.5);
        double lz = entity.getZ() - (doorPos.getZ() + 0.5);
        Direction facing = state.getValue(DoorBlock.FACING);
        // (ax, az) is facing rotated 90 degrees, i.e. along the wall. For a door facing north it
        // is (-1, 0), so the offset measured is along x.
        double ax = facing.getStepZ();
        double az = -facing.getStepX();
        double lat = lx * ax + lz * az;
        double vLat = Math.max(-CENTER_MAX, Math.min(CENTER_MAX, -lat * CENTER_GAIN));

        // Push forward plus a lateral correction back onto the door-axis centre line.
        Vec3 v = entity.getDeltaMovement();
        // This adds to the current velocity and keeps y, so gravity and jumps still apply.
        entity.setDeltaMovement(
                v.x + fwdX * PUSH + ax * vLat,
                v.y,
                v.z + fwdZ * PUSH + az * vLat);
        return true;
    }

    /**
     * Whether the entity is through the doorway: its offset from the door centre,
     * projected on the approach direction, exceeds the crossing threshold.
     */
    private boolean crossed() {
        double px = entity.getX() - (doorPos.getX() + 0.5);
        double pz = entity.getZ() - (doorPos.getZ() + 0.5);
        // The approach direction is used, not the door facing, so this works from either side of
        // the door.
        return px * fwdX + pz * fwdZ > CROSS_THRESHOLD;
    }

    /**
     * Winds up on a closed door and breaks it down. The destroyed block leaves
     * air, so the normal path steps through on its own.
     */
    private boolean tickBreak() {
        Level level = entity.level();
        BlockState state = level.getBlockState(doorPos);
        // A door opened by anyone aborts the break. reset() also clears the crack.
        if (!PathWorldView.isOperableDoor(state) || state.getValue(DoorBlock.OPEN) || !squaredUp(doorPos)) {
            // The door is already gone, has opened, or we are not square to it -
            // clean up and let the path reroute.
            reset();
            return false;
        }

        // While winding up, swing the arm and play the wooden-door attack sound.
        if (breakTicks % SWING_INTERVAL == 0) {
            entity.swing(InteractionHand.MAIN_HAND, entity.getMainHandItem().getAttackAnimation(), false);
        }
            if (breakTicks % BREAK_STEP_TICKS == 0 && breakTicks < BREAK_TICKS) {
                level.playSound(null, doorPos,
                        SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE,
                        BREAK_VOLUME, 0.95f + entity.getRandom().nextFloat() * 0.10f);
            }

            breakTicks++;
            // Maps 0..300 ticks onto crack stages 0..9, e.g. tick 30 gives 1 and tick 300 gives
            // 10, capped at 9.
            int shown = Math.min(9, breakTicks * 10 / BREAK_TICKS);
            // Progress is sent only when the stage changes, not every tick.
            if (shown != breakStage) {
                breakStage = shown;
                level.destroyBlockProgress(entity.getId(), doorPos, shown);
            }
            if (breakTicks >= BREAK_TICKS) {
                breakDown(doorPos);
                // Returns false so the caller moves normally on the same tick the door disappears.
                return false;
            }
        return true;
    }

    /** Removes the door block and its upper half without drops. */
    private void breakDown(BlockPos pos) {
        Level level = entity.level();
        level.destroyBlock(pos, false);
        // The block above is checked again rather than assumed, since it may already be gone after
        // the first destroy.
        BlockPos other = pos.above();
        if (PathWorldView.isOperableDoor(level.getBlockState(other))) {
            level.destroyBlock(other, false);
        }
        // -1 clears the crack keyed to this entity's id.
        level.destroyBlockProgress(entity.getId(), pos, -1);
        stage = Stage.NONE;
        doorPos = null;
        breakStage = -1;
    }

    /** Arms the short-delay close for a door already walked through. */
    private void armClose(BlockPos pos) {
        if (closeArmed && closeDoor != null && !closeDoor.equals(pos)) {
            setOpen(closeDoor, false);
        }
        closeDoor = pos;
        closeTimer = CLOSE_DELAY;
        closeArmed = true;
    }

    /** Opens or closes a door if it is not already in that state. */
    private void setOpen(BlockPos pos, boolean open) {
        BlockState state = entity.level().getBlockState(pos);
        // Skips the call when the door is already in the wanted state. The cast assumes the block
        // is a DoorBlock, as the OPEN read does.
        if (PathWorldView.isOperableDoor(state) && state.getValue(DoorBlock.OPEN) != open) {
            ((DoorBlock) state.getBlock()).setOpen(entity, entity.level(), state, pos, open);
        }
    }

    /** Cancels an in-flight crossing/break and cleans up any partial crack. */
    void reset() {
        // BREAK leaves a crack to clear. CROSSING may have opened the door, so its close is armed.
        if (stage == Stage.BREAK && doorPos != null) {
            entity.level().destroyBlockProgress(entity.getId(), doorPos, -1);
        }
        if (stage == Stage.CROSSING && doorPos != null && entity.traitsSettings().canOpenDoors()) {
            armClose(doorPos);
        }
        stage = Stage.NONE;
        doorPos = null;
        breakStage = -1;
    }

    /**
     * Finds an operable door the NPC is stepping toward, or {@code null}. Only the
     * cell toward the waypoint and the one it stands in are checked.
     */
    private BlockPos doorAhead(Vec3 waypoint) {
        double dx = waypoint.x - entity.getX();
        double dz = waypoint.z - entity.getZ();
        // An axis counts only when more than 0.4 away, e.g. dx 0.3 gives sx 0. Both axes set gives
        // the diagonal cell.
        int sx = dx > 0.4 ? 1 : (dx < -0.4 ? -1 : 0);
        int sz = dz > 0.4 ? 1 : (dz < -0.4 ? -1 : 0);
        BlockPos feet = entity.blockPosition();

        // The cell ahead comes first, with the cell the entity stands in (inside the doorway) as
        // the fallback.
        BlockPos door = operableDoorAt(feet.offset(sx, 0, sz));
        if (door == null) {
            door = operableDoorAt(feet);
        }
        // Only engage once the body is square to the door.
        return (door != null && squaredUp(door)) ? door : null;
    }

    /**
     * Whether the entity is square to the door at {@code door}: within the lateral
     * tolerance of the door's centre line and within the engage distance along its
     * facing axis.
     */
    private boolean squaredUp(BlockPos door) {
        BlockState state = entity.level().getBlockState(door);
        if (!PathWorldView.isOperableDoor(state)) {
            return false;
        }
        Direction facing = state.getValue(DoorBlock.FACING);
        double rx = entity.getX() - (door.getX() + 0.5);
        double rz = entity.getZ() - (door.getZ() + 0.5);
        // outAlong is the distance along facing and inLane the distance across it, e.g. for an
        // east-facing door these are |rx| and |rz|.
        double outAlong = Math.abs(rx * facing.getStepX() + rz * facing.getStepZ());
        double inLane = Math.abs(rx * facing.getStepZ() - rz * facing.getStepX());
        return outAlong <= ENGAGE_ALONG && inLane <= LATERAL_TOLERANCE;
    }

    /** The door's lower-half position at {@code pos}, or {@code null} if that block is not an operable door. */
    private BlockPos operableDoorAt(BlockPos pos) {
        BlockState state = entity.level().getBlockState(pos);
        if (!PathWorldView.isOperableDoor(state)) {
            return null;
        }
        // Both halves map to the lower-half position, so one door has one key.
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.immutable();
    }
}
