// Stand-in for Fabric Loader's Version: written from luna_npc's calls, not the real interface.
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
