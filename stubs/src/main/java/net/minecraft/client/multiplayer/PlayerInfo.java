// Stand-in for the host's PlayerInfo: written from luna_npc's calls, not the real class.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the online player list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
