/*
 * Runs a configurable NPC on top of the vanilla mannequin entity. A definition is stamped onto it,
 * twelve synced values carry its model shape and aggression flag to clients, and a separate double
 * health pool is mirrored into vanilla health. Each server tick first does a one-time definition
 * re-sync, target acquisition, cooldowns and the dialog hold. It then runs the combat, farm,
 * patrol and bodyguard controllers, wander, chunk loading, navigation, idle look, hover/depth
 * steering and traits, all before vanilla's tick. Despawn checks, regen, the health mirror,
 * ambient sound and boss-bar range follow it. Settings, job state, weapon identities and model
 * values round-trip through save data, with fallbacks for missing keys.
 */
package net.syredor.luna_npc.entity;

import com.mojang.serialization.Codec;

import java.util.List;

import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcHeightPreference;
import net.syredor.luna_npc.api.NpcInstance;
import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcRegenCondition;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.chunk.NpcChunkLoader;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.job.NpcBodyguardController;
import net.syredor.luna_npc.job.NpcFarmController;
import net.syredor.luna_npc.job.NpcPatrolController;
import net.syredor.luna_npc.pathfinding.IdleLookController;
import net.syredor.luna_npc.pathfinding.NpcNavigation;
import net.syredor.luna_npc.pathfinding.WanderController;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Every controller field below receives this entity in its constructor, so the model and its
 * controllers are created together and live exactly as long as each other.
 */
public class NpcEntity extends Mannequin implements NpcInstance {
    /**
     * The eleven values from model type through custom eye height are the ones watched in
     * onSyncedDataUpdated. A change to any of them refreshes the collider on each side that
     * receives it, so server and client agree on the hitbox.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_TYPE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_HEAD_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BODY_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LEFT_ARM_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIGHT_ARM_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LEFT_LEG_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIGHT_LEG_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Custom size values default to 0. getDefaultDimensions uses them only for custom-category
     * models whose custom height is above 0; every other model derives its size from the part
     * scales.
     */
    private static final EntityDataAccessor<Float> DATA_CUSTOM_WIDTH =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_HEIGHT =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_EYE_HEIGHT =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    // synced so the client knows whether the NPC currently has a combat target
    private static final EntityDataAccessor<Boolean> DATA_AGGRESSIVE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Reads the synced flag that tick() overwrites on every server tick with whether
     * combatTarget() is non-null, so client-side code can tell without reaching the combat
     * controller.
     */
    public boolean isCombatAggressive() {
        return entityData.get(DATA_AGGRESSIVE);
    }

    // Pixel → world-block conversion factor.
    private static final float PIXELS_PER_BLOCK = 16f;
    // Player model part sizes in pixels at scale 1, used by getDefaultDimensions to grow the
    // hitbox by the scaled parts' extra pixels.
    private static final float HEAD_PIXELS = 8f;
    /**
     * Half widths are used because the collider is symmetric: a head scale of 1.5 adds 4 × 0.5 = 2
     * pixels on each side before the width is doubled.
     */
    private static final float HEAD_HALF_WIDTH_PIXELS = 4f;
    private static final float BODY_HALF_WIDTH_PIXELS = 4f;
    // Outer arm overhang in pixels.
    private static final float ARM_OUTER_PIXELS = 3f;
    // Minimum hitbox size — keeps even tiny NPCs interactable.
    private static final float MIN_HEIGHT = 0.2f;

    /**
     * -1 marks an instance with no definition id; the death hook, respawn scheduling, wipe and the
     * tick re-sync all skip when it is negative.
     */
    private long lunaId = -1L;
    /**
     * Sound fields hold registry id strings resolved on use; a blank ambient id turns ambient
     * sounds off in tickAmbientSound.
     */
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    private String ambientSoundId = "";
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    /**
     * Multiplied by 20 for the base delay in ticks before the random jitter in
     * nextAmbientDelayTicks.
     */
    private int ambientIntervalSeconds = 30;
    // Own health pool; the vanilla health is only a mirror of it for death/animation/HUD.
    private double lunaHealth = 20;
    /**
     * Both pools start at 20 and are replaced by applyHealth; healing, regen and the boss bar all
     * cap or divide by the maximum.
     */
    private double lunaMaxHealth = 20;
    // Temporary navigation mode override; not persisted.
    private String navModeOverride;
    /**
     * Counted down once per server tick in tick(); reaching 0 clears the override and restores
     * gravity from the configured movement type. overrideNavMode raises it to at least 1, so an
     * override always survives until the next tick.
     */
    private int navModeOverrideTicks;
    /**
     * While an override is active, this single height stands in for both the flight height and the
     * water depth.
     */
    private int navModeOverrideHeight = 3;
    private boolean navModeOverrideFixed;
    // -1 = needs a (re)roll; otherwise counting down to the next ambient sound.
    private int ambientSoundCooldown = -1;
    /**
     * Each settings record is swapped whole by applyDefinition or restored from save data; none of
     * them is edited in place here.
     */
    private NpcDropSettings dropSettings = NpcDropSettings.defaults();
    private NpcBossBarSettings bossBarSettings = NpcBossBarSettings.defaults();
    private NpcMovementSettings movementSettings = NpcMovementSettings.defaults();
    private NpcTraitsSettings traitsSettings = NpcTraitsSettings.defaults();
    private NpcCombatSettings combatSettings = NpcCombatSettings.defaults();
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    // Sub-type rolled (weighted) at spawn; -1 = jobless / not yet rolled. Persisted.
    private int rolledJobSubType = -1;
    // Set when the job is switched off for good; blocks any re-roll. Persisted.
    private boolean jobSuppressed;
    // Interaction cooldowns in ticks: interactionBlockAllTicks blocks everyone,
    // interactionBlockByPlayer only the player who attacked.
    private int interactionBlockAllTicks;
    /**
     * Keyed by the attacking player's UUID; values are remaining ticks. tickInteractionBlock drops
     * an entry once it would reach zero, so a present entry always means the player is still
     * blocked.
     */
    private final java.util.Map<java.util.UUID, Integer> interactionBlockByPlayer = new java.util.HashMap<>();
    // A mid-job model is held still while it's being talked to (chat / trade / dialog).
    // Counts down; see holdForInteraction. Not persisted.
    private static final int INTERACTION_HOLD_TICKS = 100;
    /**
     * Squared distance, so the hold reaches 6 blocks (6 × 6 = 36) without a square root per check.
     */
    private static final double DIALOG_HOLD_RANGE_SQ = 36;
    /**
     * Set back to INTERACTION_HOLD_TICKS (5 seconds) by every holdForInteraction call and
     * decremented once per server tick.
     */
    private int interactionHoldTicks;
    // Players currently in an open NPC dialog with this model — held for the whole dialog,
    // not just the open tick. Not persisted.
    private final java.util.Set<java.util.UUID> dialogPlayers = new java.util.HashSet<>();
    // Alliance memberships used for hostility checks.
    private List<String> allianceIds = List.of("creatures");
    // Home position: set at spawn, anchors the home area and the respawn point.
    private BlockPos spawnOrigin;
    // Taken from the equipment on every applyDefinition; also persisted.
    private boolean gearAffectsStats;
    // Whether the model came from a natural spawn; selects the persistence flag and enables the home area.
    private boolean naturallySpawned;
    /**
     * Grows by DESPAWN_CHECK_INTERVAL at each despawn check while the nearest player is between 32
     * and 128 blocks away; reset when a player comes within 32 blocks or the model is persistent.
     */
    private int noNearbyPlayerTicks;
    // Server ticks since the last damage taken; drives the no_damage_seconds regen condition.
    private int ticksSinceHurt;
    // Damage left after armor and magic absorption in the latest vanilla damage pass.
    private float lastAbsorbedDamage;
    // Per-rule regen tick counters, parallel to regen.conditions().
    private int[] regenRuleTicks = new int[0];
    // Weapon identities kept for building the held stack on demand.
    private String rangedWeaponId = "";
    private List<NpcItemEnchant> rangedWeaponEnchants = List.of();
    private String mainHandId = "";
    private List<NpcItemEnchant> mainHandEnchants = List.of();
    // Which range the model currently attacks at; the main-hand slot follows it.
    private NpcAttackRange shownRange;

    private final NpcNavigation navigation = new NpcNavigation(this);
    private final WanderController wanderController = new WanderController(this);
    private final IdleLookController idleLookController = new IdleLookController(this);
    private final NpcCombatController combatController = new NpcCombatController(this);
    private final NpcFarmController farmController = new NpcFarmController(this);
    private final NpcPatrolController patrolController = new NpcPatrolController(this);
    private final NpcBodyguardController bodyguardController = new NpcBodyguardController(this);
    private final NpcChunkLoader chunkLoader = new NpcChunkLoader(this);
    // null while the boss bar is disabled.
    private net.minecraft.server.level.ServerBossEvent bossEvent;
    // Set once the definition re-sync has run for this loaded instance.
    private boolean definitionSynced;
    /**
     * Lower bound for the radius leash in blocks, so a small or zero wander radius still leaves a
     * 16-block home area.
     */
    private static final int MIN_HOME_LEASH = 16;
    /**
     * Knockback settings with an absolute value below this count as zero: knockback() returns
     * early and hurtServer does not pause navigation.
     */
    private static final float KNOCKBACK_DEADZONE = 0.001F;
    /**
     * The bounding box is grown by 24 blocks in every direction when searching for mobs to aggro.
     */
    private static final double FACTION_AGGRO_RANGE = 24.0;
    private static final int DESPAWN_CHECK_INTERVAL = 20;
    /**
     * 16384 is 128 squared and 1024 is 32 squared, so the hard limit is 128 blocks and the
     * casual-despawn zone starts at 32 blocks.
     */
    private static final double HARD_DESPAWN_DISTANCE_SQUARED = 16384.0;
    private static final double CASUAL_DESPAWN_DISTANCE_SQUARED = 1024.0;
    /**
     * 600 ticks is 30 seconds; after that, each despawn check has a 1-in-40 chance to discard the
     * model. Example: with the nearest player at 50 blocks, the counter first exceeds 600 at the
     * 31st check (620), after which each check rolls.
     */
    private static final int CASUAL_DESPAWN_DELAY_TICKS = 600;
    private static final int CASUAL_DESPAWN_ROLL = 40;

