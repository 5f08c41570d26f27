/*
 * Client-side container screen for trading with an NPC. It lays out a scrollable trade list, a
 * payment and preview panel and the player's inventory. The constructor copies the menu's trades
 * and stock. `init` creates five reusable row widgets, and `refreshRows` rebinds them to the
 * window of trades that starts at `scroll`. Picking a row sends its trade index to the server as a
 * menu button click and also records the selection locally. The Trade button sends button id 100.
 * Stock is replaced by `applyStock` and counted down locally once a second, and `refreshRows` must
 * follow any change to scroll, stock or selection so the rows and the button's active state stay
 * current.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.util.ClientRegistries;
import net.syredor.luna_npc.job.TradeMenu;
import net.syredor.luna_npc.job.TradeMenuData;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Regular container screen for the trading flow: a scrollable two-sided trade list on the left,
 * the selected trade's materials + result (and a Trade button) on the right, and the player's own
 * inventory along the bottom.
 * Selecting a row sends the trade index as a menu button click; Trade sends the execute button.
 */
public class TradeScreen extends AbstractContainerScreen<TradeMenu> {
    // ---- Left panel: the trade list (matches visible row slots) ----
    private static final int LIST_X = 6, LIST_Y = 16, LIST_W = 210, LIST_H = 110;
    private static final int ROW_X = 9, ROWS_Y = 34, ROW_W = 204, ROW_H = 18;
    /**
     * Integer division gives (110 - (34 - 16)) / 18 = 92 / 18 = 5 visible rows.
     */
    private static final int VISIBLE_ROWS = (LIST_H - (ROWS_Y - LIST_Y)) / ROW_H;
    // ---- Right panel: selected-trade payment + preview + button ----
    private static final int RIGHT_X = 220, RIGHT_Y = LIST_Y, RIGHT_W = 124, RIGHT_H = LIST_H;
    /**
     * Payment slot frames sit 34px above this (y 40), and the preview heading 10px above it (y
     * 64).
     */
    private static final int PREVIEW_X = 235, PREVIEW_Y = 74;
    private static final int TRADE_BUTTON_X = 235, TRADE_BUTTON_Y = 98, TRADE_BUTTON_W = 100, TRADE_BUTTON_H = 18;
    // ---- Bottom panel: the player's own inventory ----
    private static final int INV_PANEL_X = 86, INV_PANEL_Y = 128, INV_PANEL_W = 178, INV_PANEL_H = 94;
    // Vanilla Container colours: opaque light-grey slot dialogue with a raised panel + frames.
    private static final int VANILLA_PANEL = 0xFFC6C6C6;
    private static final int VANILLA_PANEL_HIGHLIGHT = 0xFFFFFFFF;
    private static final int VANILLA_PANEL_SHADOW = 0xFF555555;
    private static final int SLOT_INNER = 0xFF8B8B8B;
    private static final int SLOT_SHADOW = 0xFF373737;
    private static final int SLOT_HIGHLIGHT = 0xFFFFFFFF;
    private static final int INV_TITLE_COLOR = 0xFF404040;
    private final List<NpcTrade> trades;
    /**
     * Not final: `applyStock` and `containerTick` replace the whole list instead of mutating it.
     */
    private List<TradeMenuData.TradeStockView> stock;
    /**
     * Fixed pool of widgets reused for every scroll position; only their bound trade changes.
     */
    private final Row[] rows = new Row[VISIBLE_ROWS];
    /**
     * Stays null until `init` builds it, which is why `refreshRows` checks it.
     */
    private Button tradeButton;
    /**
     * Index of the trade shown in the first row, kept between 0 and trades.size() - 5 by
     * `mouseScrolled`.
     */
    private int scroll;
    /**
     * Counts client ticks toward the next one-second stock countdown.
     */
    private int restockTicks;

