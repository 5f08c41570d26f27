package net.syredor.luna_npc.permission;

import java.util.EnumSet;
import java.util.Set;

import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.PermissionLogAction;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.Item;

/**
 * Central authorization check for stick usage.
 *
 * Gamemasters ({@link Commands#LEVEL_GAMEMASTERS} and above) and the
 * singleplayer-world host are admins and bypass the per-player stick grants entirely.
 */
public final class PermissionService {

    private PermissionService() {}

    /**
     * Either a gamemaster-level permission or being the host of a singleplayer world makes a
     * player an admin.
     */
    public static boolean isAdmin(MinecraftServer server, ServerPlayer player) {
        return Commands.LEVEL_GAMEMASTERS.check(player.permissions())
                || server.isSingleplayerOwner(new NameAndId(player.getGameProfile()));
    }

    /** True when the player is an admin or an explicit (direct or alliance) grant exists. */
    public static boolean canUse(MinecraftServer server, ServerPlayer player, LunaStick stick) {
        // Checked first, so admins never touch the grant table.
        if (isAdmin(server, player)) {
            return true;
        }

        StickPermissionManager grants = StickPermissionManager.get(server);
        if (grants.isPlayerGranted(stick, player.getUUID())) {
            return true;
        }
        // Any one of the player's alliances holding a grant is enough.
        for (String allianceId : NpcAllianceManager.get(server).alliancesOfPlayer(player.getUUID())) {
            if (grants.isAllianceGranted(stick, allianceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls canUse once per stick, so the admin check and alliance lookup repeat for every stick.
     * The EnumSet gives stable enum order and value equality, which PermissionSync relies on to
     * detect changes.
     */
    public static Set<LunaStick> allowedSticks(MinecraftServer server, ServerPlayer player) {
        EnumSet<LunaStick> allowed = EnumSet.noneOf(LunaStick.class);
        for (LunaStick stick : LunaStick.values()) {
            if (canUse(server, player, stick)) {
                allowed.add(stick);
            }
        }
        return allowed;
    }

    /** Maps an item to its stick id, or null for any other item. */
    public static LunaStick stickOf(Item item) {
        // Compares item instances by identity.
        if (item == LunaNpcItems.CREATE_NPC) return LunaStick.CREATE_NPC;
        if (item == LunaNpcItems.EDIT_NPC) return LunaStick.EDIT_NPC;
        if (item == LunaNpcItems.SPAWN_NPC) return LunaStick.SPAWN_NPC;
        if (item == LunaNpcItems.REMOVE_NPC) return LunaStick.REMOVE_NPC;
        if (item == LunaNpcItems.EDIT_ALLIANCES) return LunaStick.EDIT_ALLIANCES;
        if (item == LunaNpcItems.ZONE_WAND) return LunaStick.ZONE_WAND;
        return null;
    }

    public static void denied(ServerPlayer player) {
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.stick_denied"));
    }

    /** Appends one entry to the permission audit log on behalf of {@code actor}. */
    public static void log(MinecraftServer server, ServerPlayer actor, PermissionLogAction action,
                           String targetName, long targetId) {
        // The timestamp is wall-clock milliseconds. A null target name is stored as an empty
        // string.
        PermissionLogManager.get(server).append(new PermissionLogEntry(
                System.currentTimeMillis(),
                actor.getUUID(),
                actor.getGameProfile().name(),
                action,
                targetName == null ? "" : targetName,
                targetId
        ));
    }
}
