/*
 * Handles the route-creator stick's block clicks on the client. With no placement active it opens
 * the route manager. During placement, each plain click validates the block above the clicked one
 * and adds it to ClientRouteRender's points, and a shift-click ends placing. Ending either opens
 * CreateRouteScreen for a new route, or, when an existing route is being extended, appends the new
 * points to it and sends the full route list to the server.
 */
package net.syredor.luna_npc.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.client.screen.CreateRouteScreen;
import net.syredor.luna_npc.client.screen.EditRouteScreen;
import net.syredor.luna_npc.client.screen.ManageRoutesScreen;
import net.syredor.luna_npc.network.UpdateRoutesPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The route-creator stick: places route points above the clicked blocks. */
public final class RouteCreatorStick {
    private RouteCreatorStick() {}

    public static InteractionResult handleClick(Player player, Level level, BlockPos clicked) {
        if (!ClientRouteRender.isPlacing()) {
            Minecraft.getInstance().setScreenAndShow(new ManageRoutesScreen());
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            finish(player, level);
            return InteractionResult.SUCCESS;
        }
        // Points sit one block above the clicked block, so clicking (10,64,5) places (10,65,5).
        BlockPos point = clicked.above();
        // The limit of 50 is passed both to the placement check and to the progress message. A
        // rejected point leaves the list unchanged and only shows the problem text.
        NpcRoute.PlacementProblem problem =
                NpcRoute.placementProblem(ClientRouteRender.points(), point, 50);
        if (problem != NpcRoute.PlacementProblem.NONE) {
            player.sendOverlayMessage(EditRouteScreen.problemText(problem));
            return InteractionResult.SUCCESS;
        }
        ClientRouteRender.addPoint(point);
        player.sendOverlayMessage(Component.translatable(
                "message.luna_npc.route_point", ClientRouteRender.pointCount(), 50));
        return InteractionResult.SUCCESS;
    }

    private static void finish(Player player, Level level) {
        // An extension is saved without the two-point minimum that applies to new routes below.
        String extending = ClientRouteRender.extendingRouteId();
        if (extending != null) {
            saveExtension(player, extending);
            return;
        }
        List<BlockPos> points = ClientRouteRender.points();
        ClientRouteRender.finishPlacing();
        // Placement has already ended, so a route with fewer than two points is discarded rather
        // than kept for more clicks.
        if (points.size() < 2) {
            player.sendOverlayMessage(Component.translatable("message.luna_npc.route_cancelled"));
            return;
        }
        Minecraft.getInstance().setScreenAndShow(
                new CreateRouteScreen(points, level.dimension().identifier().toString()));
    }

    /**
     * Only the points added in this session are appended, after the route's existing points. The
     * route is cancelled if its id is no longer in the ClientRoutes cache or nothing was added.
     */
    private static void saveExtension(Player player, String routeId) {
        List<BlockPos> added = ClientRouteRender.newPoints();
        ClientRouteRender.finishPlacing();
        NpcRoute route = ClientRoutes.byId(routeId);
        if (route == null || added.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.luna_npc.route_cancelled"));
            return;
        }
        List<NpcRoutePoint> points = new ArrayList<>(route.points());
        added.forEach(pos -> points.add(NpcRoutePoint.at(pos)));
        List<NpcRoute> updated = ClientRoutes.editableCopy();
        // The whole editable list is sent, with only the entry whose id matches replaced, keeping
        // the other routes and their order unchanged.
        updated.replaceAll(existing -> existing.id().equals(routeId) ? route.withPoints(points) : existing);
        ClientPlayNetworking.send(new UpdateRoutesPayload(updated));
        player.sendOverlayMessage(Component.translatable(
                "message.luna_npc.route_extended", added.size(), route.name()));
    }
}
