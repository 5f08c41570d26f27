// Stand-in for the host's FarmlandBlock: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

/** Tilled soil that crops grow on. */
public class FarmlandBlock extends Block {
    public FarmlandBlock(Properties properties) {
        super(properties);
    }
}
