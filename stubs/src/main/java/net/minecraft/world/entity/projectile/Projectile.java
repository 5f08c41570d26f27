// Stand-in for the host's Projectile: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A shot thing with an owner. Each tick it moves straight along its velocity (no gravity, no drag)
 * and reports the first entity or block on that step to {@link #onHitEntity} / {@link #onHitBlock}.
 * An entity is hit at most once by the same projectile.
 */
public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity cachedOwner;
    private final java.util.Set<Integer> hitEntities = new java.util.HashSet<>();

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerId != null) cachedOwner = level().getEntity(ownerId);
        return cachedOwner;
    }

    /**
     * The inaccuracy argument is ignored here; Minecraft adds a random spread scaled by it, so in
     * this stub a shot always flies exactly along the given direction.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() < 1.0E-7) return;
        Vec3 from = position();
        Vec3 to = from.add(motion);
        BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() != HitResult.Type.MISS) {
            to = blockHit.getLocation();
        }
        EntityHitResult entityHit = findHitEntity(from, to);
        if (entityHit != null) {
            hitEntities.add(entityHit.getEntity().getId());
            setPos(entityHit.getLocation());
            onHitEntity(entityHit);
            return;
        }
        setPos(to);
        if (blockHit.getType() != HitResult.Type.MISS) {
            onHitBlock(blockHit);
        }
    }

    private EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        Entity owner = getOwner();
        EntityHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        AABB sweep = new AABB(from, to).inflate(1.0);
        for (Entity candidate : level().getEntities(this, sweep, e -> e != owner && e.canBeHitByProjectile()
                && !hitEntities.contains(e.getId()))) {
            var hit = candidate.getBoundingBox().inflate(0.3).clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = new EntityHitResult(candidate, hit.get());
                }
            }
        }
        return best;
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.storeNullable("Owner", net.minecraft.core.UUIDUtil.CODEC, ownerId);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        ownerId = input.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        cachedOwner = null;
    }
}
