// Stand-in for the host's EntitySelector: written from luna_npc's calls, not the real class.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed target: "@p" (nearest player), "@a" (all players), "@r" (a random player), "@s" (the
 * source entity), "@e" (all entities), each with optional [type=id,name=n,limit=n]; or a player
 * name; or an entity UUID.
 */
public final class EntitySelector {
    private final char kind;
    private final String name;
    private final UUID uuid;
    private final Identifier type;
    private final int limit;

    private EntitySelector(char kind, String name, UUID uuid, Identifier type, int limit) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.limit = limit;
    }

    /**
     * Only type, name and limit options are read, with no "!" negation; Minecraft's selectors also
     * take options such as distance, sort, tag and x, y, z, which this stub rejects as unknown.
     */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "aeprs".indexOf(reader.peek()) < 0) {
                throw new CommandSyntaxException("Unknown selector type '@" + (reader.canRead() ? reader.peek() : "") + "'");
            }
            char kind = reader.read();
            String name = null;
            Identifier type = null;
            int limit = kind == 'p' || kind == 'r' || kind == 's' ? 1 : Integer.MAX_VALUE;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    String key = reader.readUnquotedString();
                    reader.expect('=');
                    switch (key) {
                        case "type" -> {
                            String id = readToken(reader);
                            type = Identifier.tryParse(id);
                            if (type == null || EntityType.byString(type.toString()).isEmpty()) {
                                throw new CommandSyntaxException("Unknown entity type '" + id + "'");
                            }
                        }
                        case "name" -> name = reader.readString();
                        case "limit" -> {
                            limit = reader.readInt();
                            if (limit < 1) {
                                throw new CommandSyntaxException("Limit must be at least 1");
                            }
                        }
                        default -> throw new CommandSyntaxException("Unknown option '" + key + "'");
                    }
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                    }
                }
                reader.expect(']');
            }
            return new EntitySelector(kind, name, null, type, limit);
        }
        String token = readToken(reader);
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Invalid name or UUID");
        }
        try {
            return new EntitySelector('u', null, UUID.fromString(token), null, 1);
        } catch (IllegalArgumentException notUuid) {
            // A non-UUID token of any length becomes a player name here, while Minecraft rejects
            // names longer than 16 characters.
            return new EntitySelector('n', token, null, null, 1);
        }
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != ',' && reader.peek() != ']') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /** Whether the selector can only ever find players. */
    public boolean playersOnly() {
        return kind != 'e' && kind != 's' && kind != 'u'
                || (type != null && type.equals(EntityType.getKey(EntityType.PLAYER)));
    }

    public int limit() {
        return limit;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        switch (kind) {
            case 's' -> {
                if (source.getEntity() != null) {
                    found.add(source.getEntity());
                }
            }
            case 'n' -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                if (player != null) {
                    found.add(player);
                }
            }
            case 'u' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    Entity entity = level.getEntity(uuid);
                    if (entity != null) {
                        found.add(entity);
                        break;
                    }
                }
            }
            case 'e' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        if (entity.isAlive()) {
                            found.add(entity);
                        }
                    }
                }
            }
            default -> found.addAll(players);
        }
        found.removeIf(entity -> type != null && !EntityType.getKey(entity.getType()).equals(type)
                || name != null && kind != 'n' && !entity.getName().getString().equals(name));
        Vec3 at = source.getPosition();
        if (kind == 'p') {
            found.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(at)));
        } else if (kind == 'r') {
            java.util.Collections.shuffle(found);
        }
        return found.size() > limit ? found.subList(0, limit) : found;
    }
}
