// Stand-in for the host's MobCategory: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
