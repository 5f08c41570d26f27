// Stand-in for Fabric Loader's ModContainer: written from luna_npc's calls, not the real interface.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
