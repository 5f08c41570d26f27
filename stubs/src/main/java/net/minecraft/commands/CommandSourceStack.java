// Stand-in for the host's CommandSourceStack: written from luna_npc's calls, not the real class.
package net.minecraft.commands;

import java.util.function.Supplier;


import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permissions, and where its feedback goes. */
public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final PermissionSet permissions;
    private final String textName;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
            PermissionSet permissions, String textName, boolean silent) {
        this.source = source;
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack withEntity(Entity entity) {
        String name = entity == null ? textName : entity.getName().getString();
        return new CommandSourceStack(source, server, level, position, entity, permissions, name, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, server, level, position, entity, permissions, textName, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, server, level, position, entity, permissions, textName, silent);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(source, server, level, position, entity, permissions, textName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, server, level, position, entity, permissions, textName, true);
    }

    /**
     * Sends the message to the source; with broadcastToAdmins, game-master players other than the
     * source also get it as "[name: message]".
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The game's version also asks the source whether it accepts success messages, and before
        // relaying it checks whether the source informs admins and what the feedback game rules
        // allow; this stub checks only the silent flag.
        if (silent) {
            return;
        }
        Component text = message.get();
        source.sendSystemMessage(text);
        if (broadcastToAdmins && server != null) {
            // This relay is gray only, while the game styles it gray and italic.
            Component relayed = Component.literal("[" + textName + ": ").append(text.copy()).append(Component.literal("]"))
                    .withStyle(ChatFormatting.GRAY);
            for (ServerPlayer admin : server.getPlayerList().getPlayers()) {
                if (admin != source && Commands.LEVEL_GAMEMASTERS.check(admin.permissions())) {
                    admin.sendSystemMessage(relayed);
                }
            }
        }
    }

    public void sendFailure(Component message) {
        // The game also needs the source to accept failure messages, but this stub sends whenever
        // output is not silenced.
        if (!silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }
}
