/*
 * Carries out one configured advanced-combat action for an NPC. `execute` resolves the action's
 * target list and evaluates its amount once. It then either calls a local helper (attacks, blasts,
 * movement, summons, particles, sounds, commands) or hands timed state (shields, telegraphs,
 * hazards, flags, counters, timers, enrage, summon ids) to the `AdvancedCombatEngine`. All damage
 * from attacks and explosions goes through `dealDirect`, which applies the secondary effects only
 * when the hit lands. Projectile attacks share one entity factory. The engine calls
 * `applyHazardTick` and `spawnMarkerRing` directly to advance hazards and draw markers.
 */
package net.syredor.luna_npc.combat.advanced;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatAttack;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.combat.NpcDamageSources;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcArrowEntity;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.entity.NpcProjectileEntity;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes advanced-combat actions against a {@link CombatContext}. Holds no state of its own;
 * hazards, telegraphs, shields and the like are handed back to the engine it is called from.
 */
final class CombatActionExecutor {
    /**
     * Used only by `warnAboutSummon` to report summon configurations that look risky.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");

    /** Distance limit handed to the projectiles' homing/curve configuration. */
    private static final float CURVE_MAX_DISTANCE = 64F;

    /** Fallback blast radius for EXPLOSION / PLACE_HAZARD when the action's {@code maxDistance} is unset (0). */
    private static final double DEFAULT_BLAST_RADIUS = 3.0D;

    /** Hazard tick-damage interval, in ticks. */
    private static final int HAZARD_DAMAGE_INTERVAL = 10;

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private CombatActionExecutor() {
    }

    // ------------------------------------------------------------------
    // Attacks by kind
    // ------------------------------------------------------------------

    static void execute(NpcCombatAction action, CombatContext ctx, AdvancedCombatEngine engine) {
        NpcEntity npc = ctx.npc;
        ServerLevel level = ctx.level;
        LivingEntity primary = ctx.primaryTarget;
        // Targets and amount are computed up front for every action type, even for those that
        // ignore them; `useAttack` resolves its own target list again.
        List<LivingEntity> entityTargets = engine.resolveTargets(action.target(), primary);
        // The amount is an expression evaluated against this context, so it can read engine state
        // such as flags or counters.
        float amount = CombatValueEvaluator.evaluate(action.amount(), ctx);

        switch (action.type()) {
            case USE_ATTACK -> useAttack(action, ctx, engine);
            case EXPLOSION -> explosion(action, ctx, engine, amount);
            // The telegraph radius comes from the placement's `maxDistance` in the same way as
            // `PLACE_HAZARD`, so both default to 3 blocks when it is unset.
            case TELEGRAPH -> engine.addTelegraph(
                    PlacementResolver.resolve(action.placement(), ctx, primary),
                    blastRadius(action.placement()), action.durationTicks(), action.stringArg());
            case SUMMON -> summon(action, ctx, engine);
            case TELEPORT -> teleport(action, ctx);
            case MOVE_TO -> moveTo(action, ctx);
            // HEAL uses the evaluated amount as is, without the enrage multiplier.
            case HEAL -> npc.healLuna(amount);
            case BUFF_SELF -> {
                NpcCombatController.applyAttackEffects(level, npc, npc, action.effects());
                engine.markStatusApplied();
            }
            case APPLY_STATUS -> {
                for (LivingEntity t : entityTargets) {
                    NpcCombatController.applyAttackEffects(level, npc, t, action.effects());
                }
            }
            case CLEANSE -> {
                for (LivingEntity t : entityTargets) cleanse(t);
            }
            case SHIELD -> engine.grantShield(amount, action.durationTicks());
            case INVULN -> engine.grantInvuln(action.durationTicks());
            // GUARD reads the amount as a percentage, for example 40 becomes 0.4 before it reaches
            // the engine.
            case GUARD -> engine.grantGuard(amount / 100f, action.durationTicks());
            case UNTARGETABLE -> engine.grantUntargetable(action.durationTicks());
            // The string argument is mapped to one of three medium keys, and the amount is rounded
            // to an int, for example 2.6 gives 3.
            case SWITCH_NAV_MODE -> npc.overrideNavMode(
                    navMedium(action.stringArg()), action.durationTicks(), Math.round(amount), action.flag());
            case KNOCKBACK -> shove(npc, entityTargets, amount, true);
            case PULL -> shove(npc, entityTargets, amount, false);
            // Only the first resolved target takes aggro; an empty list passes null to the engine.
            case SWITCH_AGGRO -> engine.switchAggro(entityTargets.isEmpty() ? null : entityTargets.get(0));
            // A nonzero amount is stored as the flag value; otherwise the boolean flag gives 1 or
            // 0, for example amount 0 with flag true stores 1.
            case SET_FLAG -> engine.setFlag(action.stringArg(), amount != 0f ? amount : (action.flag() ? 1f : 0f));
            case CLEAR_FLAG -> engine.clearFlag(action.stringArg());
            // A zero amount counts as a step of 1.
            case INC_COUNTER -> engine.incCounter(action.stringArg(), amount != 0f ? amount : 1f);
            case START_TIMER -> engine.startTimer(action.stringArg(), action.durationTicks());
            // A non-positive amount is replaced by 2 before the enrage is started.
            case ENRAGE -> engine.enrage(amount <= 0f ? 2f : amount, action.durationTicks());
            case BOSS_BAR -> npc.setBossBarText(action.stringArg());
            case PARTICLE -> particleBurst(level, PlacementResolver.resolve(action.placement(), ctx, primary), action.stringArg());
            case SOUND -> playSound(level, npc, action.stringArg());
            // The hazard radius uses the same `blastRadius` default as TELEGRAPH and EXPLOSION.
            case PLACE_HAZARD -> engine.addHazard(
                    PlacementResolver.resolve(action.placement(), ctx, primary),
                    blastRadius(action.placement()), action.durationTicks(), amount, action.effects());
            case TAUNT -> {
                for (LivingEntity t : entityTargets) {
                    // Only `Mob` targets can be retargeted; players and other living entities in
                    // the list are left unchanged.
                    if (t instanceof Mob mob) {
                        mob.setTarget(npc);
                    }
                }
            }
            case RUN_COMMAND -> runCommand(level, npc, action.stringArg());
            // The primary target is passed as is and may be null.
            case CUSTOM_EVENT -> LunaNpcEvents.fireCombatEvent(npc, action.stringArg(), primary);
            case END_COMBAT -> engine.endCombat();
        }
    }

