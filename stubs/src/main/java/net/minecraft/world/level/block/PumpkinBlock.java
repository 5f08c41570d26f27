// Stand-in for the host's PumpkinBlock: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

/** A pumpkin, grown by a stem. */
public class PumpkinBlock extends Block {
    public PumpkinBlock(Properties properties) {
        super(properties);
    }
}
