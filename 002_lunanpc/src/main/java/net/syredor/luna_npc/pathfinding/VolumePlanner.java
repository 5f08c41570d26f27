/*
 * Each plan call builds its own node map and open queue, so an instance holds only its three
 * settings. The search runs until it pops the goal, empties the queue or uses up its budget, while
 * tracking the cell nearest the goal. build then follows parent links back to the start and, when
 * smoothing is on, keeps only the cells that isLineClear lets a straight line reach. Nodes are
 * keyed by BlockPos.asLong in the map and are never updated in place.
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
 * 3D A* over the cells of a {@link VolumeWorldView}, moving one cell along any
 * of the six axis directions, with a weighted heuristic and an optional
 * line-of-sight smoothing pass over the result.
 */
public class VolumePlanner {

    /**
     * Only the six face neighbours are used, with no diagonals, so every move spans exactly one
     * cell.
     */
    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Values above 1 inflate the heuristic, which favours cells nearer the goal at the risk of a
     * longer route.
     */
    private final float heuristicWeight;
    private final int maxVisitedNodes;
    private final boolean smooth;

    public VolumePlanner(float heuristicWeight, int maxVisitedNodes, boolean smooth) {
        this.heuristicWeight = heuristicWeight;
        this.maxVisitedNodes = maxVisitedNodes;
        this.smooth = smooth;
    }

    /**
     * closed is set either when the node is expanded or when a cheaper copy replaces it in the
     * map.
     */
    private static final class Node {
        final int x, y, z;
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

    /**
     * Plan a cell route; if the goal isn't reached, the route to the closest
     * visited cell is returned, or null if no progress was made.
     */
    public NpcPath plan(VolumeWorldView world, BlockPos start, BlockPos goal) {
        Map<Long, Node> nodes = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        Node startNode = new Node(start.getX(), start.getY(), start.getZ());
        startNode.f = heuristicWeight * heuristic(startNode.x, startNode.y, startNode.z, goal);
        nodes.put(BlockPos.asLong(startNode.x, startNode.y, startNode.z), startNode);
        open.add(startNode);

        Node best = startNode;
        float bestH = heuristic(startNode.x, startNode.y, startNode.z, goal);
        int visited = 0;
        // Euclidean distance drives both limits below. With maxVisitedNodes 1536, a distance of 12
        // gives 768, raised to 1536. A distance of 48 gives 3072. A distance of 200 gives 12800,
        // capped at 6144.
        float directDistance = distance(start.getX(), start.getY(), start.getZ(), goal);
        // The node budget grows with the straight-line distance, up to four times the base.
        int budget = (int) Math.min(
                maxVisitedNodes * 4L, Math.max(maxVisitedNodes, (long) (maxVisitedNodes * directDistance / 24f)));
        // Cells whose distances to start and goal sum past this are skipped.
        float corridorLimit = directDistance * 2.0f + 24.0f;

        while (!open.isEmpty() && visited < budget) {
            Node current = open.poll();
            // Replaced nodes stay in the queue marked closed and are dropped here when polled.
            if (current.closed) continue;
            current.closed = true;
            visited++;
            if (current.x == goal.getX() && current.y == goal.getY() && current.z == goal.getZ()) {
                return build(world, current, true);
            }
            // Progress is judged by the unweighted Manhattan distance, and on a tie the earlier
            // cell is kept.
            float h = heuristic(current.x, current.y, current.z, goal);
            if (h < bestH) {
                bestH = h;
                best = current;
            }

            for (int[] step : STEPS) {
                int nx = current.x + step[0];
                int ny = current.y + step[1];
                int nz = current.z + step[2];
                if (!world.fits(nx, ny, nz)) continue;
                // This keeps the search inside an ellipsoid with foci at start and goal. For a
                // direct distance of 10 the limit is 44.
                if (distance(nx, ny, nz, goal)
                        + distance(nx, ny, nz, start.getX(), start.getY(), start.getZ())
                        > corridorLimit) {
                    continue;
                }

                // Each move costs 1 plus the target cell's penalty.
                float g = current.g + 1f + world.movementPenalty(nx, ny, nz);
                long key = BlockPos.asLong(nx, ny, nz);
                Node neighbor = nodes.get(key);
                if (neighbor == null) {
                    neighbor = new Node(nx, ny, nz);
                    neighbor.g = g;
                    neighbor.f = g + heuristicWeight * heuristic(nx, ny, nz, goal);
                    neighbor.parent = current;
                    nodes.put(key, neighbor);
                    open.add(neighbor);
                } else if (!neighbor.closed && g < neighbor.g) {
                    neighbor.closed = true;
                    neighbor = new Node(nx, ny, nz);
                    neighbor.g = g;
                    neighbor.f = g + heuristicWeight * heuristic(nx, ny, nz, goal);
                    neighbor.parent = current;
                    nodes.put(key, neighbor);
                    open.add(neighbor);
                }
            }
        }

        // The start is never returned on its own: with no cell closer than the start, there is no
        // path.
        if (best == startNode) return null;
        return build(world, best, false);
    }

    private NpcPath build(VolumeWorldView world, Node end, boolean reachedGoal) {
        List<BlockPos> raw = new ArrayList<>();
        for (Node node = end; node != null; node = node.parent) {
            raw.add(new BlockPos(node.x, node.y, node.z));
        }
        // The parent walk gathers cells goal first, so the list is reversed to run from the start.
        raw = raw.reversed();
        List<Vec3> waypoints = new ArrayList<>();
        if (!smooth || raw.size() <= 2) {
            for (BlockPos pos : raw) waypoints.add(NpcPath.center(pos));
            return new NpcPath(waypoints, reachedGoal);
        }
        // Any-angle cut-through: keep only cells where a straight line
        // reaches further along the route (Theta*-style line of sight).
        waypoints.add(NpcPath.center(raw.get(0)));
        int anchor = 0;
        while (anchor < raw.size() - 1) {
            int next = anchor + 1;
            // Scanning from the last cell backwards picks the farthest cell in line of sight. When
            // none is found, the next cell is used. In the worst case this makes a quadratic
            // number of isLineClear calls.
            for (int candidate = raw.size() - 1; candidate > anchor + 1; candidate--) {
                if (world.isLineClear(raw.get(anchor), raw.get(candidate))) {
                    next = candidate;
                    break;
                }
            }
            waypoints.add(NpcPath.center(raw.get(next)));
            anchor = next;
        }
        return new NpcPath(waypoints, reachedGoal);
    }

    /**
     * Manhattan distance equals the step count on an open grid: from (0,0,0) to (3,-2,1) it is 6.
     */
    private float heuristic(int x, int y, int z, BlockPos goal) {
        return Math.abs(x - goal.getX()) + Math.abs(y - goal.getY()) + Math.abs(z - goal.getZ());
    }

    private static float distance(int x, int y, int z, BlockPos to) {
        return distance(x, y, z, to.getX(), to.getY(), to.getZ());
    }

    /**
     * Straight-line distance is used only for the budget and the corridor, never for path cost.
     */
    private static float distance(int x, int y, int z, int tx, int ty, int tz) {
        float dx = x - tx;
        float dy = y - ty;
        float dz = z - tz;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
