/*
 * Builds damage sources for NPC hits by resolving one of two mod-namespaced damage type keys
 * against the level's registry each time a source is made. Melee hits use one entity as both
 * direct and causing source, while projectile hits keep the projectile and the thrower apart.
 */
package net.syredor.luna_npc.combat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Damage sources for hits dealt by NPCs. */
public final class NpcDamageSources {
    /** {@code luna_npc:npc_attack} - a direct NPC attack. */
    private static final ResourceKey<DamageType> NPC_ATTACK = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "npc_attack"));

    /** {@code luna_npc:npc_projectile} - an NPC-thrown projectile hit. */
    private static final ResourceKey<DamageType> NPC_PROJECTILE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "npc_projectile"));

    private NpcDamageSources() {
    }

    /**
     * The single-entity constructor makes the attacker both the direct and the causing entity.
     */
    public static DamageSource npcAttack(ServerLevel level, Entity attacker) {
        return new DamageSource(holder(level, NPC_ATTACK), attacker);
    }

    /**
     * The projectile is the direct entity and the attacker is the causing entity, so the argument
     * order matters.
     */
    public static DamageSource npcProjectile(ServerLevel level, Entity projectile, Entity attacker) {
        return new DamageSource(holder(level, NPC_PROJECTILE), projectile, attacker);
    }

    /**
     * Throws if the damage type key is not in the level's registry, so both types must be
     * registered before any NPC hit.
     */
    private static Holder<DamageType> holder(ServerLevel level, ResourceKey<DamageType> key) {
        return level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
    }
}
