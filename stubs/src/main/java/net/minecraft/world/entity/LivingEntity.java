// Stand-in for the host's LivingEntity: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AttackAnimation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes, effects, equipment and item use. Damage subtracts health
 * and a health of zero calls {@link #die}.
 */
public abstract class LivingEntity extends Entity {
    private static final int SWING_DURATION = 6;

    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    private LivingEntity lastHurtByMob;
    private float speed;
    private boolean jumping;
    private float yBodyRot;
    private float yHeadRot;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean swinging;
    private int swingTime;
    public InteractionHand swingingArm;
    public boolean syncVelocity;
    public float xxa;
    public float yya;
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = (supplier != null ? supplier : createLivingAttributes().build()).createInstances();
        this.health = getMaxHealth();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
        }
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (isUsingItem()) {
            updateUsingItem(useItem);
        }
        travel();
        if (swinging && ++swingTime >= SWING_DURATION) {
            swinging = false;
            swingTime = 0;
        }
    }

    /**
     * Plain movement: the walking input (forward zza, sideways xxa, at the set speed, along the
     * body's yaw) and the velocity move the body. No collision and no falling; velocity fades.
     */
    private void travel() {
        double yaw = Math.toRadians(getYRot());
        double dx = (-Math.sin(yaw) * zza + Math.cos(yaw) * xxa) * speed;
        double dz = (Math.cos(yaw) * zza + Math.sin(yaw) * xxa) * speed;
        Vec3 motion = getDeltaMovement();
        if (dx != 0 || dz != 0 || motion.lengthSqr() > 0) {
            // Minecraft moves a living entity with block collision and pulls it down by gravity;
            // here the position is only shifted, and y changes only for a no-gravity entity.
            setPos(getX() + dx + motion.x, getY() + (isNoGravity() ? motion.y : 0), getZ() + dz + motion.z);
            setDeltaMovement(motion.scale(0.6));
        }
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    // ---- health and damage ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    /**
     * Subtracts the damage (after armor and effects) from health, remembers a living attacker,
     * takes knockback from it, fires the after-damage event, and dies at zero health. A hit
     * within 10 ticks of the last one is ignored.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying() || invulnerableTime > 0) {
            return false;
        }
        float taken = getDamageAfterMagicAbsorb(source, getDamageAfterArmorAbsorb(source, amount));
        setHealth(getHealth() - taken);
        // Minecraft sets 20 ticks and, in the first 10, still applies the part of a stronger hit
        // above the last one; this stub ignores every hit until the counter is back at zero.
        invulnerableTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ(), source, taken, true);
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Armor is ignored here; Minecraft lowers the damage by the armor and armor toughness
        // attributes.
        return amount;
    }

    /** Resistance takes a fifth per level. */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null) {
            amount = Math.max(0.0F, amount * (1.0F - 0.2F * (resistance.getAmplifier() + 1)));
        }
        return amount;
    }

    /** Sets the velocity away from (x, z) by the strength. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean verticalKick) {
        if (strength <= 0) return;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        double up = verticalKick && onGround() ? Math.min(0.4, old.y / 2 + strength) : old.y;
        setDeltaMovement(old.x / 2 - push.x, up, old.z / 2 - push.z);
    }

    /** Drops the custom loot and fires the after-death event (server); non-players are then removed. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropCustomDeathLoot(serverLevel, source, lastHurtByMob instanceof Player);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        if (!(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Replaces any active instance of the effect outright; Minecraft merges it with the
        // existing one, keeping the stronger or longer, and can refuse effects the entity is
        // immune to.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /**
     * Fixed to the right arm here; in Minecraft a mob can be left-handed and a player's main arm
     * comes from their settings.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // ---- item use ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /** Counts the use down; a use that reaches zero ends. */
    protected void updateUsingItem(ItemStack stack) {
        if (--useItemRemaining <= 0) {
            stopUsingItem();
        }
    }

    // ---- arm swing ----

    public void swing(InteractionHand hand, AttackAnimation animation, boolean updateSelf) {
        // The animation and updateSelf arguments are ignored and nothing is sent to clients;
        // Minecraft broadcasts the swing to nearby players.
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    /** How far the current swing has come, 0 when not swinging. */
    public float getSwingAnimation(float partialTick) {
        return swinging ? Math.min(1.0F, (swingTime + partialTick) / SWING_DURATION) : 0.0F;
    }

    // ---- movement input ----

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        // Only stored here; Minecraft makes the entity jump when this is set and it stands on the
        // ground.
        this.jumping = jumping;
    }

    public float getJumpBoostPower() {
        // Always zero here; Minecraft adds to the jump from the Jump Boost effect.
        return 0.0F;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** True when no block blocks the line between the two pairs of eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", health);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = equipment.get(slot);
            if (!stack.isEmpty()) {
                output.store("equipment_" + slot.getName(), ItemStack.CODEC, stack);
            }
        }
        attributes.forEach((holder, instance) ->
                output.putDouble(holder.value().getDescriptionId(), instance.getBaseValue()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        attributes.forEach((holder, instance) ->
                instance.setBaseValue(input.getDoubleOr(holder.value().getDescriptionId(), instance.getBaseValue())));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, input.read("equipment_" + slot.getName(), ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
        health = Math.clamp(input.getFloatOr("Health", getMaxHealth()), 0.0F, getMaxHealth());
    }
}
