// Stand-in for the host's EntityArgument: written from luna_npc's calls, not the real class.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** An entity selector argument (see EntitySelector), for one or many entities or players. */
public final class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.limit() > 1) {
            throw new CommandSyntaxException(playersOnly
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        // Unlike Minecraft, where "@s" passes this check and the player test comes at lookup, this
        // stub rejects "@s" for player() unless it carries type=minecraft:player.
        if (playersOnly && !selector.playersOnly()) {
            throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No entity was found");
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // Returns the first player found and checks no selector permission; Minecraft checks
        // permission and fails unless exactly one player matches.
        for (Entity entity : context.getArgument(name, EntitySelector.class).findEntities(context.getSource())) {
            if (entity instanceof ServerPlayer player) {
                return player;
            }
        }
        throw new CommandSyntaxException("No player was found");
    }
}
