// Stand-in for the host's CrossbowItem: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Fixed here, while the game uses charge time plus three ticks.
        return 72000;
    }
}
