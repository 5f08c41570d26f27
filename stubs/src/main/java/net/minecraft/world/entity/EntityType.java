// Stand-in for the host's EntityType: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;

/**
 * A kind of entity: its id, size, category and a factory. Every built type is remembered by id,
 * so saved entities can be made again from the id they were written with.
 */
public class EntityType<T extends Entity> {
    /**
     * Every constructed type goes in here, registered or not, and a later type with the same id
     * replaces the earlier one; Minecraft's byString reads the entity type registry instead.
     */
    private static final Map<Identifier, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Arrow> ARROW = vanilla("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    /** Two plain vanilla mobs, a monster and a creature, that can be summoned, hurt and killed. */
    public static final EntityType<Mob> ZOMBIE = vanilla("zombie",
            Builder.<Mob>of((type, level) -> new Mob(type, level) { }, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Mob> COW = vanilla("cow",
            Builder.<Mob>of((type, level) -> new Mob(type, level) { }, MobCategory.CREATURE).sized(0.9F, 1.4F));

    private final Identifier id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;

    private EntityType(Identifier id, EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                       boolean fireImmune) {
        this.id = id;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        BY_ID.put(id, this);
    }

    private static <T extends Entity> EntityType<T> vanilla(String path, Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(path);
        EntityType<T> type = builder.build(id);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return type;
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(parsed));
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.id;
    }

    /** Makes an entity again from what {@link Entity#save} wrote; empty for an unknown id. */
    public static Optional<Entity> loadEntity(ValueInput input, Level level) {
        return byString(input.getStringOr("id", "")).map(type -> {
            Entity entity = type.create(level, EntitySpawnReason.LOAD);
            if (entity != null) entity.load(input);
            return entity;
        });
    }

    public Identifier id() {
        return id;
    }

    /**
     * The reason is ignored; Minecraft also gives null for a type whose feature flags the level
     * does not enable.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates the entity at the bottom centre of the block and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        // Yaw is always 0 and mobs get no spawn setup, while Minecraft picks a random yaw and
        // finalizes mob spawns; block (3, 64, -2) puts the entity at (3.5, 64, -1.5).
        T entity = create(level, reason);
        if (entity == null) return null;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public AABB getSpawnAABB(double x, double y, double z) {
        return dimensions.makeBoundingBox(x, y, z);
    }

    public String getDescriptionId() {
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        /**
         * Stored but never passed to the built type, so this stub has no tracking range or update
         * interval.
         */
        public Builder<T> clientTrackingRange(int chunks) {
            this.clientTrackingRange = chunks;
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            this.updateInterval = ticks;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return build(key.identifier());
        }

        private EntityType<T> build(Identifier id) {
            return new EntityType<>(id, factory, category, dimensions, fireImmune);
        }
    }
}
