// Stand-in for the host's EntitySpawnReason: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    MOB_SUMMONED,
    TRIGGERED,
    LOAD
}
