package net.syredor.luna_npc.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A* over real adjacent block steps (four orthogonal, optionally four diagonal
 * directions), with corner cutting forbidden: a diagonal step requires both
 * orthogonal neighbor cells to pass, so paths never squeeze past two blocks that
 * meet at one corner.
 */
public class AStarPlanner implements PathPlanner {

    /**
     * The first four entries are orthogonal and the last four diagonal. plan() relies on this
     * order when it uses only the first four without diagonals.
     */
    private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] STEP_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    /** Cost of one diagonal step (approximately sqrt(2)). */
    private static final float DIAGONAL_COST = 1.4142F;

    /** Extra cost per block of height change. */
    private static final float VERTICAL_COST = 0.5F;

    /** Whether diagonal steps are considered. */
    private final boolean allowDiagonals;

    /** 1.0 is a true shortest path; above 1 trades optimality for speed (greedy search). */
    private final float heuristicWeight;

    /** Base expansion budget; when exhausted the search returns a partial path to the closest node. */
    private final int maxVisitedNodes;

    public AStarPlanner(boolean allowDiagonals, float heuristicWeight, int maxVisitedNodes) {
        this.allowDiagonals = allowDiagonals;
        this.heuristicWeight = heuristicWeight;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** Orthogonal steps only, weighted heuristic, small budget. */
    public static AStarPlanner vanillaStyle() {
        return new AStarPlanner(false, 1.5F, 1536);
    }

    /** Diagonal steps, shortest paths, wide budget. */
    public static AStarPlanner enhanced() {
        return new AStarPlanner(true, 1.0F, 8192);
    }

    /**
     * g is the cost from the start, and f is g plus the weighted heuristic. closed marks a node as
     * already expanded.
     */
    private static final class Node {
        final int x;
        final int y;
        final int z;
        float g;
        float f;
        Node parent;
        boolean closed;

        Node(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    @Override
    public NpcPath plan(PathWorldView world, BlockPos start, BlockPos goal) {
        Map<Long, Node> nodes = new HashMap<>();
        // There is no decrease-key. An improved node is added again, and the stale queue entry is
        // skipped by the closed check below.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));

        Node startNode = new Node(start.getX(), start.getY(), start.getZ());
        startNode.f = heuristicWeight * heuristic(startNode.x, startNode.y, startNode.z, goal);
        nodes.put(BlockPos.asLong(startNode.x, startNode.y, startNode.z), startNode);
        open.add(startNode);

        Node best = startNode;
        // This uses the unweighted heuristic. It tracks the expanded node nearest the goal, which
        // becomes the end of the partial path when the budget runs out.
        float bestH = heuristic(startNode.x, startNode.y, startNode.z, goal);
        int visited = 0;
        int directions = allowDiagonals ? STEP_X.length : 4;

        // Search corridor: nodes whose detour (distance from start plus distance to goal)
        // exceeds twice the direct distance plus 24 are skipped. The budget scales with
        // the direct distance, capped at four times the base budget.
        float directDistance = distance(start, goal);
        // Example with base 1536: a direct distance of 48 gives 1536*48/24 = 3072. A distance of
        // 200 gives 12800, capped at 6144. Anything under 24 blocks stays at 1536. The long casts
        // keep the *4 from overflowing int.
        int budget = (int) Math.min((long) maxVisitedNodes * 4,
                Math.max((long) maxVisitedNodes, (long) (maxVisitedNodes * directDistance / 24)));
        // Example: a goal 10 blocks away allows neighbors whose start distance plus goal distance
        // is at most 44.
        float corridorLimit = directDistance * 2 + 24;

        while (!open.isEmpty() && visited < budget) {
            Node current = open.poll();
            if (current.closed) {
                continue;
            }
            current.closed = true;
            visited++;

            if (current.x == goal.getX() && current.y == goal.getY() && current.z == goal.getZ()) {
                return buildPath(current, true);
            }
            float h = heuristic(current.x, current.y, current.z, goal);
            if (h < bestH) {
                bestH = h;
                best = current;
            }

            for (int direction = 0; direction < directions; direction++) {
                int dx = STEP_X[direction];
                int dz = STEP_Z[direction];
                boolean diagonal = dx != 0 && dz != 0;
                // Both orthogonal cells must be passable at foot level (y) and head level (y+1),
                // or the diagonal is skipped.
                if (diagonal && (!world.isPassable(current.x + dx, current.y, current.z)
                        || !world.isPassable(current.x + dx, current.y + 1, current.z)
                        || !world.isPassable(current.x, current.y, current.z + dz)
                        || !world.isPassable(current.x, current.y + 1, current.z + dz))) {
                    continue;
                }
                // stepTarget returns the landing y, or Integer.MIN_VALUE when no step is possible.
                int ny = world.stepTarget(current.x, current.y, current.z, dx, dz);
                if (ny == Integer.MIN_VALUE || distance(start, current.x + dx, ny, current.z + dz)
                        + distance(goal, current.x + dx, ny, current.z + dz) > corridorLimit) {
                    continue;
                }
                // Step cost is 1 or DIAGONAL_COST, plus 0.5 per block of height change, plus the
                // world's penalty for the target cell.
                float g = current.g + (diagonal ? DIAGONAL_COST : 1.0F)
                        + Math.abs(ny - current.y) * VERTICAL_COST
                        + world.movementPenalty(current.x + dx, ny, current.z + dz);
                long key = BlockPos.asLong(current.x + dx, ny, current.z + dz);
                Node neighbor = nodes.get(key);
                if (neighbor == null) {
                    neighbor = new Node(current.x + dx, ny, current.z + dz);
                    neighbor.g = g;
                    neighbor.f = g + heuristicWeight * heuristic(neighbor.x, neighbor.y, neighbor.z, goal);
                    neighbor.parent = current;
                    nodes.put(key, neighbor);
                    open.add(neighbor);
                } else if (!neighbor.closed && g < neighbor.g) {
                    neighbor.closed = true;
                    neighbor = new Node(current.x + dx, ny, current.z + dz);
                    neighbor.g = g;
                    neighbor.f = g + heuristicWeight * heuristic(neighbor.x, neighbor.y, neighbor.z, goal);
                    neighbor.parent = current;
                    nodes.put(key, neighbor);
                    open.add(neighbor);
                }
            }
        }

        // Null means no expanded node got closer to the goal than the start. A start equal to the
        // goal has already returned above with a one-point path.
        if (best == startNode) {
            return null;
        }
        return buildPath(best, false);
    }

    private static float distance(net.minecraft.core.BlockPos from, net.minecraft.core.BlockPos to) {
        return distance(from, to.getX(), to.getY(), to.getZ());
    }

    private static float distance(net.minecraft.core.BlockPos from, int x, int y, int z) {
        float dx = x - from.getX();
        float dy = y - from.getY();
        float dz = z - from.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * With diagonals the horizontal part is the octile distance; without them it is
     * the Manhattan distance. Height differences add the vertical cost.
     */
    private float heuristic(int x, int y, int z, BlockPos goal) {
        float dx = Math.abs(x - goal.getX());
        float dz = Math.abs(z - goal.getZ());
        float dy = Math.abs(y - goal.getY());
        float horizontal = allowDiagonals
                ? Math.max(dx, dz) + (DIAGONAL_COST - 1) * Math.min(dx, dz)
                : dx + dz;
        return horizontal + dy * VERTICAL_COST;
    }

    private static NpcPath buildPath(Node end, boolean reachedGoal) {
        List<Vec3> waypoints = new ArrayList<>();
        for (Node node = end; node != null; node = node.parent) {
            // Walks the parent links from the end back to the start. After the reverse, the start
            // cell comes first and is included.
            waypoints.add(NpcPath.center(new net.minecraft.core.BlockPos(node.x, node.y, node.z)));
        }
        return new NpcPath(waypoints.reversed(), reachedGoal);
    }
}
