// Stand-in for the host's ParticleTypes: written from luna_npc's calls, not the real class.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The particle kinds the mod sends, registered under their lower-case names. */
public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String path) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(path), new SimpleParticleType());
    }
}