    public NpcEntity(EntityType<NpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults match the fallbacks used in readAdditionalSaveData, so a save without
        // model keys loads the same look as a fresh entity.
        builder.define(DATA_MODEL_TYPE, "player");
        builder.define(DATA_MODEL_ID, "steve");
        builder.define(DATA_HEAD_SCALE, 1.0F);
        builder.define(DATA_BODY_SCALE, 1.0F);
        builder.define(DATA_LEFT_ARM_SCALE, 1.0F);
        builder.define(DATA_RIGHT_ARM_SCALE, 1.0F);
        builder.define(DATA_LEFT_LEG_SCALE, 1.0F);
        builder.define(DATA_RIGHT_LEG_SCALE, 1.0F);
        builder.define(DATA_CUSTOM_WIDTH, 0.0F);
        builder.define(DATA_CUSTOM_HEIGHT, 0.0F);
        builder.define(DATA_CUSTOM_EYE_HEIGHT, 0.0F);
        builder.define(DATA_AGGRESSIVE, false);
    }

    @Override
    public long lunaId() {
        return lunaId;
    }

    public NpcNavigation navigation() {
        return navigation;
    }

    public NpcMovementSettings movementSettings() {
        return movementSettings;
    }

    public NpcTraitsSettings traitsSettings() {
        return traitsSettings;
    }

    public NpcCombatSettings combatSettings() {
        return combatSettings;
    }

    public NpcSpawnSettings spawnSettings() {
        return spawnSettings;
    }

    public NpcJobSettings jobSettings() {
        return jobSettings;
    }

    @Override
    public int rolledJobSubType() {
        // Masks the stored roll while suppressed, because rollJobSubType sets the suppression flag
        // without clearing an earlier roll.
        return jobSuppressed ? -1 : rolledJobSubType;
    }

    @Override
    public boolean jobSuppressed() {
        return jobSuppressed;
    }

    /**
     * Whether this model can currently perform its job. DIALOG needs a start node, BODYGUARD
     * is always ready, every other type needs a rolled sub-type.
     */
    public boolean jobActive() {
        if (jobSuppressed || jobSettings.jobType() == NpcJobType.NONE) return false;
        if (jobSettings.jobType() == NpcJobType.DIALOG) return jobSettings.dialog().hasStart();
        if (jobSettings.jobType() == NpcJobType.BODYGUARD) return true;
        // For trading, quests, farming, patrol and any other type, a roll of -1 means the job has
        // no sub-type and stays inactive.
        return rolledJobSubType >= 0;
    }

    /**
     * Rolls the weighted sub-type for this spawn. A manual-only job type on a natural spawn
     * suppresses the job instead.
     */
    public void rollJobSubType(net.minecraft.util.RandomSource random,
                               net.minecraft.world.entity.EntitySpawnReason reason) {
        if (jobSettings.jobType() == NpcJobType.NONE) return;
        // Farming and patrol on a natural spawn are suppressed for good instead of rolled; a
        // suppressed job is never re-rolled by applyDefinition either.
        if (reason == net.minecraft.world.entity.EntitySpawnReason.NATURAL && isManualSpawnOnlyJob(jobSettings.jobType())) {
            jobSuppressed = true;
            return;
        }
        // Overwrites any earlier roll, including one made by applyDefinition during spawn; the
        // index is chosen from the live weights by rollSubTypeIndex.
        rolledJobSubType = NpcJobSettings.rollSubTypeIndex(jobSettings.liveSubTypeWeights(), random);
    }

    /** Job types that never activate on a natural spawn. */
    private static boolean isManualSpawnOnlyJob(NpcJobType type) {
        return type == NpcJobType.FARMING || type == NpcJobType.PATROL;
    }

    public void setSpawnOrigin(BlockPos origin) {
        this.spawnOrigin = origin;
    }

    public BlockPos spawnOrigin() {
        return spawnOrigin;
    }

    public boolean leaveAreaAllowed() {
        return spawnSettings.leaveArea();
    }

    public boolean leaveAreaInCombatAllowed() {
        return spawnSettings.leaveAreaInCombat();
    }

    /** Whether {@code pos} is inside this model's home area (see {@link #homeZone}). */
    public boolean isInHomeArea(BlockPos pos) {
        // Placed models, models without an origin and client-side calls have no home area, so
        // every position counts as inside.
        if (!naturallySpawned || spawnOrigin == null || !(level() instanceof ServerLevel sl)) return true;
        var zone = homeZone(sl.getServer());
        // When a declared zone holds the origin, zone membership in this dimension decides, and
        // the radius leash is not used.
        if (zone != null) return zone.contains(level().dimension().identifier().toString(), pos);
        // Horizontal leash only; Y is ignored. Example: wander radius 10 is raised to 16; a
        // position 12 east and 10 south gives 144 + 100 = 244 ≤ 256, so it is inside.
        int radius = Math.max(MIN_HOME_LEASH, movementSettings.wander().radius());
        double dx = pos.getX() - spawnOrigin.getX(), dz = pos.getZ() - spawnOrigin.getZ();
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /**
     * The first declared spawn zone (in zoneSpawns order) that contains the spawn origin.
     * Null = no declared zone here: the radius leash around the spawn origin applies.
     */
    private net.syredor.luna_npc.api.NpcZone homeZone(net.minecraft.server.MinecraftServer server) {
        if (spawnSettings.zoneSpawns().isEmpty()) return null;
        var zones = net.syredor.luna_npc.zone.ZoneManager.get(server);
        String dim = level().dimension().identifier().toString();
        for (var zs : spawnSettings.zoneSpawns()) {
            var zone = zones.byId(zs.zoneId());
            // A zone id that no longer resolves is skipped, and a zone that exists but does not
            // contain the origin in the current dimension is passed over as well.
            if (zone != null && zone.contains(dim, spawnOrigin)) return zone;
        }
        return null;
    }

    public net.minecraft.world.phys.Vec3 homeAnchor() {
        // Falls back to the current block when no origin is set, so callers always get a point.
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(spawnOrigin != null ? spawnOrigin : blockPosition());
    }

    public NpcCombatController combatController() {
        return combatController;
    }

    public NpcFarmController farmController() {
        return farmController;
    }

    public NpcPatrolController patrolController() {
        return patrolController;
    }

    public NpcBodyguardController bodyguardController() {
        return bodyguardController;
    }

    public NpcChunkLoader chunkLoader() {
        return chunkLoader;
    }

    /**
     * Whether a currently working job owns the model's movement, so the generic wander and
     * idle-look layers must stand down.
     */
    public boolean jobOwnsMovement() {
        // True if any of the three job controllers reports working; the wander and idle-look
        // layers read this to yield.
        return farmController.isWorking()
                || patrolController.isWorking()
                || bodyguardController.isWorking();
    }

    @Override
    public String patrolRouteId() {
        return patrolController.routeId();
    }

    @Override
    public int patrolPointIndex() {
        return patrolController.pointIndex();
    }

    @Override
    public void setPatrolPointIndex(int pointIndex) {
        patrolController.setPointIndex(pointIndex);
    }

    @Override
    public java.util.UUID bodyguardHirer() {
        return bodyguardController.hirer();
    }

    @Override
    public void hireBodyguard(java.util.UUID playerId, String playerName, int seconds) {
        // Only a BODYGUARD job type with a non-null player is hired; jobActive is not consulted
        // here, so a suppressed bodyguard job can still be hired through this path.
        if (jobSettings.jobType() != NpcJobType.BODYGUARD || playerId == null) return;
        bodyguardController.hire(playerId, playerName, seconds);
    }

    @Override
    public void releaseBodyguard() {
        // Release through the API always reports DISMISSED as the reason.
        bodyguardController.release(net.syredor.luna_npc.api.NpcBodyguardRelease.DISMISSED);
    }

    @Override
    public net.syredor.luna_npc.api.NpcBodyguardMode bodyguardMode() {
        return bodyguardController.mode();
    }

    @Override
    public void setBodyguardMode(net.syredor.luna_npc.api.NpcBodyguardMode mode) {
        // A null mode is ignored rather than passed on.
        if (mode != null) bodyguardController.order(mode);
    }

    @Override
    public net.minecraft.world.entity.LivingEntity bodyguardProtectee() {
        return bodyguardController.protectee();
    }

    @Override
    public long bodyguardRemainingSeconds() {
        return bodyguardController.remainingHireSeconds();
    }

    @Override
    public List<net.minecraft.world.item.ItemStack> farmedItems() {
        return farmController.bufferSnapshot();
    }

    /** Switches the job off for good; see {@link #jobSuppressed}. */
    public void suppressJob() {
        jobSuppressed = true;
        rolledJobSubType = -1;
    }

    @Override
    public List<String> allianceIds() {
        return allianceIds;
    }

    /**
     * Refuses, returning false, only when both melee and ranged are disabled; otherwise it engages
     * the target without any alliance check.
     */
    public boolean forceAttack(net.minecraft.world.entity.LivingEntity target) {
        if (!combatSettings().melee().enabled() && !combatSettings().ranged().enabled()) {
            return false;
        }
        combatController.engage(target);
        return true;
    }

    @Override
    public net.minecraft.world.entity.LivingEntity combatTarget() {
        return combatController.target();
    }

    public void setRelationHostile(net.minecraft.world.entity.LivingEntity player, boolean hostile) {
        // Clearing hostility only disengages when the given entity is the current target; fighting
        // another target is left alone.
        if (hostile) forceAttack(player);
        else if (combatController.target() == player) combatController.disengage();
    }

    public void moveToAnchor(net.minecraft.core.BlockPos anchor, int radius) {
        if (anchor == null) return;
        net.minecraft.world.phys.Vec3 target = net.minecraft.world.phys.Vec3.atBottomCenterOf(anchor);
        // A radius of 0 or less always starts pathing. Otherwise the check uses full 3D distance,
        // so with radius 4 a model 3.5 blocks from the anchor stays put.
        if (radius > 0 && position().distanceToSqr(target) <= (double) radius * radius) return;
        navigation.moveTo(target, false);
    }

    /** Instant reposition that keeps the current rotation. */
    @Override
    public void teleport(double x, double y, double z) {
        // Passing the current yaw and pitch to snapTo is what keeps the rotation.
        snapTo(x, y, z, getYRot(), getXRot());
    }

    /** Hook for melee hits; notifies the {@link NpcCombatController} and feeds advanced combat. */
    public void onCombatDamageDealt(net.minecraft.world.entity.LivingEntity victim) {
        // The controller is told about every hit; the advanced engine only hears about it in
        // ADVANCED mode.
        combatController.notifyDamageDealt(victim);
        if (combatSettings.combatMode() == NpcCombatMode.ADVANCED) {
            combatController.advancedEngine().onDealtDamage(victim);
        }
    }

    public double lunaHealth() {
        return lunaHealth;
    }

    public double lunaMaxHealth() {
        return lunaMaxHealth;
    }

    public void healLuna(double amount) {
        // Negative amounts are clamped to 0, so this can never lower the pool. Example: pool 15,
        // max 20, heal 8 gives min(20, 23) = 20.
        lunaHealth = Math.min(lunaMaxHealth, lunaHealth + Math.max(0, amount));
        syncVanillaHealthMirror();
    }

    public String effectiveMovementType() {
        return navModeOverride != null ? navModeOverride : movementSettings.movementType();
    }

    public boolean navModeOverridden() {
        return navModeOverride != null;
    }

    public void overrideNavMode(String movementType, int ticks, int height, boolean fixed) {
        this.navModeOverride = movementType;
        // A tick count of 0 or less is raised to 1, so the override lasts at least until the next
        // tick's countdown.
        this.navModeOverrideTicks = Math.max(1, ticks);
        this.navModeOverrideHeight = height;
        this.navModeOverrideFixed = fixed;
        // Gravity is turned off only for an "air" override; any other override turns gravity back
        // on until it expires.
        setNoGravity("air".equals(navModeOverride));
    }

    public int effectiveFlightHeight() {
        // While overridden, the stored override height replaces the configured flight height;
        // effectiveWaterDepth does the same for depth.
        return navModeOverride != null ? navModeOverrideHeight : movementSettings.flightHeight();
    }

    public int effectiveWaterDepth() {
        return navModeOverride != null ? navModeOverrideHeight : movementSettings.waterDepth();
    }

    public NpcHeightPreference effectiveHeightPreference(boolean water) {
        // A nav override uses the default preference with the override's fixed flag.
        if (navModeOverride != null) return NpcHeightPreference.defaults().withFixed(navModeOverrideFixed);
        return water ? movementSettings.waterDepthPreference() : movementSettings.flightHeightPreference();
    }

    public void setBossBarText(String text) {
        // Does nothing when the boss bar is disabled (no event) or the text is blank, so the bar
        // keeps its previous name.
        if (bossEvent != null && !text.isBlank()) bossEvent.setName(net.minecraft.network.chat.Component.literal(text));
    }

    public boolean gearAffectsStats() {
        return gearAffectsStats;
    }

    public String equipmentRangedWeaponId() {
        return rangedWeaponId;
    }

    /** The configured ranged weapon as an item stack. */
    public net.minecraft.world.item.ItemStack rangedWeaponStack() {
        // Built fresh on each call from the stored id and enchants, so the held stack can be
        // swapped back and forth without keeping item instances.
        return net.syredor.luna_npc.npc.NpcEquipment.resolve(rangedWeaponId, rangedWeaponEnchants, level().registryAccess());
    }

    public net.minecraft.world.item.ItemStack meleeMainHandStack() {
        return net.syredor.luna_npc.npc.NpcEquipment.resolve(mainHandId, mainHandEnchants, level().registryAccess());
    }

    /** Toggles the held weapon to match the range being attacked at (called by the combat controller). */
    public void showAttackRange(NpcAttackRange range) {
        // Repeated calls with the unchanged range return early, so the held stack is not replaced
        // on every combat tick.
        if (range == shownRange) return;
        shownRange = range;
        // A stale draw must never survive into melee range.
        if (range == NpcAttackRange.CLOSE) releaseDraw();
        // LONG range without a configured ranged weapon keeps the melee main hand.
        boolean ranged = range == NpcAttackRange.LONG && !rangedWeaponId.isEmpty();
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ranged ? rangedWeaponStack() : meleeMainHandStack());
    }

