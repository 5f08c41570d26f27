// Stand-in for the host's KineticWeapon: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/** A weapon charged by holding it while moving; its hit scales with closing speed. */
public record KineticWeapon(float damageMultiplier, Optional<Holder<SoundEvent>> sound,
                            Optional<Holder<SoundEvent>> hitSound) {
    /** Plays the ready sound; the stand-in has no sound. */
    public void makeSound(Entity user) {
    }
}
