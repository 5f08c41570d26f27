/*
 * Runs an NPC trade screen where the player puts their own items in four payment slots and the
 * server settles the highlighted trade. The client constructor builds from received TradeMenuData
 * with no entity, while the server constructor holds the NpcEntity and starts with an empty stock
 * list. Row selection and the execute button both arrive through clickMenuButton. execute checks
 * the selected index, reach, stock and then payment, and only then consumes payment, gives outputs
 * and XP, records stock use and sends fresh stock views to the player. Items left in the payment
 * slots go back to the player when the menu closes.
 */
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
 * Trading menu with server authority; the player pays with their own items in the payment slots.
 *
 * <p>The client carries only {@link TradeMenuData} and sets the highlighted trade via
 * {@link #setSelectedTradeClient(int)}; the server executes via {@link #clickMenuButton(Player, int)},
 * which re-checks payment and stock and gives outputs.
 */
public class TradeMenu extends AbstractContainerMenu {
    /**
     * Payment slots are added first, so menu slots 0..3 are payment; quickMoveStack,
     * paymentContains and consume all rely on that range.
     */
    public static final int PAYMENT_SLOTS = 4;
    /** Menu-button id used by the screen's EXECUTE button (trade-index rows use their own ids). */
    public static final int EXECUTE_BUTTON = 100;

    // GUI geometry.
    public static final int IMAGE_WIDTH = 350;
    public static final int IMAGE_HEIGHT = 226;
    /**
     * Pixel size of one slot cell; each slot sits 1 pixel inside its cell, e.g. payment slot 2 is
     * at x = 235 + 1 + 2*18 = 272.
     */
    public static final int SLOT = 18;
    /** Payment slots: one row. */
    public static final int PAYMENT_X = 235;
    public static final int PAYMENT_Y = 40;
    public static final int INV_X = 94;
    public static final int INV_Y = 141;
    public static final int HOTBAR_Y = 199;

    /**
     * Compared against a squared distance, so the reach is 8 blocks.
     */
    private static final double MAX_REACH_SQUARED = 64.0D;

    private final NpcEntity entity; // null on the client
    private final List<NpcTrade> trades;
    /**
     * On the server this stays empty; updated stock reaches the client through TradeStockPayload
     * instead.
     */
    private final List<TradeMenuData.TradeStockView> stock;
    /**
     * Kept apart from entity because the client has no entity reference; the server copies it from
     * entity.getId().
     */
    private final int npcEntityId;
    /**
     * Menu-local container holding the player's payment; its contents are handed back in removed.
     */
    private final SimpleContainer payment = new SimpleContainer(PAYMENT_SLOTS);
    /** GUI-local: which trade row is highlighted. */
    private int selectedTrade = -1;

    /** Client factory. */
    public TradeMenu(int containerId, Inventory inventory, TradeMenuData data) {
        this(containerId, inventory, null, data.trades(), data.stock(), data.npcEntityId());
    }

    /** Server factory. */
    public TradeMenu(int containerId, Inventory inventory, NpcEntity entity, List<NpcTrade> trades) {
        // entity must be non-null here since its id is read immediately.
        this(containerId, inventory, entity, trades, List.of(), entity.getId());
    }

    private TradeMenu(int containerId, Inventory inventory, NpcEntity entity, List<NpcTrade> trades,
            List<TradeMenuData.TradeStockView> stock, int npcEntityId) {
        super(LunaNpcMenus.TRADE, containerId);
        this.entity = entity;
        // List.copyOf makes an immutable copy and throws on null elements.
        this.trades = List.copyOf(trades);
        this.stock = List.copyOf(stock);
        this.npcEntityId = npcEntityId;

        // Resulting menu slot order: payment 0-3, main inventory 4-30, hotbar 31-39.
        for (int i = 0; i < PAYMENT_SLOTS; i++) {
            addSlot(new Slot(payment, i, PAYMENT_X + 1 + i * SLOT, PAYMENT_Y + 1));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Offset by 9 to skip the hotbar indices; e.g. row 1, col 2 maps to inventory slot
                // 20.
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + 1 + col * SLOT, INV_Y + 1 + row * SLOT));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INV_X + 1 + col * SLOT, HOTBAR_Y + 1));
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

    /**
     * Changes only the local highlight; the server learns the choice from the row's menu-button
     * id.
     */
    public void setSelectedTradeClient(int index) {
        this.selectedTrade = index;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Checked before the row range so id 100 always means execute; on a non-server player it
        // returns false.
        if (id == EXECUTE_BUTTON) {
            return player instanceof ServerPlayer sp && execute(sp);
        }
        if (id >= 0 && id < trades.size()) {
            this.selectedTrade = id;
            return true;
        }
        return false;
    }

    /** Validate stock + payment, consume inputs, give outputs, grant XP, record stock. Server only. */
    private boolean execute(ServerPlayer sp) {
        // selectedTrade is -1 until a row is clicked. stillValid also keeps the NPC held for
        // interaction.
        if (selectedTrade < 0 || selectedTrade >= trades.size() || !stillValid(sp)) {
            return false;
        }
        NpcTrade trade = trades.get(selectedTrade);
        MinecraftServer server = sp.level().getServer();
        JobStockManager stockManager = JobStockManager.get(server);
        String stockKey = stockKey(trade, sp);
        // Stock is tested before payment, so a sold-out trade fails without touching the payment
        // slots.
        if (trade.stockLimited() && !stockManager.hasStock(server, stockKey, trade.stockCount())) {
            playTradeSound(sp, entity.jobSettings().tradeFailSound(), SoundEvents.VILLAGER_NO);
            return false;
        }
        // A null map means an input item could not be resolved, which makes the trade unpayable.
        Map<Item, Integer> required = requiredInputs(trade);
        if (required == null || !paymentContains(required)) {
            playTradeSound(sp, entity.jobSettings().tradeFailSound(), SoundEvents.VILLAGER_NO);
            return false;
        }
        // Consumption happens only after both checks pass, so any failure leaves payment intact.
        consume(required);
        giveOutputs(sp, trade);
        grantXp(sp, trade);
        if (trade.stockLimited()) {
            stockManager.recordUse(server, stockKey, trade.stockCount(), trade.restockSeconds());
        }
        playTradeSound(sp, entity.jobSettings().tradeSuccessSound(), SoundEvents.VILLAGER_YES);
        // Pushes the changed payment slots to the client before the new stock views are sent.
        broadcastChanges();
        ServerPlayNetworking.send(sp,
                new TradeStockPayload(
                        npcEntityId, buildStockViews(server, entity, sp, trades)));
        return true;
    }

    /**
     * The configured sound id goes through NpcEntity.soundOrDefault with a villager sound as
     * fallback; a null player in playSound makes it audible to everyone nearby, including sp.
     */
    private void playTradeSound(ServerPlayer sp, String soundId, SoundEvent fallback) {
        SoundEvent sound = NpcEntity.soundOrDefault(soundId, fallback);
        sp.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /**
     * Every candidate identifier plus the selected index is passed; JobStockManager.key combines
     * them according to the trade's stock scope.
     */
    private String stockKey(NpcTrade trade, ServerPlayer sp) {
        return JobStockManager.key(trade.stockScope(), sp.getUUID(), entity.getUUID(),
                entity.lunaId(), entity.rolledJobSubType(), selectedTrade);
    }

    /** The trade's input stacks as item→count, or null if any input item fails to resolve (air). */
    private static Map<Item, Integer> requiredInputs(NpcTrade trade) {
        Map<Item, Integer> required = new HashMap<>();
        for (NpcTradeStack input : trade.inputs()) {
            Item item = NpcEquipment.resolve(input.itemId()).getItem();
            if (item == Items.AIR) {
                return null; // an unresolvable input is not payable
            }
            // Repeated inputs add up: entries of 3 and 2 of the same item require 5.
            required.merge(item, input.count(), Integer::sum);
        }
        return required;
    }

    private boolean paymentContains(Map<Item, Integer> required) {
        // Counts are summed per item type across slots, e.g. 40 in slot 0 and 30 in slot 3 give
        // 70; only the Item is compared.
        Map<Item, Integer> available = new HashMap<>();
        for (int i = 0; i < PAYMENT_SLOTS; i++) {
            ItemStack stack = payment.getItem(i);
            if (!stack.isEmpty()) {
                available.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        for (Map.Entry<Item, Integer> need : required.entrySet()) {
            if (available.getOrDefault(need.getKey(), 0) < need.getValue()) {
                return false;
            }
        }
        return true;
    }

    private void consume(Map<Item, Integer> required) {
        for (Map.Entry<Item, Integer> need : required.entrySet()) {
            int remaining = need.getValue();
            // Takes from slots in order until the need is met; needing 50 with 40 in slot 0 and 30
            // in slot 1 removes 40, then 10.
            for (int i = 0; i < PAYMENT_SLOTS && remaining > 0; i++) {
                ItemStack stack = payment.getItem(i);
                if (!stack.isEmpty() && stack.getItem() == need.getKey()) {
                    // removeItem returns what it actually took, which is subtracted from the
                    // remainder.
                    remaining -= payment.removeItem(i, remaining).getCount();
                }
            }
        }
    }

    /** Gives the trade's outputs with their enchantments; whatever does not fit is dropped. */
    private static void giveOutputs(Player player, NpcTrade trade) {
        for (NpcTradeStack output : trade.outputs()) {
            ItemStack stack = NpcEquipment.resolve(output.itemId(), output.enchants(),
                    player.level().registryAccess());
            if (stack.isEmpty()) {
                continue;
            }
            stack.setCount(output.count());
            // Inventory.add shrinks the stack by what it placed, so any count left afterwards did
            // not fit.
            player.getInventory().add(stack);
            if (!stack.isEmpty()) {
                player.drop(stack, false); // inventory full → drop rather than destroy
            }
        }
    }

    private static void grantXp(Player player, NpcTrade trade) {
        int xp = trade.xpMin();
        // Inclusive range: xpMin 2 and xpMax 5 give nextInt(4), so 0..3 is added for 2..5 XP. If
        // max is not above min, exactly xpMin is granted.
        if (trade.xpMax() > trade.xpMin()) {
            RandomSource random = player.getRandom();
            xp += random.nextInt(trade.xpMax() - trade.xpMin() + 1);
        }
        // Zero or negative totals grant nothing.
        if (xp > 0) {
            player.giveExperiencePoints(xp);
        }
    }

    /** Current stock of every trade for the given npc/player. */
    static List<TradeMenuData.TradeStockView> buildStockViews(MinecraftServer server, NpcEntity entity,
            ServerPlayer sp, List<NpcTrade> trades) {
        JobStockManager stockManager = JobStockManager.get(server);
        List<TradeMenuData.TradeStockView> views = new ArrayList<>();
        for (int i = 0; i < trades.size(); i++) {
            NpcTrade trade = trades.get(i);
            if (!trade.stockLimited()) {
                // remainingUses -1 marks an unlimited trade for TradeStockView.unlimited.
                views.add(new TradeMenuData.TradeStockView(i, -1, 0));
                continue;
            }
            // Built with loop index i, matching the key execute builds when i equals
            // selectedTrade.
            String stockKey = JobStockManager.key(trade.stockScope(), sp.getUUID(), entity.getUUID(),
                    entity.lunaId(), entity.rolledJobSubType(), i);
            views.add(stockManager.view(server, i, stockKey, trade.stockCount()));
        }
        return views;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client mirror has no entity to check against.
        if (entity == null) {
            return true; // client-side mirror
        }
        if (!entity.isAlive() || player.distanceToSqr(entity) > MAX_REACH_SQUARED) {
            return false;
        }
        // Runs on every validity check, so the NPC keeps being held while the menu stays open.
        entity.holdForInteraction();
        // Only server players are tested for an interaction block; other players pass.
        return !(player instanceof ServerPlayer sp) || !entity.isInteractionBlockedFor(sp);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // Shift-click from payment goes to the inventory slots filling from the end (hotbar
            // first); from the inventory it goes to the payment slots in order.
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
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // clearContainer returns the payment items to the player or drops them if they cannot be
        // kept.
        clearContainer(player, payment);
    }
}
