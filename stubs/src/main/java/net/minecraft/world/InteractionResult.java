// Stand-in for the host's InteractionResult: written from luna_npc's calls, not the real class.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS
}
