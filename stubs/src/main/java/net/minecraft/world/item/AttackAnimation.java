// Stand-in for the host's item attack animation kind: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

/** How an item swings when it attacks. */
public enum AttackAnimation {
    SWING,
    STAB
}
