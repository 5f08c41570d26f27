// Stand-in for the host's SoundManager: written from luna_npc's calls, not the real class.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Knows the registered sound events' ids and keeps the sounds asked to play; plays none. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public Collection<Identifier> getAvailableSounds() {
        return BuiltInRegistries.SOUND_EVENT.keySet();
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return BuiltInRegistries.SOUND_EVENT.containsKey(id) ? new WeighedSoundEvents(id) : null;
    }

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Stand-in hook: the sounds asked to play so far. */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
