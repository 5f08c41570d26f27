package net.syredor.luna_npc.pathfinding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Theta*-style planning: any-angle paths that cut the corners A* produces on its
 * grid. After the base search, waypoints are skipped wherever the mob can walk
 * straight to a later one, as checked by {@link PathWorldView#isLineWalkable}.
 */
public class ThetaStarPlanner implements PathPlanner {

    private final AStarPlanner base;

    public ThetaStarPlanner() {
        this(AStarPlanner.enhanced());
    }

    public ThetaStarPlanner(AStarPlanner base) {
        this.base = base;
    }

    @Override
    public NpcPath plan(PathWorldView world, BlockPos start, BlockPos goal) {
        // A null route from the base planner is passed through unchanged.
        NpcPath raw = base.plan(world, start, goal);
        if (raw == null) return null;
        // Only the waypoints change; the reached-goal flag is kept.
        return new NpcPath(smooth(world, raw.waypoints()), raw.reachedGoal());
    }

    private static List<Vec3> smooth(PathWorldView world, List<Vec3> waypoints) {
        // With fewer than three points there is nothing to skip, and the same list instance is
        // returned.
        if (waypoints.size() < 3) return waypoints;
        List<Vec3> result = new ArrayList<>();
        result.add(waypoints.get(0));
        int anchor = 0;
        while (anchor < waypoints.size() - 1) {
            int next = anchor + 1;
            BlockPos from = BlockPos.containing(waypoints.get(anchor));
            // Scans from the far end back, so the farthest walkable waypoint wins. If none is
            // walkable, it falls back to the next waypoint, so every pass makes progress. Worst
            // case is a quadratic number of line checks.
            for (int candidate = waypoints.size() - 1; candidate > anchor + 1; candidate--) {
                if (world.isLineWalkable(from, BlockPos.containing(waypoints.get(candidate)))) {
                    next = candidate;
                    break;
                }
            }
            result.add(waypoints.get(next));
            anchor = next;
        }
        return result;
    }
}
