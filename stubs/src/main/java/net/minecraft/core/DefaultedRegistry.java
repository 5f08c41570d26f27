// Stand-in for the host's DefaultedRegistry: written from luna_npc's calls, not the real class.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers unknown values and ids with its default entry. */
public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
