// Stand-in for the host's VoxelShape: written from luna_npc's calls, not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** One box in block-local coordinates, or nothing. */
public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    public double min(Direction.Axis axis) {
        if (box == null) return Double.POSITIVE_INFINITY;
        return switch (axis.name()) {
            case "X" -> box.minX;
            case "Y" -> box.minY;
            default -> box.minZ;
        };
    }

    public double max(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis.name()) {
            case "X" -> box.maxX;
            case "Y" -> box.maxY;
            default -> box.maxZ;
        };
    }

    public AABB bounds() {
        return box;
    }
}
