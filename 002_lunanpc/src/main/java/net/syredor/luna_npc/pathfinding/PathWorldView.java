package net.syredor.luna_npc.pathfinding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Read-only view of a live {@link Level} for block pathfinding. Answers whether
 * cells are passable or standable and caches those answers per cell.
 */
public class PathWorldView {

    /**
     * Sentinel for "no position found" from stepTarget and snapToGround. Callers must compare
     * against it before using the result as a y coordinate.
     */
    public static final int NO_STEP = Integer.MIN_VALUE;

    /** Highest collision top that still doesn't block a body (slabs, carpets). */
    private static final double LOW_OBSTACLE_HEIGHT = 0.5;
    /** Lowest collision top of the block below that counts as a floor. */
    private static final double FULL_FLOOR_HEIGHT = 0.9;

    private final Level level;
    /**
     * Filled once in the constructor. Ids that fail to parse or name no registered block are
     * silently dropped.
     */
    private final Set<Block> avoidedBlocks = new HashSet<>();
    private final int maxFall;
    private final int maxLightLevel;
    private final int minLightLevel;
    private final boolean avoidWater;
    private final boolean avoidLava;
    private final boolean swimWater;
    private final boolean canOpenDoors;
    /** Free blocks a cell needs above its floor; >1 keeps paths to body height. */
    private final int clearance;
    /** Horizontal footprint: the columns from low to high offset around a cell (0..0 = a single column). */
    private final int footprintLow;
    private final int footprintHigh;
    /** Cells treated as blocked. */
    private Set<Long> avoidedCells = Set.of();
    /** Memo of the passable and standable answers per cell. */
    private final Map<Long, Boolean> passableCache = new HashMap<>();
    /**
     * Neither cache is ever cleared. Answers stay fixed at their first query for the life of this
     * view, even if the world or the avoided cells change later.
     */
    private final Map<Long, Boolean> standableCache = new HashMap<>();

    public PathWorldView(Level level, List<String> avoidedBlockIds, int maxFall) {
        // Defaults: the full light range is tolerated, lava is avoided, water is swum, two blocks
        // of clearance, a single-column footprint, and doors stay closed.
        this(level, avoidedBlockIds, maxFall, 15, 0, false, true, true, 2, 1, false);
    }

    public PathWorldView(Level level, List<String> avoidedBlockIds, int maxFall, int maxLightLevel,
                         int minLightLevel, boolean avoidWater, boolean avoidLava, boolean swimWater,
                         int clearance, int footprintCells, boolean canOpenDoors) {
        this.level = level;
        this.maxFall = maxFall;
        this.maxLightLevel = maxLightLevel;
        this.minLightLevel = minLightLevel;
        this.avoidWater = avoidWater;
        this.avoidLava = avoidLava;
        this.swimWater = swimWater;
        this.canOpenDoors = canOpenDoors;
        // Clearance is at least 1, so hasHeadroom always tests the feet cell itself.
        this.clearance = Math.max(1, clearance);
        // An even width is centred on a block corner: 2 cells cover offsets 0..1, 3 cover -1..1.
        this.footprintLow = -((Math.max(1, footprintCells) - 1) / 2);
        this.footprintHigh = this.footprintLow + Math.max(1, footprintCells) - 1;
        for (String id : avoidedBlockIds) {
            Identifier key = Identifier.tryParse(id);
            if (key != null) {
                BuiltInRegistries.BLOCK.getOptional(key).ifPresent(avoidedBlocks::add);
            }
        }
    }

    /** How many block columns a body of this width covers along each axis, at least one. */
    public static int footprintCells(float bbWidth) {
        return Math.max(1, Mth.ceil(bbWidth));
    }

    /**
     * How far a body's centre sits from its cell's centre along x and z: 0.5 for an even
     * footprint, which is centred on a block corner, else 0.
     */
    public double waypointOffset() {
        return (footprintHigh - footprintLow) % 2 == 1 ? 0.5 : 0.0;
    }

    /** Treats the given cells as blocked. */
    public void avoidCells(Set<Long> cells) {
        // The set is held by reference, not copied. Cells already cached keep their old answer, so
        // call this before any queries.
        this.avoidedCells = cells;
    }

