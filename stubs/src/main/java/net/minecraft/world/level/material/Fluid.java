// Stand-in for the host's Fluid: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.material;

/** A kind of fluid; its one state is what blocks report. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
