// Stand-in for the host's Pose: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}