    /** Fires the attack named by the action's string argument. */
    private static void useAttack(NpcCombatAction action, CombatContext ctx, AdvancedCombatEngine engine) {
        // The attack is looked up by name in the NPC's own advanced combat settings.
        NpcCombatAttack attack = ctx.npc.combatSettings().advanced().attackByName(action.stringArg());
        if (attack == null) {
            return; // named attack no longer exists
        }
        List<LivingEntity> targets = engine.resolveTargets(action.target(), ctx.primaryTarget);
        // The enrage multiplier scales the damage of every attack kind; BEAM receives it unapplied
        // and multiplies inside `beam`.
        float damageMultiplier = engine.enrageDamageMultiplier();
        NpcEntity npc = ctx.npc;

        switch (attack.kind()) {
            case MELEE -> {
                // Reach is at least one block, so a range of 0 still hits targets within 1 block.
                double reach = Math.max(1.0, attack.range());
                for (LivingEntity t : targets) {
                    // The NPC is skipped even if the target selector included it, and reach is
                    // measured as distance between entity positions.
                    if (t != npc && npc.distanceTo(t) <= reach) {
                        dealDirect(ctx, npc, t, attack.damage() * damageMultiplier, attack.effects());
                    }
                }
                // The swing animation plays whether or not any target was in reach.
                npc.swing(InteractionHand.MAIN_HAND, npc.getMainHandItem().getAttackAnimation(), true);
            }
            case AOE -> {
                // Each resolved centre is damaged separately, so a hostile inside two overlapping
                // circles is passed to `dealDirect` once per centre.
                double radius = Math.max(1.0, attack.range());
                for (Vec3 centre : PlacementResolver.resolve(attack.placement(), ctx, ctx.primaryTarget)) {
                    damageAround(ctx, engine, centre, radius, attack.damage() * damageMultiplier, attack.effects());
                    ctx.level.sendParticles(ParticleTypes.EXPLOSION, centre.x, centre.y + 0.2, centre.z, 1, 0, 0, 0, 0);
                }
            }
            case BEAM -> {
                // Each target gets its own beam, so a hostile near several rays can be hit once
                // per ray.
                for (LivingEntity t : targets) {
                    beam(ctx, npc, t, attack, damageMultiplier);
                }
            }
            case PROJECTILE -> {
                for (LivingEntity t : targets) {
                    fireShots(ctx, attack, t, attack.damage() * damageMultiplier);
                }
            }
            case PATTERN -> {
                // Every resolved pattern point is one shot's aim, flown straight ahead.
                // Nominal = the first resolved target, falling back to the primary target.
                LivingEntity nominal = targets.isEmpty() ? ctx.primaryTarget : targets.get(0);
                for (Vec3 aim : PlacementResolver.resolve(attack.placement(), ctx, nominal)) {
                    // When there is no nominal target, `fireStraight` returns and no shots are
                    // fired.
                    fireStraight(ctx, attack, aim, nominal, attack.damage() * damageMultiplier);
                }
            }
        }
    }

