/*
 * Registers the mod's tool items as static fields, recording each one in registration order and
 * tagging it with a Family. creativeTabOrder() returns a copy of the items grouped by family
 * ordinal, STICK then BOOK then OTHER, with registration order kept inside each group.
 * initialize() has an empty body, so calling it only forces the class to load, and loading
 * performs the registrations.
 */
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

public final class LunaNpcItems {
    /**
     * Declaration order sets the tab grouping order, because sorting uses ordinal().
     */
    public enum Family {
        STICK,
        BOOK,
        OTHER
    }

    /**
     * These two collections must stay above the item fields. Static initializers run top to
     * bottom, and registerItem writes to both.
     */
    private static final List<Item> ORDERED = new ArrayList<>();
    /**
     * An identity map keyed on the registered Item instances.
     */
    private static final Map<Item, Family> FAMILIES = new IdentityHashMap<>();

    public static final Item CREATE_NPC = registerItem("create_npc");
    public static final Item EDIT_NPC = registerItem("edit_npc");

    public static final Item SPAWN_NPC = registerItem("spawn_npc");
    public static final Item EDIT_ALLIANCES = registerItem("edit_alliances");
    public static final Item ZONE_WAND = registerItem("zone_wand");

    /**
     * This item stacks to 64 and is tagged BOOK, so it sorts after every STICK item.
     */
    public static final Item QUEST_BOOK = registerItem("quest_book", 64, null, Family.BOOK);

    public static final Item MANAGE_PERMISSIONS = registerItem("manage_permissions");

    /**
     * A fixed red display name set through the ITEM_NAME component.
     */
    public static final Item REMOVE_NPC = registerItem("remove_npc", 1,
            Component.translatable("item.luna_npc.remove_npc").withStyle(ChatFormatting.RED));

    private LunaNpcItems() {
    }

    public static void initialize() {
    }

    public static List<Item> creativeTabOrder() {
        // The copy leaves ORDERED untouched. List.sort is stable, so QUEST_BOOK moves after
        // REMOVE_NPC while the STICK items keep their order.
        List<Item> items = new ArrayList<>(ORDERED);
        // An item that was never mapped falls back to OTHER and sorts last.
        items.sort(Comparator.comparingInt(item -> FAMILIES.getOrDefault(item, Family.OTHER).ordinal()));
        return items;
    }

    /**
     * The defaults are a stack size of 1, no custom name and the STICK family.
     */
    private static Item registerItem(String name) {
        return registerItem(name, 1, null, Family.STICK);
    }

    private static Item registerItem(String name, int maxStack) {
        return registerItem(name, maxStack, null, Family.STICK);
    }

    private static Item registerItem(String name, int maxStack, Component itemName) {
        return registerItem(name, maxStack, itemName, Family.STICK);
    }

    private static Item registerItem(String name, int maxStack, Component itemName, Family family) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("luna_npc", name));
        // The same key serves as the properties' id and the registry key, so the two always agree.
        Item.Properties properties = new Item.Properties().setId(key).stacksTo(maxStack);
        // With a null name, the item keeps the default name from its translation key.
        if (itemName != null) {
            properties = properties.component(DataComponents.ITEM_NAME, itemName);
        }
        Item item = Registry.register(BuiltInRegistries.ITEM, key, new Item(properties));
        ORDERED.add(item);
        FAMILIES.put(item, family);
        return item;
    }
}
