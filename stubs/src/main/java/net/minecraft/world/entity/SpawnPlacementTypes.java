// Stand-in for the host's SpawnPlacementTypes: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER);
    public static final SpawnPlacementType IN_LAVA = (level, pos, type) -> level.getFluidState(pos).is(FluidTags.LAVA);
    /** Solid ground below, room for the body above. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && level.getFluidState(pos).isEmpty();

    private SpawnPlacementTypes() {
    }
}
