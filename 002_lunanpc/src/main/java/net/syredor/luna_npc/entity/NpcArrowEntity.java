/*
 * A silent arrow fired for an NpcEntity that carries its own damage, homing, curve and pierce
 * settings. configure() must be called after construction. It stores the target and speed,
 * disables pickup, swaps in an optional cosmetic stack and turns gravity off for straight shots.
 * Each server tick adds the distance moved and discards the arrow past its range or after 600
 * ticks; otherwise it hands steering to ProjectileMotion. Entity hits route damage through
 * NpcCombatController and impact effects through the owning NPC's ranged settings. They are
 * ignored unless the owner is an NpcEntity.
 */
package net.syredor.luna_npc.entity;

import java.util.List;
import java.util.UUID;

import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcImpactSettings;
import net.syredor.luna_npc.combat.ImpactEffects;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.combat.ProjectileMotion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class NpcArrowEntity extends Arrow {
    private float damage;
    private boolean homing;
    private boolean curve;
    /**
     * This default applies only to curved shots, and only until configure() overrides it.
     */
    private float curveMaxDistance = 100f;
    /**
     * This is the number of extra entities the arrow may pass through. With 0 it stops at the
     * first hit; with 2 it stops at the third.
     */
    private int pierceRemaining;
    /**
     * The target is kept as a UUID, not an entity reference, and is handed to ProjectileMotion on
     * every tick.
     */
    private UUID targetId;
    /**
     * The running sum of per-tick velocity lengths, checked against the range cap.
     */
    private double traveled;
    private double straightSpeed;
    /**
     * Null selects applyRangedHit. A non-null list selects applyAdvancedHit with these effects.
     */
    private List<NpcAttackEffect> advancedEffects;

    public NpcArrowEntity(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.setSilent(true);
    }

    public void setAdvancedEffects(List<NpcAttackEffect> effects) {
        this.advancedEffects = effects;
    }

    /**
     * target must be non-null because its UUID is read at once. The cosmetic stack is copied so
     * later changes to the caller's stack don't alter the arrow.
     */
    public void configure(float damage, boolean homing, boolean curve, float curveMaxDistance,
                          int pierceRemaining, LivingEntity target, ItemStack cosmetic, double speedPerTick) {
        this.damage = damage;
        this.homing = homing;
        this.curve = curve;
        this.curveMaxDistance = curveMaxDistance;
        this.pierceRemaining = pierceRemaining;
        this.targetId = target.getUUID();
        this.straightSpeed = speedPerTick;
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        if (!cosmetic.isEmpty()) {
            this.setPickupItemStack(cosmetic.copy());
        }
        // Curved shots keep vanilla arrow gravity so they arc. Straight shots fly flat.
        this.setNoGravity(!curve);
    }

    @Override
    public void tick() {
        // Vanilla movement and collision run first, so a hit callback may already have removed the
        // arrow before the checks below.
        super.tick();
        if (this.level().isClientSide() || this.isRemoved()) {
            return;
        }
        double tickDistance = this.getDeltaMovement().length();
        this.traveled += tickDistance;
        // The range is curveMaxDistance for curved shots and 128 blocks otherwise. For example, a
        // straight arrow at 3 blocks per tick reaches 129 on tick 43 and is dropped well before
        // the 600-tick cap.
        if (this.traveled > (this.curve ? this.curveMaxDistance : 128.0) || this.tickCount > 600) {
            this.discard();
            return;
        }
        // Near-stationary arrows, at 0.05 or less per tick, are not steered. Curved shots pass 0.0
        // instead of straightSpeed.
        if (tickDistance > 0.05) {
            ProjectileMotion.tick(this, this.targetId, this.homing, this.curve ? 0.0 : this.straightSpeed);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // super.onHitEntity is never called, so vanilla arrow damage does not apply. Damage goes
        // only through NpcCombatController.
        if (!(this.level() instanceof ServerLevel server) || !(this.getOwner() instanceof NpcEntity npc)) {
            return;
        }
        // Non-living entities and the shooting NPC itself are skipped.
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
        // The pre-decrement means that with 1 remaining, the first hit leaves 0 and the arrow
        // keeps flying; the second hit leaves -1 and discards it.
        if (--pierceRemaining < 0) {
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Vanilla arrow block handling, which sticks the arrow in the block, runs before the
        // impact effects.
        super.onHitBlock(hit);
        if (!(this.level() instanceof ServerLevel server) || !(this.getOwner() instanceof NpcEntity npc)) {
            return;
        }
        NpcImpactSettings impact = npc.combatSettings().ranged().impact();
        ImpactEffects.trigger(server, hit.getLocation(), impact, npc.farImpactSoundId());
        // The arrow is removed only when the impact destroys blocks. Otherwise it stays as vanilla
        // left it.
        if (impact.destroyBlocks()) {
            this.discard();
        }
    }
}