    /** Whether a body can occupy this cell. */
    public boolean isPassable(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        Boolean cached = passableCache.get(key);
        if (cached != null) return cached;
        boolean result = computePassable(x, y, z);
        passableCache.put(key, result);
        return result;
    }

    private boolean computePassable(int x, int y, int z) {
        // Avoided cells are checked first, so they override every other rule.
        if (avoidedCells.contains(BlockPos.asLong(x, y, z))) return false;
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (avoidLava && state.getFluidState().is(FluidTags.LAVA)) return false;
        if (avoidWater && state.getFluidState().is(FluidTags.WATER)) return false;
        if (avoidedBlocks.contains(state.getBlock())) return false;

        // No collision, or a low one, doesn't block the cell.
        // canOpenByHand() excludes iron doors, which need redstone.
        VoxelShape shape = state.getCollisionShape(level, pos);
        // A collision top at or below 0.5 leaves the cell open. A top of exactly 0.5 passes; 0.51
        // blocks.
        if (shape.isEmpty() || shape.max(Direction.Axis.Y) <= LOW_OBSTACLE_HEIGHT) return true;
        // A blocking cell is passable only if it is a hand-operable door and door opening is
        // enabled.
        return canOpenDoors && isOperableDoor(state);
    }

    /** A door that can be opened by hand. */
    static boolean isOperableDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand();
    }

    /**
     * Reads the world directly and is not cached.
     */
    boolean isOperableDoorAt(int x, int y, int z) {
        return isOperableDoor(level.getBlockState(new BlockPos(x, y, z)));
    }

    /** Whether a body stands here: enough headroom and ground across its footprint. */
    public boolean isStandable(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        Boolean cached = standableCache.get(key);
        if (cached != null) return cached;
        boolean result = computeStandable(x, y, z);
        standableCache.put(key, result);
        return result;
    }

    private boolean computeStandable(int x, int y, int z) {
        // Both checks go through the cached isPassable and floor lookups.
        return hasFootprintHeadroom(x, y, z) && hasFootprintFloor(x, y, z);
    }

    /** Every footprint column needs the full body height free. */
    private boolean hasFootprintHeadroom(int x, int y, int z) {
        // Tests n² columns. A 3-cell footprint with clearance 2 means 9 columns and up to 18
        // passability checks.
        for (int dx = footprintLow; dx <= footprintHigh; dx++) {
            for (int dz = footprintLow; dz <= footprintHigh; dz++) {
                if (!hasHeadroom(x + dx, y, z + dz)) return false;
            }
        }
        return true;
    }

    /** At least one footprint column needs a floor. */
    private boolean hasFootprintFloor(int x, int y, int z) {
        for (int dx = footprintLow; dx <= footprintHigh; dx++) {
            for (int dz = footprintLow; dz <= footprintHigh; dz++) {
                // One supported column is enough, so wide bodies may overhang ledges.
                if (hasFloor(x + dx, y, z + dz)) return true;
            }
        }
        return false;
    }

    private boolean hasHeadroom(int x, int y, int z) {
        for (int dy = 0; dy < clearance; dy++) {
            if (!isPassable(x, y + dy, z)) return false;
        }
        return true;
    }

    /** Whether the light level at this position is within the configured tolerance. */
    public boolean isLightTolerated(int x, int y, int z) {
        // Light levels run from 0 to 15, so the default range accepts everything and skips the
        // world lookup.
        if (maxLightLevel >= 15 && minLightLevel <= 0) return true;
        int light = level.getMaxLocalRawBrightness(new BlockPos(x, y, z));
        return light <= maxLightLevel && light >= minLightLevel;
    }

    private boolean hasFloor(int x, int y, int z) {
        BlockPos feet = new BlockPos(x, y, z);
        // Any collision in the feet cell itself counts as a floor.
        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) return true;

        BlockPos below = new BlockPos(x, y - 1, z);
        // Open water below counts as ground when swimming, but only if the feet cell holds no
        // fluid at all.
        if (swimWater && level.getFluidState(below).is(FluidTags.WATER)
                && level.getFluidState(feet).isEmpty()) {
            return true;
        }

        BlockState state = level.getBlockState(below);
        // An avoided block is never a floor, even if it is solid.
        if (avoidedBlocks.contains(state.getBlock())) return false;
        VoxelShape shape = state.getCollisionShape(level, below);
        if (shape.isEmpty()) return false;
        // A sturdy top face or a nearly full-height collision box carries a body.
        return state.isFaceSturdy(level, below, Direction.UP)
                || shape.max(Direction.Axis.Y) >= FULL_FLOOR_HEIGHT;
    }

    /** Extra cost for water and for light outside the tolerated range. */
    public float movementPenalty(int x, int y, int z) {
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos below = new BlockPos(x, y - 1, z);
        float penalty = 0.0f;
        // Water in the feet cell or the cell below adds 4, and bad light adds 8, for a maximum of
        // 12.
        if (level.getFluidState(feet).is(FluidTags.WATER)
                || level.getFluidState(below).is(FluidTags.WATER)) {
            penalty += 4.0f;
        }
        if (!isLightTolerated(x, y, z)) {
            penalty += 8.0f; // strongly prefer tolerated light levels
        }
        return penalty;
    }

    /** Standing y to step onto from (x,y,z) towards (dx,dz), or {@link #NO_STEP}. */
    public int stepTarget(int x, int y, int z, int dx, int dz) {
        int nx = x + dx;
        int nz = z + dz;
        // Candidates are tried in this order: the same level, one block up, then falling.
        if (isStandable(nx, y, nz)) return y;
        // Stepping up needs the cell just above the current head to be free. With clearance 2 at
        // y=64, that is y=66 in the origin column.
        if (isPassable(x, y + clearance, z) && isStandable(nx, y + 1, nz)) return y + 1;
        // Falling requires the body to fit at the current height in the target column first. The
        // nearest landing within maxFall wins, and a maxFall of 0 disables falling.
        if (hasHeadroom(nx, y, nz)) {
            for (int drop = 1; drop <= maxFall; drop++) {
                if (isStandable(nx, y - drop, nz)) return y - drop;
            }
        }
        return NO_STEP;
    }

    /** First standable y at (x,z), scanning {@code down} blocks from the hint, then {@code up}. */
    public int snapToGround(int x, int yHint, int z, int up, int down) {
        // Scans downward first, including the hint itself, so lower ground is preferred. The
        // upward scan starts at +1.
        for (int dy = 0; dy <= down; dy++) {
            if (isStandable(x, yHint - dy, z)) return yHint - dy;
        }
        for (int dy = 1; dy <= up; dy++) {
            if (isStandable(x, yHint + dy, z)) return yHint + dy;
        }
        return NO_STEP;
    }

    /** Whether a mob can walk straight from one to the other without clipping. */
    public boolean isLineWalkable(BlockPos from, BlockPos to) {
        // Straight lines only connect cells on the same y.
        if (from.getY() != to.getY()) return false; // height changes need the graph

        double fx = from.getX() + 0.5;
        double fz = from.getZ() + 0.5;
        double dx = to.getX() + 0.5 - fx;
        double dz = to.getZ() + 0.5 - fz;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Samples every quarter block. A line 5 blocks long gives 20 samples, or 21 points
        // counting both ends.
        int samples = Math.max(1, Mth.ceil(length / 0.25));
        int y = from.getY();
        for (int i = 0; i <= samples; i++) {
            double ix = fx + dx * i / samples;
            double iz = fz + dz * i / samples;
            // Lines through operable doors are left to the graph route.
            if (canOpenDoors && isOperableDoorAt(Mth.floor(ix), y, Mth.floor(iz))) {
                return false;
            }
            if (!isFootprintStandable(ix, y, iz)) return false;
        }
        return true;
    }

    /** Whether all four corners of a 0.6-wide footprint centered at (x,z) are standable. */
    private boolean isFootprintStandable(double x, int y, double z) {
        // Each corner check applies the footprint as well, so this 0.6-wide box widens the
        // configured footprint.
        final double r = 0.3;
        return isStandable(Mth.floor(x - r), y, Mth.floor(z - r))
                && isStandable(Mth.floor(x + r), y, Mth.floor(z - r))
                && isStandable(Mth.floor(x - r), y, Mth.floor(z + r))
                && isStandable(Mth.floor(x + r), y, Mth.floor(z + r));
    }
}
