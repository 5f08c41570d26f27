// Stand-in for the host's MobEffectCategory: written from luna_npc's calls, not the real class.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL
}
