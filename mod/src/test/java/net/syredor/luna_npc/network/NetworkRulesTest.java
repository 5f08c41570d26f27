/*
 * Checks the server-side rules behind the NPC network payloads inside a TestGame. Payloads are
 * built from a definition's summary by reflection and sent with ClientPlayNetworking.send. Each
 * reply is then read back through game.chat() or through payloads caught on their way to the
 * client. The tests cover refused definitions, the category limit, warnings, reach, operator
 * grants, audit log paging and route filtering. A final reflective fill builds each payload type
 * with every field set and round-trips it through its STREAM_CODEC.
 */
package net.syredor.luna_npc.network;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.*;
import net.syredor.luna_npc.client.screen.CreateNpcScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.permission.PermissionService;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.route.RouteManager;

/** The rules the network jobs rest on: validation, reach, permissions, paging, codecs. */
class NetworkRulesTest {
    /**
     * These are compared against chat lines exactly, so any change to the server's wording must be
     * mirrored here.
     */
    private static final String REJECTED = "[LunaNPC] The NPC settings were rejected. Check that every value is in range.";
    private static final String DENIED = "[LunaNPC] You do not have permission to use this stick.";

    /** The payload the editor would send for this definition, with some components changed (name, value, ...). */
    static <R extends Record> R payload(Class<R> type, NpcDefinition def, Object... changes) {
        // changes is read as name/value pairs. For each record component, a matching name takes
        // the element after it, and any other component is read from the same-named accessor on
        // NpcSummary. That accessor must exist and return the component's type.
        try {
            NpcSummary summary = NpcSummary.of(def, false);
            List<Object> diff = List.of(changes);
            RecordComponent[] parts = type.getRecordComponents();
            Object[] args = new Object[parts.length];
            Class<?>[] types = new Class<?>[parts.length];
            for (int i = 0; i < parts.length; i++) {
                types[i] = parts[i].getType();
                int at = diff.indexOf(parts[i].getName());
                // For payload(CreateNpcPayload.class, def, "name", "Fine"), "name" sits at index
                // 0, so args gets "Fine" from index 1. Every other component comes from
                // summary.health(), summary.category() and so on.
                args[i] = at >= 0 ? diff.get(at + 1) : NpcSummary.class.getMethod(parts[i].getName()).invoke(summary);
            }
            // Passing the components' declared types in order selects the canonical record
            // constructor.
            return type.getDeclaredConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so callers and test lambdas need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The payloads of this type that reach the client while the action runs. */
    static <T> List<T> received(Class<T> type, Runnable action) {
        List<T> seen = new ArrayList<>();
        // Only payloads seen while action runs are collected, so the sends must be handled before
        // run returns. The watcher is then reset to a no-op.
        ClientPlayNetworking.watcher = p -> { if (type.isInstance(p)) seen.add(type.cast(p)); };
        action.run();
        ClientPlayNetworking.watcher = p -> { };
        return seen;
    }

    // N1, N2: a definition breaking a rule (NpcValidation, isValid, known items, access) is refused; an API-only one stays
    @Test
    void invalidDefinitionsAreRefused() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Base", NpcEditAccess.SHARED);
        CreateNpcPayload valid = payload(CreateNpcPayload.class, def, "name", "Fine");
        // Each entry breaks exactly one rule, so each send isolates one refusal. Map.of iteration
        // order is unspecified, but every check stands alone.
        Map<String, Object> breaks = Map.of(
                "name", "Bad Name", "health", 0, "tagColor", "pinkish", "category", "Bad",
                "model", def.modelSettings().withSize(50f),
                "equipment", def.equipment().withMainHand("minecraft:no_such_item"),
                "combat", def.combat().withProjectile(def.combat().projectile().withItem("luna_npc:no_fire")),
                "editAccess", NpcEditAccess.API_ONLY);
        // Each bad value goes through both create and update, and each must produce exactly one
        // REJECTED line.
        breaks.forEach((component, value) -> {
            ClientPlayNetworking.send(payload(CreateNpcPayload.class, def, component, value));
            assertEquals(List.of(REJECTED), game.chat(), component);
            ClientPlayNetworking.send(payload(UpdateNpcPayload.class, def, component, value));
            assertEquals(List.of(REJECTED), game.chat(), component);
        });
        // The single definition is Base itself, so none of the sixteen refused sends stored
        // anything, and Base kept its name.
        assertEquals(1, LunaNpcApi.npcs(game.server).all().size());
        assertEquals("Base", def.name());
        ClientPlayNetworking.send(valid);
        assertEquals(2, LunaNpcApi.npcs(game.server).all().size());
        // A definition marked API_ONLY through the API can still be created. The following
        // game.chat() call only discards whatever that produced.
        NpcDefinition locked = LunaNpcApi.npcs(game.server).create("Boss", NpcEditAccess.API_ONLY);
        game.chat();
        // The update also tries to switch editAccess to SHARED. It is still refused because the
        // stored definition is API_ONLY.
        ClientPlayNetworking.send(payload(UpdateNpcPayload.class, locked, "editAccess", NpcEditAccess.SHARED, "name", "Renamed"));
        assertEquals(List.of("[LunaNPC] NPC Boss (ID " + locked.lunaId() + ") cannot be edited in game."), game.chat());
        assertEquals("Boss", locked.name());
        game.stop();
    }

    // N1: past 25 categories a new category is refused, an existing one still saves
    @Test
    void categoryLimitRefusesOnlyNewCategories() {
        TestGame game = TestGame.start();
        NpcDefinition def = null;
        // 25 definitions with distinct categories cat1000 to cat1024 fill the limit. def ends as
        // the last one, N24, and is only a template.
        for (int i = 0; i < 25; i++) {
            def = LunaNpcApi.npcs(game.server).create("N" + i, NpcEditAccess.SHARED);
            def.setCategory("cat" + (1000 + i));
        }
        // The unused category "newcat" would be the 26th, so the create is refused.
        ClientPlayNetworking.send(payload(CreateNpcPayload.class, def, "name", "Extra", "category", "newcat"));
        assertEquals(List.of("[LunaNPC] The category limit is reached. Use an existing category."), game.chat());
        // cat1003 already exists, so the same create is accepted at the limit.
        ClientPlayNetworking.send(payload(CreateNpcPayload.class, def, "name", "Extra", "category", "cat1003"));
        assertEquals("cat1003", LunaNpcApi.npcs(game.server).findByName("Extra").orElseThrow().category());
        game.stop();
    }

    // N1, N2 (api/NpcWarnings): admins are told of the warnings a save adds, and only of new ones
    @Test
    void newWarningsAreToldToAdminsOnce() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Base", NpcEditAccess.SHARED);
        ClientPlayNetworking.send(payload(CreateNpcPayload.class, def, "name", "Wild", "spawn",
                def.spawn().withNaturalSpawn(true).withRespawn(5, 10, false)));
        List<String> chat = game.chat();
        // The warning must name the NPC and the population risk that natural spawning with these
        // respawn settings triggers.
        assertTrue(chat.stream().anyMatch(l -> l.contains("⚠ Wild (LID ") && l.contains("population can climb")), chat.toString());
        NpcDefinition wild = LunaNpcApi.npcs(game.server).findByName("Wild").orElseThrow();
        // The update keeps the same spawn settings, so the warning already exists and no ⚠ line
        // may be sent again.
        ClientPlayNetworking.send(payload(UpdateNpcPayload.class, wild, "health", 40));
        assertTrue(game.chat().stream().noneMatch(l -> l.contains("⚠")));
        game.stop();
    }

