// Stand-in for the host's SoundManager: written from luna_npc's calls, not the real class.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/** Knows the sound ids the host registered and keeps the sounds asked to play; plays none. */
public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> sounds = new LinkedHashMap<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public Collection<Identifier> getAvailableSounds() {
        return Collections.unmodifiableSet(sounds.keySet());
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return sounds.get(id);
    }

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Stand-in hook: makes a sound id known. */
    public void register(Identifier id) {
        sounds.putIfAbsent(id, new WeighedSoundEvents(id));
    }

    /** Stand-in hook: the sounds asked to play so far. */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
