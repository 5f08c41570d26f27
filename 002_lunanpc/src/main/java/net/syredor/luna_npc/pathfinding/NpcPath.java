package net.syredor.luna_npc.pathfinding;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A planned path: the waypoints to step through and whether it reaches its goal. */
public class NpcPath {

    private final List<Vec3> waypoints;
    private final boolean reachedGoal;
    private int index;

    /**
     * The list is kept as passed, not copied. reachedGoal false marks a partial path.
     */
    public NpcPath(List<Vec3> waypoints, boolean reachedGoal) {
        this.waypoints = waypoints;
        this.reachedGoal = reachedGoal;
    }

    /** The horizontally centred waypoint position for a cell. */
    public static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public List<Vec3> waypoints() {
        return this.waypoints;
    }

    /** Whether this path actually ends at its goal, as opposed to a partial path. */
    public boolean reachedGoal() {
        return this.reachedGoal;
    }

    public boolean isDone() {
        return this.index >= this.waypoints.size();
    }

    public Vec3 currentWaypoint() {
        // Throws IndexOutOfBoundsException once isDone() is true, so callers check isDone first.
        return this.waypoints.get(this.index);
    }

    public void advance() {
        // No bound: advancing past the end just keeps isDone true.
        this.index++;
    }

    public int currentIndex() {
        return this.index;
    }
}
