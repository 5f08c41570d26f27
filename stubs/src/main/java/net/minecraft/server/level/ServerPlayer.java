// Stand-in for the host's ServerPlayer: written from luna_npc's calls, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A player on the server. Chat and system messages sent to it are kept in a list (messages());
 * its op level is set with setPermissions (default: none).
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();
    private PermissionSet permissions = LevelBasedPermissionSet.ALL;
    private int containerCounter;
    public ServerGamePacketListenerImpl connection;
    /** The open menu, or null. */
    public AbstractContainerMenu containerMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in only: every message sent to this player, oldest first. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** Stand-in only: forgets the kept messages. */
    public void clearMessages() {
        messages.clear();
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** Stand-in hook: sets the player's op level. */
    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, level(), position(), this, permissions, getName().getString(), false);
    }

    /**
     * Makes the menu and keeps it as containerMenu; when the stand-in client plays as this player,
     * the opening data goes through the type's stream codec and the client's screen opens.
     */
    public OptionalInt openMenu(ExtendedMenuProvider<?> provider) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        if (ClientPlayNetworking.connectedPlayer() == this && menu.getType() instanceof ExtendedMenuType<?, ?> type) {
            ClientPlayNetworking.openMenu(type, containerCounter, provider.getScreenOpeningData(this), provider.getDisplayName());
        }
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu. */
    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }
}
