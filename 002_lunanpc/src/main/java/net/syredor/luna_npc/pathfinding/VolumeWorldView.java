package net.syredor.luna_npc.pathfinding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The planner's read API: whether a block cell is open, whether the footprint+clearance volume fits
 * at a cell, and the swim-medium tests. A cell is open when it is not an avoided cell, not a
 * configured avoided block, has no collision shape, and its fluid (if any) is an allowed swim medium.
 */
public class VolumeWorldView {
    private final Level level;
    private final Set<Block> avoidedBlocks = new HashSet<>();
    private final boolean swimWater;
    private final boolean swimLava;
    private final int clearance;
    private final int footprintRadius;
    private final int maxBreachDepth;
    private final float outOfMediumPenalty;

    /** Encoded cells treated as walls, consulted before the block checks inside {@link #isOpen}. */
    private Set<Long> avoidedCells = Set.of();
    /** Memo of {@link #isOpen} results per encoded cell. */
    private final Map<Long, Boolean> openCache = new HashMap<>();

    /**
     * Clearance is clamped to at least 1, and footprint radius and breach depth to at least 0.
     * Block ids that fail to parse or are not in the block registry are dropped without error.
     */
    public VolumeWorldView(Level level, List<String> avoidedBlockIds, boolean swimWater, boolean swimLava,
                           int clearance, int footprintRadius, float outOfMediumPenalty, int maxBreachDepth) {
        this.level = level;
        this.swimWater = swimWater;
        this.swimLava = swimLava;
        this.clearance = Math.max(1, clearance);
        this.footprintRadius = Math.max(0, footprintRadius);
        this.outOfMediumPenalty = outOfMediumPenalty;
        this.maxBreachDepth = Math.max(0, maxBreachDepth);
        for (String id : avoidedBlockIds) {
            Identifier parsed = Identifier.tryParse(id);
            if (parsed != null) BuiltInRegistries.BLOCK.getOptional(parsed).ifPresent(avoidedBlocks::add);
        }
    }

    /** Sets the cells that {@link #isOpen} treats as walls. */
    public void avoidCells(Set<Long> cells) {
        // The set is kept as given, and the isOpen memo is not cleared here, so cells already
        // cached keep the answer they had before this call.
        this.avoidedCells = cells;
    }

    /** Can a single body cell occupy this block cell? Results are memoized per cell. */
    public boolean isOpen(int x, int y, int z) {
        // The key uses the BlockPos.asLong packing, so cells passed to avoidCells must be encoded
        // the same way to match.
        long key = BlockPos.asLong(x, y, z);
        Boolean cached = openCache.get(key);
        if (cached != null) return cached;
        boolean open = computeOpen(x, y, z);
        openCache.put(key, open);
        return open;
    }

