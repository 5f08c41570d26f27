// Stand-in for the host's SoundInstance: written from luna_npc's calls, not the real class.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
