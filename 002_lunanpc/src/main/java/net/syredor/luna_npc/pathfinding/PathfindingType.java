package net.syredor.luna_npc.pathfinding;

/**
 * Pathfinding algorithms, each rated for path quality ({@link #qualityStars()})
 * and compute cost ({@link #costStars()}) on a scale up to {@link #MAX_STARS}.
 */
public enum PathfindingType {

    /** Plain A* without any-angle smoothing. */
    VANILLA("vanilla", 2, 2),
    /** Enhanced A*. */
    ENHANCED("enhanced", 4, 3),
    /** Any-angle smoothing over enhanced A* paths. */
    THETA_STAR("theta_star", 5, 4),
    /** Hierarchical planning: the cheapest tier, at lower quality. */
    HIERARCHICAL("hierarchical", 3, 1);

    /**
     * Upper bound of both star ratings.
     */
    public static final int MAX_STARS = 5;

    private final String id;
    private final int qualityStars;
    private final int costStars;

    PathfindingType(String id, int qualityStars, int costStars) {
        this.id = id;
        this.qualityStars = qualityStars;
        this.costStars = costStars;
    }

    public String id() {
        return id;
    }

    public int qualityStars() {
        return qualityStars;
    }

    public int costStars() {
        return costStars;
    }

    /** The 3D volume planner tuned for this type. */
    public VolumePlanner createVolumePlanner() {
        return switch (this) {
            // A weight above 1.0 scales the heuristic up, trading route length for fewer expanded
            // nodes. The budget is the base that VolumePlanner scales with distance.
            case VANILLA -> new VolumePlanner(1.5f, 1_536, true);
            case ENHANCED -> new VolumePlanner(1.2f, 6_144, true);
            // A weight of 1.0 leaves the heuristic unscaled.
            case THETA_STAR -> new VolumePlanner(1.0f, 6_144, true);
            case HIERARCHICAL -> new VolumePlanner(1.35f, 1_024, true);
        };
    }

    /**
     * A planner of this type with a large node budget, for diagnostics rather
     * than normal movement.
     */
    public PathPlanner createDiagnosticPlanner() {
        // Hierarchical receives a tenth of this, or 25,000 nodes.
        int exploreNodes = 250_000;
        return switch (this) {
            case VANILLA -> new AStarPlanner(false, 1.5f, exploreNodes);
            case ENHANCED -> new AStarPlanner(true, 1.0f, exploreNodes);
            case THETA_STAR -> new ThetaStarPlanner(new AStarPlanner(true, 1.0f, exploreNodes));
            case HIERARCHICAL -> new HierarchicalPlanner(exploreNodes / 10, 4_096);
        };
    }

    /** The runtime surface planner for this type. */
    public PathPlanner createPlanner() {
        return switch (this) {
            case VANILLA -> AStarPlanner.vanillaStyle();
            case ENHANCED -> AStarPlanner.enhanced();
            case THETA_STAR -> new ThetaStarPlanner();
            case HIERARCHICAL -> new HierarchicalPlanner();
        };
    }

    /**
     * Exact, case-sensitive match. Returns null for unknown ids, so callers must handle that.
     */
    public static PathfindingType byId(String id) {
        for (PathfindingType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