    /** PROJECTILE — one aimed volley: {@code projectileCount} shots with {@code spreadDegrees} of spread, each as a Luna NPC projectile or arrow with the attack's homing/curve/speed. */
    private static void fireShots(CombatContext ctx, NpcCombatAttack attack, LivingEntity target, float dmg) {
        // At least one shot is fired, and speed is converted from blocks per second to blocks per
        // tick, for example 30 becomes 1.5.
        int count = Math.max(1, attack.projectileCount());
        double speedBpt = attack.speedBps() / 20.0;
        ItemStack visual = NpcEquipment.resolve(attack.projectileItemId());
        // An empty or arrow item produces an arrow entity; any other item is flown as an item
        // projectile showing that item.
        boolean arrow = visual.isEmpty() || visual.getItem() instanceof ArrowItem;

        for (int i = 0; i < count; i++) {
            // One projectile per shot, each tracking the target on its own.
            Projectile projectile = makeProjectile(ctx, attack, target, visual, arrow, speedBpt, dmg,
                    attack.homing(), attack.curve());
            // A failed creation ends the whole volley, not just that shot.
            if (projectile == null) {
                return; // nothing could be created to fire
            }
            // Each shot starts at the NPC's x/z just below eye height, and the aim below is
            // measured from this position, so `setPos` must come first.
            projectile.setPos(ctx.npc.getX(), ctx.npc.getEyeY() - 0.1, ctx.npc.getZ());
            Vec3 aim = target.getBoundingBox().getCenter().subtract(projectile.position());
            // `shoot` rescales the direction to the given speed, so only the direction of `aim`
            // matters; the spread is applied to each shot separately.
            projectile.shoot(aim.x, aim.y, aim.z, (float) speedBpt, attack.spreadDegrees());
            ctx.level.addFreshEntity(projectile);
        }
    }

    /** PATTERN — one projectile per resolved point, flown straight (no homing, no curve) from the NPC's eyes toward {@code aim}. Rides the shared {@link #makeProjectile} factory like {@link #fireShots}. */
    private static void fireStraight(CombatContext ctx, NpcCombatAttack attack, Vec3 aim, LivingEntity target, float dmg) {
        if (target == null) {
            return; // no nominal target
        }
        ItemStack visual = NpcEquipment.resolve(attack.projectileItemId());
        boolean arrow = visual.isEmpty() || visual.getItem() instanceof ArrowItem;
        double speedBpt = attack.speedBps() / 20.0;
        Projectile projectile = makeProjectile(ctx, attack, target, visual, arrow, speedBpt, dmg,
                false, false);
        if (projectile == null) {
            return;
        }
        projectile.setPos(ctx.npc.getX(), ctx.npc.getEyeY() - 0.1, ctx.npc.getZ());
        // The heading goes toward the pattern point rather than the target, so points away from
        // the target yield shots that miss it.
        Vec3 toward = aim.subtract(projectile.position());
        projectile.shoot(toward.x, toward.y, toward.z, (float) speedBpt, attack.spreadDegrees());
        ctx.level.addFreshEntity(projectile);
    }

