/*
 * Registers the NPC trade menu type and opens it for a player on the server. register() must run
 * before any menu opens, because TRADE stays null until then. Opening a menu picks a sub-type from
 * the NPC's job settings and returns silently if the index is out of range or the sub-type has no
 * trades. Otherwise the player gets a provider that builds the server-side TradeMenu and sends a
 * TradeMenuData payload (entity id, trades, stock views), from which the client-side factory in
 * register() rebuilds the menu.
 */
package net.syredor.luna_npc.job;

import java.util.List;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * NPC menu type registry, populated by {@link #register()}.
 */
public final class LunaNpcMenus {

    /**
     * Null until register() assigns it.
     */
    public static ExtendedMenuType<TradeMenu, TradeMenuData> TRADE;

    private LunaNpcMenus() {}

    public static void register() {
        // The factory here rebuilds TradeMenu from the decoded TradeMenuData, while createMenu
        // below uses the NPC-based constructor, so both paths must stay consistent with
        // TradeMenuData.STREAM_CODEC.
        TRADE = Registry.register(BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("luna_npc", "trade"),
                new ExtendedMenuType<TradeMenu, TradeMenuData>(
                        (containerId, inventory, data) -> new TradeMenu(containerId, inventory, data),
                        TradeMenuData.STREAM_CODEC));
    }

    /**
     * Open the trade menu for a player, showing either the NPC's rolled
     * sub-type or a specific sub-type the player is browsing.
     */
    public static void openTradeMenu(ServerPlayer player, NpcEntity npc) {
        // Uses the sub-type the NPC rolled; the three-argument overload lets a player view a
        // different one.
        openTradeMenu(player, npc, npc.rolledJobSubType());
    }

    public static void openTradeMenu(ServerPlayer player, NpcEntity npc, int subTypeIndex) {
        List<NpcTradeSubType> subTypes = npc.jobSettings().tradeSubTypes();
        // An out-of-range index, such as 3 when there are three sub-types, opens nothing instead
        // of throwing.
        if (subTypeIndex < 0 || subTypeIndex >= subTypes.size()) return;
        NpcTradeSubType subType = subTypes.get(subTypeIndex);
        List<NpcTrade> displayTrades = subType.trades();
        // A sub-type with no trades opens nothing.
        if (displayTrades.isEmpty()) return;

        player.openMenu(new ExtendedMenuProvider<TradeMenuData>() {
            @Override
            public Component getDisplayName() {
                return npc.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new TradeMenu(containerId, inventory, npc, displayTrades);
            }

            @Override
            public TradeMenuData getScreenOpeningData(ServerPlayer sp) {
                // Stock views are built when the menu opens, for the player who is opening it.
                MinecraftServer server = sp.level().getServer();
                return new TradeMenuData(npc.getId(), displayTrades,
                        TradeMenu.buildStockViews(server, npc, sp, displayTrades));
            }
        });
    }
}