    @Override
    public net.syredor.luna_npc.api.NpcAttackRange activeAttackRange() {
        // Reports CLOSE until applyEquipment has set a range.
        return shownRange == null ? net.syredor.luna_npc.api.NpcAttackRange.CLOSE : shownRange;
    }

    /** Starts using the main-hand item unless already using one. */
    public void beginDraw() {
        // Guarded so a draw already in progress is not restarted.
        if (!isUsingItem()) startUsingItem(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /** Stops an in-progress item use. */
    public void releaseDraw() {
        if (isUsingItem()) stopUsingItem();
    }

    /** Whether a crossbow in the main hand is in its loaded (firing-ready) state. */
    public boolean isCrossbowLoaded() {
        return net.minecraft.world.item.CrossbowItem.isCharged(getMainHandItem());
    }

    /** (Un)loads the held crossbow, mirroring vanilla's CHARGED_PROJECTILES component. */
    public void setCrossbowLoaded(boolean loaded, String projectileId) {
        // Works on a copy of whatever stack is in the main hand, sets the charged-projectiles
        // component on it, and puts the copy back into the slot.
        net.minecraft.world.item.ItemStack stack = getMainHandItem().copy();
        net.minecraft.world.item.ItemStack ammo = net.syredor.luna_npc.npc.NpcEquipment.resolve(projectileId);
        // When the projectile id resolves to an empty stack, a plain arrow is loaded instead, so a
        // loaded crossbow always carries one projectile.
        stack.set(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES,
                loaded ? net.minecraft.world.item.component.ChargedProjectiles.ofNonEmpty(
                        List.of(ammo.isEmpty() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW) : ammo))
                        : net.minecraft.world.item.component.ChargedProjectiles.EMPTY);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack);
    }

    /**
     * Kinetic weapons count their use time down but never finish the use on their own;
     * every other item uses vanilla's handling.
     */
    @Override
    protected void updateUsingItem(net.minecraft.world.item.ItemStack stack) {
        if (!stack.has(net.minecraft.core.component.DataComponents.KINETIC_WEAPON)) {
            super.updateUsingItem(stack);
        } else if (useItemRemaining > 1) {
            useItemRemaining--;
        }
    }

    public String combatCloseSoundId() {
        return combatCloseSoundId;
    }

    public String combatFarSoundId() {
        return combatFarSoundId;
    }

    public String closeImpactSoundId() {
        return closeImpactSoundId;
    }

    public String farImpactSoundId() {
        return farImpactSoundId;
    }

    /** True when the model can't swim, isn't a water mover, and is in water or lava. */
    public boolean isMovementBlockedByLiquid() {
        // Uses the configured movement type, not a temporary nav override, so a water-override
        // model that cannot swim still counts as blocked.
        return !traitsSettings.canSwim()
                && !"water".equals(movementSettings.movementType())
                && (isInWater() || isInLava());
    }

    public String modelTypeId() {
        return entityData.get(DATA_MODEL_TYPE);
    }

    public String modelId() {
        return entityData.get(DATA_MODEL_ID);
    }

    public float headScale() {
        return entityData.get(DATA_HEAD_SCALE);
    }

    public float bodyScale() {
        return entityData.get(DATA_BODY_SCALE);
    }

    public float leftArmScale() {
        return entityData.get(DATA_LEFT_ARM_SCALE);
    }

    public float rightArmScale() {
        return entityData.get(DATA_RIGHT_ARM_SCALE);
    }

    public float leftLegScale() {
        return entityData.get(DATA_LEFT_LEG_SCALE);
    }

    public float rightLegScale() {
        return entityData.get(DATA_RIGHT_LEG_SCALE);
    }

    public float customWidth() {
        return entityData.get(DATA_CUSTOM_WIDTH);
    }

    public float customHeight() {
        return entityData.get(DATA_CUSTOM_HEIGHT);
    }

    public float customEyeHeight() {
        return entityData.get(DATA_CUSTOM_EYE_HEIGHT);
    }

    public void applyModel(NpcModelSettings model) {
        // Each changed value also triggers onSyncedDataUpdated; the final refreshDimensions is
        // still needed for the scale attribute, which is not one of the watched values.
        entityData.set(DATA_MODEL_TYPE, model.modelType());
        entityData.set(DATA_MODEL_ID, model.modelId());
        entityData.set(DATA_HEAD_SCALE, model.headScale());
        entityData.set(DATA_BODY_SCALE, model.bodyScale());
        entityData.set(DATA_LEFT_ARM_SCALE, model.leftArmScale());
        entityData.set(DATA_RIGHT_ARM_SCALE, model.rightArmScale());
        entityData.set(DATA_LEFT_LEG_SCALE, model.leftLegScale());
        entityData.set(DATA_RIGHT_LEG_SCALE, model.rightLegScale());
        entityData.set(DATA_CUSTOM_WIDTH, model.customWidth());
        entityData.set(DATA_CUSTOM_HEIGHT, model.customHeight());
        entityData.set(DATA_CUSTOM_EYE_HEIGHT, model.customEyeHeight());
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        // The scale attribute multiplies the scalable dimensions returned by getDefaultDimensions,
        // so modelSize resizes the whole collider on top of the per-part growth.
        if (scale != null) scale.setBaseValue(model.modelSize());
        refreshDimensions();
    }