    /** One Luna projectile entity, configured and ready to {@code addFreshEntity} — shared by {@link #fireShots} and {@link #fireStraight}. */
    private static Projectile makeProjectile(CombatContext ctx, NpcCombatAttack attack, LivingEntity target,
                                             ItemStack visual, boolean arrow, double speedBpt, float dmg,
                                             boolean homing, boolean curve) {
        Projectile projectile;
        if (arrow) {
            NpcArrowEntity a = LunaNpcEntities.ARROW.create(ctx.level, EntitySpawnReason.TRIGGERED);
            if (a == null) {
                return null;
            }
            // Damage, the homing and curve switches, the curve distance limit, target, visual item
            // and per-tick speed are all fixed on the projectile before it is spawned.
            a.configure(dmg, homing, curve, CURVE_MAX_DISTANCE, 0, target, visual, speedBpt);
            a.setAdvancedEffects(attack.effects());
            // The NPC is made owner of the projectile.
            a.setOwner(ctx.npc);
            projectile = a;
        } else {
            NpcProjectileEntity p = LunaNpcEntities.PROJECTILE.create(ctx.level, EntitySpawnReason.TRIGGERED);
            if (p == null) {
                return null;
            }
            p.setItem(visual);
            p.configure(dmg, homing, curve, CURVE_MAX_DISTANCE, 0, target, speedBpt);
            p.setAdvancedEffects(attack.effects());
            p.setOwner(ctx.npc);
            projectile = p;
        }
        return projectile;
    }

