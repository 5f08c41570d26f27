package net.syredor.luna_npc.client.screen;

import net.minecraft.world.item.ItemStack;

/** A ranked item-picker entry. */
record ItemScore(ItemStack stack, int score) {
}
