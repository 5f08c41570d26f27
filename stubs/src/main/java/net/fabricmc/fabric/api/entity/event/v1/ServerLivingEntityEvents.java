// Stand-in for Fabric API's ServerLivingEntityEvents: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Fired by the living entity on the server after it took damage, and after it died. */
public final class ServerLivingEntityEvents {
    public static final Event<AfterDamage> AFTER_DAMAGE = Event.create(AfterDamage.class,
            listeners -> (entity, source, baseDamage, damageTaken, blocked) -> {
                for (AfterDamage listener : listeners) {
                    listener.afterDamage(entity, source, baseDamage, damageTaken, blocked);
                }
            });
    public static final Event<AfterDeath> AFTER_DEATH = Event.create(AfterDeath.class, listeners -> (entity, source) -> {
        for (AfterDeath listener : listeners) {
            listener.afterDeath(entity, source);
        }
    });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }
}
