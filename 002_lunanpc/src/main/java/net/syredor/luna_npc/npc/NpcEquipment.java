package net.syredor.luna_npc.npc;

import java.util.List;

import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcItemEnchant;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Resolves the registry ids stored in {@link NpcEquipmentSettings} into item stacks and validates
 * equipment, block and drop ids against the registries.
 */
public final class NpcEquipment {
    private NpcEquipment() {
    }

    /** An empty id means "nothing equipped". */
    public static ItemStack resolve(String itemId) {
        // A blank, unparseable or unregistered id all give EMPTY, so callers cannot tell these
        // apart from the result alone.
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    /** Resolves the item and applies its authored enchantments. Invalid or unknown enchant ids are skipped. */
    public static ItemStack resolve(String itemId, List<NpcItemEnchant> enchants, HolderLookup.Provider registries) {
        ItemStack stack = resolve(itemId);
        // Without registries, or when the item did not resolve, the stack comes back without
        // enchantments rather than failing.
        if (stack.isEmpty() || enchants == null || enchants.isEmpty() || registries == null) {
            return stack;
        }
        // Enchantments are looked up through the given registries, not BuiltInRegistries. A
        // provider that lacks the enchantment registry makes lookupOrThrow throw.
        var lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
        for (NpcItemEnchant enchant : enchants) {
            if (!enchant.isValid()) {
                continue;
            }
            // An enchant that passes isValid but whose id does not parse or is not registered is
            // skipped, and the remaining ones are still applied.
            Identifier enchantId = Identifier.tryParse(enchant.enchantId());
            if (enchantId == null) {
                continue;
            }
            lookup.get(ResourceKey.create(Registries.ENCHANTMENT, enchantId))
                    .ifPresent(holder -> stack.enchant(holder, enchant.level()));
        }
        return stack;
    }

    /** A blank id is fine (nothing equipped); anything typed must resolve. A null id is rejected. */
    public static boolean isKnownOrEmpty(String itemId) {
        // resolve treats null as empty, so this explicit check is what makes a null id fail.
        return itemId != null && (itemId.isBlank() || !resolve(itemId).isEmpty());
    }

    /** True for bows and crossbows. */
    public static boolean isDrawnWeapon(String itemId) {
        // An empty or unknown id resolves to the empty stack, whose item is neither a bow nor a
        // crossbow, so the result is false.
        Item item = resolve(itemId).getItem();
        return item instanceof BowItem || item instanceof CrossbowItem;
    }

    /**
     * Hand slots accept any known item; armor slots need an item equippable in that slot.
     * An empty id is always fine.
     */
    public static boolean isAllowedInSlot(String itemId, EquipmentSlot slot) {
        if (itemId == null || itemId.isBlank()) {
            return true;
        }
        ItemStack stack = resolve(itemId);
        if (stack.isEmpty()) {
            return false;
        }
        if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) {
            return true;
        }
        // An armor slot needs the item's Equippable component to name exactly that slot. An item
        // equippable only on the head is refused for CHEST, and an item with no component is
        // refused in every armor slot.
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot;
    }

    /**
     * Hand and ranged ids only have to resolve. Nothing here requires the ranged id to be a bow or
     * crossbow.
     */
    public static boolean isValid(NpcEquipmentSettings equipment) {
        return equipment != null
                && isAllowedInSlot(equipment.helmetId(), EquipmentSlot.HEAD)
                && isAllowedInSlot(equipment.chestplateId(), EquipmentSlot.CHEST)
                && isAllowedInSlot(equipment.leggingsId(), EquipmentSlot.LEGS)
                && isAllowedInSlot(equipment.bootsId(), EquipmentSlot.FEET)
                && isKnownOrEmpty(equipment.mainHandId())
                && isKnownOrEmpty(equipment.rangedWeaponId())
                && isKnownOrEmpty(equipment.offHandId())
                && enchantsValid(equipment);
    }

    /** Every authored enchantment must be well-formed. */
    private static boolean enchantsValid(NpcEquipmentSettings equipment) {
        // Only the form of each enchantment is checked. Ids missing from the registry still pass
        // and are skipped later by resolve.
        for (List<NpcItemEnchant> list : equipment.enchantments().values()) {
            for (NpcItemEnchant enchant : list) {
                if (!enchant.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when every id names a registered block. */
    public static boolean areBlocksKnown(List<String> blockIds) {
        // An empty list counts as known.
        for (String id : blockIds) {
            Identifier identifier = Identifier.tryParse(id);
            if (identifier == null || BuiltInRegistries.BLOCK.getOptional(identifier).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static boolean areDropItemsKnown(NpcDropSettings dropSettings) {
        for (NpcDropSettings.NpcItemDrop drop : dropSettings.drops()) {
            // Unlike equipment ids, a blank drop id fails because it resolves to the empty stack.
            // An empty drop list passes.
            if (resolve(drop.itemId()).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
