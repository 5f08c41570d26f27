// Stand-in for the host's ClientPacketListener: written from luna_npc's calls, not the real class.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's connection: the online player list, the levels the server has and its registries. */
public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    /** Stand-in hook: the server told of a player joining. */
    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
