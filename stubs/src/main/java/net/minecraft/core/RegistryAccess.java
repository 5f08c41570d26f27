// Stand-in for the host's RegistryAccess: written from luna_npc's calls, not the real class.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A set of registries, looked up by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
    }

    static RegistryAccess of(List<? extends Registry<?>> registries) {
        Map<Identifier, Registry<?>> byKey = new LinkedHashMap<>();
        for (Registry<?> registry : registries) {
            byKey.put(registry.key().identifier(), registry);
        }
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return Optional.ofNullable((Registry<T>) byKey.get(key.identifier()));
            }
        };
    }

    /**
     * Stand-in only: the one registry set shared by the stand-in server and client, holding every
     * built-in registry and the data-driven ones (see BuiltInRegistries).
     */
    static RegistryAccess standIn() {
        return BuiltInRegistries.ACCESS;
    }
}