    /** BEAM — instant: every hostile within {@code range} of the eyes-to-target ray is hit once, trace particles shown, no flight phase. */
    private static void beam(CombatContext ctx, NpcEntity npc, LivingEntity aim, NpcCombatAttack attack, float dmg) {
        // The ray starts at the NPC's eye height and ends at the centre of the aimed target's box.
        Vec3 origin = new Vec3(npc.getX(), npc.getEyeY(), npc.getZ());
        Vec3 toAim = aim.getBoundingBox().getCenter().subtract(origin);
        double length = toAim.length();
        // A target practically at the eyes gives no usable direction, and dividing by a near-zero
        // length would blow up the axis, so nothing happens.
        if (length < 0.01) {
            return;
        }
        Vec3 axis = toAim.scale(1.0 / length);
        // Beam half-width is at least 0.75 blocks.
        double radius = Math.max(0.75, attack.range());
        // Every hostile the engine reports is tested, not just the aimed target, so bystanders on
        // the line are hit too.
        for (LivingEntity t : ctx.engine.hostiles()) {
            Vec3 rel = t.getBoundingBox().getCenter().subtract(origin);
            // `along` projects the hostile onto the ray, and the perpendicular offset from that
            // point decides the hit. For example, origin (0,0,0), aim (10,0,0) and hostile at
            // (4,1,0) give along 4 and dist 1, a hit when the radius is at least 1.
            double along = rel.dot(axis);
            if (along < 0 || along > length) {
                continue; // behind the muzzle or past the aim point — the ray doesn't reach it
            }
            double dist = rel.subtract(axis.scale(along)).length();
            if (dist <= radius) {
                // Here `dmg` is the enrage multiplier, so the damage is the attack's base damage
                // times the multiplier.
                dealDirect(ctx, npc, t, attack.damage() * dmg, attack.effects());
            }
        }
        // About two particles per block with at least four steps; a 10-block beam gives 20 steps
        // and 21 particles, ends included.
        int steps = Math.max(4, (int) (length * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = origin.add(axis.scale(length * i / steps));
            ctx.level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    /** EXPLOSION action — a telegraph-free blast: flat damage, a radial shove that falls off with distance, and optional fire. */
    private static void explosion(NpcCombatAction action, CombatContext ctx,
                                   AdvancedCombatEngine engine, float amount) {
        double radius = blastRadius(action.placement());
        // Every hostile inside the radius takes this full amount; only the shove falls off with
        // distance.
        float maxDamage = amount * engine.enrageDamageMultiplier();
        for (Vec3 centre : PlacementResolver.resolve(action.placement(), ctx, ctx.primaryTarget)) {
            for (LivingEntity t : engine.hostiles()) {
                double distSq = t.position().distanceToSqr(centre);
                // Distances are compared squared to avoid a square root for hostiles that are out
                // of range.
                if (distSq > radius * radius) {
                    continue;
                }
                if (!dealDirect(ctx, ctx.npc, t, maxDamage, action.effects())) {
                    continue; // hit didn't land — no shove either
                }
                Vec3 push = t.position().subtract(centre);
                // Only the horizontal direction is kept; the vertical push is fixed at 0.4 below.
                Vec3 flat = new Vec3(push.x, 0, push.z).normalize();
                // Strength drops linearly from 1.2 at the centre to 0 at the edge, for example
                // radius 3 and distance 1.5 give (1 - 0.5) * 1.2 = 0.6.
                double strength = (1.0 - Math.sqrt(distSq) / radius) * 1.2;
                t.push(flat.x * strength, 0.4, flat.z * strength);
                // Velocity is flagged for sync so the client sees the server-side push.
                t.syncVelocity = true;
                if (action.flag()) {
                    // 60 ticks of fire is three seconds at 20 ticks per second.
                    t.igniteForTicks(60);
                }
            }
            ctx.level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
        }
        // A single explosion sound plays at the NPC, however many centres were resolved or hits
        // landed.
        playSound(ctx.level, ctx.npc, "minecraft:entity.generic.explode");
    }

    /** AOE helper — every hostile within {@code radius} of {@code centre} takes {@code dmg}, with {@code effects} riding along. */
    private static void damageAround(CombatContext ctx, AdvancedCombatEngine engine, Vec3 centre,
                                     double radius, float dmg, List<NpcAttackEffect> effects) {
        for (LivingEntity t : engine.hostiles()) {
            // The distance is measured to the hostile's feet position, not its bounding-box
            // centre.
            if (t.position().distanceToSqr(centre) <= radius * radius) {
                dealDirect(ctx, ctx.npc, t, dmg, effects);
            }
        }
    }

    /**
     * One hazard tick: every hostile inside takes {@code dmg} every {@link #HAZARD_DAMAGE_INTERVAL}
     * ticks, plus the hazard's secondary {@code effects}; flame particles are shown every tick.
     */
    static void applyHazardTick(AdvancedCombatEngine engine, List<Vec3> centres, double radius,
                                float dmg, List<NpcAttackEffect> effects) {
        ServerLevel level = engine.level();
        NpcEntity npc = engine.npc();
        // Damage only lands on ticks where the NPC's tick count is a multiple of 10, i.e. twice a
        // second; the ticks in between only draw particles, so the caller must call this every
        // tick to keep that cadence.
        boolean damageTick = npc.tickCount % HAZARD_DAMAGE_INTERVAL == 0;
        for (Vec3 centre : centres) {
            if (damageTick) {
                for (LivingEntity t : engine.hostiles()) {
                    if (t.position().distanceToSqr(centre) <= radius * radius
                            && t.hurtServer(level, NpcDamageSources.npcAttack(level, npc), dmg)) {
                        NpcCombatController.applyAttackEffects(level, npc, t, effects);
                    }
                }
            }
            // Three flame particles per centre are scattered over 40% of the radius on each
            // horizontal axis.
            level.sendParticles(ParticleTypes.FLAME, centre.x, centre.y + 0.1, centre.z,
                    3, radius * 0.4, 0.1, radius * 0.4, 0.01);
        }
    }

    /**
     * Ground markers: a particle ring at {@code radius} around each centre. Purely visual; unknown
     * particle ids fall back to flame.
     */
    static void spawnMarkerRing(ServerLevel level, List<Vec3> centres, double radius, String particleId) {
        ParticleOptions particle = particleOptions(particleId);
        // Sixteen points spaced 22.5 degrees apart form each ring.
        final int points = 16;
        for (Vec3 centre : centres) {
            for (int i = 0; i < points; i++) {
                double angle = i * Math.PI * 2 / points;
                level.sendParticles(particle,
                        centre.x + Math.cos(angle) * radius, centre.y + 0.1, centre.z + Math.sin(angle) * radius,
                        1, 0, 0, 0, 0);
            }
        }
    }

    // ------------------------------------------------------------------
    // Movement, summons, simple actions
    // ------------------------------------------------------------------

    private static void teleport(NpcCombatAction action, CombatContext ctx) {
        // Only the first resolved spot is used; any further spots are ignored.
        List<Vec3> spots = PlacementResolver.resolve(action.placement(), ctx, ctx.primaryTarget);
        if (!spots.isEmpty()) {
            Vec3 spot = spots.get(0);
            ctx.npc.teleport(spot.x, spot.y, spot.z);
        }
    }

    private static void moveTo(NpcCombatAction action, CombatContext ctx) {
        List<Vec3> spots = PlacementResolver.resolve(action.placement(), ctx, ctx.primaryTarget);
        if (!spots.isEmpty()) {
            // As with teleport, only the first resolved spot becomes the navigation goal.
            ctx.npc.navigation().moveTo(spots.get(0), true, true);
        }
    }

    private static void summon(NpcCombatAction action, CombatContext ctx, AdvancedCombatEngine engine) {
        for (Vec3 pos : PlacementResolver.resolve(action.placement(), ctx, ctx.primaryTarget)) {
            // One entity is spawned per resolved position; positions where spawning fails are
            // skipped without tracking.
            Entity spawned = summonOne(ctx.level, action.stringArg(), pos);
            if (spawned != null) {
                // The summoned entity is tracked by UUID on the engine, not by reference.
                engine.addSummon(spawned.getUUID());
                warnAboutSummon(ctx.npc, engine, action.stringArg(), spawned);
            }
        }
    }

    /** Once per summon id the engine allows, logs a warning when a summoned Luna NPC has persistence
     *  or respawn enabled, or when the summoned entity is not allied with its summoner. */
    private static void warnAboutSummon(NpcEntity boss, AdvancedCombatEngine engine, String id, Entity spawned) {
        // The engine decides whether this id still needs a warning, so repeated summons do not
        // flood the log.
        if (!engine.shouldWarnSummon(id)) {
            return;
        }
        List<String> concerns = new ArrayList<>();
        if (id.startsWith("luna:")) {
            try {
                // The text after the prefix must parse as a long; anything else is caught below
                // and the persistence checks are skipped.
                long lunaId = Long.parseLong(id.substring("luna:".length()));
                NpcDefinition def = LunaNpcApi.npcs(engine.level().getServer()).byLunaId(lunaId).orElse(null);
                if (def != null && def.spawn().placedPersistent()) {
                    concerns.add("persistence is on (its adds never despawn)");
                }
                if (def != null && def.spawn().respawnEnabled()) {
                    concerns.add("respawn is on (killed adds return)");
                }
            } catch (NumberFormatException ignored) {
                // malformed reference — nothing to examine
            }
        }
        // The alliance check covers any living summon, including plain entity types, and any
        // relation other than MATE counts.
        if (spawned instanceof LivingEntity living
                && NpcAllianceManager.get(engine.level().getServer()).classify(boss, living)
                        != NpcAlliance.Relation.MATE) {
            concerns.add("it is not allied with its summoner");
        }
        if (!concerns.isEmpty()) {
            // All concerns for this summon are joined into one warning line.
            LOGGER.warn("Advanced-combat NPC (lunaId {}) summons '{}' — {}.",
                    boss.lunaId(), id, String.join("; ", concerns));
        }
    }

    /** The summon factory — {@code luna:<id>} spawns a live Luna NPC, anything else is a plain
     *  entity id spawned with {@link EntitySpawnReason#MOB_SUMMONED}. */
    private static Entity summonOne(ServerLevel level, String id, Vec3 pos) {
        // `containing` floors each coordinate to the block that holds the point.
        BlockPos blockPos = BlockPos.containing(pos);
        if (id.startsWith("luna:")) {
            try {
                long lunaId = Long.parseLong(id.substring("luna:".length()));
                NpcDefinition def = LunaNpcApi.npcs(level.getServer()).byLunaId(lunaId).orElse(null);
                if (def == null) {
                    return null;
                }
                // Only a result that is an `NpcEntity` counts as a summon; any other result is
                // returned as null.
                return LunaNpcApi.spawn(level, def, blockPos) instanceof NpcEntity spawned ? spawned : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // `tryParse` returns null for a malformed id, which ends the summon quietly.
        Identifier entityType = Identifier.tryParse(id);
        if (entityType == null) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityType).orElse(null);
        if (type == null) {
            return null;
        }
        // The entity spawns at the block position, then `snapTo` moves it to the exact resolved
        // point while keeping its rotation.
        Entity spawned = type.spawn(level, blockPos, EntitySpawnReason.MOB_SUMMONED);
        if (spawned != null) {
            spawned.snapTo(pos.x, pos.y, pos.z, spawned.getYRot(), spawned.getXRot());
        }
        return spawned;
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    /** Direct typed damage from the Luna NPC plus the attack's secondary status {@code effects}. Returns false when {@code hurtServer} reports the hit didn't land — no effects then. */
    private static boolean dealDirect(CombatContext ctx, NpcEntity npc, LivingEntity target, float amount,
                                      List<NpcAttackEffect> effects) {
        // The damage is typed as an attack by this NPC.
        DamageSource source = NpcDamageSources.npcAttack(ctx.level, npc);
        if (!target.hurtServer(ctx.level, source, amount)) {
            return false;
        }
        NpcCombatController.applyAttackEffects(ctx.level, npc, target, effects);
        // This notification follows only a landed hit, after the effects have been applied.
        npc.onCombatDamageDealt(target);
        return true;
    }

    /** Radial knockback / pull away from (push) or toward (pull) the NPC. */
    private static void shove(NpcEntity npc, List<LivingEntity> targets, float strength, boolean push) {
        for (LivingEntity t : targets) {
            // The NPC is never shoved by its own knockback or pull.
            if (t == npc) {
                continue;
            }
            Vec3 direction = push
                    ? t.position().subtract(npc.position())
                    : npc.position().subtract(t.position());
            // Movement is horizontal with half the amount as speed plus a fixed 0.3 lift, for
            // example amount 2 gives 1.0 horizontally.
            Vec3 flat = new Vec3(direction.x, 0, direction.z).normalize();
            t.push(flat.x * strength * 0.5, 0.3, flat.z * strength * 0.5);
            // Server-side pushes are not pushed to the client automatically.
            t.syncVelocity = true;
        }
    }

    /** Strips every harmful effect from the target. */
    private static void cleanse(LivingEntity target) {
        // Harmful effects are collected first and removed afterwards, because removing them while
        // iterating the live active-effects collection would change it mid-loop.
        List<Holder<MobEffect>> harmful = new ArrayList<>();
        for (MobEffectInstance instance : target.getActiveEffects()) {
            if (instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                harmful.add(instance.getEffect());
            }
        }
        for (Holder<MobEffect> effect : harmful) {
            target.removeEffect(effect);
        }
    }

    /** Spawns a small particle burst at every resolved point. */
    private static void particleBurst(ServerLevel level, List<Vec3> points, String arg) {
        ParticleOptions particle = particleOptions(arg);
        for (Vec3 p : points) {
            // Eight particles per point, spread 0.3 blocks on each axis, slightly above the point.
            level.sendParticles(particle, p.x, p.y + 0.2, p.z, 8, 0.3, 0.3, 0.3, 0.02);
        }
    }

    private static void playSound(ServerLevel level, NpcEntity npc, String soundId) {
        // A malformed id or an id not in the sound registry plays nothing.
        Identifier id = Identifier.tryParse(soundId);
        if (id == null) {
            return;
        }
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
        if (sound != null) {
            // A null player sends the sound to all nearby players, at normal volume and pitch
            // under the hostile category.
            level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), sound, SoundSource.HOSTILE, 1.0f, 1.0f);
        }
    }

    private static void runCommand(ServerLevel level, NpcEntity npc, String command) {
        // Blank commands are ignored before any command source is built.
        if (command.isBlank()) {
            return;
        }
        MinecraftServer server = level.getServer();
        // The command runs as the NPC at its position and level, with gamemaster permission and no
        // chat feedback.
        CommandSourceStack source = server.createCommandSourceStack()
                .withEntity(npc)
                .withPosition(npc.position())
                .withPermission(LevelBasedPermissionSet.GAMEMASTER)
                .withSuppressedOutput()
                .withLevel(level);
        // `performPrefixedCommand` accepts the command with or without a leading slash.
        server.getCommands().performPrefixedCommand(source, command);
    }

    /** Resolves a particle reference, defaulting to {@code minecraft:flame} when missing/unknown. */
    private static ParticleOptions particleOptions(String arg) {
        Identifier id = Identifier.tryParse(arg);
        // Only registered particle types that are themselves `ParticleOptions` can be used; types
        // that need extra parameters fall back to flame, as do unknown ids.
        if (id != null && BuiltInRegistries.PARTICLE_TYPE.getOptional(id).orElse(null) instanceof ParticleOptions options) {
            return options;
        }
        return ParticleTypes.FLAME;
    }

    /** Maps a {@code SWITCH_NAV_MODE} reference to a concrete medium key. */
    private static String navMedium(String arg) {
        // For example "fly" maps to "air", and any unlisted value such as "lava" maps to "ground".
        return switch (arg) {
            case "water" -> "water";
            case "air", "fly" -> "air";
            default -> "ground";
        };
    }

    /** Explicit blast radius from the placement's {@code maxDistance}, defaulting to {@link #DEFAULT_BLAST_RADIUS}. */
    private static double blastRadius(NpcCombatPlacement placement) {
        // An unset `maxDistance` of 0 gives 3.0 blocks, while a configured 5 gives 5.
        float configured = placement.maxDistance();
        return configured > 0 ? configured : DEFAULT_BLAST_RADIUS;
    }
}
