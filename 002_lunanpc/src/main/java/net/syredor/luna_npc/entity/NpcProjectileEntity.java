/*
 * A thrown-item projectile whose default item is the vanilla arrow, used by an NpcEntity with the
 * same damage, homing, curve and pierce settings as NpcArrowEntity. configure() must be called
 * after construction. Curved shots get gravity derived from the current speed and the range, and
 * straight shots get none. Each server tick adds the distance moved, discards past the range or
 * after 400 ticks, then steers through ProjectileMotion. Entity hits go through
 * NpcCombatController. Any block hit ends the projectile on the server.
 */
package net.syredor.luna_npc.entity;

import java.util.List;
import java.util.UUID;

import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.combat.ImpactEffects;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.combat.ProjectileMotion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class NpcProjectileEntity extends ThrowableItemProjectile {
    private float damage;
    private boolean homing;
    private boolean curve;
    /**
     * This default applies only to curved shots, until configure() replaces it.
     */
    private float curveMaxDistance = 100f;
    private int pierceRemaining;
    private UUID targetId;
    private double traveled;
    private double straightSpeed;
    /**
     * Null selects applyRangedHit. A non-null list selects applyAdvancedHit.
     */
    private List<NpcAttackEffect> advancedEffects;

    public NpcProjectileEntity(EntityType<? extends NpcProjectileEntity> type, Level level) {
        super(type, level);
    }

    public void setAdvancedEffects(List<NpcAttackEffect> effects) {
        this.advancedEffects = effects;
    }

    /**
     * No gravity flag or cosmetic stack is set here. Gravity comes from getDefaultGravity, which
     * reads curve and curveMaxDistance.
     */
    public void configure(float damage, boolean homing, boolean curve, float curveMaxDistance, int pierceRemaining,
                          LivingEntity target, double speedPerTick) {
        this.damage = damage;
        this.homing = homing;
        this.curve = curve;
        this.curveMaxDistance = curveMaxDistance;
        this.pierceRemaining = pierceRemaining;
        this.targetId = target.getUUID();
        this.straightSpeed = speedPerTick;
    }

    @Override
    protected Item getDefaultItem() {
        return Items.ARROW;
    }

    @Override
    protected double getDefaultGravity() {
        if (!curve) {
            return 0.0;
        }
        double speed = this.getDeltaMovement().length();
        // Gravity is speed squared over the range, with the range floored at 1. Speed 2 and range
        // 100 give 4 / 100 = 0.04 per tick. Speed is read on every call, so gravity changes as the
        // projectile speeds up or slows.
        return speed * speed / Math.max(1f, curveMaxDistance);
    }

    @Override
    public void tick() {
        // Vanilla movement and hits run first, so the projectile may already be removed when the
        // checks below run.
        super.tick();
        if (this.level().isClientSide() || this.isRemoved()) {
            return;
        }
        this.traveled += this.getDeltaMovement().length();
        // The cap is 128 blocks for straight shots and curveMaxDistance for curved ones, with a
        // 400-tick lifetime limit.
        if (this.traveled > (this.curve ? this.curveMaxDistance : 128.0) || this.tickCount > 400) {
            this.discard();
            return;
        }
        // Unlike the arrow, there is no minimum-speed check, so steering runs on every server
        // tick.
        ProjectileMotion.tick(this, this.targetId, this.homing, this.curve ? 0.0 : this.straightSpeed);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (!(this.level() instanceof ServerLevel server) || !(this.getOwner() instanceof NpcEntity npc)) {
            return;
        }
        // Non-living entities and the shooting NPC are skipped.
        if (!(hit.getEntity() instanceof LivingEntity target) || target == npc) {
            return;
        }
        if (advancedEffects != null) {
            NpcCombatController.applyAdvancedHit(server, npc, this, target, damage, advancedEffects);
        } else {
            NpcCombatController.applyRangedHit(server, npc, this, target, damage);
        }
        ImpactEffects.trigger(server, hit.getLocation(), npc.combatSettings().ranged().impact(),
                npc.farImpactSoundId());
        // The pre-decrement means that with 1 remaining, the second entity hit takes the count to
        // -1 and removes the projectile.
        if (--pierceRemaining < 0) {
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        // Impact effects need an NpcEntity owner, but the discard below applies to any owner.
        if (this.level() instanceof ServerLevel server && this.getOwner() instanceof NpcEntity npc) {
            ImpactEffects.trigger(server, hit.getLocation(), npc.combatSettings().ranged().impact(),
                    npc.farImpactSoundId());
        }
        // The projectile is discarded on every server-side block hit, whatever the destroyBlocks
        // setting.
        if (!this.level().isClientSide()) {
            this.discard();
        }
    }
}
