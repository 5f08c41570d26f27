// Stand-in for the host's StreamDecoder: written from luna_npc's calls, not the real class.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
