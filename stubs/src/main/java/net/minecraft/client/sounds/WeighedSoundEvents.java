// Stand-in for the host's WeighedSoundEvents: written from luna_npc's calls, not the real class.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** The sounds known under one id. */
public class WeighedSoundEvents {
    private final Identifier id;

    public WeighedSoundEvents(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }
}
