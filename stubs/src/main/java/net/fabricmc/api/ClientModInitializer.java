// Stand-in for Fabric's ClientModInitializer: written from luna_npc's calls, not the real interface.
package net.fabricmc.api;

/** The "client" entrypoint: runs once at start on the client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
