// Stand-in for the host's PiercingWeapon: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/** A stabbing weapon with its own sounds. */
public record PiercingWeapon(Optional<Holder<SoundEvent>> sound, Optional<Holder<SoundEvent>> hitSound) {
    /** Plays the jab sound; the stand-in has no sound. */
    public void makeSound(Entity user) {
    }

    /** Plays the hit sound; the stand-in has no sound. */
    public void makeHitSound(Entity target) {
    }
}
