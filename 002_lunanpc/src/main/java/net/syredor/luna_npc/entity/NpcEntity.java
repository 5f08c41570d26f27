/*
 * Implements a server-driven NPC on top of the vanilla Mannequin entity. applyDefinition copies an
 * NpcDefinition's settings records, sounds, equipment, model data, boss bar and health into
 * fields. Model type, model id and part scales live in synced entity data, and
 * getDefaultDimensions turns them into a hitbox on both client and server. The NPC keeps its own
 * health pair, lunaHealth and lunaMaxHealth, which hurtServer and tickRegen change, and vanilla
 * health is copied from it again and again. Each server tick drives the helper controllers in a
 * fixed order around super.tick, and the two save methods persist the fields under matching keys.
 */
package net.syredor.luna_npc.entity;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.LunaNpcEvents;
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
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.NpcZoneSpawn;
import net.syredor.luna_npc.combat.NpcCombatController;
import net.syredor.luna_npc.job.DialogEvents;
import net.syredor.luna_npc.job.LunaNpcMenus;
import net.syredor.luna_npc.job.NpcFarmController;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcValidation;
import net.syredor.luna_npc.pathfinding.IdleLookController;
import net.syredor.luna_npc.pathfinding.NpcNavigation;
import net.syredor.luna_npc.pathfinding.WanderController;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Implements NpcInstance mostly by delegation: the navigation, wander, idle-look, combat and farm
 * controllers are each built with this entity and live as long as it does.
 */