    /**
     * Collider dimensions in blocks. Custom-category models use their configured size;
     * stretchable models grow the base collider by the scaled parts' extra pixels / 16.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // A custom-category model with no positive custom height falls through to the base/stretch
        // path below.
        if (net.syredor.luna_npc.npc.NpcModelCatalog.isCustomCategory(modelTypeId()) && customHeight() > 0F) {
            float width = Math.max(MIN_HEIGHT, customWidth());
            float height = Math.max(MIN_HEIGHT, customHeight());
            // Eye height is held between 0.1 and 0.1 below the top. Example: custom height 1.0
            // with eye 1.2 gives 0.9.
            float eye = Math.max(0.1f, Math.min(height - 0.1f, customEyeHeight()));
            return EntityDimensions.scalable(width, height).withEyeHeight(eye);
        }
        EntityDimensions base = baseDimensions(pose);
        if (!net.syredor.luna_npc.npc.NpcModelCatalog.isStretchable(modelTypeId())) {
            return base;
        }

        // Only the longer leg counts. Example: leg scales 1.5 and 1.2 add (1.5 − 1) × legPixels
        // pixels of height.
        float legPixels = net.syredor.luna_npc.npc.NpcModelCatalog.legPixels(modelTypeId());
        float legDelta = (Math.max(leftLegScale(), rightLegScale()) - 1.0f) * legPixels;
        float headDelta = (headScale() - 1.0f) * HEAD_PIXELS;
        float armDelta = net.syredor.luna_npc.npc.NpcModelCatalog.armOverhangPixels(
                modelTypeId(),
                Math.max(leftArmScale(), rightArmScale()),
                Math.max(leftLegScale(), rightLegScale()));
        // Scales below 1 give negative deltas that shrink the height, but never below MIN_HEIGHT.
        // Example: head scale 2 adds 8 pixels, which is 8 / 16 = 0.5 blocks.
        float height = Math.max(
                MIN_HEIGHT,
                base.height() + (legDelta + headDelta + armDelta) / PIXELS_PER_BLOCK);

        // Width: the widest of head, body and arms decides the extra half-width, which is
        // then doubled — the collider is symmetric around the root. Never shrinks below base.
        float bodyHalfScaled = Math.max(0f, Math.max(
                HEAD_HALF_WIDTH_PIXELS * (headScale() - 1.0f),
                Math.max(
                        BODY_HALF_WIDTH_PIXELS * (bodyScale() - 1.0f),
                        ARM_OUTER_PIXELS * (Math.max(leftArmScale(), rightArmScale()) - 1.0f))));
        // Example: head 2, body 2, arms 2 give extras of 4, 4 and 3 pixels; the widest, 4, doubled
        // is 8 pixels, so width grows by 8 / 16 = 0.5 blocks.
        float width = base.width() + 2f * bodyHalfScaled / PIXELS_PER_BLOCK;

        // Eye height rises with legs and arm overhang, plus half the head growth; kept inside the hitbox.
        float eyeHeight = base.eyeHeight() + (legDelta + armDelta) / PIXELS_PER_BLOCK + 0.5f * (headDelta / PIXELS_PER_BLOCK);
        eyeHeight = Math.max(0.1f, Math.min(height - 0.1f, eyeHeight));

        // Returned as scalable so vanilla multiplies it by the scale attribute set in applyModel.
        return EntityDimensions.scalable(width, height).withEyeHeight(eyeHeight);
    }

    private EntityDimensions baseDimensions(Pose pose) {
        // Player models keep the mannequin's own dimensions. Other types look up the model id as
        // an entity type first, then the model type, and finally fall back to the mannequin size
        // when neither resolves.
        if ("player".equals(modelTypeId())) {
            return super.getDefaultDimensions(pose);
        }
        net.minecraft.world.entity.EntityType<?> type = vanillaEntityType(modelId());
        if (type == null) {
            // Fall back to the model type's own entity; illagers use the pillager collider.
            String colliderId = "illager".equals(modelTypeId()) ? "pillager" : modelTypeId();
            type = vanillaEntityType(colliderId);
        }
        if (type == null) {
            return super.getDefaultDimensions(pose);
        }
        EntityDimensions dimensions = type.getDimensions();
        // Rebuilt as scalable, so the scale attribute applies even when the looked-up type's own
        // dimensions are fixed.
        return EntityDimensions.scalable(dimensions.width(), dimensions.height()).withEyeHeight(dimensions.eyeHeight());
    }

    /** Looks up an entity type by id; null when the id is unparsable or unknown. */
    private static net.minecraft.world.entity.EntityType<?> vanillaEntityType(String id) {
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        if (key == null) return null;
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Model id and per-part scales feed getDefaultDimensions, so any of them changing
        // must refresh the bounding box.
        if (DATA_MODEL_TYPE.equals(accessor)
                || DATA_MODEL_ID.equals(accessor)
                || DATA_HEAD_SCALE.equals(accessor)
                || DATA_BODY_SCALE.equals(accessor)
                || DATA_LEFT_ARM_SCALE.equals(accessor)
                || DATA_RIGHT_ARM_SCALE.equals(accessor)
                || DATA_LEFT_LEG_SCALE.equals(accessor)
                || DATA_RIGHT_LEG_SCALE.equals(accessor)
                || DATA_CUSTOM_WIDTH.equals(accessor)
                || DATA_CUSTOM_HEIGHT.equals(accessor)
                || DATA_CUSTOM_EYE_HEIGHT.equals(accessor)) {
            refreshDimensions();
        }
    }

    public static NpcEntity spawn(ServerLevel level, NpcDefinition definition, EntitySpawnReason reason,
                                  double x, double y, double z, float yaw, BlockPos spawnOrigin) {
        // Returns null without side effects when the entity type cannot create an instance.
        NpcEntity entity = LunaNpcEntities.NPC.create(level, reason);
        if (entity == null) {
            return null;
        }
        // The position is set before applyDefinition and before the add, so the model enters the
        // level already placed and configured.
        entity.snapTo(x, y, z, yaw, 0.0f);
        entity.applyDefinition(definition);
        // Runs after applyDefinition, so for a fresh spawn its roll, or its suppression on a
        // natural manual-only job, is the one that stands.
        entity.rollJobSubType(level.getRandom(), reason);
        entity.setSpawnOrigin(spawnOrigin);
        // Recorded before addFreshEntity; it selects which persistence flag canDespawn reads and
        // turns on the home area.
        entity.naturallySpawned = reason == EntitySpawnReason.NATURAL;
        level.addFreshEntity(entity);
        // Fired after addFreshEntity so listeners see the model in the level.
        net.syredor.luna_npc.api.LunaNpcEvents.fireSpawn(entity);
        return entity;
    }

