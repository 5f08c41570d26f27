package net.syredor.luna_npc.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * All of the mod’s items.
 */
public final class LunaNpcItems {

    /** The item family; determines how the items are grouped in the creative tab. */
    public enum Family { STICK, BOOK, OTHER }

    /** All mod items in registration order — the source of the creative tab. */
    private static final List<Item> ORDERED = new ArrayList<>();
    /** Item → family for the creative tab grouping. */
    private static final Map<Item, Family> FAMILIES = new IdentityHashMap<>();

    /**
     * The static initializers run top to bottom, so this field order is the registration order.
     * ORDERED and FAMILIES must stay declared above these fields, or they are still null when
     * registerItem runs.
     */
    public static final Item CREATE_NPC = registerItem("create_npc");

    public static final Item EDIT_NPC = registerItem("edit_npc");

    public static final Item SPAWN_NPC = registerItem("spawn_npc");

    public static final Item EDIT_ALLIANCES = registerItem("edit_alliances");

    public static final Item ZONE_WAND = registerItem("zone_wand");

    public static final Item ROUTE_CREATOR = registerItem("route_creator");

    /** Quest book: stacks to 64 and is grouped with the books. */
    public static final Item QUEST_BOOK = registerItem("quest_book", 64, null, Family.BOOK);

    public static final Item MANAGE_PERMISSIONS = registerItem("manage_permissions");

    /** The removal item, with a red display name. */
    public static final Item REMOVE_NPC = registerItem(
            "remove_npc", 1,
            Component.translatable("item.luna_npc.remove_npc")
                    .withStyle(ChatFormatting.RED));

    private LunaNpcItems() {}

    /** Forces class loading; the items are registered by the static initializers. */
    public static void initialize() {
    }

    /** The items of the creative tab, sorted by family (stick items, then books, then the rest). */
    public static List<Item> creativeTabOrder() {
        // Sorting a copy leaves ORDERED in registration order.
        List<Item> ordered = new ArrayList<>(ORDERED);
        // List.sort is stable, so items keep their registration order within a family. REMOVE_NPC
        // is registered after QUEST_BOOK but sorts before it, because STICK (0) comes before BOOK
        // (1).
        ordered.sort(Comparator.comparingInt(
                item -> FAMILIES.getOrDefault(item, Family.OTHER).ordinal()));
        return ordered;
    }

    /** Registers a single, non-stackable stick item. */
    private static Item registerItem(String name) {
        return registerItem(name, 1);
    }

    /** A variant with a maximum stack size. */
    private static Item registerItem(String name, int maxStackSize) {
        return registerItem(name, maxStackSize, null);
    }

    /** A variant with a custom display name and max stack — used for the removal item. */
    private static Item registerItem(String name, int maxStackSize, Component displayName) {
        return registerItem(name, maxStackSize, displayName, Family.STICK);
    }

    private static Item registerItem(String name, int maxStackSize, Component displayName, Family family) {
        // One key serves as both the properties id and the registry key, so the two cannot
        // disagree.
        ResourceKey<Item> key = ResourceKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("luna_npc", name)
        );
        Item.Properties properties = new Item.Properties().setId(key).stacksTo(maxStackSize);
        if (displayName != null) {
            // Overrides the default item name. A null displayName keeps the default name.
            properties = properties.component(DataComponents.ITEM_NAME, displayName);
        }
        // Loading this class registers every item, so initialize() must run while the item
        // registry still accepts entries.
        Item item = Registry.register(BuiltInRegistries.ITEM, key, new Item(properties));
        ORDERED.add(item);
        // Items are looked up by identity, which is why FAMILIES is an IdentityHashMap.
        FAMILIES.put(item, family);
        return item;
    }
}
