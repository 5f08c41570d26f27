// Stand-in for the host's Entity: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A thing in a level: keeps its position, rotation, velocity, synched data and removal state.
 * No physics: velocity is only stored; positions change when set.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private Component customName;
    private boolean customNameVisible;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    public boolean horizontalCollision;
    public int tickCount;
    public int invulnerableTime;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** One game tick. Subclasses add their own work and call super. */
    public void tick() {
        // Only the timers count down here; Minecraft's tick also runs the base tick, which deals
        // fire damage, checks fluids and more.
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition());
    }

    /**
     * Stores the coordinates alone, and getBoundingBox rebuilds the box from them on each call;
     * Minecraft also updates a stored box and the level's position tracking.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Keeps any value, while Minecraft ignores a non-finite pitch and clamps the rest to -90..90.
     */
    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * Head yaw reads back as yRot, and both setters below drop their argument; Minecraft's base
     * entity reports 0 here.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getLookAngle() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double h = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    /** Turns to face the target from the eyes. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        // The anchor is ignored and the angles are not wrapped, unlike Minecraft, which measures
        // from feet or eyes as the anchor says and wraps both; a target straight along +x gives
        // yaw 0 - 90 = -90.
        Vec3 eye = getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -(Math.toDegrees(Math.atan2(dy, h))));
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        setYHeadRot(getYRot());
    }

    public Entity teleport(TeleportTransition transition) {
        // Moves this same object into the new level, whereas Minecraft makes a fresh entity there
        // for anything but a player.
        Level target = transition.newLevel();
        if (target != null && target != level) {
            level.removeEntity(this);
            level = target;
            target.addFreshEntity(this);
        }
        Vec3 pos = transition.position();
        snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // ---- velocity ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public Vec3 getKnownSpeed() {
        return deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    /**
     * Fixed at 1, while Minecraft reads the factor of the block underfoot, so honey would lower
     * jumps.
     */
    public float getBlockJumpFactor() {
        return 1.0F;
    }

    // ---- size ----

    public Pose getPose() {
        return pose;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        return dimensions.makeBoundingBox(x, y, z);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- names ----

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- state ----

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (!fireImmune() && remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    /**
     * Checks only the block at the feet, while Minecraft tracks fluid contact over the whole
     * bounding box.
     */
    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
    }

    public void setInvulnerableTime(int ticks) {
        this.invulnerableTime = ticks;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean canBeHitByProjectile() {
        return isAlive();
    }

    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    /** Server-side damage; a plain entity takes none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
        return InteractionResult.PASS;
    }

    /**
     * Plays nothing, while Minecraft's entity emits the sound unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack.copy());
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        return item;
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        // The first reason wins; nothing here takes the entity out of its level.
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // ---- saving ----

    /** Writes the type id and then everything else; read back by {@link EntityType#loadEntity}. */
    public void save(ValueOutput output) {
        output.putString("id", type.id().toString());
        saveWithoutId(output);
    }

    /**
     * The keys are this stub's own, not Minecraft's Pos, Motion and Rotation lists, and the custom
     * name is kept as plain text, so its formatting is lost.
     */
    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.putDouble("x", x);
        output.putDouble("y", y);
        output.putDouble("z", z);
        output.putDouble("motion_x", deltaMovement.x);
        output.putDouble("motion_y", deltaMovement.y);
        output.putDouble("motion_z", deltaMovement.z);
        output.putFloat("yaw", yRot);
        output.putFloat("pitch", xRot);
        output.putBoolean("on_ground", onGround);
        output.putBoolean("no_gravity", noGravity);
        output.putBoolean("silent", silent);
        output.putInt("fire", remainingFireTicks);
        output.putInt("tick_count", tickCount);
        if (customName != null) {
            output.putString("custom_name", customName.getString());
        }
        output.putBoolean("custom_name_visible", customNameVisible);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        setPos(input.getDoubleOr("x", 0), input.getDoubleOr("y", 0), input.getDoubleOr("z", 0));
        setDeltaMovement(input.getDoubleOr("motion_x", 0), input.getDoubleOr("motion_y", 0), input.getDoubleOr("motion_z", 0));
        setYRot(input.getFloatOr("yaw", 0));
        setXRot(input.getFloatOr("pitch", 0));
        onGround = input.getBooleanOr("on_ground", false);
        noGravity = input.getBooleanOr("no_gravity", false);
        silent = input.getBooleanOr("silent", false);
        remainingFireTicks = input.getIntOr("fire", 0);
        tickCount = input.getIntOr("tick_count", 0);
        String name = input.getStringOr("custom_name", "");
        customName = name.isEmpty() ? null : Component.literal(name);
        customNameVisible = input.getBooleanOr("custom_name_visible", false);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.id() + " #" + id + " @ " + x + ", " + y + ", " + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
