// Stand-in for the host's ParticleType: written from luna_npc's calls, not the real class.
package net.minecraft.core.particles;

/** A kind of particle. */
public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType() {
    }
}