    /** Stamps a definition's data onto this instance — shared with the re-sync path so both apply identically. */
    public void applyDefinition(NpcDefinition npc) {
        lunaId = npc.lunaId();
        hurtSoundId = npc.hurtSoundId();
        dieSoundId = npc.dieSoundId();
        ambientSoundId = npc.ambientSoundId();
        aggroSoundId = npc.aggroSoundId();
        combatCloseSoundId = npc.combatCloseSoundId();
        combatFarSoundId = npc.combatFarSoundId();
        closeImpactSoundId = npc.closeImpactSoundId();
        farImpactSoundId = npc.farImpactSoundId();
        ambientIntervalSeconds = npc.ambientIntervalSeconds();
        ambientSoundCooldown = -1; // re-roll with the new interval
        net.minecraft.ChatFormatting tagColor = net.syredor.luna_npc.npc.NpcValidation.tagColorByName(npc.tagColor());
        // The name uses the tag color looked up by name, or white when the name resolves to no
        // color.
        setCustomName(net.minecraft.network.chat.Component.literal(npc.name())
                .withStyle(tagColor != null ? tagColor : net.minecraft.ChatFormatting.WHITE));
        setCustomNameVisible(npc.isNameTagShown());
        applyModel(npc.modelSettings());
        applyEquipment(npc.equipment());
        dropSettings = npc.dropSettings();
        movementSettings = npc.movement();
        traitsSettings = npc.traits();
        combatSettings = npc.combat();
        // The controller is told right after the record is replaced, so it never works from stale
        // combat settings.
        combatController.onCombatSettingsChanged(combatSettings);
        spawnSettings = npc.spawn();
        // Captured before jobSettings is replaced so the re-roll check below can compare old and
        // new job types.
        NpcJobType previousJob = jobSettings.jobType();
        jobSettings = npc.jobs();
        // Re-roll only on a job type change or a missing/out-of-range roll.
        if (!jobSuppressed && jobSettings.jobType() != NpcJobType.NONE
                && (jobSettings.jobType() != previousJob
                || rolledJobSubType < 0
                || rolledJobSubType >= jobSettings.liveSubTypeWeights().size())) {
            rolledJobSubType = NpcJobSettings.rollSubTypeIndex(jobSettings.liveSubTypeWeights(), random);
        }
        allianceIds = npc.allianceIds();
        gearAffectsStats = npc.equipment().gearAffectsStats();
        rangedWeaponId = npc.equipment().rangedWeaponId();
        rangedWeaponEnchants = npc.equipment().enchantsFor("ranged_weapon");
        // The walk speed is given in blocks per second and converted to the attribute's own units
        // before it is applied.
        AttributeInstance movementSpeed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(NpcMovementSettings.speedAttributeFromBlocksPerSecond(npc.movement().walkSpeed()));
        }
        // Gravity here follows the configured movement type, even while a nav override is active.
        setNoGravity("air".equals(movementSettings.movementType()));
        // The boss bar is applied after setCustomName, so a bar with no custom name picks up the
        // new display name.
        applyBossBar(npc.bossBar());
        // Runs last and resets both pools to full; resyncDefinition restores the earlier health
        // afterwards.
        applyHealth(npc.health());
    }

    private void applyBossBar(NpcBossBarSettings settings) {
        bossBarSettings = settings;
        // Disabling drops every viewer before the event is released, so no client keeps a stale
        // bar.
        if (!settings.enabled()) {
            if (bossEvent != null) {
                bossEvent.removeAllPlayers();
                bossEvent = null;
            }
            return;
        }
        net.minecraft.network.chat.Component barName = settings.customName().isEmpty()
                ? net.minecraft.network.chat.Component.literal(getCustomName() == null ? "" : getCustomName().getString())
                : net.minecraft.network.chat.Component.literal(settings.customName());
        net.minecraft.world.BossEvent.BossBarColor color = bossBarColor(settings.color());
        // An existing event is reused, with only its name and color updated, so players already
        // watching keep the bar.
        if (bossEvent == null) {
            bossEvent = new net.minecraft.server.level.ServerBossEvent(
                    getUUID(), barName, color, net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS);
        } else {
            bossEvent.setName(barName);
            bossEvent.setColor(color);
        }
    }

    private static net.minecraft.world.BossEvent.BossBarColor bossBarColor(String name) {
        for (net.minecraft.world.BossEvent.BossBarColor color : net.minecraft.world.BossEvent.BossBarColor.values()) {
            // The lowercased enum name must equal the setting exactly: "blue" gives BLUE, while
            // "BLUE" or an unknown name gives RED.
            if (color.name().toLowerCase(java.util.Locale.ROOT).equals(name)) return color;
        }
        return net.minecraft.world.BossEvent.BossBarColor.RED;
    }

    /**
     * Players tracking the model get the boss bar; tick() additionally adds and removes
     * players by distance.
     */
    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Guarded by the null check, so a model with its boss bar disabled adds no one.
        if (bossEvent != null) bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    public void applyEquipment(NpcEquipmentSettings equipment) {
        // The main-hand id is kept so showAttackRange can switch back from the ranged weapon.
        var registries = level().registryAccess();
        // Each of the six slots is resolved with the enchant list for its own key, using the
        // level's registries.
        setItemSlot(EquipmentSlot.HEAD, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.helmetId(),
                equipment.enchantsFor("helmet"), registries));
        setItemSlot(EquipmentSlot.CHEST, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.chestplateId(),
                equipment.enchantsFor("chestplate"), registries));
        setItemSlot(EquipmentSlot.LEGS, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.leggingsId(),
                equipment.enchantsFor("leggings"), registries));
        setItemSlot(EquipmentSlot.FEET, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.bootsId(),
                equipment.enchantsFor("boots"), registries));
        setItemSlot(EquipmentSlot.MAINHAND, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.mainHandId(),
                equipment.enchantsFor("main_hand"), registries));
        setItemSlot(EquipmentSlot.OFFHAND, net.syredor.luna_npc.npc.NpcEquipment.resolve(equipment.offHandId(),
                equipment.enchantsFor("off_hand"), registries));
        mainHandId = equipment.mainHandId();
        mainHandEnchants = equipment.enchantsFor("main_hand");
        // Reset to CLOSE so the next showAttackRange(LONG) is seen as a change and swaps the held
        // item.
        shownRange = NpcAttackRange.CLOSE;
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        // A maximum not above the minimum yields the minimum. Otherwise the range is inclusive:
        // min 2 and max 5 give 2 + nextInt(4), which is 2 to 5.
        if (dropSettings.xpMax() <= dropSettings.xpMin()) {
            return dropSettings.xpMin();
        }
        return dropSettings.xpMin() + random.nextInt(dropSettings.xpMax() - dropSettings.xpMin() + 1);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (NpcDropSettings.NpcItemDrop drop : dropSettings.drops()) {
            // Each drop rolls on its own, after vanilla's loot. nextFloat × 100 lies in [0, 100),
            // so a 100% drop always falls and a 25% drop falls about a quarter of the time.
            if (random.nextFloat() * 100.0f <= drop.chancePercent()) {
                spawnAtLocation(level, net.syredor.luna_npc.npc.NpcEquipment.resolve(drop.itemId()));
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        // Captured before super.die, which marks the entity dead; the events, dialog hook and
        // respawn then run once per death and only on the server.
        boolean firstDeath = !isRemoved() && !dead;
        super.die(source);
        if (!firstDeath || !(level() instanceof ServerLevel level)) return;
        // Fired after vanilla's death handling and loot, and before the respawn scheduling.
        net.syredor.luna_npc.api.LunaNpcEvents.fireDeath(this, source);
        if (bossEvent != null) {
            bossEvent.removeAllPlayers();
        }
        // Let dialog progress react to this NPC's death.
        if (lunaId >= 0) {
            net.syredor.luna_npc.job.DialogProgressManager.get(level.getServer()).onNpcDeath(lunaId);
        }
        scheduleRespawn(level);
    }

    private void scheduleRespawn(ServerLevel level) {
        if (!spawnSettings.respawnEnabled() || lunaId < 0) return;
        // Negative bounds are raised to 0 and the maximum is lifted to the minimum. Example: min
        // 30, max 10 gives a fixed 30 seconds; min 10, max 20 gives a random delay from 10 to 20
        // inclusive.
        int min = Math.max(0, spawnSettings.respawnMinSeconds());
        int max = Math.max(min, spawnSettings.respawnMaxSeconds());
        int delay = min == max ? min : Mth.nextInt(random, min, max);
        // Seconds become ticks at 20 per second, counted from the level's game time.
        long dueTick = level.getGameTime() + delay * 20L;
        // The respawn anchor is the death position when respawnAtDeath is set or no origin exists;
        // otherwise it is the spawn origin.
        BlockPos anchor = spawnSettings.respawnAtDeath() || spawnOrigin == null ? blockPosition() : spawnOrigin;
        // The suppression flag travels with the schedule so a respawned model keeps a job switched
        // off for good.
        net.syredor.luna_npc.spawn.NpcRespawnManager.get(level.getServer()).schedule(lunaId, level.dimension().identifier().toString(), anchor, dueTick, jobSuppressed);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Runs for every removal reason, including discard and death. Farm claims are released
        // only server-side, while the bodyguard tracking is dropped on either side.
        if (level() instanceof ServerLevel serverLevel) farmController.releaseClaims(serverLevel);
        net.syredor.luna_npc.job.BodyguardEvents.untrack(this);
    }

    /**
     * Discards the model and cancels any pending respawn at its current position or its
     * spawn origin. A plain {@link #discard()} keeps the respawn.
     */
    public void wipe() {
        if (level() instanceof ServerLevel serverLevel && lunaId >= 0) {
            String dim = serverLevel.dimension().identifier().toString();
            var manager = net.syredor.luna_npc.spawn.NpcRespawnManager.get(serverLevel.getServer());
            // Both positions are checked because scheduleRespawn may have anchored the entry at
            // either the death position or the spawn origin.
            manager.removeMatching(lunaId, dim, blockPosition());
            if (spawnOrigin != null) manager.removeMatching(lunaId, dim, spawnOrigin);
        }
        discard();
    }

    private void applyHealth(int health) {
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // The attribute base is set before setHealth, so getMaxHealth already reflects the new
            // value, including any modifiers.
            maxHealth.setBaseValue(health);
        }
        lunaHealth = health;
        lunaMaxHealth = health;
        // Vanilla health is set from the attribute's total, which can differ from the raw pool
        // when modifiers are present.
        setHealth(getMaxHealth());
    }

    /**
     * Re-applies the live definition to this instance while keeping its current health
     * (capped at the new maximum). Runs once per instance after load.
     */
    private void resyncDefinition(NpcDefinition definition) {
        double health = lunaHealth;
        applyDefinition(definition);
        // A non-positive saved pool keeps the full health applyHealth just set. Otherwise the pool
        // is capped: 30 saved health with a new maximum of 25 gives 25.
        if (health > 0) {
            lunaHealth = Math.min(health, lunaMaxHealth);
            setHealth((float) Math.min(getMaxHealth(), lunaHealth));
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Each rejection returns before vanilla damage is applied, so projectile immunity, ignored
        // bodyguard hits and advanced invulnerability leave both health pools, knockback and
        // cooldowns untouched.
        if (traitsSettings.projectileImmune() && isProjectileDamage(source)) {
            return false;
        }
        // Hits the bodyguard controller chooses to ignore deal no damage.
        if (source.getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker
                && bodyguardController.ignoresHitFrom(attacker)) {
            return false;
        }
        // Advanced mode can make the model temporarily invulnerable.
        if (combatSettings.combatMode() == NpcCombatMode.ADVANCED
                && combatController.advancedEngine().isInvulnerable()) {
            return false;
        }
        // Seeded with the raw amount; getDamageAfterMagicAbsorb overwrites it during the vanilla
        // pass, and the pool is reduced by whatever value is left here.
        lastAbsorbedDamage = amount;
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && !isDeadOrDying()) {
            if (source.getEntity() != null) {
                // Only pause navigation when knockback actually applies this hit - a zero-knockback
                // model would otherwise freeze in place under bow volleys.
                if (Math.abs(movementSettings.knockback()) >= KNOCKBACK_DEADZONE) {
                    navigation.pauseInputs(8);
                }
                // Interaction cooldowns: block everyone and/or the attacking player for a while.
                if (jobSettings.blockOnAnyHit()) {
                    // Seconds become ticks, and every qualifying hit restarts the countdown rather
                    // than adding to it.
                    interactionBlockAllTicks = jobSettings.blockAllSeconds() * 20;
                }
                if (jobSettings.blockAttacker() && source.getEntity() instanceof net.minecraft.server.level.ServerPlayer hitter) {
                    // Only player attackers are recorded; the attacker's countdown restarts on
                    // each hit.
                    interactionBlockByPlayer.put(hitter.getUUID(), jobSettings.blockAttackerSeconds() * 20);
                }
            }
            // Only living attackers other than this model count for retaliation.
            net.minecraft.world.entity.LivingEntity direct = source.getEntity() instanceof net.minecraft.world.entity.LivingEntity living
                    && living != this ? living : null;
            if (direct != null) {
                combatController.onAttacked(direct);
            }
            ticksSinceHurt = 0;
            float handled = lastAbsorbedDamage;
            if (combatSettings.combatMode() == NpcCombatMode.ADVANCED) {
                // Mitigation only lowers what comes off the own pool. super.hurtServer above has
                // already applied the unmitigated amount to the vanilla health.
                handled = combatController.advancedEngine().mitigate(handled);
                combatController.advancedEngine().onTookDamage(handled, direct);
            }
            lunaHealth -= handled;
            // While the pool is still positive and vanilla health has fallen under half its
            // maximum, vanilla health is reset to the pool now instead of waiting for the
            // end-of-tick sync.
            if (lunaHealth > 0 && getHealth() < getMaxHealth() / 2.0f) {
                syncVanillaHealthMirror();
            }
        }
        return hurt;
    }

    @Override
    public boolean fireImmune() {
        // The null check covers any call that arrives before field initializers have run; in that
        // case only vanilla's answer counts.
        return (traitsSettings != null && traitsSettings.fireImmune()) || super.fireImmune();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return super.canBeHitByProjectile() && (traitsSettings == null || !traitsSettings.projectileImmune());
    }

    private static boolean isProjectileDamage(DamageSource source) {
        // Explosions never count, even when the direct source is a projectile; a projectile as the
        // direct entity counts without the tag.
        return !source.is(DamageTypeTags.IS_EXPLOSION)
                && (source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile);
    }

    /**
     * The configured knockback multiplies the strength: near 0 cancels it, negative values
     * push towards the attacker (vanilla ignores non-positive strength, so the direction is
     * flipped instead).
     */
    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float damageValue, boolean applyVerticalKick) {
        if (Math.abs(movementSettings.knockback()) < KNOCKBACK_DEADZONE) {
            return;
        }
        // Example: knockback −0.5 and strength 0.4 give −0.2, so vanilla gets 0.2 with the
        // direction reversed and the model is pulled toward the attacker.
        double scaled = strength * movementSettings.knockback();
        if (scaled < 0) {
            super.knockback(-scaled, -x, -z, source, damageValue, applyVerticalKick);
        } else {
            super.knockback(scaled, x, z, source, damageValue, applyVerticalKick);
        }
    }

    /** Counts the model-wide and per-player interaction cooldowns down by one tick. */
    private void tickInteractionBlock() {
        if (interactionBlockAllTicks > 0) interactionBlockAllTicks--;
        if (interactionBlockByPlayer.isEmpty()) return;
        var iterator = interactionBlockByPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // An entry at 1 is removed rather than set to 0. Example: 2 becomes 1, and on the next
            // tick the entry is gone.
            if (entry.getValue() <= 1) iterator.remove();
            else entry.setValue(entry.getValue() - 1);
        }
    }

    /** Whether {@code player}'s interactions are currently swallowed by an active cooldown. */
    public boolean isInteractionBlockedFor(net.minecraft.server.level.ServerPlayer player) {
        // Either cooldown alone blocks; a player with no entry counts as 0 and is not blocked.
        return interactionBlockAllTicks > 0
                || interactionBlockByPlayer.getOrDefault(player.getUUID(), 0) > 0;
    }

    /** Freezes the model for an inbound interaction (chat question / trade / dialog). */
    public void holdForInteraction() {
        interactionHoldTicks = INTERACTION_HOLD_TICKS;
        // Stopping navigation here halts any path at once; while the hold lasts, wander is skipped
        // and idle look is reset in tick().
        navigation.stop();
    }

    public boolean isHoldingForInteraction() {
        return interactionHoldTicks > 0;
    }

    /** Whether nothing else drives movement or look, so the idle-look behavior may run. */
    private boolean isIdleForLook() {
        return !navigation.isNavigating()
                && !combatController.isFighting() && !combatController.isFleeing()
                && !farmController.isWorking() && !patrolController.holdsLookDirection()
                && !bodyguardController.ownsLook()
                && !isHoldingForInteraction();
    }

    public void beginDialog(java.util.UUID player) {
        // A set, so repeated beginDialog calls for one player leave a single entry; each call
        // still renews the hold.
        dialogPlayers.add(player);
        holdForInteraction();
    }

    public void endDialog(java.util.UUID player) {
        // Only the membership ends; any hold ticks left still run out on their own.
        dialogPlayers.remove(player);
    }

    /**
     * Holds the model while any player is in a dialog with it and stays close
     * (same level, within 6 blocks).
     */
    private void tickDialogHold() {
        if (dialogPlayers.isEmpty() || !(level() instanceof ServerLevel sl)) return;
        // Players who left the server, changed level or moved beyond 6 blocks are dropped, and the
        // hold is renewed only while at least one remains.
        dialogPlayers.removeIf(id -> {
            net.minecraft.server.level.ServerPlayer player = sl.getServer().getPlayerList().getPlayer(id);
            return player == null || player.level() != level()
                    || distanceToSqr(player) > DIALOG_HOLD_RANGE_SQ;
        });
        if (!dialogPlayers.isEmpty()) holdForInteraction();
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.Vec3 at) {
        // Right-click on an active trading/quest/dialog/bodyguard job opens that job.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && jobActive()
                && jobSettings.jobType() != NpcJobType.FARMING && jobSettings.jobType() != NpcJobType.PATROL) {
            // The client reports SUCCESS without doing anything; all job handling happens on the
            // server.
            if (level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // An active cooldown swallows the click.
                if (isInteractionBlockedFor(serverPlayer)) {
                    return net.minecraft.world.InteractionResult.CONSUME;
                }
                // When the bodyguard menu does not open, the click falls through to vanilla
                // interaction instead of being consumed.
                if (jobSettings.jobType() == NpcJobType.BODYGUARD) {
                    return net.syredor.luna_npc.job.BodyguardEvents.openMenu(serverPlayer, this)
                            ? net.minecraft.world.InteractionResult.CONSUME
                            : super.interact(player, hand, at);
                }
                holdForInteraction();
                openJobFor(serverPlayer);
            }
            // Non-server players also end here with CONSUME, so an active job always swallows
            // main-hand clicks.
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        return super.interact(player, hand, at);
    }

    private void openJobFor(net.minecraft.server.level.ServerPlayer player) {
        // BODYGUARD is handled in interact before this runs, and farming and patrol never reach
        // it, so other types do nothing here.
        switch (jobSettings.jobType()) {
            case TRADING -> net.syredor.luna_npc.job.LunaNpcMenus.openTradeMenu(player, this);
            case QUESTS -> net.syredor.luna_npc.job.QuestEvents.openQuestOffers(player, this);
            case DIALOG -> net.syredor.luna_npc.job.DialogEvents.open(player, this);
            default -> {}
        }
    }

    /** Creature-type NPCs react to healing and harming effects like undead. */
    @Override
    public boolean isInvertedHealAndHarm() {
        return "creature".equals(traitsSettings.npcType()) || super.isInvertedHealAndHarm();
    }

    @Override
    public boolean canBreatheUnderwater() {
        // A model that cannot drown always breathes underwater.
        return !traitsSettings.canDrown() || super.canBreatheUnderwater();
    }

    /** Fall damage only applies when the takeFallDamage trait is on. */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        return traitsSettings.takeFallDamage()
                && super.causeFallDamage(fallDistance, damageMultiplier, damageSource);
    }

    // Jump velocity for the configured jump height, scaled from vanilla's 0.42 velocity for a 1.25-block jump.
    public float configuredJumpVelocity() {
        // Jump height grows with the square of velocity. Example: jumpHeight 5 gives 0.42 ×
        // sqrt(4) = 0.84; jumpHeight 1.25 gives vanilla's 0.42.
        return 0.42F * Mth.sqrt(movementSettings.jumpHeight() / 1.25F);
    }

    protected float getJumpPower(float jumpPowerMultiplier) {
        // Only the base velocity is replaced; the block jump factor and jump-boost effect still
        // apply as in vanilla.
        return configuredJumpVelocity() * jumpPowerMultiplier * getBlockJumpFactor() + getJumpBoostPower();
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && !isDeadOrDying()) {
            // Runs on the first server tick after load or spawn. The flag is set before the
            // lookup, so an id with no live definition is not looked up again.
            if (!definitionSynced && level() instanceof ServerLevel sl) {
                definitionSynced = true;
                if (lunaId >= 0) {
                    LunaNpcApi.npcs(sl.getServer())
                            .byLunaId(lunaId)
                            .ifPresent(this::resyncDefinition);
                }
            }
            // Target acquisition every 10 ticks (staggered by entity id); advanced mode does
            // its own targeting.
            if (combatSettings.combatMode() != NpcCombatMode.ADVANCED
                    && !combatController.isFleeing() && !bodyguardController.isRetreating()
                    && ((tickCount + getId()) % 10 == 0) && level() instanceof ServerLevel sl) {
                combatController.acquireTarget(NpcAllianceManager.get(sl.getServer()));
            }
            // Expire a temporary nav override.
            if (navModeOverrideTicks > 0 && --navModeOverrideTicks == 0) {
                navModeOverride = null;
                setNoGravity("air".equals(movementSettings.movementType()));
            }
            // Once a second, let hostile mobs nearby target this model.
            if ((tickCount % 20 == 0) && level() instanceof ServerLevel sl) {
                // Runs on ticks divisible by 20, i.e. once a second, not staggered by id.
                tickFactionAggro(sl);
            }
            tickInteractionBlock();
            tickDialogHold();
            if (interactionHoldTicks > 0) interactionHoldTicks--;
            combatController.tick();
            // Written after combatController.tick so the synced flag reflects this tick's target.
            entityData.set(DATA_AGGRESSIVE, combatTarget() != null);
            farmController.tick();
            patrolController.tick();
            bodyguardController.tick();
            // A job controller may have removed the model this tick.
            if (isRemoved()) return;
            // Wander is skipped while held; navigation still ticks, but holdForInteraction has
            // already stopped it.
            if (!isHoldingForInteraction()) wanderController.tick();
            if (level() instanceof ServerLevel chunkLevel) chunkLoader.tick(chunkLevel);
            navigation.tick();
            if (isIdleForLook()) {
                idleLookController.tick();
            } else {
                idleLookController.reset();
            }
            tickHoverAndDepth();
            tickTraits();
        }
        // Vanilla's tick runs on both sides, after all the server-side steering above has set this
        // tick's motion.
        super.tick();
        if (level().isClientSide() || isDeadOrDying()) return;
        // Runs on ticks divisible by 20; a discard returns at once so regen, sounds and boss-bar
        // updates skip the removed model.
        if (tickCount % DESPAWN_CHECK_INTERVAL == 0) {
            tickDespawn();
            if (isRemoved()) return;
        }
        // Incremented after hurtServer may have reset it, so it counts full server ticks since the
        // last damage.
        ticksSinceHurt++;
        tickRegen();
        // Keep the vanilla health mirror in sync while the pool is above zero.
        if (lunaHealth > 0) syncVanillaHealthMirror();
        tickAmbientSound();
        if (bossEvent != null) {
            // Progress is clamped to 0..1, so an overfilled or negative pool cannot push the bar
            // out of range.
            bossEvent.setProgress((float) Math.clamp(lunaHealth / lunaMaxHealth, 0.0, 1.0));
            if (tickCount % 10 == 0) {
                for (net.minecraft.server.level.ServerPlayer player : ((ServerLevel) level()).players()) {
                    double distSq = player.distanceToSqr(this);
                    // A player between 64 and 96 blocks keeps whatever state they had. Example: a
                    // player at 80 blocks who was watching stays on the bar.
                    if (distSq <= 64 * 64) bossEvent.addPlayer(player);
                    else if (distSq > 96 * 96) bossEvent.removePlayer(player); // 32-block hysteresis
                }
            }
        }
    }

    /** Both overrides skip the armor/enchantment math entirely when gear doesn't affect stats. */
    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        return gearAffectsStats ? super.getDamageAfterArmorAbsorb(source, amount) : amount;
    }

    @Override
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (gearAffectsStats) {
            // The result is stored so hurtServer reduces the pool by the armor- and magic-adjusted
            // amount.
            return lastAbsorbedDamage = super.getDamageAfterMagicAbsorb(source, amount);
        }
        if (hasEffect(MobEffects.RESISTANCE) && !source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            // Each amplifier level takes 5/25 off. Example: Resistance I (amplifier 0) gives 5, so
            // 20/25 = 80% remains; amplifier 4 or higher reaches 0 after the clamp.
            int level = (getEffect(MobEffects.RESISTANCE).getAmplifier() + 1) * 5;
            amount = Math.max(0.0F, amount * (25 - level) / 25.0F);
        }
        return lastAbsorbedDamage = amount;
    }

    /**
     * Mobs mutually hostile with this model's alliances target it when they have no live
     * target or this model is closer than their current one.
     */
    private void tickFactionAggro(ServerLevel level) {
        NpcAllianceManager alliances = NpcAllianceManager.get(level.getServer());
        // Returns before the entity search when none of the model's alliances has a hostility.
        if (allianceIds.stream().noneMatch(alliances::hasHostility)) {
            return; // none of this model's alliances has hostilities
        }
        AABB box = getBoundingBox().inflate(FACTION_AGGRO_RANGE);
        // Only living mobs within the inflated box are checked, and each must be mutually hostile
        // with this model.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
            if (!alliances.mutuallyHostile(this, mob)) continue;
            LivingEntity current = mob.getTarget();
            // Closest hostile wins the target.
            if (current == null || current.isRemoved() || current.isDeadOrDying()
                    || mob.distanceToSqr(this) < mob.distanceToSqr(current)) {
                mob.setTarget(this);
            }
        }
    }

    private void tickTraits() {
        // Sunlight burning: only under open sky, out of water and rain; keeps at least 100 fire ticks.
        if (traitsSettings.burnInDaylight() && !fireImmune()
                && level().isBrightOutside() && level().canSeeSky(blockPosition())
                && !isInWater() && !level().isRainingAt(blockPosition())) {
            // 100 ticks is 5 seconds; taking the maximum keeps a longer fire already burning.
            setRemainingFireTicks(Math.max(getRemainingFireTicks(), 100));
        }
        // Swimmers that aren't water movers get an upward push in liquids.
        if (traitsSettings.canSwim() && !"water".equals(movementSettings.movementType())
                && (isInWater() || isInLava())) {
            net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
            // Adds 0.06 upward per tick, capped at 0.12. Example: a vertical speed of −0.2 becomes
            // −0.14, and 0.1 becomes 0.12.
            setDeltaMovement(motion.x, Math.min(motion.y + 0.06D, 0.12D), motion.z);
        }
    }

    private void tickRegen() {
        NpcRegenSettings regen = traitsSettings.regen();
        java.util.List<NpcRegenCondition> rules = regen.conditions();
        // A disabled regen or a full pool resets every counter, so no rule keeps partial progress
        // across a fight.
        if (!regen.enabled() || lunaHealth >= lunaMaxHealth) {
            java.util.Arrays.fill(regenRuleTicks, 0); // each rule charges from scratch on re-entry
            return;
        }
        if (regenRuleTicks.length != rules.size()) {
            regenRuleTicks = new int[rules.size()];
        }
        for (int i = 0; i < rules.size(); i++) {
            NpcRegenCondition rule = rules.get(i);
            // A rule with no positive interval or a failing condition restarts from zero, so its
            // interval must pass without a break.
            if (rule.intervalSeconds() <= 0 || !regenConditionPasses(rule)) {
                regenRuleTicks[i] = 0;
                continue;
            }
            if (lunaHealth >= lunaMaxHealth) continue; // earlier rule filled the pool this tick
            // Example: interval 2.5 seconds and amount 3 give round(50) = 50 ticks, adding 3 every
            // 50 ticks. Interval 0.01 rounds to 0 and is raised to 1, so it fires every tick.
            if (++regenRuleTicks[i] >= Math.max(1, Math.round(rule.intervalSeconds() * 20)))
            {
                // Capped at the maximum, so a rule firing near full cannot overfill the pool.
                lunaHealth = Math.min(lunaMaxHealth, lunaHealth + rule.amount());
                syncVanillaHealthMirror();
                regenRuleTicks[i] = 0;
            }
        }
    }

    private boolean regenConditionPasses(NpcRegenCondition rule) {
        return switch (rule.type()) {
            case OUT_OF_COMBAT -> !combatController.isFighting();
            // Here the rule value is in seconds, compared against ticks × 20; the HP rules compare
            // raw pool points, both inclusive.
            case NO_DAMAGE_SECONDS -> ticksSinceHurt >= rule.value() * 20;
            case HP_BELOW -> lunaHealth <= rule.value();
            case HP_ABOVE -> lunaHealth >= rule.value();
        };
    }

    /**
     * While not navigating, pulls air movers towards their flight height (with optional
     * hover bobbing) and water movers towards their swim depth.
     */
    private void tickHoverAndDepth() {
        // Active navigation owns the movement.
        if (navigation.isNavigating()) return;
        String mode = effectiveMovementType();
        if ("air".equals(mode)) {
            // Hold the combat flight height near a target, otherwise the preferred one.
            LivingEntity combatTarget = combatController.target();
            // Near a combat target the height comes from the target's position, otherwise from the
            // preferred flight height.
            double liftY = combatTarget != null ? navigation.combatFlightY(combatTarget.position()) : navigation.preferredFlightY();
            double bob = 0.0;
            if (movementSettings.hoverEnabled()) {
                // Example: hoverIntervalMs 2000 gives a 40-tick period, with a bob of cos(phase) ×
                // hoverAmount × π / 40 per tick. Periods shorter than 2 ticks are raised to 2.
                int periodTicks = Math.max(2, movementSettings.hoverIntervalMs() / 50);
                int phaseTick = tickCount % periodTicks;
                bob = Math.cos(phaseTick * (2.0 * Math.PI) / periodTicks) * movementSettings.hoverAmount() * Math.PI / periodTicks;
            }
            // Steers by a tenth of the height gap, clamped to ±0.05. Example: 2 blocks below
            // target gives 0.2, clamped to 0.05.
            double steeringY = Math.clamp((liftY - getY()) * 0.1, -0.05, 0.05);
            // Existing motion is damped every tick (horizontal × 0.6, vertical × 0.5) before the
            // steering and bob are added, so the height settles rather than overshooting.
            setDeltaMovement(getDeltaMovement().multiply(0.6, 0.5, 0.6).add(0, steeringY + bob, 0));
        } else if ("water".equals(mode) && isInWater()) {
            // Follow a submerged combat target's depth, otherwise hold the preferred depth.
            LivingEntity combatTarget = combatController.target();
            // A combat target's depth is followed only while that target is itself in water.
            double liftY = combatTarget != null && combatTarget.isInWater()
                    ? navigation.combatSwimY(combatTarget.position())
                    : navigation.preferredSwimY();
            double steeringY = Math.clamp((liftY - getY()) * 0.1, -0.05, 0.05);
            // Water movers are damped less horizontally (× 0.8) than air movers; this runs only
            // while the model is in water.
            setDeltaMovement(getDeltaMovement().multiply(0.8, 0.5, 0.8).add(0, steeringY, 0));
        }
    }

    /** Natural and placed models each have their own persistence flag. */
    private boolean canDespawn() {
        return naturallySpawned ? !spawnSettings.naturalPersistent() : !spawnSettings.placedPersistent();
    }

    private void tickDespawn() {
        if (!canDespawn()) {
            noNearbyPlayerTicks = 0;
            return;
        }
        // A limit of −1 finds the nearest player at any distance.
        Player nearest = level().getNearestPlayer(this, -1);
        // With no player in the level at all, or the nearest beyond 128 blocks, the model is
        // discarded at once; a discard keeps any pending respawn.
        if (nearest == null || nearest.distanceToSqr(this) > HARD_DESPAWN_DISTANCE_SQUARED) {
            discard();
            return;
        }
        if (nearest.distanceToSqr(this) < CASUAL_DESPAWN_DISTANCE_SQUARED) {
            noNearbyPlayerTicks = 0;
            return;
        }
        // Adds the interval between checks, so the counter tracks ticks spent in the 32–128 block
        // band.
        noNearbyPlayerTicks += DESPAWN_CHECK_INTERVAL;
        if (noNearbyPlayerTicks > CASUAL_DESPAWN_DELAY_TICKS && getRandom().nextInt(CASUAL_DESPAWN_ROLL) == 0) {
            discard();
        }
    }

    private void tickAmbientSound() {
        if (ambientSoundId.isBlank()) return;
        // A cooldown of −1, set on construction and by applyDefinition, rolls a fresh delay before
        // counting.
        if (ambientSoundCooldown < 0) {
            ambientSoundCooldown = nextAmbientDelayTicks();
        }
        if (--ambientSoundCooldown == 0) {
            Identifier soundId = Identifier.tryParse(ambientSoundId);
            // An id that does not parse or is not registered plays nothing, but the cooldown is
            // still re-rolled.
            if (soundId != null) {
                BuiltInRegistries.SOUND_EVENT.getOptional(soundId).ifPresent(sound -> playSound(sound, 1.0F, 1.0F));
            }
            ambientSoundCooldown = nextAmbientDelayTicks();
        }
    }

    /**
     * Configured {@link #ambientIntervalSeconds} plus a 0..50% jitter so models don't all
     * sound on the same beat.
     */
    private int nextAmbientDelayTicks() {
        int base = ambientIntervalSeconds * 20;
        // Example: an interval of 30 seconds gives a base of 600 ticks plus nextInt(300), so 600
        // to 899 ticks.
        return base + random.nextInt(Math.max(1, base / 2));
    }

    // Copies the own health pool into the vanilla health, capped at the vanilla maximum.
    private void syncVanillaHealthMirror() {
        setHealth((float) Math.min(getMaxHealth(), lunaHealth));
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        // The fallback sound is used when the stored id does not parse or is not registered.
        return soundOrDefault(hurtSoundId, SoundEvents.PLAYER_HURT);
    }

    protected SoundEvent getDeathSound() {
        return soundOrDefault(dieSoundId, SoundEvents.PLAYER_DEATH);
    }

    public static SoundEvent soundOrDefault(String soundId, SoundEvent fallback) {
        Identifier key = Identifier.tryParse(soundId);
        // Returns the fallback for an id that does not parse or is not registered, so callers
        // always get a sound.
        if (key == null) return fallback;
        return BuiltInRegistries.SOUND_EVENT.getOptional(key).orElse(fallback);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Both health pools are stored, and each settings record is written through its own codec.
        output.putLong("luna_id", lunaId);
        output.putString("hurt_sound", hurtSoundId);
        output.putString("die_sound", dieSoundId);
        output.putString("ambient_sound", ambientSoundId);
        output.putString("aggro_sound", aggroSoundId);
        output.putString("combat_close_sound", combatCloseSoundId);
        output.putString("combat_far_sound", combatFarSoundId);
        output.putString("close_impact_sound", closeImpactSoundId);
        output.putString("far_impact_sound", farImpactSoundId);
        output.putInt("ambient_interval_seconds", ambientIntervalSeconds);
        output.putDouble("luna_health", lunaHealth);
        output.putDouble("luna_max_health", lunaMaxHealth);
        output.store("luna_drops", NpcDropSettings.CODEC, dropSettings);
        output.store("luna_boss_bar", NpcBossBarSettings.CODEC, bossBarSettings);
        output.store("luna_movement", NpcMovementSettings.CODEC, movementSettings);
        output.store("luna_traits", NpcTraitsSettings.CODEC, traitsSettings);
        output.store("luna_combat", NpcCombatSettings.CODEC, combatSettings);
        output.store("luna_spawn", NpcSpawnSettings.CODEC, spawnSettings);
        output.store("luna_jobs", NpcJobSettings.CODEC, jobSettings);
        output.storeNullable("luna_alliances", Codec.STRING.listOf(), allianceIds);
        // Written as nullable so a model without an origin saves no key; loading then falls back
        // to the current block.
        output.storeNullable("luna_spawn_origin", BlockPos.CODEC, spawnOrigin);
        output.putBoolean("luna_natural_spawn", naturallySpawned);
        output.putInt("luna_job_subtype", rolledJobSubType);
        output.putBoolean("luna_job_suppressed", jobSuppressed);
        // Each controller writes its own keys; readAdditionalSaveData loads them back in the same
        // order.
        farmController.saveBuffer(output);
        patrolController.save(output);
        bodyguardController.save(output);
        output.putBoolean("luna_gear_stats", gearAffectsStats);
        output.putString("luna_ranged_weapon", rangedWeaponId);
        output.store("luna_ranged_enchants", NpcItemEnchant.CODEC.listOf(), rangedWeaponEnchants);
        output.putString("luna_main_weapon", mainHandId);
        output.store("luna_main_enchants", NpcItemEnchant.CODEC.listOf(), mainHandEnchants);
        // Model values are read back from the synced data, so the save always matches what clients
        // were last sent.
        output.putString("model_type", modelTypeId());
        output.putString("model_id", modelId());
        output.putFloat("head_scale", headScale());
        output.putFloat("body_scale", bodyScale());
        output.putFloat("left_arm_scale", leftArmScale());
        output.putFloat("right_arm_scale", rightArmScale());
        output.putFloat("left_leg_scale", leftLegScale());
        output.putFloat("right_leg_scale", rightLegScale());
        output.putFloat("custom_width", customWidth());
        output.putFloat("custom_height", customHeight());
        output.putFloat("custom_eye_height", customEyeHeight());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Only the fields written by addAdditionalSaveData are restored here; the first server
        // tick's re-sync then re-applies the live definition when one exists for lunaId.
        super.readAdditionalSaveData(input);
        // The −1 default keeps the re-sync, death hooks and respawn off for saves without an id.
        lunaId = input.getLongOr("luna_id", -1L);
        hurtSoundId = input.getStringOr("hurt_sound", "minecraft:entity.player.hurt");
        dieSoundId = input.getStringOr("die_sound", "minecraft:entity.player.death");
        ambientSoundId = input.getStringOr("ambient_sound", "");
        aggroSoundId = input.getStringOr("aggro_sound", "");
        combatCloseSoundId = input.getStringOr("combat_close_sound", "");
        combatFarSoundId = input.getStringOr("combat_far_sound", "minecraft:entity.arrow.shoot");
        closeImpactSoundId = input.getStringOr("close_impact_sound", "");
        farImpactSoundId = input.getStringOr("far_impact_sound", "minecraft:entity.arrow.hit");
        ambientIntervalSeconds = input.getIntOr("ambient_interval_seconds", 30);
        lunaHealth = input.getDoubleOr("luna_health", 20);
        // Saves without a stored maximum fall back to at least the current health.
        lunaMaxHealth = input.getDoubleOr("luna_max_health", Math.max(lunaHealth, 20));
        dropSettings = input.read("luna_drops", NpcDropSettings.CODEC).orElse(NpcDropSettings.defaults());
        movementSettings = input.read("luna_movement", NpcMovementSettings.CODEC).orElse(NpcMovementSettings.defaults());
        traitsSettings = input.read("luna_traits", NpcTraitsSettings.CODEC).orElse(NpcTraitsSettings.defaults());
        combatSettings = input.read("luna_combat", NpcCombatSettings.CODEC).orElse(NpcCombatSettings.defaults());
        spawnSettings = input.read("luna_spawn", NpcSpawnSettings.CODEC).orElse(NpcSpawnSettings.defaults());
        jobSettings = input.read("luna_jobs", NpcJobSettings.CODEC).orElse(NpcJobSettings.defaults());
        rolledJobSubType = input.getIntOr("luna_job_subtype", -1);
        // Both job fields come back raw; rolledJobSubType() masks the roll while the job is
        // suppressed.
        jobSuppressed = input.getBooleanOr("luna_job_suppressed", false);
        farmController.loadBuffer(input);
        patrolController.load(input);
        bodyguardController.load(input);
        // Fallback: older saves stored a single alliance id.
        allianceIds = input.read("luna_alliances", Codec.STRING.listOf())
                .orElseGet(() -> List.of(input.getStringOr("luna_alliance", "creatures")));
        // Saves without an origin use the current block position.
        spawnOrigin = input.read("luna_spawn_origin", BlockPos.CODEC).orElse(blockPosition());
        // Fallback: older saves stored this flag under luna_can_despawn.
        naturallySpawned = input.getBooleanOr("luna_natural_spawn", input.getBooleanOr("luna_can_despawn", false));
        gearAffectsStats = input.getBooleanOr("luna_gear_stats", false);
        rangedWeaponId = input.getStringOr("luna_ranged_weapon", "");
        rangedWeaponEnchants = input.read("luna_ranged_enchants", NpcItemEnchant.CODEC.listOf()).orElse(List.of());
        mainHandId = input.getStringOr("luna_main_weapon", "");
        mainHandEnchants = input.read("luna_main_enchants", NpcItemEnchant.CODEC.listOf()).orElse(List.of());
        // Rebuilds or drops the boss event from the saved settings so the bar state matches before
        // the first tick.
        applyBossBar(input.read("luna_boss_bar", NpcBossBarSettings.CODEC).orElse(NpcBossBarSettings.defaults()));
        // Set directly rather than through applyModel, so the scale attribute is left to vanilla's
        // own attribute data.
        entityData.set(DATA_MODEL_TYPE, input.getStringOr("model_type", "player"));
        entityData.set(DATA_MODEL_ID, input.getStringOr("model_id", "steve"));
        entityData.set(DATA_HEAD_SCALE, input.getFloatOr("head_scale", 1.0F));
        entityData.set(DATA_BODY_SCALE, input.getFloatOr("body_scale", 1.0F));
        entityData.set(DATA_LEFT_ARM_SCALE, input.getFloatOr("left_arm_scale", 1.0F));
        entityData.set(DATA_RIGHT_ARM_SCALE, input.getFloatOr("right_arm_scale", 1.0F));
        entityData.set(DATA_LEFT_LEG_SCALE, input.getFloatOr("left_leg_scale", 1.0F));
        entityData.set(DATA_RIGHT_LEG_SCALE, input.getFloatOr("right_leg_scale", 1.0F));
        entityData.set(DATA_CUSTOM_WIDTH, input.getFloatOr("custom_width", 0.0F));
        entityData.set(DATA_CUSTOM_HEIGHT, input.getFloatOr("custom_height", 0.0F));
        entityData.set(DATA_CUSTOM_EYE_HEIGHT, input.getFloatOr("custom_eye_height", 0.0F));
        // Makes the collider match the loaded model values right away.
        refreshDimensions();
    }

}
