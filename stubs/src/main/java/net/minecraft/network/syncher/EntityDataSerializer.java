// Stand-in for the host's EntityDataSerializer: written from luna_npc's calls, not the real class.
package net.minecraft.network.syncher;

/** Names the kind of value a synched field holds. */
public record EntityDataSerializer<T>(String name) {
}
