// Stand-in for the host's Enchantments: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the enchantments the mod names; loading this class registers them. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot", 1);
    public static final ResourceKey<Enchantment> PIERCING = register("piercing", 4);

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String path, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path));
        Registry.register(BuiltInRegistries.ENCHANTMENT, key,
                new Enchantment(Component.translatable("enchantment.minecraft." + path), maxLevel));
        return key;
    }
}
