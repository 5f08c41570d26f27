// Stand-in for the host's ChunkPos: written from luna_npc's calls, not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16×16 column of blocks. */
public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long pack() {
        return pack(x, z);
    }

}
