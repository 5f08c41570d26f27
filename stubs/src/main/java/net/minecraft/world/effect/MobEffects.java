// Stand-in for the host's MobEffects: written from luna_npc's calls, not the real class.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Defines only resistance, where Minecraft's class holds every vanilla effect.
 */
public final class MobEffects {
    public static final Holder<MobEffect> RESISTANCE =
            register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String path, MobEffect effect) {
        effect.named("effect.minecraft." + path);
        Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(path), effect);
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
