// Stand-in for the host's NameAndId: written from luna_npc's calls, not the real class.
package net.minecraft.server.players;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** A player's id and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
