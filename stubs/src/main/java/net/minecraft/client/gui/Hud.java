// Stand-in for the host's Hud: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/** Heads-up display helpers; only the effect sprite name is used. */
public final class Hud {
    private Hud() {
    }

    /** The sprite that shows an effect; sprites are never drawn here, so one name serves all. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return Identifier.withDefaultNamespace("mob_effect");
    }
}
