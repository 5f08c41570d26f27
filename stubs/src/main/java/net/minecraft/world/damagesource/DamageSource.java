// Stand-in for the host's DamageSource: written from luna_npc's calls, not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public DamageType type() {
        return type.value();
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public ItemStack getWeaponItem() {
        return causingEntity instanceof LivingEntity living ? living.getMainHandItem() : null;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    /**
     * True when the tag holds this damage type; a type no tag names counts as a projectile when a
     * projectile dealt it, and as an explosion by its message id.
     */
    public boolean is(TagKey<DamageType> tag) {
        if (type.is(tag)) return true;
        String id = type.value().msgId().toLowerCase(java.util.Locale.ROOT);
        if (tag.equals(DamageTypeTags.IS_PROJECTILE)) {
            return directEntity instanceof Projectile || id.contains("projectile") || id.contains("arrow");
        }
        if (tag.equals(DamageTypeTags.IS_EXPLOSION)) {
            return id.contains("explosion");
        }
        return false;
    }

}
