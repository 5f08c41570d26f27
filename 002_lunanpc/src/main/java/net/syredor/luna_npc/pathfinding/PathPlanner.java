package net.syredor.luna_npc.pathfinding;

import net.minecraft.core.BlockPos;

/** A pathfinding algorithm, created through {@link PathfindingType}. */
public interface PathPlanner {

    /** Plans a path from {@code start} to {@code goal}; may return {@code null}. */
    NpcPath plan(PathWorldView world, BlockPos start, BlockPos goal);
}
