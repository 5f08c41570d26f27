// Stand-in for Fabric's ModInitializer: written from luna_npc's calls, not the real interface.
package net.fabricmc.api;

/** The "main" entrypoint: runs once at start, on both sides. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
