// Stand-in for the host's Items: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

/**
 * The items the mod names, and the wheat, seeds, bow and crossbow its jobs use; each is registered
 * in the item registry when this class loads.
 */
public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item ARROW = register("arrow", ArrowItem::new, new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", properties -> new BlockItem(Blocks.WHEAT, properties),
            new Item.Properties());
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().stacksTo(1));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().stacksTo(1));

    private Items() {
    }

    private static Item register(String path, Item.Properties properties) {
        return register(path, Item::new, properties);
    }

    private static Item register(String path, java.util.function.Function<Item.Properties, Item> factory,
                                 Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
