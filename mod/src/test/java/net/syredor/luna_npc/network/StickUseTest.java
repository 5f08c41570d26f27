package net.syredor.luna_npc.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.*;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.ClientRoutes;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.client.screen.*;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.item.LunaNpcProjectileItems;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.route.RouteManager;
import net.syredor.luna_npc.zone.ZoneManager;

/** The sticks as a player uses them: the client opens its screen or sends, the server handler acts. */
class StickUseTest {
    static final BlockPos FLOOR = new BlockPos(3, 63, 0);

    static List<NpcEntity> npcs(TestGame game) {
        return game.server.overworld().getEntities(LunaNpcEntities.NPC, e -> true);
    }

    static NpcEntity spawn(TestGame game, NpcDefinition def, BlockPos pos) {
        return NpcEntity.spawn(game.server.overworld(), def, EntitySpawnReason.MOB_SUMMONED,
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, pos);
    }

    static void shiftUse(TestGame game, net.minecraft.world.item.Item item, BlockPos pos) {
        game.client.player.setShiftKeyDown(true);
        game.useOn(item, pos);
        game.client.player.setShiftKeyDown(false);
    }

    static String overlay(TestGame game) {
        return game.client.player.lastOverlayMessage().getString();
    }

    /** Empties the text field with this label and types the text. */
    static void retype(TestGame game, String label, String text) {
        ScreenHost.focus(game.screen(), label);
        while (ScreenHost.key(game.screen(), 259)) { }
        game.type(text);
    }

    // I1, N1: the create stick opens the editor; Create sends the definition and the server stores it
    @Test
    void createStickCreatesTheDefinition() {
        TestGame game = TestGame.start();
        // The server consumes the click too, so the block's own use does not run.
        assertEquals(InteractionResult.SUCCESS, game.useOn(LunaNpcItems.CREATE_NPC, FLOOR));
        assertInstanceOf(CreateNpcScreen.class, game.screen());
        retype(game, "Name", "Rika");
        retype(game, "Health", "35");
        game.click("Create");
        NpcDefinition npc = LunaNpcApi.npcs(game.server).findByName("Rika").orElseThrow();
        assertEquals(35, npc.health());
        assertEquals(List.of("[LunaNPC] Created NPC Rika (ID " + npc.lunaId() + ")."), game.chat());
        game.stop();
    }

