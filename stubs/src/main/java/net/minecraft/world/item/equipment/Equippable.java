// Stand-in for the host's Equippable: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** Where an item can be worn. */
public record Equippable(EquipmentSlot slot) {
}
