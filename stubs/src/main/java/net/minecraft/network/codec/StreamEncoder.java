// Stand-in for the host's StreamEncoder: written from luna_npc's calls, not the real class.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
