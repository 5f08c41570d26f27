/*
 * Drives the screens the world sticks open: the alliance editor, zone manager, permission manager
 * and route manager. Their state is seeded either through the screens themselves or by update
 * payloads sent from the client. After each edit the test reads the server-side manager to check
 * the saved result. Each test starts its own TestGame, uses a stick item on Ui.FLOOR to open its
 * screen, and stops the game at the end.
 */
package net.syredor.luna_npc.screens;

import static net.syredor.luna_npc.screens.Ui.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.core.BlockPos;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.network.UpdateRoutesPayload;
import net.syredor.luna_npc.network.UpdateZonesPayload;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.route.RouteManager;
import net.syredor.luna_npc.zone.ZoneManager;

/** The screens the world sticks open, beyond what the stick-use tests already drive: their edits of what exists. */
class WorldScreensTest {
    @Test // K10: a new alliance with the online player Dev as a member, set to attack Villagers with friendly fire allowed, is saved
    void allianceEditorSavesEnemiesAndFriendlyFire() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.EDIT_ALLIANCES, Ui.FLOOR);
        press(game, "New");
        Ui.fill(game, "Name", "Raiders");
        // The label counts the chosen member players, 0 before Dev is picked.
        game.click("Players (0)");
        game.click("Dev");
        press(game, "Attacks");
        // Ui.row takes the second visible selection list (index 1) and scrolls Villagers into view
        // before clicking it.
        Ui.row(game, 1, "Villagers");
        // One press moves friendly fire from per-NPC on to allow, which the check below expects as
        // FF_ALLOW.
        press(game, "Friendly Fire: Per NPC");
        press(game, "Save");
        NpcAlliance raiders = NpcAllianceManager.get(game.server).all().stream()
                .filter(a -> a.name().equals("Raiders")).findFirst().orElseThrow();
        // The row shown as Villagers is saved as the alliance id villagers.
        assertEquals(List.of("villagers"), raiders.enemies());
        // Member players are stored as UUID strings.
        assertEquals(List.of(game.player.getUUID().toString()), raiders.memberPlayers());
        assertEquals(NpcAlliance.FF_ALLOW, raiders.friendlyFire());
        game.stop();
    }

    @Test // K11: the zone manager renames one zone and deletes another
    void zoneManagerRenamesAndDeletes() {
        TestGame game = TestGame.start();
        ZoneShape box = new ZoneShape.Box(Ui.FLOOR, new BlockPos(4, 66, 4));
        // Both zones share one box and differ only in id and name, so the test can tell them apart
        // by name alone.
        ClientPlayNetworking.send(new UpdateZonesPayload(List.of(
                new NpcZone("camp", "Camp", "minecraft:overworld", box, false, SurfaceMode.ANYWHERE),
                new NpcZone("pen", "Pen", "minecraft:overworld", box, false, SurfaceMode.ANYWHERE))));
        game.useOn(LunaNpcItems.ZONE_WAND, Ui.FLOOR);
        game.click("Camp");
        // The Name field edits whichever zone was clicked last, here Camp.
        Ui.fill(game, "Name", "Base");
        game.click("Pen");
        // Delete acts on the zone now selected, Pen. Save then stores the rename and the deletion
        // together.
        press(game, "Delete");
        press(game, "Save");
        // The rename keeps the id camp and changes only the name.
        assertEquals(List.of("camp:Base"), ZoneManager.get(game.server).all().stream().map(z -> z.id() + ":" + z.name()).toList());
        game.stop();
    }

    @Test // K12: the permission manager lists the route creator stick, grants it, and its log names it
    void permissionManagerGrantsTheRouteCreator() {
        TestGame game = TestGame.start();
        game.useOn(LunaNpcItems.MANAGE_PERMISSIONS, Ui.FLOOR);
        game.click("Route Creator");
        Ui.fill(game, "Player name", "Dev");
        press(game, "Add");
        // The grant is read from the server before Log is opened, so the check does not depend on
        // the log screen.
        assertTrue(StickPermissionManager.get(game.server).isPlayerGranted(LunaStick.ROUTE_CREATOR, game.player.getUUID()));
        press(game, "Log");
        // The log line names the stick by its display name and the player by name.
        assertTrue(game.shown().contains("Granted Route Creator to Dev"), game.shown());
        game.stop();
    }

    @Test // K17: the route manager switches the route to run; its point editor sets a wait and a look on a point
    void routeEditorsChangeSpeedAndPoints() {
        TestGame game = TestGame.start();
        // One route with two points at walk speed, sent from the client so the route manager lists
        // it.
        ClientPlayNetworking.send(new UpdateRoutesPayload(List.of(new NpcRoute("beat", "Beat", "minecraft:overworld",
                List.of(NpcRoutePoint.at(new BlockPos(0, 64, 0)), NpcRoutePoint.at(new BlockPos(8, 64, 0))), NpcRouteSpeed.WALK))));
        game.useOn(LunaNpcItems.ROUTE_CREATOR, Ui.FLOOR);
        game.click("Beat");
        // One press moves speed from walk to run.
        press(game, "Speed: Walk");
        press(game, "Edit Points");
        // Only a positive wait is asserted, so how 0.5 on the slider maps to seconds stays free.
        ScreenHost.slide(game.screen(), "Wait", 0.5);
        // The press turns look on; both it and the wait are checked on the first point.
        press(game, "Look: No");
        press(game, "Done");
        press(game, "Save");
        NpcRoute beat = RouteManager.get(game.server).byId("beat");
        assertEquals(NpcRouteSpeed.RUN, beat.speed());
        assertTrue(beat.points().get(0).waitSeconds() > 0 && beat.points().get(0).look(), beat.points().toString());
        game.stop();
    }
}