    public TradeScreen(TradeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 350, 226);
        this.trades = menu.trades();
        // Copied into its own list so later replacements never touch the menu's list.
        this.stock = new ArrayList<>(menu.stock());
    }

    /** NPC the menu was opened on. */
    public int npcEntityId() {
        return menu.npcEntityId();
    }

    /** Stock pushed by the server; refreshes row visuals + tooltips. */
    public void applyStock(List<TradeMenuData.TradeStockView> updated) {
        this.stock = new ArrayList<>(updated);
        refreshRows();
    }

    @Override
    protected void init() {
        super.init();
        for (int n = 0; n < VISIBLE_ROWS; n++) {
            // Rows are spaced 18px apart but only 17px tall, leaving a 1px gap between them.
            rows[n] = addRenderableWidget(new Row(leftPos + ROW_X, topPos + ROWS_Y + n * ROW_H,
                    ROW_W, ROW_H - 1, font, this::selectTrade));
        }
        tradeButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.trade.trade_button"), b -> executeTrade())
                .bounds(leftPos + TRADE_BUTTON_X, topPos + TRADE_BUTTON_Y, TRADE_BUTTON_W, TRADE_BUTTON_H).build());
        // Runs after the rows and button exist, so every row is bound or hidden before the first
        // frame.
        refreshRows();
    }

    private void selectTrade(int tradeIndex) {
        // The trade index is sent as the button id; the selection is then set locally so the
        // highlight and Trade button update without waiting for the server.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, tradeIndex);
        menu.setSelectedTradeClient(tradeIndex);
        refreshRows();
    }

    private void executeTrade() {
        // Without a selection nothing is sent, so id 100 only goes out once a trade has been
        // picked.
        if (menu.selectedTrade() >= 0) {
            Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 100);
        }
    }

    /** Rebinds the visible rows from current scroll + stock, and syncs the Trade button. */
    private void refreshRows() {
        int selected = menu.selectedTrade();
        for (int n = 0; n < VISIBLE_ROWS; n++) {
            // With 8 trades and scroll 3, rows 0 to 4 show trades 3 to 7. With 3 trades, rows 3
            // and 4 fall past the end and are hidden.
            int tradeIndex = scroll + n;
            if (tradeIndex < trades.size()) {
                rows[n].bind(tradeIndex, trades.get(tradeIndex), viewFor(tradeIndex), tradeIndex == selected);
            } else {
                rows[n].visible = false;
            }
        }
        // The button needs a selection inside the list plus a view that is unlimited or in stock.
        boolean canTrade = selected >= 0 && selected < trades.size();
        if (canTrade) {
            TradeMenuData.TradeStockView view = viewFor(selected);
            canTrade = view.unlimited() || view.inStock();
        }
        if (tradeButton != null) {
            tradeButton.active = canTrade;
        }
    }

    /**
     * Linear search by trade index. A trade with no stock entry gets a default view holding -1 and
     * 0 for its two counts.
     */
    private TradeMenuData.TradeStockView viewFor(int tradeIndex) {
        for (TradeMenuData.TradeStockView v : stock) {
            if (v.tradeIndex() == tradeIndex) {
                return v;
            }
        }
        return new TradeMenuData.TradeStockView(tradeIndex, -1, 0);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // At 20 ticks per second, the countdown below advances once per second of open screen.
        if (++restockTicks < 20) {
            return;
        }
        restockTicks = 0;
        boolean changed = false;
        List<TradeMenuData.TradeStockView> next = new ArrayList<>(stock.size());
        for (TradeMenuData.TradeStockView v : stock) {
            // Only sold-out entries with a countdown running change. Example: 0 uses and 3 seconds
            // left becomes 2 seconds. At 1 second left, `left` is 0, so the entry becomes 1 use
            // and 0 seconds, and the row unlocks locally until the server pushes real stock.
            if (v.remainingUses() == 0 && v.restockSecondsLeft() > 0) {
                int left = v.restockSecondsLeft() - 1;
                next.add(new TradeMenuData.TradeStockView(v.tradeIndex(),
                        left <= 0 ? 1 : 0, Math.max(0, left)));
                changed = true;
            } else {
                next.add(v);
            }
        }
        // The list is swapped and the rows rebound only when some countdown actually moved.
        if (changed) {
            stock = next;
            refreshRows();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Example: 8 trades give max 3. With 5 or fewer trades max is 0 and the wheel falls
        // through to the default handler.
        int max = Math.max(0, trades.size() - VISIBLE_ROWS);
        if (max > 0 && mouseX >= leftPos + LIST_X && mouseX <= leftPos + LIST_X + LIST_W
                && mouseY >= topPos + LIST_Y && mouseY <= topPos + LIST_Y + LIST_H) {
            // `signum` moves one row per wheel event whatever its size; scrolling up (positive
            // `scrollY`) lowers `scroll` toward the top of the list.
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, max);
            refreshRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);
        // Panels are drawn after the base background so they appear on top of it, and slot frames
        // come last so they sit on the inventory panel.
        LunaPanels.titledPanel(gui, font, leftPos + LIST_X, topPos + LIST_Y, LIST_W, LIST_H, title);
        LunaPanels.panel(gui, leftPos + RIGHT_X, topPos + RIGHT_Y, RIGHT_W, RIGHT_H);
        LunaPanels.sectionTitle(gui, font, Component.translatable("gui.luna_npc.trade.payment"),
                leftPos + RIGHT_X + 6, topPos + RIGHT_Y + 6);
        LunaPanels.sectionTitle(gui, font, Component.translatable("gui.luna_npc.trade.preview"),
                leftPos + PREVIEW_X, topPos + PREVIEW_Y - 10);

        vanillaPanel(gui, leftPos + INV_PANEL_X, topPos + INV_PANEL_Y, INV_PANEL_W, INV_PANEL_H);
        drawSlotFrames(gui);
    }

    // --- Vanilla GUI style: a solid light-grey container dialogue with raised white
    //     top/left edges and a darker bottom/right shadow, like every stock Minecraft menu ---

    private static void vanillaPanel(GuiGraphicsExtractor gui, int x, int y, int w, int h) {
        // The base fill comes first; the 1px edges then overdraw it, and the shadow edges go last
        // so they own the bottom-right corner pixels.
        gui.fill(x, y, x + w, y + h, VANILLA_PANEL);
        gui.fill(x, y, x + w, y + 1, VANILLA_PANEL_HIGHLIGHT);
        gui.fill(x, y, x + 1, y + h, VANILLA_PANEL_HIGHLIGHT);
        gui.fill(x, y + h - 1, x + w, y + h, VANILLA_PANEL_SHADOW);
        gui.fill(x + w - 1, y, x + w, y + h, VANILLA_PANEL_SHADOW);
    }

    /** Draws slot frames for the payment and preview rows and the 3×9 + hotbar player-inventory grid. */
    private void drawSlotFrames(GuiGraphicsExtractor gui) {
        // Payment and preview rows.
        for (int i = 0; i < 4; i++) {
            // Four 18px cells from x 235 to 307, payment at y 40 and preview at y 74, each offset
            // from the screen origin.
            slotFrame(gui, leftPos + PREVIEW_X + i * 18, topPos + PREVIEW_Y - 34);
            slotFrame(gui, leftPos + PREVIEW_X + i * 18, topPos + PREVIEW_Y);
        }
        // Player inventory (27) + hotbar (9).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Three 9-wide rows at y 141, 159 and 177. The hotbar at 199 leaves a 4px gap
                // after the last row, which ends at 195.
                slotFrame(gui, leftPos + 94 + col * 18,
                        topPos + 141 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slotFrame(gui, leftPos + 94 + col * 18,
                    topPos + 199);
        }
    }

    /** One inset slot frame (vanilla 18px cell). */
    private static void slotFrame(GuiGraphicsExtractor gui, int x, int y) {
        // The dark square, then white shifted 1px, then a 16px grey centre leave dark top/left and
        // white bottom/right edges, giving an inset look.
        gui.fill(x, y, x + 18, y + 18, SLOT_SHADOW);
        gui.fill(x + 1, y + 1, x + 18, y + 18, SLOT_HIGHLIGHT);
        gui.fill(x + 1, y + 1, x + 17, y + 17, SLOT_INNER);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        // Only the (translated) player-inventory header. The trade list, payment header and
        // preview header are drawn as translatable Components via titledPanel/sectionTitle.
        gui.text(font, this.playerInventoryTitle, 94, 131, INV_TITLE_COLOR);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Widgets and slots are rendered first, so the preview items are drawn over them.
        super.extractRenderState(graphics, mouseX, mouseY, a);
        // Preview stacks for the selected trade.
        int selected = menu.selectedTrade();
        if (selected < 0 || selected >= trades.size()) {
            return;
        }
        List<NpcTradeStack> outputs = trades.get(selected).outputs();
        // At most four outputs fit the preview frames; extra outputs are not shown here.
        for (int i = 0; i < outputs.size() && i < 4; i++) {
            // The 1px offset places each 16px item inside its 18px frame's grey centre.
            drawStack(graphics, font, outputs.get(i),
                    leftPos + PREVIEW_X + 1 + i * 18, topPos + PREVIEW_Y + 1);
        }
    }

    /** Renders one stack + its count, resolving its enchants. */
    private static void drawStack(GuiGraphicsExtractor graphics, Font font, NpcTradeStack output, int x, int y) {
        // If the item cannot be resolved through the client registries the stack is empty and
        // nothing is drawn.
        ItemStack stack = NpcEquipment.resolve(output.itemId(), output.enchants(), ClientRegistries.lookup());
        if (stack.isEmpty()) {
            return;
        }
        // The trade's count overrides whatever count the resolved stack carried.
        stack.setCount(output.count());
        graphics.item(stack, x, y);
        // Counts of 1 pass null, so only stacks of 2 or more get a number.
        graphics.itemDecorations(font, stack, x, y,
                output.count() > 1 ? String.valueOf(output.count()) : null);
    }

    /** One clickable trade row: payment → result, greyed out when sold out. */
    private static final class Row extends AbstractWidget {
        /**
         * Filled by `bind` from `refreshRows`; until then `trade` is null and rendering is
         * skipped.
         */
        private final Font font;
        private final IntConsumer onSelect;
        /**
         * Stays -1 until bound, so a click on an unbound row selects nothing.
         */
        private int tradeIndex = -1;
        private NpcTrade trade;
        private TradeMenuData.TradeStockView view;
        private boolean selected;

        Row(int x, int y, int width, int height, Font font, IntConsumer onSelect) {
            super(x, y, width, height, Component.empty());
            this.font = font;
            this.onSelect = onSelect;
            // Rows start hidden; `bind` shows them, and `refreshRows` hides those past the end of
            // the list.
            this.visible = false;
        }

        void bind(int index, NpcTrade t, TradeMenuData.TradeStockView v, boolean sel) {
            this.tradeIndex = index;
            this.trade = t;
            this.view = v;
            this.selected = sel;
            this.visible = true;
            // Sold-out rows get a tooltip: a restock countdown when seconds remain, otherwise a
            // plain out-of-stock message. Any other row has its tooltip cleared.
            if (!v.unlimited() && !v.inStock()) {
                setTooltip(Tooltip.create(v.restockSecondsLeft() > 0
                        ? Component.translatable("gui.luna_npc.trade.restock_in", v.restockSecondsLeft())
                        : Component.translatable("gui.luna_npc.trade.out_of_stock")));
            } else {
                setTooltip(null);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean isDouble) {
            if (tradeIndex >= 0) {
                onSelect.accept(tradeIndex);
            }
        }

        private static final int ARROW_COLOR = 0xFFC8C8D0;
        private static final int SELECTED_COLOR = 0xFFE0C060;

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float a) {
            if (trade == null) {
                return;
            }
            int x = getX(), y = getY();
            // A gold tint marks the selected row, a light tint a hovered row, and a faint dark
            // tint every other row.
            int bg = selected ? 0x40E0C060 : (isHovered() ? 0x30FFFFFF : 0x22000000);
            gui.fill(x, y, x + width, y + height, bg);
            gui.outline(x, y, width, height, selected ? SELECTED_COLOR : 0xFF5A5A68);

            // Centres a 16px icon vertically; in a 17px row, (17 - 16) / 2 gives a 0px offset.
            int iconY = y + (height - 16) / 2;
            int ix = x + 3;
            // Inputs are packed 16px apart, then the arrow takes 11px before the outputs start;
            // long trades are not clipped to the row width.
            for (NpcTradeStack input : trade.inputs()) {
                drawStack(gui, font, input, ix, iconY);
                ix += 16;
            }
            gui.text(font, "\u2192", ix + 1, iconY + 4, ARROW_COLOR);
            ix += 11;
            for (NpcTradeStack output : trade.outputs()) {
                drawStack(gui, font, output, ix, iconY);
                ix += 16;
            }
            // A dark translucent overlay greys out sold-out rows, matching when the tooltip is
            // shown.
            if (!view.unlimited() && !view.inStock()) {
                gui.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x99101015);
                // Stock status lives in the hover tooltip.
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // The row's message is empty, so only the default button narration is produced.
            defaultButtonNarrationText(output);
        }
    }
}
