// Stand-in for the host's Fluids: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    static {
        // Tag members are added here in code; real fluid tags come from data packs.
        FluidTags.WATER.add(WATER);
        FluidTags.LAVA.add(LAVA);
    }

    private Fluids() {
    }

    private static Fluid register(String path) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(path), new Fluid());
    }
}