    // I2, N2: the edit stick lists the library; Edit opens the editor filled in; Save updates the definition and its spawned NPC
    @Test
    void editStickUpdatesDefinitionAndLiveNpc() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Bob", NpcEditAccess.SHARED);
        spawn(game, def, new BlockPos(2, 64, 2));
        game.useOn(LunaNpcItems.EDIT_NPC, FLOOR);
        game.click("Bob");
        game.click("Edit");
        assertTrue(game.shown().contains("Name: \"Bob\""), game.shown());
        retype(game, "Name", "Robert");
        retype(game, "Health", "50");
        game.click("Save");
        assertEquals("Robert", def.name());
        assertEquals(50, def.health());
        assertEquals(50.0f, npcs(game).get(0).getMaxHealth());
        assertTrue(game.chat().contains("[LunaNPC] Updated NPC Robert (ID " + def.lunaId() + ")."));
        game.stop();
    }

    // I3, N3, N11: the spawn stick lists the library; Favorite is stored for the player; Spawn puts the NPC on the clicked block
    @Test
    void spawnStickFavoritesAndSpawns() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Bob", NpcEditAccess.SHARED);
        game.useOn(LunaNpcItems.SPAWN_NPC, FLOOR);
        game.click("Bob");
        game.click("Favorite");
        game.click("Spawn");
        assertTrue(LunaNpcApi.npcs(game.server).isFavorite(game.player.getUUID(), def.lunaId()));
        NpcEntity npc = npcs(game).get(0);
        assertEquals(def.lunaId(), npc.lunaId());
        assertEquals(FLOOR.above(), npc.blockPosition());
        assertEquals(List.of("[LunaNPC] Spawned NPC Bob (ID " + def.lunaId() + ")."), game.chat());
        game.stop();
    }

    // I4, N4: the remove stick on an NPC asks first; Remove wipes the entity, the definition stays
    @Test
    void removeStickRemovesTheEntityAfterConfirm() {
        TestGame game = TestGame.start();
        NpcDefinition def = LunaNpcApi.npcs(game.server).create("Bob", NpcEditAccess.SHARED);
        NpcEntity npc = spawn(game, def, new BlockPos(2, 64, 2));
        game.useOn(LunaNpcItems.REMOVE_NPC, npc);
        assertInstanceOf(ConfirmScreen.class, game.screen());
        assertTrue(npcs(game).contains(npc));
        game.click("Remove");
        assertEquals(List.of(), npcs(game));
        assertTrue(LunaNpcApi.npcs(game.server).byLunaId(def.lunaId()).isPresent());
        assertEquals(List.of("[LunaNPC] Removed NPC Bob (ID " + def.lunaId() + ")."), game.chat());
        game.stop();
    }

    // I5, N5: the alliance stick opens the editor; Save stores a new alliance and every client is sent it
    @Test
    void allianceStickSavesAndBroadcasts() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.EDIT_ALLIANCES, FLOOR);
        game.click("New");
        retype(game, "Name", "Knights");
        game.click("Save");
        assertTrue(NpcAllianceManager.get(game.server).all().stream().anyMatch(a -> a.name().equals("Knights")));
        game.tick(1);
        assertTrue(ClientAlliances.all().stream().map(NpcAlliance::name).toList().contains("Knights"));
        game.stop();
    }

    // I6, N6: the zone wand: Box, two corners, a name, Create: the zone is stored and sent back to the client
    @Test
    void zoneWandPlacesAndSavesABox() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.ZONE_WAND, FLOOR);
        game.click("Box");
        assertNull(game.screen());
        game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(0, 63, 0));
        game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(5, 66, 5));
        game.type("Camp");
        game.click("Create");
        assertEquals("Box[corner1=[0, 63, 0], corner2=[5, 66, 5]]", ZoneManager.get(game.server).byId("camp").shape().toString());
        assertEquals("Camp", ClientZones.nameOf("camp"));
        game.stop();
    }

    // I7, N7: placed points become a route that is stored, broadcast as RoutesPayload and kept over a restart
    @Test
    void routeCreatorSavesARouteThatSurvivesARestart() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.ROUTE_CREATOR, FLOOR);
        game.click("New Route");
        for (BlockPos pos : List.of(new BlockPos(0, 63, 0), new BlockPos(6, 63, 0), new BlockPos(6, 63, 6))) {
            game.useOn(LunaNpcItems.ROUTE_CREATOR, pos);
        }
        shiftUse(game, LunaNpcItems.ROUTE_CREATOR, FLOOR);
        game.type("Beat");
        game.click("Create");
        NpcRoute route = RouteManager.get(game.server).byId("beat");
        assertEquals(List.of(new BlockPos(0, 64, 0), new BlockPos(6, 64, 0), new BlockPos(6, 64, 6)),
                route.points().stream().map(p -> p.pos()).toList());
        assertEquals(List.of(route), ClientRoutes.all());
        ClientRoutes.set(List.of());
        game = game.restart();
        assertEquals(route, RouteManager.get(game.server).byId("beat"));
        assertEquals(List.of(route), ClientRoutes.all());
        game.stop();
    }

    // I7, N7: Add Points in a route's editor; too close or too far is refused; shift-click appends the rest
    @Test
    void routeCreatorExtendsARoute() {
        TestGame game = TestGame.start();
        List<BlockPos> start = List.of(new BlockPos(0, 64, 0), new BlockPos(8, 64, 0));
        ClientPlayNetworking.send(new UpdateRoutesPayload(List.of(new NpcRoute("beat", "Beat", "minecraft:overworld",
                start.stream().map(NpcRoutePoint::at).toList(), NpcRouteSpeed.WALK))));
        game.useOn(LunaNpcItems.ROUTE_CREATOR, FLOOR);
        game.click("Beat");
        game.click("Edit Points");
        game.click("Add Points");
        game.useOn(LunaNpcItems.ROUTE_CREATOR, new BlockPos(8, 63, 0));
        assertEquals("Too close to the previous point.", overlay(game));
        game.useOn(LunaNpcItems.ROUTE_CREATOR, new BlockPos(8, 63, 60));
        assertEquals("Too far from the previous point (at most 50 blocks).", overlay(game));
        game.useOn(LunaNpcItems.ROUTE_CREATOR, new BlockPos(8, 63, 6));
        shiftUse(game, LunaNpcItems.ROUTE_CREATOR, FLOOR);
        assertEquals(List.of(start.get(0), start.get(1), new BlockPos(8, 64, 6)),
                RouteManager.get(game.server).byId("beat").points().stream().map(p -> p.pos()).toList());
        game.stop();
    }

    // I6: a polygon needs three points before shift-click; sphere and cylinder take their radius from the second point
    @Test
    void zoneWandBuildsEachShape() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.ZONE_WAND, FLOOR);
        game.click("Polygon");
        game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(0, 63, 0));
        game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(5, 63, 0));
        shiftUse(game, LunaNpcItems.ZONE_WAND, FLOOR);
        assertEquals("A polygon needs at least 3 points.", overlay(game));
        game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(5, 63, 5));
        shiftUse(game, LunaNpcItems.ZONE_WAND, FLOOR);
        game.click("Create");
        for (String shape : List.of("Sphere", "Cylinder")) {
            game.useOn(LunaNpcItems.ZONE_WAND, FLOOR);
            game.click(shape);
            game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(0, 60, 0));
            game.useOn(LunaNpcItems.ZONE_WAND, new BlockPos(3, 70, 4));
            game.click("Create");
        }
        assertEquals(List.of("Polygon[anchors=[[0, 63, 0], [5, 63, 0], [5, 63, 5]]]", "Sphere[center=[0, 60, 0], radius=11]",
                "Cylinder[center=[0, 60, 0], radius=5, bottomY=60, topY=70]"),
                ZoneManager.get(game.server).all().stream().map(z -> z.shape().toString()).toList());
        game.stop();
    }

    // I8, N8-N10: the manager opens; Add grants (unknown names told), a row click revokes; Log pages by category
    @Test
    void permissionsStickGrantsRevokesAndShowsTheLog() {
        TestGame game = TestGame.start();
        StickPermissionManager grants = StickPermissionManager.get(game.server);
        game.useOn(LunaNpcItems.MANAGE_PERMISSIONS, FLOOR);
        assertInstanceOf(ManagePermissionsScreen.class, game.screen());
        game.click("Zone Wand");
        game.type("Nobody");
        game.click("Add");
        assertEquals(List.of("[LunaNPC] Player not found."), game.chat());
        retype(game, "Player name", "Dev");
        game.click("Add");
        assertTrue(grants.isPlayerGranted(LunaStick.ZONE_WAND, game.player.getUUID()));
        game.click("Dev");
        assertFalse(grants.isPlayerGranted(LunaStick.ZONE_WAND, game.player.getUUID()));
        game.click("Log");
        assertTrue(game.shown().contains("Granted Zone Wand to Dev"), game.shown());
        assertTrue(game.shown().contains("Revoked Zone Wand from Dev"), game.shown());
        game.click("Zones");
        assertTrue(game.shown().contains("Nothing logged yet."), game.shown());
        game.stop();
    }

    // I9: the quest book used in the air opens the quest book screen
    @Test
    void questBookOpensTheBook() {
        TestGame game = TestGame.start();
        game.use(LunaNpcItems.QUEST_BOOK);
        assertInstanceOf(QuestBookScreen.class, game.screen());
        assertTrue(game.shown().contains("No active quests."), game.shown());
        game.stop();
    }

    // I10: the fire items are display items: using one does nothing, and a projectile item id resolves to them
    @Test
    void fireItemsServeAsProjectileLooks() {
        TestGame game = TestGame.start();
        assertEquals(InteractionResult.PASS, game.useOn(LunaNpcProjectileItems.BLUE_FIRE, FLOOR));
        assertNull(game.screen());
        assertSame(LunaNpcProjectileItems.PINK_FIRE, NpcEquipment.resolve("luna_npc:pink_fire").getItem());
        game.stop();
    }
}
