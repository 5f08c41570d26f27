// Stand-in for Fabric API's DataGeneratorEntrypoint: written from luna_npc's calls, not the real interface.
package net.fabricmc.fabric.api.datagen.v1;

/** The "fabric-datagen" entrypoint. */
@FunctionalInterface
public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