    // N3, N4: spawning and removing reach at most 32 blocks, removing only within the player's level; an unknown id is told
    @Test
    void spawnAndRemoveStayWithinReach() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Bob", NpcEditAccess.SHARED);
        // This target block is taken to lie beyond the 32-block reach, so no NPC may appear.
        ClientPlayNetworking.send(new SpawnNpcPayload(def.lunaId(), new BlockPos(40, 63, 0)));
        assertEquals(List.of(), StickUseTest.npcs(game));
        ClientPlayNetworking.send(new SpawnNpcPayload(999L, new BlockPos(2, 63, 0)));
        assertEquals(List.of("[LunaNPC] That NPC no longer exists."), game.chat());
        NpcEntity far = StickUseTest.spawn(game, def, new BlockPos(40, 64, 0));
        // A second ServerLevel gives an NPC at nearly the player's coordinates but in another
        // dimension, so only the level check can refuse it.
        ServerLevel nether = new ServerLevel(game.server,
                ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether")));
        NpcEntity elsewhere = NpcEntity.spawn(nether, def, EntitySpawnReason.MOB_SUMMONED,
                1.5, 64, 0.5, 0f, new BlockPos(1, 64, 0));
        ClientPlayNetworking.send(new RemoveNpcPayload(far.getId()));
        ClientPlayNetworking.send(new RemoveNpcPayload(elsewhere.getId()));
        assertFalse(far.isRemoved());
        assertFalse(elsewhere.isRemoved());
        // Both out-of-reach removes are dropped without any chat reply.
        assertEquals(List.of(), game.chat());
        game.stop();
    }