public class NpcEntity extends Mannequin implements NpcInstance {
    /**
     * Synced model fields. The server writes them in applyModel and readAdditionalSaveData, and a
     * change on either side triggers refreshDimensions through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_TYPE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_MODEL_ID = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_HEAD_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BODY_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LEFT_ARM_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIGHT_ARM_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LEFT_LEG_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIGHT_LEG_SCALE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Authored hitbox of a custom-category model. A height of 0 means unset, and
     * getDefaultDimensions then falls back to the scaled base model.
     */
    private static final EntityDataAccessor<Float> DATA_CUSTOM_WIDTH = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_HEIGHT = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_EYE_HEIGHT = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);

    /**
     * True whenever the NPC has a combat target. Synced to clients; written by
     * {@link #tick()}.
     */
    private static final EntityDataAccessor<Boolean> DATA_AGGRESSIVE = SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The server rewrites this flag every tick from whether combatTarget() is non-null, so clients
     * can read it without knowing the target.
     */
    public boolean isCombatAggressive() {
        return this.entityData.get(DATA_AGGRESSIVE);
    }

    // Model geometry in pixels, 16 pixels per block.
    private static final float PIXELS_PER_BLOCK = 16f;
    /**
     * Head height in pixels. Multiplied by headScale - 1 and divided by PIXELS_PER_BLOCK it gives
     * the head's growth in blocks, so a head scale of 2 adds 8 / 16 = 0.5 block.
     */
    private static final float HEAD_PIXELS = 8f;
    /**
     * Per-side pixel widths used for widening. The largest of (scale - 1) times each of these
     * values decides how much is added on each side of the hitbox.
     */
    private static final float HEAD_HALF_WIDTH_PIXELS = 4f;
    private static final float BODY_HALF_WIDTH_PIXELS = 4f;
    private static final float ARM_OUTER_PIXELS = 3f;
    /**
     * Lower bound, in blocks, for both the width and the height that getDefaultDimensions returns.
     */
    private static final float MIN_HEIGHT = 0.2F;

    // Registry id of the definition; -1 when unset.
    private long lunaId = -1L;

    /**
     * Sound ids are registry id strings. getHurtSound and getDeathSound resolve them through
     * soundOrDefault, and readAdditionalSaveData uses these same defaults when a save lacks the
     * key.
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
     * Base ambient interval. nextAmbientDelayTicks turns it into a randomized delay of up to one
     * and a half times this value.
     */
    private int ambientIntervalSeconds = 30;
    /**
     * The NPC's own health pool. Damage and regeneration change these values first, and vanilla
     * health is copied from them by syncVanillaHealthMirror, capped at the vanilla max.
     * applyHealth sets both to the definition's health.
     */
    private double lunaHealth = 20.0;
    private double lunaMaxHealth = 20.0;

    // Temporary nav-mode override, counted down in tick(); not synced or saved.
    private String navModeOverride;
    /**
     * Ticks left on the override; tick() clears navModeOverride and restores gravity when this
     * reaches 0.
     */
    private int navModeOverrideTicks;
    /**
     * Height or depth returned by effectiveFlightHeight and effectiveWaterDepth while an override
     * is active.
     */
    private int navModeOverrideHeight = 3;
    /**
     * Fixed flag applied on top of the default height preference during an override.
     */
    private boolean navModeOverrideFixed;
    /**
     * Ticks until the next ambient sound. A value of -1 makes tickAmbientSound draw a fresh delay
     * first, and applyDefinition uses that to reset the timer.
     */
    private int ambientSoundCooldown = -1;
    /**
     * Settings records copied from the definition. applyDefinition replaces them whole and the
     * save methods persist them with their codecs, so a fresh entity behaves per the records'
     * defaults until a definition is applied.
     */
    private NpcDropSettings dropSettings = NpcDropSettings.defaults();
    private NpcBossBarSettings bossBarSettings = NpcBossBarSettings.defaults();
    private NpcMovementSettings movementSettings = NpcMovementSettings.defaults();
    private NpcTraitsSettings traitsSettings = NpcTraitsSettings.defaults();
    private NpcCombatSettings combatSettings = NpcCombatSettings.defaults();
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();

    // Job sub-type rolled from the live weights; persisted. -1 means none.
    private int rolledJobSubType = -1;
    // Set for naturally spawned farmers; a suppressed NPC has no active job.
    private boolean jobSuppressed;

    // Interaction blocks after being hit; server-side and not persisted.
    private int interactionBlockAllTicks;
    /**
     * Per-player block timers in ticks, keyed by player UUID. tickInteractionBlock decrements each
     * entry and removes it instead of letting it reach zero.
     */
    private final Map<UUID, Integer> interactionBlockByPlayer = new HashMap<>();

    // Players in a dialog with this NPC. While any of them stays within range the
    // interaction hold is refreshed. Server-side, not persisted.
    private static final int INTERACTION_HOLD_TICKS = 100;
    /**
     * Squared distance, so a dialog player must stay within 6 blocks for tickDialogHold to keep
     * refreshing the hold.
     */
    private static final double DIALOG_HOLD_RANGE_SQ = 36.0;
    /**
     * Ticks left in the interaction hold. While it is positive the NPC does not wander and the
     * idle look is reset.
     */
    private int interactionHoldTicks;
    private final Set<UUID> dialogPlayers = new HashSet<>();
    /**
     * Alliance ids that tickFactionAggro hands to the alliance manager. Starts as a one-entry list
     * and is replaced by the definition or the save.
     */
    private List<String> allianceIds = List.of("creatures");

    // Home anchor for the area leash.
    private BlockPos spawnOrigin;
    // When false, worn armor gives no damage reduction.
    private boolean gearAffectsStats;
    // True when spawned with the NATURAL spawn reason.
    private boolean naturallySpawned;
    /**
     * Ticks counted in steps of 20 while the nearest player is between the casual and hard despawn
     * distances. Reset to 0 when a player comes closer or when the NPC cannot despawn.
     */
    private int noNearbyPlayerTicks;
    /**
     * Ticks since the last accepted hit. hurtServer zeroes it and the NO_DAMAGE_SECONDS regen rule
     * reads it.
     */
    private int ticksSinceHurt;
    // Damage left after armor and magic absorption in the latest vanilla damage pass.
    private float lastAbsorbedDamage;
    // Per-regen-rule tick counters; not persisted or synced.
    private int[] regenRuleTicks = new int[0];
    // Ranged weapon id and enchants, shown in the main hand at long range.
    private String rangedWeaponId = "";
    /**
     * Filled from the "ranged_weapon" enchant entry of the equipment settings.
     */
    private List<NpcItemEnchant> rangedWeaponEnchants = List.of();
    // Main-hand (melee) weapon id and enchants, shown at close range.
    private String mainHandId = "";
    /**
     * Kept alongside the ranged pair so showAttackRange can rebuild either hand item at any time.
     */
    private List<NpcItemEnchant> mainHandEnchants = List.of();
    // The attack range currently shown; null reads as CLOSE.
    private NpcAttackRange shownRange;

    /**
     * Helper controllers, each built with this entity. tick() calls them in a fixed order on every
     * server tick.
     */
    private final NpcNavigation navigation = new NpcNavigation(this);
    private final WanderController wanderController = new WanderController(this);
    private final IdleLookController idleLookController = new IdleLookController(this);
    private final NpcCombatController combatController = new NpcCombatController(this);
    // Runs the farming job.
    private final NpcFarmController farmController = new NpcFarmController(this);
    /**
     * Created by applyBossBar when enabled and dropped when disabled. Players are added on
     * tracking and by distance, and its progress follows luna health.
     */
    private ServerBossEvent bossEvent;
    // Set after the first server tick's definition resync attempt.
    private boolean definitionSynced;
    /**
     * Minimum leash radius in blocks for the area check, used when the wander radius is smaller.
     */
    private static final int MIN_HOME_LEASH = 16;

    public NpcEntity(EntityType<NpcEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Registers the extra synced fields after the superclass's own. These defaults are what a
     * client sees until the server sends the values set by applyModel or by a load.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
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
        return this.lunaId;
    }

    public NpcNavigation navigation() {
        return this.navigation;
    }

    public NpcMovementSettings movementSettings() {
        return this.movementSettings;
    }

    public NpcTraitsSettings traitsSettings() {
        return this.traitsSettings;
    }

    public NpcCombatSettings combatSettings() {
        return this.combatSettings;
    }

    public NpcSpawnSettings spawnSettings() {
        return this.spawnSettings;
    }

    public NpcJobSettings jobSettings() {
        return this.jobSettings;
    }

    /**
     * Reports -1 while the job is suppressed, even if a sub-type was rolled earlier; during spawn,
     * for example, applyDefinition may roll one before rollJobSubType suppresses a natural farmer.
     */
    @Override
    public int rolledJobSubType() {
        return this.jobSuppressed ? -1 : this.rolledJobSubType;
    }

    @Override
    public boolean jobSuppressed() {
        return this.jobSuppressed;
    }

    /**
     * True when this NPC has a usable job: a dialog with a start node, or a
     * rolled sub-type for any other job. Suppressed or job-less NPCs never do.
     */
    public boolean jobActive() {
        if (this.jobSuppressed || this.jobSettings.jobType() == NpcJobType.NONE) {
            return false;
        }
        // A dialog job depends only on its dialog having a start node, not on the rolled sub-type.
        if (this.jobSettings.jobType() == NpcJobType.DIALOG) {
            return this.jobSettings.dialog().hasStart();
        }
        return this.rolledJobSubType >= 0;
    }

    /**
     * Rolls this NPC's job sub-type from the live weights. A naturally spawned
     * farming NPC gets its job suppressed instead.
     */
    public void rollJobSubType(RandomSource random, EntitySpawnReason reason) {
        if (this.jobSettings.jobType() == NpcJobType.NONE) {
            return;
        }
        // Only a NATURAL spawn with a FARMING job is suppressed. The earlier rolled index is not
        // cleared here; rolledJobSubType() and jobActive() hide it through the suppressed flag.
        if (reason == EntitySpawnReason.NATURAL && this.jobSettings.jobType() == NpcJobType.FARMING) {
            this.jobSuppressed = true;
            return;
        }
        // The index is drawn from the live sub-type weights. applyDefinition later checks it
        // against the size of that same list.
        this.rolledJobSubType = NpcJobSettings.rollSubTypeIndex(
                this.jobSettings.liveSubTypeWeights(), random);
    }

    public void setSpawnOrigin(BlockPos origin) {
        this.spawnOrigin = origin;
    }

    public BlockPos spawnOrigin() {
        return this.spawnOrigin;
    }

    /** Area-leash: may the NPC stray from its spawn point? */
    public boolean leaveAreaAllowed() {
        return this.spawnSettings.leaveArea();
    }

    /** Area-leash: may the NPC leave its area mid-fight? */
    public boolean leaveAreaInCombatAllowed() {
        return this.spawnSettings.leaveAreaInCombat();
    }

    /**
     * True when the position is inside the NPC's home area: its natural-spawn
     * zone when it has one, otherwise within the wander radius (at least
     * {@link #MIN_HOME_LEASH}) of its spawn origin. NPCs that were not naturally
     * spawned are always home.
     */
    public boolean isInHomeArea(BlockPos pos) {
        // Every early exit counts as home: a placed NPC, one with no origin, or a call on the
        // client side.
        if (!this.naturallySpawned || this.spawnOrigin == null
                || !(this.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return true;
        }
        // A matching zone decides on its own. The leash radius is used only when none of the NPC's
        // zone spawns has a zone containing its origin.
        NpcZone zone = homeZone(level.getServer());
        if (zone != null) {
            return zone.contains(this.level().dimension().identifier().toString(), pos);
        }
        // Example: a wander radius of 10 gives a leash of 16. A position 10 blocks east and 12
        // south of the origin gives 100 + 144 = 244, which is within 256, so it counts as home.
        // Height is ignored.
        int leash = Math.max(MIN_HOME_LEASH, this.movementSettings.wander().radius());
        double dx = pos.getX() - this.spawnOrigin.getX();
        double dz = pos.getZ() - this.spawnOrigin.getZ();
        return dx * dx + dz * dz <= (double) leash * leash;
    }

    private NpcZone homeZone(net.minecraft.server.MinecraftServer server) {
        // With no zone spawns there is no home zone. Otherwise the first listed zone that exists
        // and contains the spawn origin in the current dimension wins, so overlapping zones
        // resolve by list order.
        if (this.spawnSettings.zoneSpawns().isEmpty()) {
            return null;
        }
        ZoneManager zones = ZoneManager.get(server);
        String dimension = this.level().dimension().identifier().toString();
        for (NpcZoneSpawn zoneSpawn : this.spawnSettings.zoneSpawns()) {
            NpcZone zone = zones.byId(zoneSpawn.zoneId());
            if (zone != null && zone.contains(dimension, this.spawnOrigin)) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Bottom centre of the spawn origin, or of the current block when no origin is set.
     */
    public net.minecraft.world.phys.Vec3 homeAnchor() {
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(
                this.spawnOrigin != null ? this.spawnOrigin : this.blockPosition());
    }

    public NpcCombatController combatController() {
        return this.combatController;
    }

    public NpcFarmController farmController() {
        return this.farmController;
    }

    @Override
    public List<ItemStack> farmedItems() {
        return this.farmController.bufferSnapshot();
    }

    /** Suppresses the job and clears the rolled sub-type. */
    public void suppressJob() {
        this.jobSuppressed = true;
        this.rolledJobSubType = -1;
    }

    @Override
    public List<String> allianceIds() {
        return this.allianceIds;
    }

    /**
     * Engages only when melee or ranged combat is enabled. The return value tells the caller
     * whether the target was taken.
     */
    public boolean forceAttack(LivingEntity target) {
        if (!this.combatSettings().melee().enabled() && !this.combatSettings().ranged().enabled()) {
            return false; // the NPC refuses to fight
        }
        this.combatController.engage(target);
        return true;
    }

    @Override
    public LivingEntity combatTarget() {
        return this.combatController.target();
    }

    /**
     * Clearing hostility disengages only if the given entity is the current target, so an
     * unrelated fight goes on.
     */
    public void setRelationHostile(LivingEntity player, boolean hostile) {
        if (hostile) {
            this.forceAttack(player);
        } else if (this.combatController.target() == player) {
            this.combatController.disengage();
        }
    }

    /**
     * A positive radius acts as an arrival radius: with radius 4 the move is skipped when the
     * squared distance to the anchor's bottom centre is at most 16. A radius of 0 or less always
     * starts a move.
     */
    public void moveToAnchor(BlockPos anchor, int radius) {
        if (anchor == null) {
            return;
        }
        net.minecraft.world.phys.Vec3 destination = net.minecraft.world.phys.Vec3.atBottomCenterOf(anchor);
        if (radius > 0 && this.position().distanceToSqr(destination) <= (double) radius * radius) {
            return; // already inside the arrival radius
        }
        this.navigation.moveTo(destination, false);
    }

    /**
     * Moves the entity instantly and keeps its current yaw and pitch.
     */
    @Override
    public void teleport(double x, double y, double z) {
        this.snapTo(x, y, z, this.getYRot(), this.getXRot());
    }

    /**
     * Every hit this NPC lands reaches the combat controller; the advanced engine also hears of it
     * only in ADVANCED mode.
     */
    public void onCombatDamageDealt(LivingEntity victim) {
        this.combatController.notifyDamageDealt(victim);
        // Advanced mode also reacts to the dealt hit.
        if (this.combatSettings.combatMode() == NpcCombatMode.ADVANCED) {
            this.combatController.advancedEngine().onDealtDamage(victim);
        }
    }

    // --- Luna health model ---

    public double lunaHealth() {
        return this.lunaHealth;
    }

    public double lunaMaxHealth() {
        return this.lunaMaxHealth;
    }

    public void healLuna(double amount) {
        // Heal up to the current max; negative amounts heal nothing.
        this.lunaHealth = Math.min(this.lunaMaxHealth, this.lunaHealth + Math.max(0, amount));
        // Vanilla health is brought into line at once, so the heal shows without waiting for the
        // end-of-tick sync.
        this.syncVanillaHealthMirror();
    }

    // --- nav mode override ---

    /** The nav mode in effect: the active override, else the configured type. */
    public String effectiveMovementType() {
        return this.navModeOverride != null ? this.navModeOverride : this.movementSettings.movementType();
    }

    /** True while a nav-mode override is active. */
    public boolean navModeOverridden() {
        return this.navModeOverride != null;
    }

    /**
     * Forces the nav mode for the given number of ticks (at least one);
     * server-side, not persisted. An "air" override disables gravity.
     */
    public void overrideNavMode(String movementType, int ticks, int height, boolean fixed) {
        this.navModeOverride = movementType;
        // Durations of zero or less become one tick, so tick() still counts the override down and
        // clears it.
        this.navModeOverrideTicks = Math.max(1, ticks);
        this.navModeOverrideHeight = height;
        this.navModeOverrideFixed = fixed;
        this.setNoGravity("air".equals(this.navModeOverride)); // gravity off only while flying
    }

    /** Flight height in effect: the override's during an override, else configured. */
    public int effectiveFlightHeight() {
        return this.navModeOverride != null ? this.navModeOverrideHeight : this.movementSettings.flightHeight();
    }

    /** Water depth in effect: the override's during an override, else configured. */
    public int effectiveWaterDepth() {
        return this.navModeOverride != null ? this.navModeOverrideHeight : this.movementSettings.waterDepth();
    }

    /**
     * Height preference in effect. During an override it is the default
     * preference with the override's fixed flag; otherwise the configured one.
     */
    public NpcHeightPreference effectiveHeightPreference(boolean water) {
        // An override carries no full preference, so only its fixed flag is laid over the
        // defaults.
        if (this.navModeOverride != null) {
            return NpcHeightPreference.defaults().withFixed(this.navModeOverrideFixed);
        }
        return water ? this.movementSettings.waterDepthPreference() : this.movementSettings.flightHeightPreference();
    }

    /** Renames the boss bar; blank text is ignored. */
    public void setBossBarText(String text) {
        // Does nothing while no boss bar exists; it never creates one.
        if (this.bossEvent != null && !text.isBlank()) {
            this.bossEvent.setName(net.minecraft.network.chat.Component.literal(text));
        }
    }

    /** Whether worn gear reduces damage taken by this NPC. */
    public boolean gearAffectsStats() {
        return this.gearAffectsStats;
    }

    /** The base-equipment ranged weapon id. */
    public String equipmentRangedWeaponId() {
        return this.rangedWeaponId;
    }

    /** The ranged weapon as the user configured it, with its registry enchants. */
    public ItemStack rangedWeaponStack() {
        // Resolved on each call from the stored id and enchant list against the level's registry
        // access.
        return NpcEquipment.resolve(this.rangedWeaponId, this.rangedWeaponEnchants,
                this.level().registryAccess());
    }

    /** The main-hand weapon as the user configured it (the melee weapon), with its enchants. */
    public ItemStack meleeMainHandStack() {
        return NpcEquipment.resolve(this.mainHandId, this.mainHandEnchants, this.level().registryAccess());
    }

    public void showAttackRange(NpcAttackRange range) {
        // The same-range check stops the main hand from being rewritten on every call.
        if (range == this.shownRange) {
            return; // already showing this range
        }
        this.shownRange = range;
        if (range == NpcAttackRange.CLOSE) {
            this.releaseDraw(); // stop drawing up close
        }
        // Long range shows the ranged weapon only when one is configured. With an empty ranged id
        // the melee stack stays in hand at both ranges.
        boolean showRanged = range == NpcAttackRange.LONG && !this.rangedWeaponId.isEmpty();
        this.setItemSlot(EquipmentSlot.MAINHAND, showRanged ? this.rangedWeaponStack() : this.meleeMainHandStack());
    }

    @Override
    public NpcAttackRange activeAttackRange() {
        // shownRange stays null until applyEquipment first sets it.
        return this.shownRange == null ? NpcAttackRange.CLOSE : this.shownRange;
    }

    /** Starts using the main-hand item (drawing a ranged weapon). */
    public void beginDraw() {
        // Checked first so repeated calls do not restart an item use already under way.
        if (!this.isUsingItem()) {
            this.startUsingItem(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    /** Stops using the held item, ending the draw. */
    public void releaseDraw() {
        if (this.isUsingItem()) {
            this.stopUsingItem();
        }
    }

    // --- combat sound accessors ---

    public String combatCloseSoundId() {
        return this.combatCloseSoundId;
    }

    public String combatFarSoundId() {
        return this.combatFarSoundId;
    }

    public String closeImpactSoundId() {
        return this.closeImpactSoundId;
    }

    public String farImpactSoundId() {
        return this.farImpactSoundId;
    }

    /**
     * True when the NPC is in water or lava without the swim trait and is not a
     * water mover.
     */
    public boolean isMovementBlockedByLiquid() {
        return !this.traitsSettings.canSwim() && !"water".equals(this.movementSettings.movementType())
                && (this.isInWater() || this.isInLava());
    }

    // --- model accessors ---

    public String modelTypeId() {
        return this.entityData.get(DATA_MODEL_TYPE);
    }

    public String modelId() {
        return this.entityData.get(DATA_MODEL_ID);
    }

    public float headScale() {
        return this.entityData.get(DATA_HEAD_SCALE);
    }

    public float bodyScale() {
        return this.entityData.get(DATA_BODY_SCALE);
    }

    public float leftArmScale() {
        return this.entityData.get(DATA_LEFT_ARM_SCALE);
    }

    public float rightArmScale() {
        return this.entityData.get(DATA_RIGHT_ARM_SCALE);
    }

    public float leftLegScale() {
        return this.entityData.get(DATA_LEFT_LEG_SCALE);
    }

    public float rightLegScale() {
        return this.entityData.get(DATA_RIGHT_LEG_SCALE);
    }

    /** Authored hitbox for a Custom model, or 0 when unset. */
    public float customWidth() {
        return this.entityData.get(DATA_CUSTOM_WIDTH);
    }

    public float customHeight() {
        return this.entityData.get(DATA_CUSTOM_HEIGHT);
    }

    public float customEyeHeight() {
        return this.entityData.get(DATA_CUSTOM_EYE_HEIGHT);
    }

    // --- model application ---

    public void applyModel(NpcModelSettings model) {
        // Writing the synced fields sends them to clients, where onSyncedDataUpdated refreshes the
        // hitbox. The server refreshes its own hitbox at the end of this method.
        this.entityData.set(DATA_MODEL_TYPE, model.modelType());
        this.entityData.set(DATA_MODEL_ID, model.modelId());
        this.entityData.set(DATA_HEAD_SCALE, model.headScale());
        this.entityData.set(DATA_BODY_SCALE, model.bodyScale());
        this.entityData.set(DATA_LEFT_ARM_SCALE, model.leftArmScale());
        this.entityData.set(DATA_RIGHT_ARM_SCALE, model.rightArmScale());
        this.entityData.set(DATA_LEFT_LEG_SCALE, model.leftLegScale());
        this.entityData.set(DATA_RIGHT_LEG_SCALE, model.rightLegScale());
        this.entityData.set(DATA_CUSTOM_WIDTH, model.customWidth());
        this.entityData.set(DATA_CUSTOM_HEIGHT, model.customHeight());
        this.entityData.set(DATA_CUSTOM_EYE_HEIGHT, model.customEyeHeight());

        // modelSize goes to the vanilla SCALE attribute, which scales the dimensions returned by
        // getDefaultDimensions as a whole.
        AttributeInstance scale = this.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(model.modelSize());
        }

        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // A custom model uses its authored hitbox only when a height is set.
        if (NpcModelCatalog.isCustomCategory(this.modelTypeId()) && this.customHeight() > 0) {
            // Example: custom width 0 and height 1.5 give width 0.2 and height 1.5. An eye height
            // of 2 is cut to 1.4, and one of 0 is raised to 0.1.
            float width = Math.max(MIN_HEIGHT, this.customWidth());
            float height = Math.max(MIN_HEIGHT, this.customHeight());
            float eye = Math.max(0.1F, Math.min(height - 0.1F, this.customEyeHeight()));
            return EntityDimensions.scalable(width, height).withEyeHeight(eye);
        }

        EntityDimensions base = baseDimensions(pose);
        if (!NpcModelCatalog.isStretchable(this.modelTypeId())) {
            // Non-stretchable models keep their base dimensions.
            return base;
        }
        // Only the longer leg counts. Growth is (scale - 1) times the model's leg length in pixels
        // from the catalog, over 16. Scales below 1 give negative growth and shrink the box, down
        // to MIN_HEIGHT.
        float legGrowth = (Math.max(this.leftLegScale(), this.rightLegScale()) - 1.0F) * NpcModelCatalog.legPixels(this.modelTypeId()) / PIXELS_PER_BLOCK;
        float headGrowth = (this.headScale() - 1.0F) * HEAD_PIXELS / PIXELS_PER_BLOCK;
        // Arms reaching below the feet add their overhang to the height.
        float armOverhang = NpcModelCatalog.armOverhangPixels(
                this.modelTypeId(), Math.max(this.leftArmScale(), this.rightArmScale()),
                Math.max(this.leftLegScale(), this.rightLegScale())) / PIXELS_PER_BLOCK;
        float height = Math.max(MIN_HEIGHT, base.height() + legGrowth + headGrowth + armOverhang);
        // Widen the hitbox to the largest head, body or arm growth.
        float extraHalfWidthPixels = Math.max(0, Math.max((this.headScale() - 1.0F) * HEAD_HALF_WIDTH_PIXELS,
                Math.max((this.bodyScale() - 1.0F) * BODY_HALF_WIDTH_PIXELS,
                        (Math.max(this.leftArmScale(), this.rightArmScale()) - 1.0F) * ARM_OUTER_PIXELS)));
        // Example on a stretchable model with head scale 2 and every other scale 1: the height
        // grows by 0.5 block, and the widening takes the largest of 1 * 4, 0 * 4 and 0 * 3, which
        // is 4 pixels per side. The width therefore grows by 2 * 4 / 16 = 0.5 block, and the eye
        // rises by 0.25.
        float width = base.width() + 2.0F * extraHalfWidthPixels / PIXELS_PER_BLOCK;
        // The eye rises with the legs, the arm overhang and half the head growth,
        // and is kept inside the hitbox.
        float eyeHeight = base.eyeHeight() + legGrowth + armOverhang + headGrowth * 0.5F;
        // Clamped so the eye stays at least 0.1 below the top and at least 0.1 above the feet.
        eyeHeight = Math.max(0.1F, Math.min(height - 0.1F, eyeHeight));
        return EntityDimensions.scalable(width, height).withEyeHeight(eyeHeight);
    }

    /**
     * Player models use the Mannequin's own dimensions. Other models borrow the dimensions of the
     * vanilla entity type named by the model id, then of the type named by the model category.
     * Only width, height and eye height are copied, into scalable dimensions.
     */
    private EntityDimensions baseDimensions(Pose pose) {
        if ("player".equals(this.modelTypeId())) {
            return super.getDefaultDimensions(pose);
        }

        EntityType<?> vanillaType = vanillaEntityType(this.modelId());
        if (vanillaType == null) {
            // The "illager" category falls back to the pillager's dimensions.
            String typeId = "illager".equals(this.modelTypeId()) ? "pillager" : this.modelTypeId();
            vanillaType = vanillaEntityType(typeId);
        }
        // Neither id names a registered entity type, so the superclass dimensions are used.
        if (vanillaType == null) {
            return super.getDefaultDimensions(pose);
        }

        EntityDimensions dims = vanillaType.getDimensions();
        return EntityDimensions.scalable(dims.width(), dims.height()).withEyeHeight(dims.eyeHeight());
    }

    /**
     * Returns null for text that is not a valid identifier or that names no registered entity
     * type.
     */
    private static EntityType<?> vanillaEntityType(String id) {
        net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(id);
        if (parsed == null) {
            return null;
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Any change to one of the eleven model fields refreshes the hitbox. On the client this is
        // how the dimensions follow the values the server sends.
        if (DATA_MODEL_TYPE.equals(accessor) || DATA_MODEL_ID.equals(accessor)
                || DATA_HEAD_SCALE.equals(accessor) || DATA_BODY_SCALE.equals(accessor)
                || DATA_LEFT_ARM_SCALE.equals(accessor) || DATA_RIGHT_ARM_SCALE.equals(accessor)
                || DATA_LEFT_LEG_SCALE.equals(accessor) || DATA_RIGHT_LEG_SCALE.equals(accessor)
                || DATA_CUSTOM_WIDTH.equals(accessor) || DATA_CUSTOM_HEIGHT.equals(accessor)
                || DATA_CUSTOM_EYE_HEIGHT.equals(accessor)) {
            this.refreshDimensions();
        }
    }

    // --- spawning from a definition ---

    public static NpcEntity spawn(ServerLevel level, NpcDefinition definition, EntitySpawnReason reason,
                                   double x, double y, double z, float yaw, BlockPos spawnOrigin) {
        // Returns null when the entity type cannot create an instance; in that case nothing is
        // added to the level and no event fires.
        NpcEntity entity = LunaNpcEntities.NPC.create(level, reason);
        if (entity == null) {
            return null;
        }
        // Position first; the home anchor is set separately below.
        entity.snapTo(x, y, z, yaw, 0.0F);
        // The definition is applied before the job roll so the roll sees the new job settings.
        // rollJobSubType then rolls again, or suppresses a natural farmer, after any index
        // applyDefinition picked.
        entity.applyDefinition(definition);
        entity.rollJobSubType(level.getRandom(), reason);
        entity.setSpawnOrigin(spawnOrigin);
        // Set before addFreshEntity, so home-area checks and despawn rules see the right value
        // from the first tick.
        entity.naturallySpawned = reason == EntitySpawnReason.NATURAL;
        level.addFreshEntity(entity);
        // The spawn event fires only once the entity is in the level.
        LunaNpcEvents.fireSpawn(entity);
        return entity;
    }

    public void applyDefinition(NpcDefinition npc) {
        this.lunaId = npc.lunaId();
        this.hurtSoundId = npc.hurtSoundId();
        this.dieSoundId = npc.dieSoundId();
        this.ambientSoundId = npc.ambientSoundId();
        this.aggroSoundId = npc.aggroSoundId();
        this.combatCloseSoundId = npc.combatCloseSoundId();
        this.combatFarSoundId = npc.combatFarSoundId();
        this.closeImpactSoundId = npc.closeImpactSoundId();
        this.farImpactSoundId = npc.farImpactSoundId();
        this.ambientIntervalSeconds = npc.ambientIntervalSeconds();
        this.ambientSoundCooldown = -1; // re-seed on the next tick
        // An unknown tag colour name falls back to white.
        ChatFormatting tagColor = NpcValidation.tagColorByName(npc.tagColor());
        this.setCustomName(net.minecraft.network.chat.Component.literal(npc.name())
                .withStyle(tagColor != null ? tagColor : ChatFormatting.WHITE));
        this.setCustomNameVisible(npc.isNameTagShown());
        this.applyModel(npc.modelSettings());
        this.applyEquipment(npc.equipment());
        this.dropSettings = npc.dropSettings();
        this.movementSettings = npc.movement();
        this.traitsSettings = npc.traits();
        this.combatSettings = npc.combat();
        this.spawnSettings = npc.spawn();
        // The old job type is captured before it is replaced, so the reroll check below can tell a
        // change of job from an edit to the same job.
        NpcJobType previousJobType = this.jobSettings.jobType();
        this.jobSettings = npc.jobs();
        // Settings edits must not reroll an established job role; only a fresh
        // assignment (or an out-of-range carried-over index) rolls one here.
        if (!this.jobSuppressed && this.jobSettings.jobType() != NpcJobType.NONE
                && (this.jobSettings.jobType() != previousJobType
                        || this.rolledJobSubType < 0
                        || this.rolledJobSubType >= this.jobSettings.liveSubTypeWeights().size())) {
            // Example: an NPC holding sub-type 2 whose edited job keeps its type but now has only
            // two weights holds an out-of-range index and rolls again. With three or more weights,
            // index 2 is kept.
            this.rolledJobSubType = NpcJobSettings.rollSubTypeIndex(
                    this.jobSettings.liveSubTypeWeights(), this.random);
        }
        this.allianceIds = npc.allianceIds();
        this.gearAffectsStats = npc.equipment().gearAffectsStats();
        // Ranged weapon for the long-range swap; the main-hand weapon is set by
        // applyEquipment() above.
        this.rangedWeaponId = npc.equipment().rangedWeaponId();
        this.rangedWeaponEnchants = npc.equipment().enchantsFor("ranged_weapon");
        AttributeInstance moveSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (moveSpeed != null) {
            // Walk speed is configured in blocks per second and converted to the attribute's units
            // by the movement settings.
            moveSpeed.setBaseValue(NpcMovementSettings.speedAttributeFromBlocksPerSecond(npc.movement().walkSpeed()));
        }
        // Only "air" movers ignore gravity.
        this.setNoGravity("air".equals(this.movementSettings.movementType()));
        // Health comes last because applyHealth resets luna health to full, which resyncDefinition
        // then overwrites with the health it saved beforehand.
        this.applyBossBar(npc.bossBar());
        this.applyHealth(npc.health());
    }

    /**
     * An existing bar is reused and renamed, so players already added keep seeing it. An empty
     * custom name takes the text of the NPC's name without its style.
     */
    private void applyBossBar(NpcBossBarSettings settings) {
        this.bossBarSettings = settings;
        if (!settings.enabled()) {
            if (this.bossEvent != null) {
                this.bossEvent.removeAllPlayers();
                this.bossEvent = null;
            }
            return;
        }

        Component barName = settings.customName().isEmpty()
                ? net.minecraft.network.chat.Component.literal(this.getCustomName() == null ? "" : this.getCustomName().getString())
                : net.minecraft.network.chat.Component.literal(settings.customName());
        net.minecraft.world.BossEvent.BossBarColor color = bossBarColor(settings.color());
        if (this.bossEvent == null) {
            this.bossEvent = new ServerBossEvent(this.getUUID(), barName, color, BossEvent.BossBarOverlay.PROGRESS);
        } else {
            this.bossEvent.setName(barName);
            this.bossEvent.setColor(color);
        }
    }

    /**
     * Matches lower-cased enum names only; any other name, including different casing, gives RED.
     */
    private static BossEvent.BossBarColor bossBarColor(String name) {
        for (BossEvent.BossBarColor color : BossEvent.BossBarColor.values()) {
            if (color.name().toLowerCase(java.util.Locale.ROOT).equals(name)) {
                return color;
            }
        }
        return BossEvent.BossBarColor.RED;
    }

    /**
     * Players that begin tracking the entity are added to the bar. tick() also adds and removes
     * players by distance.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (this.bossEvent != null) {
            this.bossEvent.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (this.bossEvent != null) {
            this.bossEvent.removePlayer(player);
        }
    }

    /**
     * Each slot's enchants are looked up by a fixed key such as "helmet" or "main_hand". The
     * ranged weapon goes into no slot here; applyDefinition keeps it for the long-range swap.
     */
    public void applyEquipment(NpcEquipmentSettings equipment) {
        HolderLookup.Provider registries = this.level().registryAccess();
        this.setItemSlot(EquipmentSlot.HEAD, NpcEquipment.resolve(equipment.helmetId(), equipment.enchantsFor("helmet"), registries));
        this.setItemSlot(EquipmentSlot.CHEST, NpcEquipment.resolve(equipment.chestplateId(), equipment.enchantsFor("chestplate"), registries));
        this.setItemSlot(EquipmentSlot.LEGS, NpcEquipment.resolve(equipment.leggingsId(), equipment.enchantsFor("leggings"), registries));
        this.setItemSlot(EquipmentSlot.FEET, NpcEquipment.resolve(equipment.bootsId(), equipment.enchantsFor("boots"), registries));
        this.setItemSlot(EquipmentSlot.MAINHAND, NpcEquipment.resolve(equipment.mainHandId(), equipment.enchantsFor("main_hand"), registries));
        this.setItemSlot(EquipmentSlot.OFFHAND, NpcEquipment.resolve(equipment.offHandId(), equipment.enchantsFor("off_hand"), registries));

        // Remember the main-hand weapon for the close-range swap; start at close range.
        this.mainHandId = equipment.mainHandId();
        this.mainHandEnchants = equipment.enchantsFor("main_hand");
        // Resets the shown range to CLOSE to match the melee item just placed in the main hand.
        this.shownRange = NpcAttackRange.CLOSE;
    }

    /**
     * A max at or below the min gives exactly the min. Otherwise nextInt over max - min + 1 values
     * makes both ends reachable: min 3 and max 7 give 3 + 0..4, so 3 to 7.
     */
    protected int getBaseExperienceReward(ServerLevel level) {
        if (this.dropSettings.xpMax() <= this.dropSettings.xpMin()) {
            return this.dropSettings.xpMin();
        }
        return this.dropSettings.xpMin() + this.random.nextInt(this.dropSettings.xpMax() - this.dropSettings.xpMin() + 1);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        for (NpcDropSettings.NpcItemDrop drop : this.dropSettings.drops()) {
            // Each drop rolls on its own. nextFloat() * 100 lies in [0, 100), so a chance of 25
            // passes about a quarter of the time and a chance of 100 or more always passes.
            if (this.random.nextFloat() * 100.0F <= drop.chancePercent()) {
                this.spawnAtLocation(level, NpcEquipment.resolve(drop.itemId()));
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        // Read before super.die, which marks the entity dead, so repeated calls fire the death
        // event, the dialog update and the respawn scheduling only once.
        boolean firstDeath = !this.isRemoved() && !this.dead;
        super.die(source);
        if (!firstDeath || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        LunaNpcEvents.fireDeath(this, source);
        if (this.bossEvent != null) {
            this.bossEvent.removeAllPlayers();
        }
        // Dialog progress reacts to this NPC's death by its registry id.
        if (this.lunaId >= 0L) {
            net.syredor.luna_npc.job.DialogProgressManager.get(level.getServer()).onNpcDeath(this.lunaId);
        }
        scheduleRespawn(level);
    }

    /**
     * Registers a respawn when the definition enables it, after a random delay
     * in the configured range, at the death spot or the spawn origin.
     */
    private void scheduleRespawn(ServerLevel level) {
        if (!this.spawnSettings.respawnEnabled() || this.lunaId < 0L) {
            return;
        }
        int min = Math.max(0, this.spawnSettings.respawnMinSeconds());
        int max = Math.max(min, this.spawnSettings.respawnMaxSeconds());
        // Example: a configured min of 5 and max of 3 become 5 and 5, so the delay is exactly 5
        // seconds, due 100 ticks after the current game time. A negative min becomes 0.
        int delaySeconds = min == max ? min : net.minecraft.util.Mth.nextInt(this.random, min, max);
        long due = level.getGameTime() + delaySeconds * 20L;
        // Without a spawn origin the death spot is used, even when respawning at the origin is
        // configured.
        BlockPos where = this.spawnSettings.respawnAtDeath() || this.spawnOrigin == null
                ? this.blockPosition()
                : this.spawnOrigin;
        // Entries carry the id, dimension and position; wipe() cancels respawns by that same
        // triple, and the suppression flag travels with the entry.
        net.syredor.luna_npc.spawn.NpcRespawnManager.get(level.getServer()).schedule(
                this.lunaId, level.dimension().identifier().toString(), where, due,
                this.jobSuppressed);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // super.remove runs first, and claims are released whatever the removal reason.
        super.remove(reason);
        // Release any farm claims this NPC still holds.
        if (this.level() instanceof ServerLevel level) {
            this.farmController.releaseClaims(level);
        }
    }

    /**
     * Permanently erases the NPC: cancel its pending respawns so none can spawn
     * a duplicate, then remove the in-world entity.
     */
    public void wipe() {
        // Only server-side NPCs with a registry id can have respawn entries to cancel.
        if (this.level() instanceof ServerLevel level && this.lunaId >= 0L) {
            String dimension = level.dimension().identifier().toString();
            var respawns = net.syredor.luna_npc.spawn.NpcRespawnManager.get(level.getServer());
            // Clear respawns registered at the current position and at the spawn origin.
            respawns.removeMatching(this.lunaId, dimension, this.blockPosition());
            if (this.spawnOrigin != null) {
                respawns.removeMatching(this.lunaId, dimension, this.spawnOrigin);
            }
        }
        this.discard(); // not a death
    }

    /**
     * The definition's health becomes both the attribute base and the luna pair. setHealth uses
     * getMaxHealth, which also counts any attribute modifiers on top of the base.
     */
    private void applyHealth(int health) {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(health);
        }
        this.lunaHealth = health;
        this.lunaMaxHealth = health;
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Re-applies a definition, keeping the current luna health (capped at the
     * new max) so the resync does not restore a wounded NPC to full.
     */
    private void resyncDefinition(NpcDefinition definition) {
        // Example: a wounded NPC at 8 of 20 whose definition now says 30 keeps 8, and one whose
        // definition now says 5 is cut to 5. A kept value of 0 or less leaves applyHealth's full
        // health in place.
        double keptHealth = this.lunaHealth;
        this.applyDefinition(definition);
        if (keptHealth > 0.0) {
            this.lunaHealth = Math.min(keptHealth, this.lunaMaxHealth);
            this.setHealth((float) Math.min(this.getMaxHealth(), this.lunaHealth));
        }
    }

    // --- damage model ---

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Projectile immunity (explosions still bypass it)
        if (this.traitsSettings.projectileImmune() && isProjectileDamage(source)) {
            return false;
        }
        // Advanced combat: an i-frame cooldown rejects the hit entirely.
        if (this.combatSettings.combatMode() == NpcCombatMode.ADVANCED
                && this.combatController.advancedEngine().isInvulnerable()) {
            return false;
        }

        // The raw amount is stored first. When the vanilla pass reaches getDamageAfterMagicAbsorb
        // it overwrites this with the reduced value, and that value is what luna health loses
        // below.
        this.lastAbsorbedDamage = amount;
        boolean hurt = super.hurtServer(level, source, amount);
        // Skipped for a rejected hit and for the hit that leaves the NPC dead or dying, so luna
        // health, blocks and combat reactions are untouched by that hit.
        if (hurt && !this.isDeadOrDying()) {
            // A hit from a known source pauses movement (when knockback applies)
            // and starts the configured interaction blocks.
            if (source.getEntity() != null) {
                if (Math.abs(this.movementSettings.knockback()) >= KNOCKBACK_DEADZONE) {
                    // Pause navigation briefly so the knockback plays out.
                    this.navigation.pauseInputs(8);
                }
                if (this.jobSettings.blockOnAnyHit()) {
                    // Seconds become ticks, and a later hit restarts the timer instead of adding
                    // to it.
                    this.interactionBlockAllTicks = this.jobSettings.blockAllSeconds() * 20;
                }
                if (this.jobSettings.blockAttacker() && source.getEntity() instanceof ServerPlayer attackerPlayer) {
                    // Keyed by the attacker's UUID, so only that player is blocked. A new hit from
                    // the same player replaces the remaining time.
                    this.interactionBlockByPlayer.put(attackerPlayer.getUUID(), this.jobSettings.blockAttackerSeconds() * 20);
                }
            }
            // A hurt NPC reacts to its attacker.
            LivingEntity attacker = source.getEntity() instanceof LivingEntity livingAttacker
                    && livingAttacker != this ? livingAttacker : null;
            if (attacker != null) {
                this.combatController.onAttacked(attacker);
            }
            // Reset the no-damage timer.
            this.ticksSinceHurt = 0;
            // Advanced combat mitigates the hit and fires its on-hit reactions.
            float applied = this.lastAbsorbedDamage;
            if (this.combatSettings.combatMode() == NpcCombatMode.ADVANCED) {
                applied = this.combatController.advancedEngine().mitigate(applied);
                this.combatController.advancedEngine().onTookDamage(applied, attacker);
            }
            // Luna health can drop below zero here; the mirror below runs only while it stays
            // positive.
            this.lunaHealth -= applied;
            // Mirror to vanilla health here only once it is below half.
            if (this.lunaHealth > 0 && this.getHealth() < this.getMaxHealth() / 2.0F) {
                // Example with a vanilla max of 20: if the hit leaves vanilla health at 6 while
                // luna health is 12, vanilla health is lifted to 12 at once. Otherwise the copy
                // waits for the end-of-tick sync.
                this.syncVanillaHealthMirror();
            }
        }

        return hurt;
    }

    /**
     * The null check covers calls made before the field initializer has run. Once the field is
     * set, either the trait or the superclass result makes the NPC fire immune.
     */
    @Override
    public boolean fireImmune() {
        return this.traitsSettings != null && this.traitsSettings.fireImmune() || super.fireImmune();
    }

    @Override
    public boolean canBeHitByProjectile() {
        // Projectile-immune NPCs can't be hit by projectiles.
        return super.canBeHitByProjectile()
                && (this.traitsSettings == null || !this.traitsSettings.projectileImmune());
    }

    /**
     * Explosions never count as projectile damage, even when a projectile is the direct entity, so
     * immune NPCs still take them.
     */
    private static boolean isProjectileDamage(DamageSource source) {
        return !source.is(DamageTypeTags.IS_EXPLOSION)
                && (source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile);
    }

    /**
     * Scales knockback by the configured factor. A negative factor reverses the
     * direction; a factor below the deadzone cancels knockback entirely.
     */
    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float power, boolean limitY) {
        if (Math.abs(this.movementSettings.knockback()) < KNOCKBACK_DEADZONE) {
            return;
        }
        // Example: factor -0.5 with strength 0.4 gives -0.2, so super.knockback receives 0.2 with
        // the direction negated and pushes the NPC the opposite way.
        double scaled = strength * this.movementSettings.knockback();
        if (scaled < 0.0) {
            super.knockback(-scaled, -x, -z, source, power, limitY);
        } else {
            super.knockback(scaled, x, z, source, power, limitY);
        }
    }

    /**
     * Factors whose magnitude is below this count as zero: the NPC gets no knockback and no
     * navigation pause on being hit.
     */
    private static final float KNOCKBACK_DEADZONE = 0.001F;

    // --- interaction blocking ---

    private void tickInteractionBlock() {
        if (this.interactionBlockAllTicks > 0) {
            this.interactionBlockAllTicks--;
        }
        if (this.interactionBlockByPlayer.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Integer>> blocked = this.interactionBlockByPlayer.entrySet().iterator();
        while (blocked.hasNext()) {
            Map.Entry<UUID, Integer> entry = blocked.next();
            // An entry at 1 is removed instead of dropping to 0, so a stored 3 becomes 2, then 1,
            // and disappears on the third tick. isInteractionBlockedFor treats a missing entry as
            // 0.
            if (entry.getValue() <= 1) {
                blocked.remove();
            } else {
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    /** True while this player has no job interaction available (hit recently). */
    public boolean isInteractionBlockedFor(ServerPlayer player) {
        return this.interactionBlockAllTicks > 0
                || this.interactionBlockByPlayer.getOrDefault(player.getUUID(), 0) > 0;
    }

    /**
     * A job interaction started: stop the NPC and hold it in place for a while.
     * Refreshed on every interaction, released when it elapses.
     */
    public void holdForInteraction() {
        // Resets the hold to the full 100 ticks rather than adding to it, and stops any current
        // path.
        this.interactionHoldTicks = INTERACTION_HOLD_TICKS;
        this.navigation.stop();
    }

    public boolean isHoldingForInteraction() {
        return this.interactionHoldTicks > 0;
    }

    /** True when nothing is driving the NPC, so the idle look may run. */
    private boolean isIdleForLook() {
        return !this.navigation.isNavigating()
                && !this.combatController.isFighting()
                && !this.combatController.isFleeing()
                && !this.farmController.isWorking()
                && !this.isHoldingForInteraction();
    }

    /** A player opened a dialog: hold the NPC in place. */
    public void beginDialog(UUID player) {
        // The set ignores duplicates, so opening the same dialog twice needs only one endDialog
        // call.
        this.dialogPlayers.add(player);
        this.holdForInteraction();
    }

    /** The player left the dialog. */
    public void endDialog(UUID player) {
        this.dialogPlayers.remove(player);
    }

    /**
     * Keeps the hold alive while a dialog player is online, in this level and
     * within range; players that are not are dropped from the dialog set.
     */
    private void tickDialogHold() {
        if (this.dialogPlayers.isEmpty() || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // A player is dropped when offline, in another level or more than 6 blocks away. After the
        // last refresh the hold runs out on its own.
        this.dialogPlayers.removeIf(id -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            return player == null
                    || player.level() != this.level()
                    || this.distanceToSqr(player) > DIALOG_HOLD_RANGE_SQ;
        });
        if (!this.dialogPlayers.isEmpty()) {
            this.holdForInteraction();
        }
    }

    // --- interaction ---

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitVec) {
        // Non-farming jobs open on a main-hand interaction; everything else is
        // left to vanilla.
        if (hand == InteractionHand.MAIN_HAND && this.jobActive() && this.jobSettings.jobType() != NpcJobType.FARMING) {
            // The client reports success without the server-side block state; the server decides
            // whether anything opens.
            if (this.level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            // A non-ServerPlayer on the server side gets CONSUME without any menu.
            if (player instanceof ServerPlayer serverPlayer) {
                if (this.isInteractionBlockedFor(serverPlayer)) {
                    return InteractionResult.CONSUME; // blocked
                }
                // The hold starts before the menu opens, so the NPC stops while the player uses
                // it.
                this.holdForInteraction();
                openJobFor(serverPlayer);
            }
            return InteractionResult.CONSUME;
        }

        // Farming jobs, off-hand use and NPCs without an active job fall through to the
        // Mannequin's own handling.
        return super.interact(player, hand, hitVec);
    }

    private void openJobFor(ServerPlayer player) {
        // FARMING and NONE open nothing here.
        switch (this.jobSettings.jobType()) {
            case TRADING -> LunaNpcMenus.openTradeMenu(player, this);
            case QUESTS -> QuestEvents.openQuestOffers(player, this);
            case DIALOG -> DialogEvents.open(player, this);
            default -> {
            }
        }
    }

    // --- traits ---

    @Override
    public boolean isInvertedHealAndHarm() {
        // Creature-type NPCs take healing as harm and harm as healing.
        return "creature".equals(this.traitsSettings.npcType()) || super.isInvertedHealAndHarm();
    }

    @Override
    public boolean canBreatheUnderwater() {
        // A canDrown trait of false lets the NPC breathe underwater.
        return !this.traitsSettings.canDrown() || super.canBreatheUnderwater();
    }

    // Fall damage can be disabled
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        // With fall damage off, the superclass method is skipped and false is returned.
        return this.traitsSettings.takeFallDamage() && super.causeFallDamage(fallDistance, damageMultiplier, source);
    }

    /**
     * Jump velocity for the configured jump height in blocks, scaled from the
     * vanilla 0.42 jump by the square root of height / 1.25.
     */
    public float configuredJumpVelocity() {
        // Example: a jump height of 1.25 gives 0.42, and 5 blocks gives 0.42 * 2 = 0.84.
        return 0.42F * net.minecraft.util.Mth.sqrt(this.movementSettings.jumpHeight() / 1.25F);
    }

    // Jump height
    protected float getJumpPower(float multiplier) {
        // The configured velocity replaces the base jump power but still passes through the
        // caller's multiplier, the block jump factor and Jump Boost.
        return this.configuredJumpVelocity() * multiplier * this.getBlockJumpFactor() + this.getJumpBoostPower();
    }

    @Override
    public void tick() {
        // Server logic runs before super.tick, so the velocities set by hover, depth and swimming
        // feed into this tick's vanilla movement.
        if (!this.level().isClientSide() && !this.isDeadOrDying()) {
            // On the first server tick, re-apply the live registry definition.
            if (!this.definitionSynced
                    && this.level() instanceof ServerLevel syncLevel) {
                // The flag is set before the lookup, so each loaded entity tries the resync once,
                // whether or not the registry still holds the definition.
                this.definitionSynced = true;
                if (this.lunaId >= 0L) {
                    LunaNpcApi.npcs(syncLevel.getServer()).byLunaId(this.lunaId).ifPresent(this::resyncDefinition);
                }
            }
            // Outside advanced mode, look for targets every 10 ticks (phased per entity).
            if (this.combatSettings.combatMode() != NpcCombatMode.ADVANCED
                    && !this.combatController.isFleeing()
                    && (this.tickCount + this.getId()) % 10 == 0
                    && this.level() instanceof ServerLevel targetLevel) {
                // Example: entity id 7 scans when tickCount + 7 is a multiple of 10, at ticks 3,
                // 13, 23 and so on, which spreads the scans of different NPCs across ticks.
                // ADVANCED mode and fleeing NPCs skip this scan.
                this.combatController.acquireTarget(
                        net.syredor.luna_npc.alliance.NpcAllianceManager.get(targetLevel.getServer()));
            }
            // Count the nav-mode override down.
            if (this.navModeOverrideTicks > 0 && --this.navModeOverrideTicks == 0) {
                this.navModeOverride = null;
                this.setNoGravity("air".equals(this.movementSettings.movementType())); // back to the configured mode
            }
            // Faction aggro runs every 20 ticks.
            if (this.tickCount % 20 == 0 && this.level() instanceof ServerLevel aggroServerLevel) {
                this.tickFactionAggro(aggroServerLevel);
            }
            // The block and hold timers update before the controllers run, so a hold refreshed by
            // tickDialogHold this tick still stops wandering below.
            this.tickInteractionBlock();
            this.tickDialogHold();
            if (this.interactionHoldTicks > 0) {
                this.interactionHoldTicks--;
            }
            this.combatController.tick();
            // Written every tick; synced data is only sent when the value actually changes.
            this.entityData.set(DATA_AGGRESSIVE, this.combatTarget() != null);
            this.farmController.tick();
            // No wandering while held for an interaction.
            if (!this.isHoldingForInteraction()) {
                this.wanderController.tick();
            }
            this.navigation.tick();
            // The idle look runs only while nothing drives the NPC, and is reset otherwise so it
            // starts over the next time.
            if (this.isIdleForLook()) {
                this.idleLookController.tick();
            } else {
                this.idleLookController.reset();
            }
            // Hover and depth run after navigation; tickHoverAndDepth returns at once while a path
            // is active.
            this.tickHoverAndDepth();
            this.tickTraits();
        }

        super.tick();

        // Second server pass, after this tick's vanilla movement.
        if (!this.level().isClientSide() && !this.isDeadOrDying()) {
            if (this.tickCount % 20 == 0) {
                // Despawn is checked every 20 ticks. A discarded NPC skips regen, health sync,
                // ambient sound and boss bar updates.
                this.tickDespawn();
                if (this.isRemoved()) {
                    return; // despawned — skip the rest of this tick
                }
            }
            this.ticksSinceHurt++;
            this.tickRegen();
            if (this.lunaHealth > 0) {
                // Vanilla health always follows luna health, never the other way.
                this.syncVanillaHealthMirror();
            }
            this.tickAmbientSound();

            // The boss bar is shown to players within 64 blocks and hidden beyond 96;
            // visibility is checked every 10 ticks.
            if (this.bossEvent != null) {
                // Progress is the clamped luna health fraction: 15 of 20 shows 0.75, and negative
                // luna health shows an empty bar.
                this.bossEvent.setProgress((float) Math.clamp(this.lunaHealth / this.lunaMaxHealth, 0.0D, 1.0D));
                if (this.tickCount % 10 == 0) {
                    for (ServerPlayer player : ((ServerLevel) this.level()).players()) {
                        double distance = player.distanceToSqr(this);
                        // Players between 64 and 96 blocks keep their current state, so the bar
                        // does not flicker at one boundary.
                        if (distance <= 64.0D * 64.0D) {
                            this.bossEvent.addPlayer(player);
                        } else if (distance > 96.0D * 96.0D) {
                            this.bossEvent.removePlayer(player);
                        }
                    }
                }
            }
        }
    }

    // --- gear stats ---

    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Armor only absorbs damage when gear affects stats.
        return this.gearAffectsStats ? super.getDamageAfterArmorAbsorb(source, amount) : amount;
    }

    @Override
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        // With gear stats on, keep vanilla magic absorption. With them off, still let
        // the Resistance effect reduce damage, but no gear protection.
        if (this.gearAffectsStats) {
            // The result is also stored in lastAbsorbedDamage, which hurtServer then takes as the
            // damage dealt to luna health.
            return this.lastAbsorbedDamage = super.getDamageAfterMagicAbsorb(source, amount);
        }
        if (this.hasEffect(MobEffects.RESISTANCE) && !source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            // Example: Resistance II (amplifier 1) gives factor 10, so damage is multiplied by 15
            // / 25 = 0.6. Amplifier 4 or higher reaches factor 25 or more, and the result is
            // clamped to 0.
            int factor = (this.getEffect(MobEffects.RESISTANCE).getAmplifier() + 1) * 5;
            amount = Math.max(0.0F, amount * (25 - factor) / 25.0F);
        }
        return this.lastAbsorbedDamage = amount;
    }

    // --- faction aggro ---

    private static final double FACTION_AGGRO_RANGE = 24.0D;

    /**
     * Does nothing unless at least one of this NPC's alliances has a hostility entry. Then each
     * living Mob within 24 blocks of the bounding box that is mutually hostile with this NPC may
     * be retargeted onto it.
     */
    private void tickFactionAggro(ServerLevel level) {
        net.syredor.luna_npc.alliance.NpcAllianceManager alliances =
                net.syredor.luna_npc.alliance.NpcAllianceManager.get(level.getServer());
        if (this.allianceIds.stream().noneMatch(alliances::hasHostility)) {
            return;
        }

        AABB box = this.getBoundingBox().inflate(FACTION_AGGRO_RANGE);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
            if (!alliances.mutuallyHostile(this, mob)) {
                continue;
            }
            LivingEntity current = mob.getTarget();
            // A living current target stays unless this NPC is nearer.
            if (current == null || current.isRemoved() || current.isDeadOrDying()
                    || mob.distanceToSqr(this) < mob.distanceToSqr(current)) {
                mob.setTarget(this);
            }
        }
    }

    // --- daylight burn and swimming ---

    private void tickTraits() {
        // Tops the fire timer up to at least 100 ticks on every tick the conditions hold, so the
        // NPC keeps burning in sunlight and the fire dies out about 5 seconds after it leaves.
        if (this.traitsSettings.burnInDaylight() && !this.fireImmune()
                && this.level().isBrightOutside() && this.level().canSeeSky(this.blockPosition())
                && !this.isInWater() && !this.level().isRainingAt(this.blockPosition())) {
            this.setRemainingFireTicks(Math.max(this.getRemainingFireTicks(), 100));
        }

        // Swimmers that aren't water movers float up in liquids.
        if (this.traitsSettings.canSwim() && !"water".equals(this.movementSettings.movementType())
                && (this.isInWater() || this.isInLava())) {
            // Adds 0.06 upward per tick, up to 0.12; an upward speed already above 0.12 is cut
            // back to 0.12.
            Vec3 velocity = this.getDeltaMovement();
            this.setDeltaMovement(velocity.x, Math.min(velocity.y + 0.06D, 0.12D), velocity.z);
        }
    }

    // --- passive regen ---

    private void tickRegen() {
        net.syredor.luna_npc.api.NpcRegenSettings regen = this.traitsSettings.regen();
        List<net.syredor.luna_npc.api.NpcRegenCondition> rules = regen.conditions();
        if (!regen.enabled() || this.lunaHealth >= this.lunaMaxHealth) {
            java.util.Arrays.fill(this.regenRuleTicks, 0); // reset all rule timers
            return;
        }
        // A change in rule count swaps in a fresh zeroed array, so every rule starts its interval
        // over.
        if (this.regenRuleTicks.length != rules.size()) {
            this.regenRuleTicks = new int[rules.size()];
        }
        for (int i = 0; i < rules.size(); i++) {
            net.syredor.luna_npc.api.NpcRegenCondition rule = rules.get(i);
            // A non-positive interval disables the rule.
            if (rule.intervalSeconds() <= 0.0F || !regenConditionPasses(rule)) {
                this.regenRuleTicks[i] = 0; // condition lapsed: the interval starts over
                continue;
            }
            // Checked again because an earlier rule in this same tick may already have filled
            // health.
            if (this.lunaHealth >= this.lunaMaxHealth) {
                continue;
            }
            // Example: 1.5 seconds gives 30 ticks. A tiny interval such as 0.01 seconds rounds to
            // 0 and is raised to 1, so that rule heals every tick.
            int intervalTicks = Math.max(1, Math.round(rule.intervalSeconds() * 20.0F));
            if (++this.regenRuleTicks[i] >= intervalTicks) {
                // Each rule counts on its own, so two rules can both heal in the same tick; the
                // total is capped at the max.
                this.lunaHealth = Math.min(this.lunaMaxHealth, this.lunaHealth + rule.amount());
                this.syncVanillaHealthMirror();
                this.regenRuleTicks[i] = 0; // re-arm this rule's own interval
            }
        }
    }

    /**
     * The value is a number of seconds without damage for NO_DAMAGE_SECONDS and a health threshold
     * for the HP rules. Both HP comparisons include the threshold: at exactly 10 health, HP_BELOW
     * 10 and HP_ABOVE 10 both pass.
     */
    private boolean regenConditionPasses(net.syredor.luna_npc.api.NpcRegenCondition condition) {
        return switch (condition.type()) {
            case OUT_OF_COMBAT -> !this.combatController.isFighting();
            case NO_DAMAGE_SECONDS -> this.ticksSinceHurt >= condition.value() * 20;
            case HP_BELOW -> this.lunaHealth <= condition.value();
            case HP_ABOVE -> this.lunaHealth >= condition.value();
        };
    }

    // --- hover and depth ---

    private void tickHoverAndDepth() {
        // Navigation owns movement while it runs.
        if (this.navigation.isNavigating()) {
            return;
        }

        // Uses the effective type, so a temporary nav-mode override also changes hover and depth
        // behaviour.
        String type = this.effectiveMovementType();
        if ("air".equals(type)) {
            // Hold the combat flight height against a target, else the preferred one.
            LivingEntity fightTarget = this.combatController.target();
            double targetY = fightTarget != null
                    ? this.navigation.combatFlightY(fightTarget.position())
                    : this.navigation.preferredFlightY();

            // Optional hover bob.
            double hoverVelocity = 0.0;
            if (this.movementSettings.hoverEnabled()) {
                // The bob period is the hover interval in ticks, at least 2. An interval of 1000
                // ms gives 20 ticks, so the phase advances 2 pi / 20 per tick and the vertical
                // push follows a cosine over that period.
                int period = Math.max(2, this.movementSettings.hoverIntervalMs() / 50);
                double phase = (this.tickCount % period) * 2.0 * Math.PI / period;
                hoverVelocity = Math.cos(phase) * this.movementSettings.hoverAmount() * Math.PI / period;
            }

            // Steer y only, with a capped pull toward the target height.
            double vy = Math.clamp((targetY - this.getY()) * 0.1, -0.05, 0.05);
            // Example: 10 blocks below the target height the pull is 10 * 0.1 = 1.0, clamped to
            // 0.05 per tick. Horizontal speed is damped by 0.6 and vertical speed by 0.5 before
            // the pull and the bob are added.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.6, 0.5, 0.6).add(0, vy + hoverVelocity, 0));
        } else if ("water".equals(type) && this.isInWater()) {
            // Match a swimming target's depth, else hold the preferred depth.
            LivingEntity waterTarget = this.combatController.target();
            // Depth follows the target only while the target is itself in water.
            double targetY = waterTarget != null && waterTarget.isInWater()
                    ? this.navigation.combatSwimY(waterTarget.position())
                    : this.navigation.preferredSwimY();

            double vy = Math.clamp((targetY - this.getY()) * 0.1, -0.05, 0.05);
            // Water damps horizontal speed less than air does, by 0.8 instead of 0.6, with the
            // same capped vertical pull and no bob.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.8, 0.5, 0.8).add(0, vy, 0));
        }
    }

    // --- despawn ---

    private static final double HARD_DESPAWN_DISTANCE_SQUARED = 128.0D * 128.0D;
    /**
     * Squared distances in blocks. Beyond 128 the NPC is removed at the next check; within 32 the
     * idle counter resets.
     */
    private static final double CASUAL_DESPAWN_DISTANCE_SQUARED = 32.0D * 32.0D;
    private static final int CASUAL_DESPAWN_DELAY_TICKS = 600;
    /**
     * Once past the delay, each 20-tick check has a 1 in 40 chance to despawn.
     */
    private static final int CASUAL_DESPAWN_ROLL = 40;

    /**
     * Natural and placed NPCs follow separate persistence flags.
     */
    private boolean canDespawn() {
        return this.naturallySpawned ? !this.spawnSettings.naturalPersistent() : !this.spawnSettings.placedPersistent();
    }

    private void tickDespawn() {
        if (!this.canDespawn()) {
            this.noNearbyPlayerTicks = 0; // no accumulation while persistent
            return;
        }

        // A negative distance asks for the nearest player at any range, so with no player in the
        // level at all the NPC despawns at once.
        Player nearestPlayer = this.level().getNearestPlayer(this, -1.0);
        if (nearestPlayer == null || nearestPlayer.distanceToSqr(this) > HARD_DESPAWN_DISTANCE_SQUARED) {
            this.discard();
            return;
        }
        if (nearestPlayer.distanceToSqr(this) < CASUAL_DESPAWN_DISTANCE_SQUARED) {
            this.noNearbyPlayerTicks = 0;
            return;
        }

        // Each check stands for 20 ticks. Example: counting starts at 20 and passes 600 at the
        // 31st check (620); from then on every check rolls.
        this.noNearbyPlayerTicks += 20;
        if (this.noNearbyPlayerTicks > CASUAL_DESPAWN_DELAY_TICKS && this.getRandom().nextInt(CASUAL_DESPAWN_ROLL) == 0) {
            this.discard();
        }
    }

    // --- ambient sound ---

    private void tickAmbientSound() {
        if (this.ambientSoundId.isBlank()) {
            return;
        }
        // A negative cooldown, as at start or after applyDefinition, is replaced by a fresh delay
        // before counting starts.
        if (this.ambientSoundCooldown < 0) {
            this.ambientSoundCooldown = this.nextAmbientDelayTicks();
        }
        if (--this.ambientSoundCooldown == 0) {
            // The id is parsed each time the timer fires. An invalid or unregistered id skips the
            // sound but still draws a new delay.
            net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(this.ambientSoundId);
            if (parsed != null) {
                BuiltInRegistries.SOUND_EVENT.getOptional(parsed).ifPresent(sound -> this.playSound(sound, 1.0F, 1.0F));
            }
            this.ambientSoundCooldown = this.nextAmbientDelayTicks();
        }
    }

    private int nextAmbientDelayTicks() {
        // Example: 30 seconds gives 600 ticks plus 0 to 299 random ticks. The max(1, ...) keeps
        // the bound valid for short intervals.
        int baseTicks = this.ambientIntervalSeconds * 20;
        return baseTicks + this.random.nextInt(Math.max(1, baseTicks / 2));
    }

    // Mirrors luna health onto vanilla health, capped at the vanilla max.
    private void syncVanillaHealthMirror() {
        this.setHealth((float) Math.min(this.getMaxHealth(), this.lunaHealth));
    }

    // --- sound events ---

    protected SoundEvent getHurtSound(DamageSource source) {
        // Hurt and death sounds use the stored ids and fall back to the player sounds.
        return soundOrDefault(hurtSoundId, SoundEvents.PLAYER_HURT);
    }

    protected SoundEvent getDeathSound() {
        return soundOrDefault(dieSoundId, SoundEvents.PLAYER_DEATH);
    }

    /**
     * Returns the fallback when the id is not a valid identifier or names no registered sound
     * event.
     */
    public static SoundEvent soundOrDefault(String soundId, SoundEvent fallback) {
        net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(soundId);
        if (parsed == null) {
            return fallback;
        }
        return BuiltInRegistries.SOUND_EVENT.getOptional(parsed).orElse(fallback);
    }

    // --- persistence ---

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saves the definition-derived fields, so a loaded NPC keeps its settings even when the
        // registry lacks its definition; the first server tick may still replace them through
        // resyncDefinition.
        super.addAdditionalSaveData(output);
        output.putLong("luna_id", this.lunaId);
        output.putString("hurt_sound", this.hurtSoundId);
        output.putString("die_sound", this.dieSoundId);
        output.putString("ambient_sound", this.ambientSoundId);
        output.putString("aggro_sound", this.aggroSoundId);
        output.putString("combat_close_sound", this.combatCloseSoundId);
        output.putString("combat_far_sound", this.combatFarSoundId);
        output.putString("close_impact_sound", this.closeImpactSoundId);
        output.putString("far_impact_sound", this.farImpactSoundId);
        output.putInt("ambient_interval_seconds", this.ambientIntervalSeconds);
        output.putDouble("luna_health", this.lunaHealth);
        output.putDouble("luna_max_health", this.lunaMaxHealth);

        output.store("luna_drops", NpcDropSettings.CODEC, this.dropSettings);
        output.store("luna_boss_bar", NpcBossBarSettings.CODEC, this.bossBarSettings);
        output.store("luna_movement", NpcMovementSettings.CODEC, this.movementSettings);
        output.store("luna_traits", NpcTraitsSettings.CODEC, this.traitsSettings);
        output.store("luna_combat", NpcCombatSettings.CODEC, this.combatSettings);
        output.store("luna_spawn", NpcSpawnSettings.CODEC, this.spawnSettings);
        output.store("luna_jobs", NpcJobSettings.CODEC, this.jobSettings);
        // storeNullable writes nothing for a null value; on load, a missing spawn origin falls
        // back to the block position.
        output.storeNullable("luna_alliances", Codec.STRING.listOf(), this.allianceIds);
        output.storeNullable("luna_spawn_origin", BlockPos.CODEC, this.spawnOrigin);
        output.putBoolean("luna_natural_spawn", this.naturallySpawned);
        output.putInt("luna_job_subtype", this.rolledJobSubType);
        output.putBoolean("luna_job_suppressed", this.jobSuppressed);
        // The farm controller writes its own buffer into the same output.
        this.farmController.saveBuffer(output);
        output.putBoolean("luna_gear_stats", this.gearAffectsStats);
        output.putString("luna_ranged_weapon", this.rangedWeaponId);
        output.store("luna_ranged_enchants", NpcItemEnchant.CODEC.listOf(), this.rangedWeaponEnchants);
        output.putString("luna_main_weapon", this.mainHandId);
        output.store("luna_main_enchants", NpcItemEnchant.CODEC.listOf(), this.mainHandEnchants);

        // Model data is taken from the synced entity data, not from fields.
        output.putString("model_type", this.modelTypeId());
        output.putString("model_id", this.modelId());
        output.putFloat("head_scale", this.headScale());
        output.putFloat("body_scale", this.bodyScale());
        output.putFloat("left_arm_scale", this.leftArmScale());
        output.putFloat("right_arm_scale", this.rightArmScale());
        output.putFloat("left_leg_scale", this.leftLegScale());
        output.putFloat("right_leg_scale", this.rightLegScale());
        output.putFloat("custom_width", this.customWidth());
        output.putFloat("custom_height", this.customHeight());
        output.putFloat("custom_eye_height", this.customEyeHeight());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.lunaId = input.getLongOr("luna_id", -1L);
        this.hurtSoundId = input.getStringOr("hurt_sound", "minecraft:entity.player.hurt");
        this.dieSoundId = input.getStringOr("die_sound", "minecraft:entity.player.death");
        this.ambientSoundId = input.getStringOr("ambient_sound", "");
        this.aggroSoundId = input.getStringOr("aggro_sound", "");
        this.combatCloseSoundId = input.getStringOr("combat_close_sound", "");
        this.combatFarSoundId = input.getStringOr("combat_far_sound", "minecraft:entity.arrow.shoot");
        this.closeImpactSoundId = input.getStringOr("close_impact_sound", "");
        this.farImpactSoundId = input.getStringOr("far_impact_sound", "minecraft:entity.arrow.hit");
        this.ambientIntervalSeconds = input.getIntOr("ambient_interval_seconds", 30);
        this.lunaHealth = input.getDoubleOr("luna_health", 20.0D);
        // Without a saved max, the max is at least 20 and never below the loaded health.
        this.lunaMaxHealth = input.getDoubleOr("luna_max_health", Math.max(this.lunaHealth, 20.0D));

        this.dropSettings = input.read("luna_drops", NpcDropSettings.CODEC).orElse(NpcDropSettings.defaults());
        this.movementSettings = input.read("luna_movement", NpcMovementSettings.CODEC).orElse(NpcMovementSettings.defaults());
        this.traitsSettings = input.read("luna_traits", NpcTraitsSettings.CODEC).orElse(NpcTraitsSettings.defaults());
        this.combatSettings = input.read("luna_combat", NpcCombatSettings.CODEC).orElse(NpcCombatSettings.defaults());
        this.spawnSettings = input.read("luna_spawn", NpcSpawnSettings.CODEC).orElse(NpcSpawnSettings.defaults());
        this.jobSettings = input.read("luna_jobs", NpcJobSettings.CODEC).orElse(NpcJobSettings.defaults());
        this.rolledJobSubType = input.getIntOr("luna_job_subtype", -1);
        this.jobSuppressed = input.getBooleanOr("luna_job_suppressed", false);
        this.farmController.loadBuffer(input);
        // When the list key is missing, a single-string "luna_alliance" key is read instead,
        // defaulting to "creatures".
        this.allianceIds = input.read("luna_alliances", Codec.STRING.listOf())
                .orElseGet(() -> List.of(input.getStringOr("luna_alliance", "creatures")));
        // A save without an origin anchors the NPC to where it loaded.
        this.spawnOrigin = input.read("luna_spawn_origin", BlockPos.CODEC).orElse(this.blockPosition());
        // A missing natural-spawn flag falls back to the "luna_can_despawn" key, then to false.
        this.naturallySpawned = input.getBooleanOr("luna_natural_spawn",
                input.getBooleanOr("luna_can_despawn", false));
        this.gearAffectsStats = input.getBooleanOr("luna_gear_stats", false);
        this.rangedWeaponId = input.getStringOr("luna_ranged_weapon", "");
        this.rangedWeaponEnchants = input.read("luna_ranged_enchants", NpcItemEnchant.CODEC.listOf()).orElse(List.of());
        this.mainHandId = input.getStringOr("luna_main_weapon", "");
        this.mainHandEnchants = input.read("luna_main_enchants", NpcItemEnchant.CODEC.listOf()).orElse(List.of());
        // Goes through applyBossBar rather than a plain field write, so the boss event is created
        // from the loaded settings and named from the custom name present at this point.
        this.applyBossBar(input.read("luna_boss_bar", NpcBossBarSettings.CODEC).orElse(NpcBossBarSettings.defaults()));

        // Each write that changes a value triggers onSyncedDataUpdated; the refresh at the end
        // also covers the case where no value changed and no update fired.
        this.entityData.set(DATA_MODEL_TYPE, input.getStringOr("model_type", "player"));
        this.entityData.set(DATA_MODEL_ID, input.getStringOr("model_id", "steve"));
        this.entityData.set(DATA_HEAD_SCALE, input.getFloatOr("head_scale", 1.0F));
        this.entityData.set(DATA_BODY_SCALE, input.getFloatOr("body_scale", 1.0F));
        this.entityData.set(DATA_LEFT_ARM_SCALE, input.getFloatOr("left_arm_scale", 1.0F));
        this.entityData.set(DATA_RIGHT_ARM_SCALE, input.getFloatOr("right_arm_scale", 1.0F));
        this.entityData.set(DATA_LEFT_LEG_SCALE, input.getFloatOr("left_leg_scale", 1.0F));
        this.entityData.set(DATA_RIGHT_LEG_SCALE, input.getFloatOr("right_leg_scale", 1.0F));
        this.entityData.set(DATA_CUSTOM_WIDTH, input.getFloatOr("custom_width", 0.0F));
        this.entityData.set(DATA_CUSTOM_HEIGHT, input.getFloatOr("custom_height", 0.0F));
        this.entityData.set(DATA_CUSTOM_EYE_HEIGHT, input.getFloatOr("custom_eye_height", 0.0F));
        this.refreshDimensions();
    }
}
