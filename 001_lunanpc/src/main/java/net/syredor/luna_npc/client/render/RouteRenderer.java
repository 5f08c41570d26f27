package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.client.ClientRouteRender;
import net.syredor.luna_npc.client.ClientRoutes;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Draws inspected routes as path lines with waypoint markers, and the route being placed with a
 * live preview of the leg to the block the player is looking at.
 */
public final class RouteRenderer {

    /** Color of the route currently being placed (ARGB). */
    private static final int PLACING_COLOR = 0xFF22E0FF;
    /** Color of inspected routes (ARGB). */
    private static final int SAVED_COLOR = 0xFFB46CFF;
    /** Marker color of waypoints after the first. */
    private static final int POINT_COLOR = 0xFFFFE23D;
    /** Marker color of the first waypoint. */
    private static final int ANCHOR_COLOR = 0xFFFFA020;
    /** Preview leg color when the next waypoint is valid. */
    private static final int VALID_PREVIEW_COLOR = 0xFF3DFF6E;
    /** Preview leg color for an invalid next waypoint. */
    private static final int INVALID_PREVIEW_COLOR = 0xFFE33B3B;
    /** Maximum distance at which anything is drawn. */
    private static final double RENDER_RANGE = 96.0;
    /**
     * Half the marker's edge, giving a 0.36-block box.
     */
    private static final double POINT_HALF = 0.18;
    /** The first waypoint's marker is slightly larger. */
    private static final double ANCHOR_HALF = 0.3;
    /** Height of the marker box above the walkable block. */
    private static final double POST_HEIGHT = 1.6;
    /** Lift of the line ends above the walkable block. */
    private static final double LINE_LIFT = 0.15;

    private RouteRenderer() {}

    public static void register() {
        // Registering twice would draw every route twice.
        LevelRenderEvents.COLLECT_SUBMITS.register(RouteRenderer::onCollectSubmits);
    }

    private static void onCollectSubmits(LevelRenderContext context) {
        boolean placing = ClientRouteRender.isPlacing();
        Set<String> inspected = ClientRouteRender.inspected();
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||: nothing is drawn when there is neither placing nor inspection,
        // or no level or player.
        if (!placing && inspected.isEmpty() || mc.level == null || mc.player == null) {
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // Only routes in the player's current dimension are drawn.
        String dimension = mc.level.dimension().identifier().toString();
        // The preview leg runs to the cell above the targeted block (where a point would be placed),
        // only while the route creator is held in the main hand; validity drives the color.
        BlockPos preview = placing
                && mc.player.getMainHandItem().is(LunaNpcItems.ROUTE_CREATOR)
                && mc.hitResult != null
                && mc.hitResult.getType() == HitResult.Type.BLOCK
                ? ((BlockHitResult) mc.hitResult).getBlockPos().above()
                : null;

        // All routes and the preview go into one line submission.
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.lines(),
                (pose, consumer) -> {
            for (NpcRoute route : ClientRoutes.all()) {
                // The route being extended is skipped so it is drawn only as the placing route.
                if (!inspected.contains(route.id())
                        || !route.dimension().equals(dimension)
                        || route.id().equals(ClientRouteRender.extendingRouteId())) {
                    continue;
                }
                drawRoute(pose, consumer, NpcRoute.positionsOf(route.points()), SAVED_COLOR, camera);
            }
            if (placing) {
                List<BlockPos> points = ClientRouteRender.points();
                drawRoute(pose, consumer, points, PLACING_COLOR, camera);
                // The preview leg needs a last point to start from.
                if (preview != null && !points.isEmpty()) {
                    boolean valid = NpcRoute.placementProblem(points, preview, 50)
                            == NpcRoute.PlacementProblem.NONE;
                    drawLeg(pose, consumer, points.getLast(), preview,
                            valid ? VALID_PREVIEW_COLOR : INVALID_PREVIEW_COLOR, camera);
                }
            }
        });
    }

    private static void drawRoute(PoseStack.Pose pose, VertexConsumer consumer, List<BlockPos> points,
            int legColor, Vec3 camera) {
        // The first point gets the anchor marker. Each later point also gets a leg from its
        // predecessor.
        for (int index = 0; index < points.size(); index++) {
            drawPoint(pose, consumer, points.get(index), index == 0, camera);
            if (index > 0) {
                drawLeg(pose, consumer, points.get(index - 1), points.get(index), legColor, camera);
            }
        }
    }

    private static void drawLeg(PoseStack.Pose pose, VertexConsumer consumer, BlockPos from, BlockPos to,
            int color, Vec3 camera) {
        // Line ends sit at block centres, 0.15 above the block's base.
        double fromX = from.getX() + 0.5;
        double fromY = from.getY() + LINE_LIFT;
        double fromZ = from.getZ() + 0.5;
        double toX = to.getX() + 0.5;
        double toY = to.getY() + LINE_LIFT;
        double toZ = to.getZ() + 0.5;
        // A leg is skipped only when both ends are out of range; otherwise it is drawn whole.
        if (ZoneRenderer.distance(fromX, fromY, fromZ, camera) > RENDER_RANGE
                && ZoneRenderer.distance(toX, toY, toZ, camera) > RENDER_RANGE) {
            return;
        }
        ZoneRenderer.line(pose, consumer, fromX, fromY, fromZ, toX, toY, toZ, color, camera);
    }

    private static void drawPoint(PoseStack.Pose pose, VertexConsumer consumer, BlockPos point,
            boolean anchor, Vec3 camera) {
        double x = point.getX() + 0.5;
        // Posts start at the block's base without the line lift.
        double y = point.getY();
        double z = point.getZ() + 0.5;
        if (ZoneRenderer.distance(x, y, z, camera) > RENDER_RANGE) {
            return;
        }
        // A post with a box marker on top; the first waypoint's marker is larger and in the anchor color.
        double half = anchor ? ANCHOR_HALF : POINT_HALF;
        int color = anchor ? ANCHOR_COLOR : POINT_COLOR;
        ZoneRenderer.line(pose, consumer, x, y, z, x, y + POST_HEIGHT, z, color, camera);
        // The box is centred on the post's top. For an anchor it is 0.6 wide and spans y+1.3 to
        // y+1.9.
        ZoneRenderer.drawBox(pose, consumer, new AABB(x - half, y + POST_HEIGHT - half, z - half,
                x + half, y + POST_HEIGHT + half, z + half), color, camera);
    }
}
