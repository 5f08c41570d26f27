/*
 * Draws wireframe outlines of NPC zones into the level once the client has registered it with the
 * level render event. On each frame it draws two things: yellow-marker cubes and a live preview
 * shape for the points being placed, and the saved zones whose ids are marked as inspected and
 * whose dimension matches the current level. Every outline passes through drawShape, which culls
 * by distance and then picks a per-shape routine. All of those routines come down to line, which
 * emits one camera-relative line segment of two vertices.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.ClientZoneRender;
import net.syredor.luna_npc.client.ClientZones;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ZoneRenderer {


    /**
     * Colors are packed ARGB ints; line unpacks them with the top byte as alpha, so 0xFF here
     * means fully opaque.
     */
    private static final int PENDING_COLOR = 0xFF22E0FF;
    private static final int SAVED_COLOR = 0xFF3DFF6E;
    private static final int MARKER_COLOR = 0xFFFFE23D;

    private static final float LINE_WIDTH = 2.0f;
    /**
     * Distance in blocks beyond which markers are skipped; whole shapes get this range plus half
     * their bounding-box diagonal.
     */
    private static final double RENDER_RANGE = 64.0;

    /**
     * Both the cylinder rings and each sphere circle use this many straight segments, so a higher
     * value gives smoother curves but emits more vertices.
     */
    private static final int CIRCLE_SEGMENTS = 48;
    private static final int VERTICAL_LINES = 8;
    /**
     * Half the edge length of the marker cube, so markers are 0.36 blocks wide and sit centered
     * inside their block.
     */
    private static final double MARKER_HALF = 0.18;

    private ZoneRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ZoneRenderer::onCollectSubmits);
    }

    /**
     * Returns before touching the level or submitting any geometry when nothing is being placed or
     * inspected. The placing flag, inspected set, camera position and dimension are read here,
     * when submits are collected, and the lambda then uses those captured values.
     */
    private static void onCollectSubmits(LevelRenderContext context) {
        boolean placing = ClientZoneRender.isPlacing();
        Set<String> inspected = ClientZoneRender.inspected();
        if (!placing && inspected.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cameraPos = mc.gameRenderer.mainCamera().position();
        String dimension = mc.level.dimension().identifier().toString();

        // Vertices are written relative to cameraPos (see line), so the pose stack handed over is
        // used without any extra camera translation.
        context.submitNodeCollector().submitCustomGeometry(
                context.poseStack(),
                RenderTypes.lines(),
                (pose, consumer) -> {
                    if (placing) {
                        List<BlockPos> points = ClientZoneRender.points();
                        for (BlockPos point : points) {
                            drawMarker(pose, consumer, point, cameraPos);
                        }
                        ZoneShape preview = buildPreview(ClientZoneRender.type(), points);
                        if (preview != null) {
                            drawShape(pose, consumer, preview, PENDING_COLOR, cameraPos);
                        }
                    }
                    if (!inspected.isEmpty()) {
                        for (NpcZone zone : ClientZones.all()) {
                            // The dimension check stops a zone from another dimension being drawn
                            // at matching coordinates in the current level.
                            if (inspected.contains(zone.id()) && zone.dimension().equals(dimension)) {
                                drawShape(pose, consumer, zone.shape(), SAVED_COLOR, cameraPos);
                            }
                        }
                    }
                });
    }

    /**
     * Turns raw clicked points into a shape, or returns null when too few points exist to define
     * one. Box, cylinder and sphere each need two points, and a polygon needs three.
     */
    private static ZoneShape buildPreview(ZoneShape.Type type, List<BlockPos> points) {
        return switch (type) {
            case BOX -> points.size() >= 2 ? new ZoneShape.Box(points.get(0), points.get(1)) : null;
            case CYLINDER -> {
                if (points.size() < 2) {
                    yield null;
                }
                BlockPos center = points.get(0);
                BlockPos edge = points.get(1);
                double dx = edge.getX() - center.getX();
                double dz = edge.getZ() - center.getZ();
                // Only horizontal distance counts here. For example, center (0,64,0) and edge
                // (3,70,4) give radius round(sqrt(9+16)) = 5, with a height range of 64 to 70
                // taken from the two Y values.
                int radius = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                yield new ZoneShape.Cylinder(center, radius,
                        Math.min(center.getY(), edge.getY()), Math.max(center.getY(), edge.getY()));
            }
            case SPHERE -> {
                if (points.size() < 2) {
                    yield null;
                }
                BlockPos center = points.get(0);
                BlockPos edge = points.get(1);
                double dx = edge.getX() - center.getX();
                double dy = edge.getY() - center.getY();
                double dz = edge.getZ() - center.getZ();
                // Unlike the cylinder, dy is included. The same two points give
                // round(sqrt(9+36+16)) = round(7.81) = 8.
                int radius = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
                yield new ZoneShape.Sphere(center, radius);
            }
            case POLYGON -> points.size() >= 3 ? new ZoneShape.Polygon(points) : null;
        };
    }

    private static void drawShape(PoseStack.Pose pose, VertexConsumer consumer, ZoneShape shape, int color, Vec3 camera) {
        AABB bounds = shape.bounds();
        double centerX = (bounds.minX + bounds.maxX) * 0.5;
        double centerY = (bounds.minY + bounds.maxY) * 0.5;
        double centerZ = (bounds.minZ + bounds.maxZ) * 0.5;
        // The bounding sphere of the box is used as a cheap cull. For a 10×10×10 zone,
        // halfDiagonal = 0.5·sqrt(300) ≈ 8.66, so the zone is drawn while its center is within
        // about 72.66 blocks.
        double halfDiagonal = 0.5 * Math.sqrt(sq(bounds.maxX - bounds.minX)
                + sq(bounds.maxY - bounds.minY)
                + sq(bounds.maxZ - bounds.minZ));
        if (distance(centerX, centerY, centerZ, camera) > RENDER_RANGE + halfDiagonal) {
            return;
        }
        // The pattern switch has no default, so it compiles only while it covers every ZoneShape
        // variant; a new variant needs a case here.
        switch (shape) {
            case ZoneShape.Box box -> drawBox(pose, consumer, box.bounds(), color, camera);
            case ZoneShape.Cylinder cylinder -> drawCylinder(pose, consumer, cylinder, color, camera);
            case ZoneShape.Sphere sphere -> drawSphere(pose, consumer, sphere, color, camera);
            case ZoneShape.Polygon polygon -> drawPolygon(pose, consumer, polygon, color, camera);
        }
    }

    private static void drawMarker(PoseStack.Pose pose, VertexConsumer consumer, BlockPos point, Vec3 camera) {
        double cx = point.getX() + 0.5, cy = point.getY() + 0.5, cz = point.getZ() + 0.5;
        if (distance(cx, cy, cz, camera) > RENDER_RANGE) {
            return;
        }
        AABB box = new AABB(cx - MARKER_HALF, cy - MARKER_HALF, cz - MARKER_HALF,
                cx + MARKER_HALF, cy + MARKER_HALF, cz + MARKER_HALF);
        drawBox(pose, consumer, box, MARKER_COLOR, camera);
    }

    /**
     * Emits the 12 edges of the box: four around the bottom face, four around the top face, then
     * four vertical edges joining them.
     */
    static void drawBox(PoseStack.Pose pose, VertexConsumer consumer, AABB box, int color, Vec3 camera) {
        double x0 = box.minX, y0 = box.minY, z0 = box.minZ;
        double x1 = box.maxX, y1 = box.maxY, z1 = box.maxZ;
        line(pose, consumer, x0, y0, z0, x1, y0, z0, color, camera);
        line(pose, consumer, x1, y0, z0, x1, y0, z1, color, camera);
        line(pose, consumer, x1, y0, z1, x0, y0, z1, color, camera);
        line(pose, consumer, x0, y0, z1, x0, y0, z0, color, camera);
        line(pose, consumer, x0, y1, z0, x1, y1, z0, color, camera);
        line(pose, consumer, x1, y1, z0, x1, y1, z1, color, camera);
        line(pose, consumer, x1, y1, z1, x0, y1, z1, color, camera);
        line(pose, consumer, x0, y1, z1, x0, y1, z0, color, camera);
        line(pose, consumer, x0, y0, z0, x0, y1, z0, color, camera);
        line(pose, consumer, x1, y0, z0, x1, y1, z0, color, camera);
        line(pose, consumer, x1, y0, z1, x1, y1, z1, color, camera);
        line(pose, consumer, x0, y0, z1, x0, y1, z1, color, camera);
    }

    private static void drawCylinder(PoseStack.Pose pose, VertexConsumer consumer, ZoneShape.Cylinder cylinder, int color, Vec3 camera) {
        double radius = cylinder.radius();
        // A zero radius would collapse every segment into a point, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        double cx = cylinder.center().getX() + 0.5, cz = cylinder.center().getZ() + 0.5;
        // Adding one to maxY puts the top ring on the upper face of the highest block, so a range
        // of 64 to 70 spans y = 64 to 71.
        double yLow = cylinder.minY(), yHigh = cylinder.maxY() + 1;
        // The walk starts at angle 0 and runs i up to CIRCLE_SEGMENTS inclusive, so the last
        // segment ends back at angle 2π and closes the ring.
        double prevX = cx + radius, prevZ = cz;
        for (int i = 1; i <= CIRCLE_SEGMENTS; i++) {
            double angle = 2.0 * Math.PI * i / CIRCLE_SEGMENTS;
            double nextX = cx + radius * Math.cos(angle);
            double nextZ = cz + radius * Math.sin(angle);
            line(pose, consumer, prevX, yLow, prevZ, nextX, yLow, nextZ, color, camera);
            line(pose, consumer, prevX, yHigh, prevZ, nextX, yHigh, nextZ, color, camera);
            prevX = nextX;
            prevZ = nextZ;
        }
        // Eight side lines at 45° steps join the bottom ring to the top ring.
        for (int i = 0; i < VERTICAL_LINES; i++) {
            double angle = 2.0 * Math.PI * i / VERTICAL_LINES;
            double px = cx + radius * Math.cos(angle);
            double pz = cz + radius * Math.sin(angle);
            line(pose, consumer, px, yLow, pz, px, yHigh, pz, color, camera);
        }
    }

    private static void drawSphere(PoseStack.Pose pose, VertexConsumer consumer, ZoneShape.Sphere sphere, int color, Vec3 camera) {
        double radius = sphere.radius();
        if (radius <= 0) {
            return;
        }
        double cx = sphere.center().getX() + 0.5;
        double cy = sphere.center().getY() + 0.5;
        double cz = sphere.center().getZ() + 0.5;
        // Draws three great circles around the block-centered point, in the XY, XZ and YZ planes.
        // Each step reuses one cos/sin pair for all three, with prevCos and prevSin carrying the
        // previous point.
        double prevCos = radius, prevSin = 0;
        for (int i = 1; i <= CIRCLE_SEGMENTS; i++) {
            double angle = 2.0 * Math.PI * i / CIRCLE_SEGMENTS;
            double c = radius * Math.cos(angle), s = radius * Math.sin(angle);
            line(pose, consumer, cx + prevCos, cy + prevSin, cz, cx + c, cy + s, cz, color, camera);
            line(pose, consumer, cx + prevCos, cy, cz + prevSin, cx + c, cy, cz + s, color, camera);
            line(pose, consumer, cx, cy + prevCos, cz + prevSin, cx, cy + c, cz + s, color, camera);
            prevCos = c;
            prevSin = s;
        }
    }

    private static void drawPolygon(PoseStack.Pose pose, VertexConsumer consumer, ZoneShape.Polygon polygon, int color, Vec3 camera) {
        List<BlockPos> anchors = polygon.anchors();
        if (anchors.isEmpty()) {
            return;
        }
        // As with the cylinder, maxY + 1 makes the outline cover the whole top block.
        double yLow = polygon.minY(), yHigh = polygon.maxY() + 1;
        int count = anchors.size();
        for (int i = 0; i < count; i++) {
            BlockPos a = anchors.get(i);
            // The modulo wraps the last anchor back to the first and closes the outline. Each pass
            // also draws one vertical edge at anchor a, so every corner gets exactly one.
            BlockPos b = anchors.get((i + 1) % count);
            double ax = a.getX() + 0.5, az = a.getZ() + 0.5;
            double bx = b.getX() + 0.5, bz = b.getZ() + 0.5;
            line(pose, consumer, ax, yLow, az, bx, yLow, bz, color, camera);
            line(pose, consumer, ax, yHigh, az, bx, yHigh, bz, color, camera);
            line(pose, consumer, ax, yLow, az, ax, yHigh, az, color, camera);
        }
    }

    static void line(PoseStack.Pose pose, VertexConsumer consumer,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             int color, Vec3 camera) {
        // Camera position is subtracted in double before narrowing to float, which keeps precision
        // at large world coordinates where float alone would jitter.
        float fx1 = (float) (x1 - camera.x), fy1 = (float) (y1 - camera.y), fz1 = (float) (z1 - camera.z);
        float fx2 = (float) (x2 - camera.x), fy2 = (float) (y2 - camera.y), fz2 = (float) (z2 - camera.z);
        float dx = fx2 - fx1, dy = fy2 - fy1, dz = fz2 - fz1;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length would make the normal division below produce NaN, so degenerate
        // segments are dropped.
        if (length < 1.0E-5f) {
            return;
        }
        // The lines render type reads the normal as the segment's unit direction, and both
        // vertices share it.
        float nx = dx / length, ny = dy / length, nz = dz / length;
        int a = color >>> 24 & 0xFF, r = color >>> 16 & 0xFF, g = color >>> 8 & 0xFF, b = color & 0xFF;
        consumer.addVertex(pose, fx1, fy1, fz1).setColor(r, g, b, a).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
        consumer.addVertex(pose, fx2, fy2, fz2).setColor(r, g, b, a).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
    }

    /**
     * Gives the straight-line distance in world coordinates, used only to compare against the
     * range limits.
     */
    static double distance(double x, double y, double z, Vec3 camera) {
        return Math.sqrt(sq(x - camera.x) + sq(y - camera.y) + sq(z - camera.z));
    }

    private static double sq(double value) {
        return value * value;
    }
}
