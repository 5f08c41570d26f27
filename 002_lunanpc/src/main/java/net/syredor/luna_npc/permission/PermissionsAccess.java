/*
 * Adapts the server's permission services to the StickPermissions API while holding only the
 * server. Each call looks up the saved-data managers anew through get, so reads see current state.
 * canUse and allowedSticks include the admin bypass and alliance grants. isPlayerGranted and
 * isAllianceGranted read only raw grant entries, so an admin can be allowed without being granted.
 * Mutators drop the manager's boolean result, so callers cannot tell whether a grant was new.
 */
package net.syredor.luna_npc.permission;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.syredor.luna_npc.api.StickPermissions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A {@link StickPermissions} whose reads and mutations route straight to
 * {@link StickPermissionManager} and whose audit reads use {@link PermissionLogManager}.
 * Writes do not fire events here; the manager's {@code changed()} already does.
 */
public final class PermissionsAccess implements StickPermissions {
    private final MinecraftServer server;

    public PermissionsAccess(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public boolean canUse(ServerPlayer player, LunaStick stick) {
        // True for admins even with no grant entry.
        return PermissionService.canUse(server, player, stick);
    }

    @Override
    public Set<LunaStick> allowedSticks(ServerPlayer player) {
        return PermissionService.allowedSticks(server, player);
    }

    @Override
    public boolean isPlayerGranted(LunaStick stick, UUID player) {
        // Direct grants only; a grant through an alliance or admin status is not counted here.
        return StickPermissionManager.get(server).isPlayerGranted(stick, player);
    }

    @Override
    public boolean isAllianceGranted(LunaStick stick, String allianceId) {
        return StickPermissionManager.get(server).isAllianceGranted(stick, allianceId);
    }

    @Override
    public Set<UUID> grantedPlayers(LunaStick stick) {
        // Returns an immutable copy, unaffected by later grants.
        return StickPermissionManager.get(server).grantedPlayers(stick);
    }

    @Override
    public Set<String> grantedAlliances(LunaStick stick) {
        return StickPermissionManager.get(server).grantedAlliances(stick);
    }

    @Override
    public void grantPlayer(LunaStick stick, UUID player) {
        // Granting an existing grant is a no-op: no save and no event.
        StickPermissionManager.get(server).grantPlayer(stick, player);
    }

    @Override
    public void revokePlayer(LunaStick stick, UUID player) {
        StickPermissionManager.get(server).revokePlayer(stick, player);
    }

    @Override
    public void grantAlliance(LunaStick stick, String allianceId) {
        StickPermissionManager.get(server).grantAlliance(stick, allianceId);
    }

    @Override
    public void revokeAlliance(LunaStick stick, String allianceId) {
        StickPermissionManager.get(server).revokeAlliance(stick, allianceId);
    }

    @Override
    public List<PermissionLogEntry> log(int offset, int limit) {
        // Newest-first, offset counted from the newest entry, with entries from every category.
        return PermissionLogManager.get(server).window(offset, limit);
    }

    @Override
    public int logSize() {
        // Total count across all categories.
        return PermissionLogManager.get(server).size();
    }
}
