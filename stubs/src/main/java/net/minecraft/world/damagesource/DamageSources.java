// Stand-in for the host's DamageSources: written from luna_npc's calls, not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Builds the common damage sources from the level's damage type registry. */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    private Holder<DamageType> type(String path) {
        return registries.lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path)));
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(type("mob_attack"), attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource(type("player_attack"), attacker);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) {
        return new DamageSource(type("mob_projectile"), projectile, owner);
    }

    /**
     * Builds a new source on each call, while Minecraft returns one cached source from generic()
     * and fall().
     */
    public DamageSource generic() {
        return new DamageSource(type("generic"));
    }

    public DamageSource fall() {
        return new DamageSource(type("fall"));
    }
}
