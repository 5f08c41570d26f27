package net.syredor.luna_npc.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;

/** The client's view of the synced registries, for screens that build enchanted item stacks. */
public final class ClientRegistries {
    private ClientRegistries() {
    }

    /**
     * The connection's registries, else the level's, else null when no world is open (callers
     * then show stacks without enchantments).
     */
    public static HolderLookup.Provider lookup() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            return minecraft.getConnection().registryAccess();
        }
        if (minecraft.level != null) {
            return minecraft.level.registryAccess();
        }
        return null;
    }
}
