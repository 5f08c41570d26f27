/*
 * Converts a placement description into world positions. resolve picks a centre, which is the
 * anchor target when the placement asks for the target and one is given, otherwise the NPC. It
 * works out an aim angle, lets one shape helper add flat points at the centre's height, then
 * passes each point through applyY to set its final height. The shape helpers share radial, which
 * offsets the centre by an angle and distance in the X/Z plane. RANDOM_IN_AREA draws from the
 * engine's random source, so its output differs between calls.
 */
package net.syredor.luna_npc.combat.advanced;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcPlacementCentre;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves an {@link NpcCombatPlacement} into absolute world-space points.
 *
 * <p>Every shape is straight arithmetic over a centre, the engine's random
 * source and the {@link CombatContext}.
 */
final class PlacementResolver {
    /**
     * Height in blocks added to the centre's Y when yMode is 2.
     */
    private static final double ABOVE_OFFSET = 3.0;

    private PlacementResolver() {
    }

    static List<Vec3> resolve(final NpcCombatPlacement placement, final CombatContext ctx,
            final LivingEntity anchorTarget) {
        final Vec3 centre = placement.centre() == NpcPlacementCentre.TARGET && anchorTarget != null
                ? anchorTarget.position() : ctx.npc.position();
        // Directional shapes aim at the anchor target when there is one, then
        // at the primary target, and fall back to the facing direction.
        final LivingEntity aim = anchorTarget != null ? anchorTarget : ctx.primaryTarget;
        // atan2 of the Z and X offsets uses the same convention as radial (angle 0 is +X, cos for
        // X, sin for Z). Yaw 0 faces +Z in Minecraft, so adding 90 degrees maps the facing into
        // that convention: 0 + 90 gives cos 0 and sin 1, which is +Z.
        final double aimAngle = aim != null
                ? Math.atan2(aim.getZ() - centre.z, aim.getX() - centre.x)
                : Math.toRadians(ctx.npc.getYRot() + 90.0F);
        // Clamping to at least 1 means a zero or negative count still yields a point, and the ring
        // and grid divisions never divide by zero.
        final int count = Math.max(1, placement.count());
        final double min = placement.minDistance();
        final double max = placement.maxDistance();
        final double angleOffset = Math.toRadians(placement.angleOffset());
        final List<Vec3> raw = new ArrayList<>();
        // Any shape without a branch here leaves raw empty, so the result is an empty list.
        switch (placement.shape()) {
            case AT_CENTRE -> raw.add(centre);
            // RING uses only maxDistance, and CARDINAL_4 and STAR_8 ignore count.
            case RING -> ringPoints(raw, centre, max, count, angleOffset);
            case LINE_TO_TARGET -> linePoints(raw, centre, aimAngle, min, max, count);
            // Here angleOffset is passed as the arc's total spread in degrees, not as a rotation.
            case ARC_TO_TARGET -> arcPoints(raw, centre, aimAngle, max, count, placement.angleOffset());
            case RANDOM_IN_AREA -> randomPoints(raw, ctx, centre, min, max, count);
            case CARDINAL_4 -> ringPoints(raw, centre, max, 4, angleOffset);
            case STAR_8 -> ringPoints(raw, centre, max, 8, angleOffset);
            case GRID -> gridPoints(raw, centre, max, count);
            default -> {
            }
        }
        final List<Vec3> out = new ArrayList<>(raw.size());
        for (final Vec3 point : raw) {
            out.add(applyY(point, placement.yMode(), centre.y, ctx));
        }
        return out;
    }

    private static void ringPoints(final List<Vec3> out, final Vec3 centre, final double radius,
            final int count, final double angleOffset) {
        // Points are evenly spaced; count 4 with offset 0 gives 0, 90, 180 and 270 degrees.
        for (int i = 0; i < count; i++) {
            out.add(radial(centre, angleOffset + i * (Math.PI * 2.0 / count), radius));
        }
    }

    private static void linePoints(final List<Vec3> out, final Vec3 centre, final double angle,
            final double min, final double max, final int count) {
        for (int i = 0; i < count; i++) {
            // t runs from 0 to 1, so the first point sits at min and the last at max. A single
            // point sits at max. Count 3 with min 2 and max 6 gives distances 2, 4 and 6.
            final double t = count == 1 ? 1.0 : i / (double) (count - 1);
            out.add(radial(centre, angle, Mth.lerp(t, min, max)));
        }
    }

    private static void arcPoints(final List<Vec3> out, final Vec3 centre, final double angle,
            final double radius, final int count, final int spreadDegrees) {
        // A spread of zero or less falls back to 90 degrees. Points are centred on the aim line:
        // count 3 with spread 90 gives -45, 0 and +45 degrees, and a single point (t 0.5) lies on
        // the aim line.
        final double spread = Math.toRadians(spreadDegrees <= 0 ? 90.0 : spreadDegrees);
        for (int i = 0; i < count; i++) {
            final double t = count == 1 ? 0.5 : i / (double) (count - 1);
            out.add(radial(centre, angle - spread / 2.0 + spread * t, radius));
        }
    }

    private static void randomPoints(final List<Vec3> out, final CombatContext ctx, final Vec3 centre,
            final double min, final double max, final int count) {
        for (int i = 0; i < count; i++) {
            final double angle = ctx.engine.random().nextDouble() * Math.PI * 2.0;
            // Distance is uniform between min and max, which puts more points per area near the
            // centre. If max is below min, every distance collapses to min.
            final double distance = min + ctx.engine.random().nextDouble() * Math.max(0.0, max - min);
            out.add(radial(centre, angle, distance));
        }
    }

    private static void gridPoints(final List<Vec3> out, final Vec3 centre, final double radius, final int count) {
        // side is ceil(sqrt(count)) and cells fill row by row until count is reached, so the last
        // row may be partial. The grid spans 2 * radius on each axis. Count 5 gives side 3 and
        // step radius, with three points in row 0 and two in row 1.
        final int side = Math.max(1, Mth.ceil(Math.sqrt(count)));
        final double step = side <= 1 ? 0.0 : radius * 2.0 / (side - 1);
        for (int row = 0; row < side && out.size() < count; row++) {
            for (int col = 0; col < side && out.size() < count; col++) {
                out.add(new Vec3(centre.x - radius + col * step, centre.y, centre.z - radius + row * step));
            }
        }
    }

    private static Vec3 radial(final Vec3 centre, final double angle, final double distance) {
        return new Vec3(centre.x + Math.cos(angle) * distance, centre.y, centre.z + Math.sin(angle) * distance);
    }

    /**
     * Mode 0 reads the heightmap at the floored block column of the point's X and Z, so points in
     * the same block column share a height.
     */
    private static Vec3 applyY(final Vec3 point, final int yMode, final double centreY, final CombatContext ctx) {
        return switch (yMode) {
            // 0: snap to ground, 2: float above the centre, otherwise keep the centre height
            case 0 -> new Vec3(point.x,
                    ctx.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            Mth.floor(point.x), Mth.floor(point.z)), point.z);
            case 2 -> new Vec3(point.x, centreY + ABOVE_OFFSET, point.z);
            default -> new Vec3(point.x, centreY, point.z);
        };
    }
}
