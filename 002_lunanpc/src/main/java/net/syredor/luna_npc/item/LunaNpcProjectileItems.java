/*
 * Registers eight plain items in the luna_npc namespace, one per fire color, each with default
 * properties. The registration runs in static field initializers, so initialize(), whose body is
 * empty, only forces the class to load.
 */
package net.syredor.luna_npc.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class LunaNpcProjectileItems {
    public static final Item FIRE = register("fire");
    public static final Item BLUE_FIRE = register("blue_fire");
    public static final Item GREEN_FIRE = register("green_fire");
    public static final Item PURPLE_FIRE = register("purple_fire");
    public static final Item RED_FIRE = register("red_fire");
    public static final Item WHITE_FIRE = register("white_fire");
    public static final Item CYAN_FIRE = register("cyan_fire");
    public static final Item PINK_FIRE = register("pink_fire");

    private LunaNpcProjectileItems() {
    }

    public static void initialize() {
    }

    /**
     * These items are not added to LunaNpcItems' ordered list, so creativeTabOrder() and the mod's
     * creative tab never include them.
     */
    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("luna_npc", name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key)));
    }
}
