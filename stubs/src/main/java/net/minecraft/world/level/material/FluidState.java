// Stand-in for the host's FluidState: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }
}
