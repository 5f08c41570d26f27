/*
 * Registers three entity types in the luna_npc namespace, an NPC, a thrown-item projectile and an
 * arrow, as static field initializers, so they enter the built-in entity type registry when the
 * class first loads. initialize() gives the NPC type its default living attribute set, which a
 * living entity type needs before it can spawn. Calling initialize() also forces the class to
 * load, so the registrations happen as a side effect.
 */
package net.syredor.luna_npc.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;

public final class LunaNpcEntities {
    /**
     * Each key is passed to Registry.register and again to build(), so the registered id and the
     * type's own id always match.
     */
    private static final ResourceKey<EntityType<?>> NPC_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "npc")
    );
    private static final ResourceKey<EntityType<?>> PROJECTILE_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "projectile")
    );

    /**
     * A 0.6 by 1.8 hitbox. The MISC category keeps this type out of natural mob spawning.
     */
    public static final EntityType<NpcEntity> NPC = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            NPC_KEY,
            EntityType.Builder.of(NpcEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .build(NPC_KEY)
    );

    /**
     * clientTrackingRange is counted in chunks, and updateInterval(2) sends a position update
     * every second tick.
     */
    public static final EntityType<NpcProjectileEntity> PROJECTILE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            PROJECTILE_KEY,
            EntityType.Builder.of(NpcProjectileEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(PROJECTILE_KEY)
    );

    private static final ResourceKey<EntityType<?>> ARROW_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "arrow")
    );
    /**
     * Uses the same tracking and update settings as PROJECTILE, with a 0.5 hitbox.
     */
    public static final EntityType<NpcArrowEntity> ARROW = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ARROW_KEY,
            EntityType.Builder.of(NpcArrowEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ARROW_KEY)
    );

    private LunaNpcEntities() {
    }

    /**
     * Static initialization has already run by the time this body executes, so NPC is non-null
     * here.
     */
    public static void initialize() {
        FabricDefaultAttributeRegistry.register(NPC, LivingEntity.createLivingAttributes());
    }
}
