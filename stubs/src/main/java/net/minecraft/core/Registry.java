// Stand-in for the host's Registry: written from luna_npc's calls, not the real class.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values by id, in registration order. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    /** The value, or null when the id is unknown (a defaulted registry gives its default). */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    Holder<T> wrapAsHolder(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).add(key, value);
        return value;
    }
}
