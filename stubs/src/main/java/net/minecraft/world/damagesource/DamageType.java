// Stand-in for the host's DamageType: written from luna_npc's calls, not the real class.
package net.minecraft.world.damagesource;

/** A kind of damage, named by its message id. */
public record DamageType(String msgId) {
}
