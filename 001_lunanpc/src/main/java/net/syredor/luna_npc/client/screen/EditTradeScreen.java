/*
 * Edits one NPC trade on the client: up to four input and four output item stacks with counts and
 * enchantments, an XP reward range, and an optional stock limit with restock time and scope. Each
 * slot is held in parallel per-index arrays and lists, with an empty id meaning an empty slot. The
 * screen reads those values into its widgets and writes back through their callbacks. Choosing an
 * item, enchanting or clearing leaves for helper screens and then comes back to this one. Whenever
 * the screen closes, build packs the filled slots and settings into an NpcTrade and passes it to
 * the caller's consumer before showing the parent again.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.api.NpcStockScope;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.util.ClientRegistries;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Compact trade editor with four input and four output slots, each with a
 * count field. Below the slots: a two-handled range slider for the XP reward
 * and an optional stock limit. Closing hands the assembled {@link NpcTrade}
 * to the caller.
 */
public class EditTradeScreen extends LunaScreen {
    private static final int SLOTS = 4;
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 234;
    private static final int SLOT_PITCH = 30;

    private final LunaScreen parent;
    private final Consumer<NpcTrade> onApply;

    /**
     * Index i in the id, count and enchant holders of one side always describes the same slot; an
     * empty string marks it empty.
     */
    private final String[] inputIds = new String[SLOTS];
    private final int[] inputCounts = new int[SLOTS];
    // Per-slot enchantments; cleared alongside the item id when it changes.
    private final List<List<NpcItemEnchant>> inputEnchants = new ArrayList<>();
    private final String[] outputIds = new String[SLOTS];
    private final int[] outputCounts = new int[SLOTS];
    private final List<List<NpcItemEnchant>> outputEnchants = new ArrayList<>();

    private int xpMin;
    private int xpMax;
    private boolean stockLimited;
    private int stockCount;
    private int restockSeconds;
    private NpcStockScope stockScope;

    private final ItemSlotButton[] inputSlots = new ItemSlotButton[SLOTS];
    private final ItemSlotButton[] outputSlots = new ItemSlotButton[SLOTS];
    private EditBox stockCountField;
    private EditBox restockField;
    private Button scopeButton;

    public EditTradeScreen(LunaScreen parent, NpcTrade trade, Consumer<NpcTrade> onApply) {
        super(Component.translatable("gui.luna_npc.edit_trade.title"));
        this.parent = parent;
        this.onApply = onApply;
        // Seeding in the constructor gives each enchant list exactly SLOTS entries before init and
        // refreshSlots index into them.
        seedSlots(trade.inputs(), inputIds, inputCounts, inputEnchants);
        seedSlots(trade.outputs(), outputIds, outputCounts, outputEnchants);
        this.xpMin = trade.xpMin();
        this.xpMax = trade.xpMax();
        this.stockLimited = trade.stockLimited();
        this.stockCount = trade.stockCount();
        this.restockSeconds = trade.restockSeconds();
        this.stockScope = trade.stockScope();
    }

    /**
     * Copies at most SLOTS stacks, so a trade with more than four on a side keeps only the first
     * four. Missing slots get an empty id and count 1. Each enchant list is a new ArrayList, so
     * later edits here leave the trade's own list unchanged.
     */
    private static void seedSlots(List<NpcTradeStack> stacks, String[] ids, int[] counts,
                                  List<List<NpcItemEnchant>> enchants) {
        for (int i = 0; i < SLOTS; i++) {
            if (i < stacks.size()) {
                ids[i] = stacks.get(i).itemId();
                counts[i] = stacks.get(i).count();
                enchants.add(new ArrayList<>(stacks.get(i).enchants()));
            } else {
                ids[i] = "";
                counts[i] = 1;
                enchants.add(new ArrayList<>());
            }
        }
    }