    private boolean computeOpen(int x, int y, int z) {
        // Avoided cells are walls, checked before any block lookup.
        if (avoidedCells.contains(BlockPos.asLong(x, y, z))) return false;
        BlockPos cell = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(cell);
        if (avoidedBlocks.contains(state.getBlock())) return false;
        // Collision is tested before fluid, so a solid block holding water is a wall even for a
        // swimmer.
        if (!state.getCollisionShape(level, cell).isEmpty()) return false; // solid cell = wall
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.WATER)) return swimWater;
        if (fluid.is(FluidTags.LAVA)) return swimLava;
        // Dry air is open for non-swimmers; swimmers only accept air with an allowed medium
        // within the breach depth directly below.
        if (!swimWater && !swimLava) return true;
        // For a swimmer, an air cell is open only just above its medium, which lets the body break
        // the surface.
        return fluidWithinBelow(x, y, z);
    }

    /** True when an allowed fluid sits directly below the cell within the breach depth, before any
     *  solid cell is hit. Solid first, or nothing within the depth → false. */
    private boolean fluidWithinBelow(int x, int y, int z) {
        // A breach depth of 0 means swimmers never accept an air cell.
        if (maxBreachDepth <= 0) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        for (int d = 1; d <= maxBreachDepth; d++) {
            cursor.setY(y - d);
            BlockState below = level.getBlockState(cursor);
            FluidState fluid = below.getFluidState();
            if (swimWater && fluid.is(FluidTags.WATER)) return true;
            if (swimLava && fluid.is(FluidTags.LAVA)) return true;
            if (!below.getCollisionShape(level, cursor).isEmpty()) return false; // ground/floor
        }
        return false;
    }

    /** May an entity with the configured footprint stand on this cell (center)? Every cell of a
     *  (2r+1)² slab must be open up to the clearance height. */
    public boolean fits(int x, int y, int z) {
        // With footprint radius 1 and clearance 2, this is 3 × 3 × 2 = 18 isOpen checks, and the
        // first closed cell stops the scan.
        for (int h = 0; h < clearance; h++)
            for (int dx = -footprintRadius; dx <= footprintRadius; dx++)
                for (int dz = -footprintRadius; dz <= footprintRadius; dz++)
                    if (!isOpen(x + dx, y + h, z + dz)) return false;
        if (swimWater || swimLava) {
            // Swimmers must be fully inside the medium, with one extra row of it above the body.
            return submergedWithBuffer(x, y, z);
        }
        return true;
    }

    /** Swimming only: every body row plus the row above it is an allowed medium. */
    private boolean submergedWithBuffer(int x, int y, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // With clearance 2, rows y, y+1 and y+2 must all be an allowed medium.
        for (int h = 0; h <= clearance; h++) { // clearance rows + 1 headroom row
            cursor.setY(y + h);
            FluidState fluid = level.getFluidState(cursor);
            boolean allowed = (swimWater && fluid.is(FluidTags.WATER)) || (swimLava && fluid.is(FluidTags.LAVA));
            if (!allowed) return false;
        }
        return true;
    }

    /** Out-of-medium penalty for this cell: {@code 0} when every one of the {@code clearance} body
     *  rows is an allowed medium, else the configured penalty. */
    public float movementPenalty(int x, int y, int z) {
        // A penalty of zero or less disables the fluid lookups entirely.
        if (outOfMediumPenalty <= 0f) return 0f;
        return bodyInFluid(x, y, z) ? 0f : outOfMediumPenalty;
    }

    /** True when every body row (feet through {@code clearance} rows up) is an allowed medium. */
    private boolean bodyInFluid(int x, int y, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        for (int h = 0; h < clearance; h++) {
            cursor.setY(y + h);
            FluidState fluid = level.getFluidState(cursor);
            if ((!swimWater || !fluid.is(FluidTags.WATER)) && (!swimLava || !fluid.is(FluidTags.LAVA))) return false;
        }
        return true;
    }

    /** Nearest {@link #fits} cell within {@code radius} (Chebyshev rings), or {@code null}. */
    public BlockPos snapToOpen(int x, int y, int z, int radius) {
        if (fits(x, y, z)) return new BlockPos(x, y, z);
        for (int r = 1; r <= radius; r++)
            for (int k = 0; k <= 2 * r; k++) {
                // This maps k = 0,1,2,3,4 to dy = 0,+1,-1,+2,-2, so layers nearer in height are
                // tried first, and upward wins a tie.
                int dy = (k % 2 == 1) ? (k + 1) / 2 : -(k / 2);
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++)
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) == r
                                && fits(x + dx, y + dy, z + dz)) return new BlockPos(x + dx, y + dy, z + dz);
            }
        return null;
    }

    /** Simplified line check between two points: sampled points along the straight segment must
     *  all {@link #fits} with the entity's full volume. */
    public boolean isLineClear(BlockPos from, BlockPos to) {
        // Two samples are taken per block of distance: a 5-block segment gives steps = 10 and 11
        // samples. Equal endpoints still give steps = 1.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(to)) * 2));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // Adding 0.5 before floor rounds to the nearest cell, with halves going up.
            int x = Mth.floor(Mth.lerp(t, from.getX(), to.getX()) + 0.5);
            int y = Mth.floor(Mth.lerp(t, from.getY(), to.getY()) + 0.5);
            int z = Mth.floor(Mth.lerp(t, from.getZ(), to.getZ()) + 0.5);
            if (!fits(x, y, z)) return false;
        }
        return true;
    }

}
