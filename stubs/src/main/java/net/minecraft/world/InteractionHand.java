// Stand-in for the host's InteractionHand: written from luna_npc's calls, not the real class.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
