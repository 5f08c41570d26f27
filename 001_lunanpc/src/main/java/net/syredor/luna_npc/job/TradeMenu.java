package net.syredor.luna_npc.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.TradeStockPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The trade UI: four payment slots and a list of trades the owner configured.
 *
 * <p>A trade is not taken unless the payment slots contain <i>every</i> input.
 *
 * <p>Built twice: server-side from the live NPC, and client-side from the read-only
 * {@link TradeMenuData} payload. The authoritative stock check is in {@link #tryBuy}
 * on the server, which the client's displayed state cannot bypass.
 */
public class TradeMenu extends AbstractContainerMenu {
    /** Number of payment slots. */
    public static final int PAYMENT_SLOTS = 4;

    /** Button id that executes the trade currently selected. */
    public static final int EXECUTE_BUTTON = 100;

    /** Screen layout the slot positions below are coordinated against. */
    public static final int IMAGE_WIDTH = 350;
    public static final int IMAGE_HEIGHT = 226;
    public static final int SLOT = 18;

    /** The row of payment slots sits here; the screen bases its coordinates on these. */
    public static final int PAYMENT_X = 235;
    public static final int PAYMENT_Y = 40;
    /** The 9×3 player-inventory grid (slots 9..35) sits here. */
    public static final int INV_X = 94;
    public static final int INV_Y = 141;
    /** The player hotbar (slots 0..8) sits here. */
    public static final int HOTBAR_Y = 199;

    /** An 8 block reach, squared. */
    private static final double MAX_REACH_SQUARED = 8 * 8;

    /** Null on the client: the {@link NpcEntity} only exists server-side. */
    private final NpcEntity entity;
    private final List<NpcTrade> trades;
    private final List<TradeMenuData.TradeStockView> stock;
    private final int npcEntityId;
    private final SimpleContainer payment;

    /** The trade highlighted by the list, or -1. */
    private int selectedTrade = -1;

    /** Server-side: driven by the live NPC and its own trade list. */
    public TradeMenu(int containerId, Inventory inventory, NpcEntity entity, List<NpcTrade> trades) {
        // The server menu starts with no stock views; stock is sent to the client separately.
        this(containerId, inventory, entity, trades, List.of(), entity.getId());
    }

    /** Client-side: driven by read-only data from the trade-list payload. */
    public TradeMenu(int containerId, Inventory inventory, TradeMenuData data) {
        this(containerId, inventory, null, data.trades(), data.stock(), data.npcEntityId());
    }

    private TradeMenu(int containerId, Inventory inventory, NpcEntity entity,
                      List<NpcTrade> trades, List<TradeMenuData.TradeStockView> stock, int npcEntityId) {
        super(LunaNpcMenus.TRADE, containerId);
        this.entity = entity;
        this.trades = List.copyOf(trades);
        this.stock = List.copyOf(stock);
        this.npcEntityId = npcEntityId;
        this.payment = new SimpleContainer(PAYMENT_SLOTS);

        // Slot items sit one pixel inside the slot frame.
        for (int index = 0; index < PAYMENT_SLOTS; index++) {
            // Payment slot n sits at x = 236 + 18n; for example, slot 2 is at 272.
            addSlot(new Slot(payment, index, PAYMENT_X + 1 + index * SLOT, PAYMENT_Y + 1));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 4..30 map to inventory slots 9..35, the main grid.
                addSlot(new Slot(inventory, column + row * 9 + 9,
                        INV_X + 1 + column * SLOT, INV_Y + 1 + row * SLOT));
            }
        }
        // Menu slots 31..39 map to hotbar slots 0..8.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, INV_X + 1 + column * SLOT, HOTBAR_Y + 1));
        }
    }

    public List<NpcTrade> trades() {
        return trades;
    }

    public List<TradeMenuData.TradeStockView> stock() {
        return stock;
    }

    public int npcEntityId() {
        return npcEntityId;
    }

    public int selectedTrade() {
        return selectedTrade;
    }

    /** Client-side selection (the list is a read-only view; only the server executes). */
    public void setSelectedTradeClient(int index) {
        this.selectedTrade = index;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == EXECUTE_BUTTON) {
            // Only a server player executes a trade; on the client this returns false.
            return player instanceof ServerPlayer serverPlayer && tryBuy(serverPlayer);
        }
        // Other ids select a trade by list index; out-of-range ids are rejected.
        if (id >= 0 && id < trades.size()) {
            selectedTrade = id;
            return true;
        }
        return false;
    }

    /**
     * Take the payment and hand over the outputs.
     *
     * <p>Server-side only.
     */
    private boolean tryBuy(ServerPlayer player) {
        // Reach and NPC state are checked again at buy time, not only when the menu opened.
        if (selectedTrade < 0 || selectedTrade >= trades.size() || !stillValid(player)) {
            return false;
        }
        NpcTrade trade = trades.get(selectedTrade);
        MinecraftServer server = player.level().getServer();
        JobStockManager stockManager = JobStockManager.get(server);
        String stockKey = stockKey(trade, player);
        // Stock is checked before the payment, so an exhausted trade refuses without touching the
        // payment slots.
        if (trade.stockLimited() && !stockManager.hasStock(server, stockKey, trade.stockCount())) {
            playTradeSound(player, entity.jobSettings().tradeFailSound(), SoundEvents.VILLAGER_NO);
            return false;
        }

        Map<Item, Integer> required = requiredInputs(trade);
        if (required == null) {
            playTradeSound(player, entity.jobSettings().tradeFailSound(), SoundEvents.VILLAGER_NO);
            return false; // bad input item id in config; refuse instead of swallowing the payment.
        }
        if (!paymentContains(required)) {
            playTradeSound(player, entity.jobSettings().tradeFailSound(), SoundEvents.VILLAGER_NO);
            return false;
        }

        // Payment is consumed and outputs delivered before recordUse, so stock is only counted for
        // a completed trade.
        consume(required);
        giveOutputs(player, trade);
        grantXp(player, trade);
        if (trade.stockLimited()) {
            stockManager.recordUse(server, stockKey, trade.stockCount(), trade.restockSeconds());
        }
        playTradeSound(player, entity.jobSettings().tradeSuccessSound(), SoundEvents.VILLAGER_YES);
        broadcastChanges();
        // Push fresh stock to the open menu so the Buy buttons reflect the new state.
        ServerPlayNetworking.send(player, new TradeStockPayload(npcEntityId,
                buildStockViews(server, entity, player, trades)));
        return true;
    }

    /** Play the trade's configured sound (or vanilla's) at the merchant. */
    private void playTradeSound(ServerPlayer player, String soundId, SoundEvent fallback) {
        SoundEvent sound = NpcEntity.soundOrDefault(soundId, fallback);
        player.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /** The stock key for this player and this trade — subType-aware via rolledJobSubType. */
    private String stockKey(NpcTrade trade, ServerPlayer player) {
        // The key includes the trade's list index, so reordering the configured trades moves stock
        // counts onto other trades.
        return JobStockManager.key(trade.stockScope(), player.getUUID(),
                entity.getUUID(), entity.lunaId(), entity.rolledJobSubType(), selectedTrade);
    }

    /** Aggregate the trade's inputs into per-item totals, or null if any input id is unresolvable. */
    private static Map<Item, Integer> requiredInputs(NpcTrade trade) {
        Map<Item, Integer> required = new HashMap<>();
        for (NpcTradeStack input : trade.inputs()) {
            Item item = NpcEquipment.resolve(input.itemId()).getItem();
            if (item == Items.AIR) {
                return null;
            }
            // Duplicate input entries add up; two entries of 8 of one item require 16.
            required.merge(item, input.count(), Integer::sum);
        }
        return required;
    }

    private boolean paymentContains(Map<Item, Integer> required) {
        Map<Item, Integer> available = new HashMap<>();
        for (int index = 0; index < PAYMENT_SLOTS; index++) {
            ItemStack stack = payment.getItem(index);
            if (!stack.isEmpty()) {
                // Payment is summed across all four slots, so a single input may be split over
                // several slots.
                available.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        for (Map.Entry<Item, Integer> entry : required.entrySet()) {
            if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    private void consume(Map<Item, Integer> required) {
        for (Map.Entry<Item, Integer> entry : required.entrySet()) {
            int remaining = entry.getValue();
            for (int index = 0; index < PAYMENT_SLOTS && remaining > 0; index++) {
                ItemStack stack = payment.getItem(index);
                if (!stack.isEmpty() && stack.getItem() == entry.getKey()) {
                    // removeItem returns what it actually took, so remaining drops only by the
                    // removed amount and the next matching slot covers the rest.
                    remaining -= payment.removeItem(index, remaining).getCount();
                }
            }
        }
    }

    private static void giveOutputs(Player player, NpcTrade trade) {
        for (NpcTradeStack output : trade.outputs()) {
            ItemStack stack = NpcEquipment.resolve(output.itemId(), output.enchants(), player.level().registryAccess());
            if (stack.isEmpty()) {
                continue;
            }
            stack.setCount(output.count());
            RewardDelivery.give(player, stack);
        }
    }

    private static void grantXp(Player player, NpcTrade trade) {
        int amount = trade.xpMin();
        if (trade.xpMax() > trade.xpMin()) {
            RandomSource random = player.getRandom();
            // For example, with xpMin 2 and xpMax 5, 2 + nextInt(4) gives 2 to 5 inclusive. If
            // xpMax is not above xpMin, exactly xpMin is granted.
            amount += random.nextInt(trade.xpMax() - trade.xpMin() + 1);
        }
        if (amount > 0) {
            player.giveExperiencePoints(amount);
        }
    }

    /** Build the stock views for a (player, NPC) pair. */
    static List<TradeMenuData.TradeStockView> buildStockViews(MinecraftServer server, NpcEntity entity,
                                                              ServerPlayer player, List<NpcTrade> trades) {
        JobStockManager stockManager = JobStockManager.get(server);
        List<TradeMenuData.TradeStockView> views = new ArrayList<>();
        for (int index = 0; index < trades.size(); index++) {
            NpcTrade trade = trades.get(index);
            if (!trade.stockLimited()) {
                views.add(new TradeMenuData.TradeStockView(index, -1, 0));
            } else {
                String key = JobStockManager.key(trade.stockScope(), player.getUUID(),
                        entity.getUUID(), entity.lunaId(), entity.rolledJobSubType(), index);
                views.add(stockManager.view(server, index, key, trade.stockCount()));
            }
        }
        return views;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu has no entity; it never closes itself on these grounds.
        if (entity == null) {
            return true;
        }
        if (!entity.isAlive() || player.distanceToSqr(entity) > MAX_REACH_SQUARED) {
            return false;
        }
        // Each validity check also renews the NPC's hold for interaction for as long as the menu
        // stays open.
        entity.holdForInteraction();
        return !(player instanceof ServerPlayer serverPlayer) || !entity.isInteractionBlockedFor(serverPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return result;
        }
        ItemStack stack = slot.getItem();
        result = stack.copy();
        // Payment slots 0..3 move into the player slots, filled from the hotbar end. Any player
        // slot moves into the payment row.
        if (index < PAYMENT_SLOTS) {
            if (!moveItemStackTo(stack, PAYMENT_SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, PAYMENT_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Items still in the payment slots when the menu closes go back to the player.
        clearContainer(player, payment);
    }
}