    /**
     * Worked from the current width each time, so a 400-pixel-wide screen puts the panel at 200 -
     * 150 = 50.
     */
    private int panelX() {
        return width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int contentX = panelX() + 14;
        int top = panelY();

        // The input row and output row sit 50 pixels apart. refreshSlots runs only after both rows
        // exist, because it fills the buttons of both.
        buildSlotRow(contentX, top + 28, inputSlots, inputIds, inputCounts, inputEnchants);
        buildSlotRow(contentX, top + 78, outputSlots, outputIds, outputCounts, outputEnchants);
        refreshSlots();

        // The slider covers XP values 0 to 1000 and reports both handles together.
        addRenderableWidget(new RangeSlider(contentX, top + 128, PANEL_WIDTH - 28, 14,
                Component.empty(), 0, 1000, xpMin, xpMax, (min, max) -> {
            xpMin = min;
            xpMax = max;
        }));

        addRenderableWidget(Checkbox
                .builder(Component.translatable("gui.luna_npc.edit_trade.out_of_stock"), font)
                .pos(contentX, top + 146)
                .selected(stockLimited)
                .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_trade.out_of_stock.tooltip")))
                .onValueChange((box, value) -> {
                    stockLimited = value;
                    refreshStockControls();
                })
                .build());
        // The stock field takes up to 5 digits and is capped at 10000. The restock field takes up
        // to 7 digits, capped at 360000.
        stockCountField = numberField(contentX, top + 180, 50, stockCount, 5, 10000,
                value -> stockCount = value);
        restockField = numberField(contentX + 58, top + 180, 60, restockSeconds, 7, 360000,
                value -> restockSeconds = value);
        scopeButton = addRenderableWidget(Button.builder(scopeLabel(), button -> {
            NpcStockScope[] scopes = NpcStockScope.values();
            // Steps to the next enum constant and wraps from the last back to the first.
            stockScope = scopes[(stockScope.ordinal() + 1) % scopes.length];
            scopeButton.setMessage(scopeLabel());
        }).bounds(contentX + 126, top + 180, PANEL_WIDTH - 28 - 126, 18).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20)
                .build());
        // Must come after all three stock widgets are created, since it dereferences each one.
        refreshStockControls();
    }

    private void buildSlotRow(int x, int y, ItemSlotButton[] slots, String[] ids, int[] counts,
                              List<List<NpcItemEnchant>> enchants) {
        for (int i = 0; i < SLOTS; i++) {
            int slotIndex = i;
            int slotX = x + i * SLOT_PITCH;
            // A click whose event button is 3 clears the slot. Otherwise an empty slot goes
            // straight to the item picker and a filled one opens the action menu.
            ItemSlotButton slot = new ItemSlotButton(slotX, y, this.title, event -> {
                if (event.button() == 3) {
                    clearSlot(ids, enchants, slotIndex);
                } else if (ids[slotIndex] == null || ids[slotIndex].isBlank()) {
                    pickItem(ids, counts, enchants, slotIndex);
                } else {
                    openSlotMenu(ids, counts, enchants, slotIndex);
                }
            });
            slots[i] = addRenderableWidget(slot);
            // Count field directly below the slot.
            numberField(slotX - 4, y + 20, 26, counts[i], 2, 64, value -> {
                counts[slotIndex] = Math.max(1, value);
                applySlot(slots[slotIndex], ids[slotIndex], counts[slotIndex], enchants.get(slotIndex));
            });
        }
    }

    /** Click on a filled slot: choose new item, enchant, or clear. */
    private void openSlotMenu(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants,
                              int slotIndex) {
        // The menu preview includes the slot's enchantments, so it looks like the trade item.
        net.minecraft.world.item.ItemStack preview =
                resolveEnchanted(ids[slotIndex], counts[slotIndex], enchants.get(slotIndex));
        Minecraft.getInstance().setScreenAndShow(new SlotActionScreen(this, preview,
                Component.translatable("gui.luna_npc.edit_trade.slot"),
                () -> pickItem(ids, counts, enchants, slotIndex),
                () -> enchantSlot(ids, enchants, slotIndex),
                () -> {
                    // Clearing has no screen of its own, so this action returns to the editor
                    // itself; picking and enchanting open their own screens.
                    clearSlot(ids, enchants, slotIndex);
                    Minecraft.getInstance().setScreenAndShow(this);
                }));
    }

    private void pickItem(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants,
                          int slotIndex) {
        // The slot button is not updated inside this callback. The new item appears once init's
        // refreshSlots runs again for this screen.
        Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
            // Picking the same id again keeps its enchantments; only a different item drops them.
            if (!itemId.equals(ids[slotIndex])) {
                enchants.get(slotIndex).clear(); // enchants belong to the old item
            }
            ids[slotIndex] = itemId;
            if (!itemId.isEmpty() && counts[slotIndex] < 1) {
                counts[slotIndex] = 1;
            }
        }));
    }

    /** Reworks this slot's enchantments in the enchant screen. */
    private void enchantSlot(String[] ids, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        Minecraft.getInstance().setScreenAndShow(new EnchantItemScreen(this, ids[slotIndex],
                enchants.get(slotIndex), updated -> enchants.set(slotIndex, new ArrayList<>(updated))));
    }

    /**
     * Leaves the count alone, so a slot filled later starts with its old count.
     */
    private void clearSlot(String[] ids, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        ids[slotIndex] = "";
        enchants.get(slotIndex).clear();
        refreshSlots();
    }

    private EditBox numberField(int x, int y, int width, int initial, int maxLength, int max,
                                IntConsumer onChange) {
        EditBox field = new EditBox(font, x, y, width, 16, Component.empty());
        field.setMaxLength(maxLength);
        field.setValue(String.valueOf(initial));
        // A null from CreateNpcScreen.digitsOnly ends the handler without a callback. An empty
        // field counts as 0 and larger numbers are clamped, so typing 99999 in the stock field
        // reports 10000. The length limit keeps parseInt well inside int range.
        field.setResponder(value -> {
            String digits = CreateNpcScreen.digitsOnly(field, value);
            if (digits == null) {
                return;
            }
            int number = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            onChange.accept(Math.min(number, max));
        });
        return addRenderableWidget(field);
    }

    private void refreshSlots() {
        for (int i = 0; i < SLOTS; i++) {
            applySlot(inputSlots[i], inputIds[i], inputCounts[i], inputEnchants.get(i));
            applySlot(outputSlots[i], outputIds[i], outputCounts[i], outputEnchants.get(i));
        }
    }

    /** The slot's item carrying its enchantments. */
    private static net.minecraft.world.item.ItemStack resolveEnchanted(String id, int count,
                                                                       List<NpcItemEnchant> enchants) {
        net.minecraft.world.item.ItemStack stack = NpcEquipment.resolve(id, enchants, ClientRegistries.lookup());
        if (!stack.isEmpty()) {
            stack.setCount(Math.max(1, count));
        }
        return stack;
    }

    /**
     * An unknown or empty id gives an empty stack, which blanks the slot and removes its tooltip.
     */
    private void applySlot(ItemSlotButton slot, String id, int count, List<NpcItemEnchant> enchants) {
        net.minecraft.world.item.ItemStack stack = resolveEnchanted(id, count, enchants);
        if (!stack.isEmpty()) {
            slot.setStack(stack);
            slot.setTooltip(Tooltip.create(stack.getHoverName()));
        } else {
            slot.setStack(net.minecraft.world.item.ItemStack.EMPTY);
            slot.setTooltip(null);
        }
    }

    /**
     * The count, restock and scope controls are disabled and hidden together whenever the stock
     * limit is off; their values are kept and still go into the trade.
     */
    private void refreshStockControls() {
        stockCountField.active = stockLimited;
        stockCountField.visible = stockLimited;
        restockField.active = stockLimited;
        restockField.visible = stockLimited;
        scopeButton.active = stockLimited;
        scopeButton.visible = stockLimited;
    }

    private Component scopeLabel() {
        return Component.translatable("gui.luna_npc.edit_trade.stock_scope." + stockScope.getSerializedName());
    }

    private NpcTrade build() {
        List<NpcTradeStack> inputs = collect(inputIds, inputCounts, inputEnchants);
        List<NpcTradeStack> outputs = collect(outputIds, outputCounts, outputEnchants);
        // Lowers the minimum if it exceeds the maximum, so a min of 30 and max of 20 gives a 20 to
        // 20 range.
        return new NpcTrade(inputs, outputs, Math.min(xpMin, xpMax), xpMax,
                stockLimited, stockCount, restockSeconds, stockScope);
    }

    /**
     * Skips blank slots and packs the rest to the front, so inputs filled only in slots 0 and 2
     * become a two-element list. Counts are raised to at least 1, and each enchant list is copied
     * with List.copyOf.
     */
    private static List<NpcTradeStack> collect(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants) {
        List<NpcTradeStack> stacks = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            if (ids[i] != null && !ids[i].isBlank()) {
                stacks.add(new NpcTradeStack(ids[i], Math.max(1, counts[i]), List.copyOf(enchants.get(i))));
            }
        }
        return stacks;
    }

    @Override
    public void onClose() {
        // Every path that reaches onClose, the Done button included, applies the edited trade;
        // there is no path that discards changes.
        onApply.accept(build());
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int contentX = panelX() + 14;
        int top = panelY();
        graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.inputs"), contentX, top + 17, 0xFFE0C060);
        graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.outputs"), contentX, top + 67, 0xFFE0C060);
        graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.xp_reward"), contentX, top + 116, 0xFFC8C8D0);
        Component xpValue = Component.literal(xpMin + " - " + xpMax);
        // Right-aligns the XP range against the panel's inner edge by subtracting the text width.
        graphics.text(font, xpValue, panelX() + PANEL_WIDTH - 14 - font.width(xpValue), top + 116, 0xFFC8C8D0);
        // These labels are drawn only while the stock controls below them are visible.
        if (stockLimited) {
            graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.stock_count"), contentX, top + 170, 0xFFC8C8D0);
            graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.restock_time"), contentX + 58, top + 170, 0xFFC8C8D0);
            graphics.text(font, Component.translatable("gui.luna_npc.edit_trade.stock_scope"), contentX + 126, top + 170, 0xFFC8C8D0);
        }
    }
}
