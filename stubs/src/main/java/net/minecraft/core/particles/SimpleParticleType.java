// Stand-in for the host's SimpleParticleType: written from luna_npc's calls, not the real class.
package net.minecraft.core.particles;

/** A particle kind without options: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType() {
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
