// Stand-in for the host's SpawnPlacementType: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface SpawnPlacementType {
    boolean isSpawnPositionOk(Level level, BlockPos pos, EntityType<?> type);

    default BlockPos adjustSpawnPosition(Level level, BlockPos pos) {
        return pos;
    }
}
