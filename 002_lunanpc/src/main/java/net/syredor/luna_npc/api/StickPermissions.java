package net.syredor.luna_npc.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Luna Stick permissions: per-stick player and alliance grants, plus a permission log.
 */
public interface StickPermissions {

    /** Whether {@code player} may use {@code stick}. */
    boolean canUse(ServerPlayer player, LunaStick stick);

    /** Every stick {@code player} may use. */
    Set<LunaStick> allowedSticks(ServerPlayer player);

    /** Whether the player has an explicit grant on this stick. */
    boolean isPlayerGranted(LunaStick stick, UUID player);

    /**
     * Checks only an explicit grant to this alliance id on this stick.
     */
    boolean isAllianceGranted(LunaStick stick, String allianceId);

    Set<UUID> grantedPlayers(LunaStick stick);

    Set<String> grantedAlliances(LunaStick stick);

    /**
     * The grant and revoke methods change a single stick's grant set for one player or alliance
     * id.
     */
    void grantPlayer(LunaStick stick, UUID player);

    void revokePlayer(LunaStick stick, UUID player);

    void grantAlliance(LunaStick stick, String allianceId);

    void revokeAlliance(LunaStick stick, String allianceId);

    /** One page of the log. */
    List<PermissionLogEntry> log(int offset, int limit);

    /**
     * The total number of log entries, used to page through them with log(offset, limit).
     */
    int logSize();
}
