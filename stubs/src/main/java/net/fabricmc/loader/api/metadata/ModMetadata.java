// Stand-in for Fabric Loader's ModMetadata: written from luna_npc's calls, not the real interface.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
