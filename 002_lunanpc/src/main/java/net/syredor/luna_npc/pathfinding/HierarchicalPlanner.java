/*
 * Plans long routes in two stages: when the larger horizontal offset between start and goal
 * exceeds eight blocks, coarseCorridor runs A* over points four blocks apart, each snapped to
 * ground by the world view, and plan then asks a diagonal AStarPlanner to connect each consecutive
 * pair of corridor points, joining the segment waypoints into one path. Shorter requests go
 * straight to that segment planner. If its budget runs out, the coarse search falls back to the
 * node it reached closest to the goal. The result reports reaching the goal only if the corridor
 * ends at the goal and every segment reached its target.
 */
package net.syredor.luna_npc.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A budgeted coarse A* over a 4-block grid produces a corridor of waypoints,
 * then short A* segments refine each leg. Short requests go straight to the
 * segment planner.
 */
public class HierarchicalPlanner implements PathPlanner {

    private static final int STRIDE = 4;
    private static final int DEFAULT_COARSE_BUDGET = 1024;
    private static final int DEFAULT_SEGMENT_BUDGET = 256;

    private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] STEP_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    /** Expansion budget of the coarse search. */
    private final int coarseBudget;

    private final AStarPlanner segmentPlanner;

    public HierarchicalPlanner() {
        this(DEFAULT_COARSE_BUDGET, DEFAULT_SEGMENT_BUDGET);
    }

    public HierarchicalPlanner(int coarseBudget, int segmentBudget) {
        this.coarseBudget = coarseBudget;
        this.segmentPlanner = new AStarPlanner(true, 1.0F, segmentBudget);
    }

    @Override
    public NpcPath plan(PathWorldView world, BlockPos start, BlockPos goal) {
        // Chebyshev distance on x and z only, so height is ignored; start (0,64,0) and goal
        // (5,70,8) give 8, which still takes the direct segment path.
        int dist = Math.max(Math.abs(goal.getX() - start.getX()), Math.abs(goal.getZ() - start.getZ()));
        if (dist <= STRIDE * 2) {
            return segmentPlanner.plan(world, start, goal);
        }
        List<BlockPos> corridor = coarseCorridor(world, start, goal);
        if (corridor == null) {
            return null;
        }
        // corridorOf appends the goal only on the success path, so a fallback corridor ends at the
        // closest node instead and this is false.
        boolean reachedGoal = corridor.getLast().equals(goal);

        List<Vec3> waypoints = new ArrayList<>();
        BlockPos from = start;
        for (int i = 1; i < corridor.size(); i++) {
            NpcPath segment = segmentPlanner.plan(world, from, corridor.get(i));
            // A failed segment keeps the waypoints gathered so far; from then stays short of the
            // last corridor point, so the result is partial.
            if (segment == null) {
                break;
            }
            List<Vec3> seg = segment.waypoints();
            // Each segment after the first starts on the previous segment's last waypoint, so
            // index 0 is skipped to avoid a duplicate at the joint.
            waypoints.addAll(seg.subList(waypoints.isEmpty() ? 0 : 1, seg.size()));
            if (!segment.reachedGoal()) {
                reachedGoal = false;
                break;
            }
            from = corridor.get(i);
        }
        if (waypoints.isEmpty()) {
            return null;
        }
        // from equals the last corridor point only when every segment succeeded and the loop ran
        // to the end.
        return new NpcPath(waypoints, reachedGoal && from.equals(corridor.getLast()));
    }

    private static final class CoarseNode {
        final BlockPos pos;
        float g;
        float f;
        CoarseNode parent;
        boolean closed;

        CoarseNode(BlockPos pos) {
            this.pos = pos;
        }
    }

    /** A* over the 4-block grid; null when no node closer to the goal than the start was reached. */
    private List<BlockPos> coarseCorridor(PathWorldView world, BlockPos start, BlockPos goal) {
        Map<Long, CoarseNode> nodes = new HashMap<>();
        PriorityQueue<CoarseNode> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));

        CoarseNode startNode = new CoarseNode(start);
        // Unweighted Euclidean distance is used both as heuristic and as step cost below.
        startNode.f = distance(start, goal);
        nodes.put(start.asLong(), startNode);
        open.add(startNode);

        CoarseNode best = startNode;
        float bestH = distance(start, goal);
        int visited = 0;
        while (!open.isEmpty() && visited < coarseBudget) {
            CoarseNode current = open.poll();
            if (current.closed) {
                continue;
            }
            current.closed = true;
            visited++;

            float h = distance(current.pos, goal);
            // Anything within six blocks in straight-line distance counts as arrival; the segment
            // planner covers the remaining leg to the goal.
            if (h <= STRIDE + 2) {
                return corridorOf(current, goal);
            }
            if (h < bestH) {
                bestH = h;
                best = current;
            }

            for (int direction = 0; direction < STEP_X.length; direction++) {
                int nx = current.pos.getX() + STEP_X[direction] * STRIDE;
                int nz = current.pos.getZ() + STEP_Z[direction] * STRIDE;
                // Integer.MIN_VALUE means no usable cell; otherwise the neighbour takes the height
                // the world view returns, so the grid follows terrain.
                int ny = world.snapToGround(nx, current.pos.getY(), nz, STRIDE, 6);
                if (ny == Integer.MIN_VALUE) {
                    continue;
                }
                BlockPos neighborPos = new BlockPos(nx, ny, nz);
                float g = current.g + distance(current.pos, neighborPos);
                CoarseNode neighbor = nodes.get(neighborPos.asLong());
                if (neighbor == null) {
                    neighbor = new CoarseNode(neighborPos);
                    neighbor.g = g;
                    neighbor.f = g + distance(neighborPos, goal);
                    neighbor.parent = current;
                    nodes.put(neighborPos.asLong(), neighbor);
                    open.add(neighbor);
                } else if (!neighbor.closed && g < neighbor.g) {
                    // The node is updated in place, so it is removed and re-added to make the
                    // queue reorder by its new f.
                    open.remove(neighbor);
                    neighbor.g = g;
                    neighbor.f = g + distance(neighborPos, goal);
                    neighbor.parent = current;
                    open.add(neighbor);
                }
            }
        }

        // Budget exhausted: route to the closest approach instead of giving up
        // outright, so a goal beyond the coarse horizon is still approached.
        if (best == startNode) {
            // Null when no expanded node came closer to the goal than the start.
            return null;
        }
        return corridorOf(best, null);
    }

    private static List<BlockPos> corridorOf(CoarseNode end, BlockPos goal) {
        List<BlockPos> corridor = new ArrayList<>();
        for (CoarseNode node = end; node != null; node = node.parent) {
            corridor.add(node.pos);
        }
        // The chain runs goal-to-start, so it is reversed; copying into a new ArrayList keeps the
        // list open for appending the goal.
        corridor = new ArrayList<>(corridor.reversed());
        if (goal != null && !corridor.getLast().equals(goal)) {
            corridor.add(goal);
        }
        return corridor;
    }

    private static float distance(BlockPos from, BlockPos to) {
        float dx = to.getX() - from.getX();
        float dy = to.getY() - from.getY();
        float dz = to.getZ() - from.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
