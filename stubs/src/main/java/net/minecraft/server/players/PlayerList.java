// Stand-in for the host's PlayerList: written from luna_npc's calls, not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Stand-in hook: the player joins. It is added to this list and to its level, gets a
     * connection, and ServerPlayConnectionEvents.JOIN fires (payloads sent then reach the client
     * if ClientPlayNetworking.connect was called for this player before).
     */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) {
            return;
        }
        players.add(player);
        player.level().addFreshEntity(player);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** Stand-in hook: the player leaves; DISCONNECT fires, then it leaves this list and its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.closeContainer();
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
}
