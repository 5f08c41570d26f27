/*
 * Pushes each online player's own permission state to their client at a fixed tick cadence, and
 * uses a per-player cache of the last payload to suppress repeats. register hooks two server
 * events: the end-of-tick callback drives sweep, and the disconnect callback drops that player's
 * cache entry. All state is static, so one countdown and one cache serve the whole server.
 */
package net.syredor.luna_npc.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.network.PlayerPermissionsPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps clients informed of their own permissions. Every {@link #INTERVAL_TICKS}
 * ticks the server checks each online player's admin flag and allowed stick set
 * and sends a {@link PlayerPermissionsPayload} only when it changed since the last send.
 */
public final class PermissionSync {
    /**
     * One sweep per 20 completed server ticks.
     */
    private static final int INTERVAL_TICKS = 20;
    /**
     * What was last sent to one player; a fresh computation equal to it means no resend, and since
     * allowed comes from an EnumSet, equals compares membership only.
     */
    private record Snapshot(boolean admin, Set<LunaStick> allowed) {}
    /**
     * Entries must be removed on disconnect: otherwise a rejoining player whose permissions had
     * not changed would match the stale snapshot and never receive a payload.
     */
    private static final Map<UUID, Snapshot> lastSent = new HashMap<>();
    private static int ticksUntilSweep = INTERVAL_TICKS;

    private PermissionSync() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(PermissionSync::sweep);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> lastSent.remove(handler.player.getUUID()));
    }

    private static void sweep(MinecraftServer server) {
        // Pre-decrement from 20 reaches 0 on the 20th call, so the body runs once per
        // INTERVAL_TICKS ticks.
        if (--ticksUntilSweep > 0) return;
        ticksUntilSweep = INTERVAL_TICKS;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean admin = PermissionService.isAdmin(server, player);
            // allowedSticks runs canUse for every stick, each reading grants and alliances, so
            // this cost is paid once per interval rather than each tick.
            Set<LunaStick> allowed = PermissionService.allowedSticks(server, player);
            Snapshot previous = lastSent.get(player.getUUID());
            // A player with no cached snapshot, such as one who just joined, always gets a
            // payload.
            if (previous != null && previous.admin() == admin && previous.allowed().equals(allowed)) continue;
            ServerPlayNetworking.send(player, new PlayerPermissionsPayload(admin, new ArrayList<>(allowed)));
            // The snapshot is cached only after sending, so the cache reflects what the client was
            // told.
            lastSent.put(player.getUUID(), new Snapshot(admin, allowed));
        }
    }
}
