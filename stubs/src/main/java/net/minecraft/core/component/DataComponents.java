// Stand-in for the host's DataComponents: written from luna_npc's calls, not the real class.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.equipment.Equippable;

/** The item components the mod reads or sets. */
public final class DataComponents {
    /**
     * Each key here is a bare object registered nowhere; the real DataComponents registers every
     * type in its registry.
     */
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>("minecraft:attribute_modifiers");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>("minecraft:charged_projectiles");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("minecraft:equippable");
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = new DataComponentType<>("minecraft:kinetic_weapon");
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = new DataComponentType<>("minecraft:piercing_weapon");

    private DataComponents() {
    }
}
