// Stand-in for the host's CommandBuildContext: written from luna_npc's calls, not the real interface.
package net.minecraft.commands;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/** The registries commands may look things up in while they are built. */
public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(RegistryAccess registries) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key);
            }
        };
    }
}
