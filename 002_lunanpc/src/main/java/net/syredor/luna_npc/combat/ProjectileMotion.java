package net.syredor.luna_npc.combat;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/** Shared per-tick velocity override for NPC-thrown projectiles: optional homing toward a target
 *  and an optional fixed speed. */
public final class ProjectileMotion {
    private ProjectileMotion() {
    }

    /** Homing turn rate: how many degrees the heading may turn toward the target per block of
     *  current speed. */
    private static final float HOMING_DEGREES_PER_BLOCK = 0.4f;

    /** Adjusts {@code projectile}'s velocity for this tick. Does nothing if it is (almost) at rest.
     *
     * @param targetId the entity to steer toward when homing; may be null.
     * @param homing when true, nudges the current heading toward the living, non-dying target
     *               found by {@code targetId} in the projectile's server level, capped to
     *               {@link #HOMING_DEGREES_PER_BLOCK} per block of current speed.
     * @param straightSpeed when positive, the speed in blocks per tick the projectile is set to
     *                      along its heading; otherwise its current speed is kept.
     */
    public static void tick(Projectile projectile, UUID targetId, boolean homing, double straightSpeed) {
        Vec3 motion = projectile.getDeltaMovement();
        double speed = motion.length();
        // Normalizing a near-zero vector is unstable, so a resting projectile is left alone.
        // straightSpeed therefore cannot launch a stopped one.
        if (speed < 1e-4) {
            return;
        }
        Vec3 heading = motion.normalize();

        if (homing && targetId != null && projectile.level() instanceof ServerLevel serverLevel) {
            Entity target = serverLevel.getEntity(targetId);
            if (target instanceof LivingEntity alive && !alive.isDeadOrDying()) {
                // Aims at the bounding-box centre, so the projectile steers toward the body rather
                // than the feet.
                Vec3 toTarget = alive.getBoundingBox().getCenter().subtract(projectile.position()).normalize();
                // At 2.5 blocks per tick the heading may turn 1.0 degree this tick, so faster
                // projectiles turn harder.
                double maxTurnRadians = Math.toRadians(HOMING_DEGREES_PER_BLOCK) * speed;
                // Clamping keeps rounding in the dot product from pushing acos outside [-1, 1] and
                // returning NaN.
                double angle = Math.acos(Mth.clamp(heading.dot(toTarget), -1.0, 1.0));
                if (angle > 0.001) {
                    // t is a lerp fraction between unit vectors that approximates the capped
                    // rotation. t of 1 snaps straight onto the target.
                    double t = Math.min(1.0, maxTurnRadians / angle);
                    heading = heading.lerp(toTarget, t).normalize();
                }
            }
        }

        // Speed is replaced every call, so a positive straightSpeed overrides any drag or gravity
        // slowdown.
        projectile.setDeltaMovement(heading.scale(straightSpeed > 0 ? straightSpeed : speed));
    }
}
