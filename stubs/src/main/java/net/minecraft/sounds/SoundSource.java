// Stand-in for the host's SoundSource: written from luna_npc's calls, not the real class.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource {
    MASTER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
