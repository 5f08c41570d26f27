// Stand-in for the host's ParticleOptions: written from luna_npc's calls, not the real class.
package net.minecraft.core.particles;

/** A particle to send, with its options. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