    // A1 (I1, I8, N1, N6-N9): a non-operator without a grant is refused on client and server; a grant opens the stick
    @Test
    void nonOperatorNeedsAGrant() {
        // start(false) runs the player without operator rights.
        TestGame game = TestGame.start(false);
        game.tick(20);
        game.useOn(LunaNpcItems.CREATE_NPC, StickUseTest.FLOOR);
        assertNull(game.screen());
        assertEquals("You do not have permission to use this stick.", game.client.player.lastOverlayMessage().getString());
        game.useOn(LunaNpcItems.MANAGE_PERMISSIONS, StickUseTest.FLOOR);
        assertEquals("Only operators can manage permissions.", game.client.player.lastOverlayMessage().getString());
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Base", NpcEditAccess.SHARED);
        ClientPlayNetworking.send(payload(CreateNpcPayload.class, def, "name", "Sneaky"));
        ClientPlayNetworking.send(new UpdateZonesPayload(List.of()));
        ClientPlayNetworking.send(new UpdateRoutesPayload(List.of()));
        // The create, zone and route sends each get their own denial, three in all.
        assertEquals(List.of(DENIED, DENIED, DENIED), game.chat());
        ClientPlayNetworking.send(new RequestPermissionsPayload());
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.CREATE_NPC, false, true, "Dev"));
        // The two permission payloads together produce a single refusal line.
        assertEquals(List.of("[LunaNPC] Only operators can manage permissions."), game.chat());
        assertFalse(LunaNpcApi.npcs(game.server).findByName("Sneaky").isPresent());
        // The grant goes straight into the server's manager, and ticks pass before the stick is
        // used again.
        StickPermissionManager.get(game.server).grantPlayer(LunaStick.CREATE_NPC, game.player.getUUID());
        game.tick(20);
        game.useOn(LunaNpcItems.CREATE_NPC, StickUseTest.FLOOR);
        assertInstanceOf(CreateNpcScreen.class, game.screen());
        game.stop();
    }

    // N10: the log goes out in pages of 100, newest first, with the total for paging
    @Test
    void auditLogPagesNewestFirst() {
        TestGame game = TestGame.start();
        // 150 entries are logged as n0 to n149, in that order.
        for (int i = 0; i < 150; i++) {
            PermissionService.log(game.server, game.player, PermissionLogAction.NPC_SPAWNED, "n" + i, i);
        }
        List<PermissionLogPayload> pages = received(PermissionLogPayload.class, () -> {
            ClientPlayNetworking.send(new RequestPermissionLogPayload(0, ""));
            ClientPlayNetworking.send(new RequestPermissionLogPayload(100, ""));
        });
        // Offsets 0 and 100 give a full page of 100 and a remainder of 50.
        assertEquals(List.of(100, 50), pages.stream().map(p -> p.entries().size()).toList());
        assertEquals(150, pages.get(1).total());
        // Newest first means page 0 opens with the last logged entry, and entry 49 of page 1 is
        // the oldest, n0.
        assertEquals("n149", pages.get(0).entries().get(0).targetName());
        assertEquals("n0", pages.get(1).entries().get(49).targetName());
        game.stop();
    }

    // N7: update_routes keeps valid routes only, one per id, and broadcasts what it kept
    @Test
    void updateRoutesKeepsValidRoutesAndBroadcastsThem() {
        TestGame game = TestGame.start();
        // good is kept. single has one point and is dropped, and twin reuses the id "loop" after
        // good and is dropped as a duplicate.
        List<NpcRoutePoint> two = List.of(NpcRoutePoint.at(new BlockPos(0, 64, 0)), NpcRoutePoint.at(new BlockPos(5, 64, 0)));
        NpcRoute good = new NpcRoute("loop", "Loop", "minecraft:overworld", two, NpcRouteSpeed.RUN);
        NpcRoute single = new NpcRoute("dot", "Dot", "minecraft:overworld", two.subList(0, 1), NpcRouteSpeed.WALK);
        NpcRoute twin = new NpcRoute("loop", "Twin", "minecraft:overworld", two, NpcRouteSpeed.WALK);
        List<RoutesPayload> sent = received(RoutesPayload.class,
                () -> ClientPlayNetworking.send(new UpdateRoutesPayload(List.of(good, single, twin))));
        assertEquals(List.of(good), RouteManager.get(game.server).all());
        // The broadcast carries only the kept route, not the three that were sent.
        assertEquals(List.of(new RoutesPayload(List.of(good))), sent);
        game.stop();
    }

    // N1-N11: the payloads and their replies survive their STREAM_CODEC with every field set
    @Test
    void payloadsSurviveTheirStreamCodec() throws Exception {
        TestGame game = TestGame.start();
        for (Class<?> type : List.of(CreateNpcPayload.class, UpdateNpcPayload.class, NpcListPayload.class,
                UpdateAlliancesPayload.class, AlliancesPayload.class, UpdateZonesPayload.class, ZonesPayload.class,
                UpdateRoutesPayload.class, RoutesPayload.class, UpdatePermissionsPayload.class,
                PermissionsStatePayload.class, PlayerPermissionsPayload.class)) {
            // Each type must be a record with a public static STREAM_CODEC field, read here by
            // reflection.
            Object payload = fill(type);
            @SuppressWarnings("unchecked")
            StreamCodec<? super RegistryFriendlyByteBuf, Object> codec =
                    (StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.getField("STREAM_CODEC").get(null);
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), game.server.registryAccess());
            codec.encode(buffer, payload);
            // Equality relies on the record's generated equals, and the zero-byte check catches a
            // decode that reads less than was written.
            assertEquals(payload, codec.decode(buffer), type.getSimpleName());
            assertEquals(0, buffer.readableBytes(), type.getSimpleName());
        }
        game.stop();
    }

    /**
     * The counter is shared by every fill call and never reset, so neighbouring fields get
     * different values within one payload.
     */
    private static int counter = 1;

    /** A value of the type with every field set, each to a different value where the type allows. */
    private static Object fill(Type type) throws ReflectiveOperationException {
        // A generic type such as List<String> is split into its raw class and its type arguments
        // so element types can be filled recursively.
        Class<?> raw = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
        Type[] args = type instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[0];
        int k = counter++;
        // Ints stay in 1 to 90, likely to suit range-checked fields. For example, k = 95 gives 95
        // % 90 + 1 = 6.
        if (raw == int.class || raw == Integer.class) return k % 90 + 1;
        if (raw == long.class || raw == Long.class) return (long) k;
        // Values run from 0.5 to 2.0 in steps of 0.25, all exact in binary, so they compare equal
        // after a round trip.
        if (raw == float.class || raw == Float.class) return 0.5f + (k % 7) / 4f;
        if (raw == boolean.class || raw == Boolean.class) return k % 2 == 0;
        if (raw == String.class) return "v" + k;
        if (raw == UUID.class) return new UUID(k, k);
        if (raw == BlockPos.class) return new BlockPos(k, 60 + k % 9, -k);
        // Lists and maps hold a single filled element or entry, enough to exercise the collection
        // codecs.
        if (raw == List.class) return List.of(fill(args[0]));
        if (raw == Map.class) return Map.of(fill(args[0]), fill(args[1]));
        if (raw.isEnum()) return raw.getEnumConstants()[k % raw.getEnumConstants().length];
        // A sealed type is filled as one of its permitted subclasses, chosen by k.
        if (raw.isSealed()) return fill(raw.getPermittedSubclasses()[k % raw.getPermittedSubclasses().length]);
        // Any other type is assumed to be a record, built from recursively filled components.
        RecordComponent[] parts = raw.getRecordComponents();
        Object[] values = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = fill(parts[i].getGenericType());
            types[i] = parts[i].getType();
        }
        return raw.getDeclaredConstructor(types).newInstance(values);
    }
}
