/*
 * Registers one creative inventory tab under luna_npc:luna_npc, titled from the itemGroup.luna_npc
 * translation key. The CREATE_NPC item serves as its icon. Its contents come from
 * LunaNpcItems.creativeTabOrder(), which is read whenever the tab's display items are built. The
 * projectile items from LunaNpcProjectileItems never appear here.
 */
package net.syredor.luna_npc.item;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class LunaNpcCreativeTab {
    private LunaNpcCreativeTab() {
    }

    public static void register() {
        ResourceKey<CreativeModeTab> tabKey = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB,
                Identifier.fromNamespaceAndPath("luna_npc", "luna_npc")
        );
        Registry.register(
                BuiltInRegistries.CREATIVE_MODE_TAB,
                tabKey,
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.luna_npc"))
                        .icon(() -> new ItemStack(LunaNpcItems.CREATE_NPC))
                        .displayItems((parameters, output) ->
                                LunaNpcItems.creativeTabOrder().forEach(output::accept))
                        .build()
        );
    }
}
