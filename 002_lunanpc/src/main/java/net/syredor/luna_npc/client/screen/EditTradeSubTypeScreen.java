/*
 * Edits a trade group: a weight from 0 to 100 and an editable copy of its trades, capped at 10.
 * Selection is a list index, where -1 means none, and entries carry that index as their id. Add
 * and edit open `EditTradeScreen` with callbacks that change the list before this screen is shown
 * again, and `init` then rebuilds the list from it. Duplicate and remove change the list in place
 * and rebuild at once. Done passes the weight and list to `onApply` and returns to the parent.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcStockScope;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Edits one {@link NpcTradeSubType}: a weight slider and its list of trades
 * (at most 10). */
public class EditTradeSubTypeScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 236;
    /**
     * The list starts 54 px below the panel top, under the slider and trade count label; the
     * button row sits at 54 + 112 + 8 = 174.
     */
    private static final int LIST_TOP_OFFSET = 54;
    private static final int LIST_HEIGHT = 112;

    private final LunaScreen parent;
    private final Consumer<NpcTradeSubType> onApply;

    private int weight;
    /**
     * A mutable copy of the group's trades; adds, edits, duplicates and removals all go through
     * it.
     */
    private final List<NpcTrade> trades;
    /**
     * Valid only while it indexes `trades`; `rebuildList` resets it to -1 when no entry matches.
     */
    private int selectedIndex = -1;

    private SimpleSelectionList tradeList;
    private Button addButton;
    private Button removeButton;
    private Button duplicateButton;
    private Button editButton;

    public EditTradeSubTypeScreen(LunaScreen parent, NpcTradeSubType subType, Consumer<NpcTradeSubType> onApply) {
        super(Component.translatable("gui.luna_npc.edit_trade_subtype.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.weight = subType.weightPercent();
        this.trades = new ArrayList<>(subType.trades());
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int contentX = panelX() + 12;
        int top = panelY();
        // The slider's float value is rounded both for the percent label and for the stored
        // weight.
        LabeledSlider weightSlider = new LabeledSlider(contentX, top + 16, 276, 20,
                Component.translatable("gui.luna_npc.edit_subtype.weight"),
                0.0F, 100.0F, this.weight,
                value -> Math.round(value.floatValue()) + "%",
                value -> this.weight = Math.round(value.floatValue()));
        weightSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_subtype.weight.tooltip")));
        addRenderableWidget(weightSlider);

        this.tradeList = addRenderableWidget(new SimpleSelectionList(276, LIST_HEIGHT, top + LIST_TOP_OFFSET));
        this.tradeList.setX(contentX);
        int buttonWidth = 66;
        int buttonY = top + LIST_TOP_OFFSET + LIST_HEIGHT + 8;
        // Four 66-wide buttons with 3 px gaps take 4 * 66 + 3 * 3 = 273 of the 276-wide content
        // area.
        this.addButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.edit_trade.add_trade"), button -> addTrade())
                .bounds(contentX, buttonY, buttonWidth, 20).build());
        this.removeButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.create_npc.remove_sub_type"), button -> removeSelected())
                .bounds(contentX + buttonWidth + 3, buttonY, buttonWidth, 20).build());
        this.duplicateButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.create_npc.duplicate_sub_type"), button -> duplicateSelected())
                .bounds(contentX + 2 * (buttonWidth + 3), buttonY, buttonWidth, 20).build());
        this.editButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.create_npc.edit_sub_type"), button -> editSelected())
                .bounds(contentX + 3 * (buttonWidth + 3), buttonY, buttonWidth, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 28, 100, 20).build());
        // Runs after the buttons exist, because it ends in `refreshButtons`, which reads all four.
        rebuildList();
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < trades.size(); i++) {
            // The entry id is the list index as text, which the select callback parses back into
            // `selectedIndex`.
            String id = String.valueOf(i);
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(id, summarize(trades.get(i)),
                    value -> {
                        this.selectedIndex = Integer.parseInt(value);
                        refreshButtons();
                    });
            entries.add(entry);
            if (i == this.selectedIndex) {
                selected = entry;
            }
        }
        // Clears a selection that no longer matches any entry, e.g. index 3 after the list shrank
        // to three trades.
        if (selected == null) {
            this.selectedIndex = -1;
        }
        this.tradeList.fill(entries, selected);
        refreshButtons();
    }

    private void refreshButtons() {
        boolean hasSelection = this.selectedIndex >= 0;
        // Ten trades is the cap, so Add and Duplicate are disabled at that size.
        boolean roomForMore = this.trades.size() < 10;
        this.addButton.active = roomForMore;
        this.removeButton.active = hasSelection;
        this.duplicateButton.active = hasSelection && roomForMore;
        this.editButton.active = hasSelection;
    }

    private static NpcTrade emptyTrade() {
        // A blank starting trade: no stacks, no XP, unlimited stock.
        return new NpcTrade(List.of(), List.of(), 0, 0, false, 0, 0, NpcStockScope.PER_PLAYER);
    }

    private void addTrade() {
        if (this.trades.size() >= 10) {
            return;
        }
        Minecraft.getInstance().setScreenAndShow(
                new EditTradeScreen(this, emptyTrade(), trade -> {
                    this.trades.add(trade);
                    // The new trade becomes the selection, and `rebuildList` marks it when `init`
                    // runs again.
                    this.selectedIndex = this.trades.size() - 1;
                }));
    }

    private void editSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        // Captures the index so the callback replaces the trade that was opened, whatever the
        // selection is later.
        int index = this.selectedIndex;
        Minecraft.getInstance().setScreenAndShow(
                new EditTradeScreen(this, this.trades.get(index), trade -> this.trades.set(index, trade)));
    }

    private void duplicateSelected() {
        if (this.selectedIndex < 0 || this.trades.size() >= 10) {
            return;
        }
        // Inserts the same trade object right after the original; an edit replaces one element
        // through `set`, so the two entries diverge after either one is edited.
        this.trades.add(this.selectedIndex + 1, this.trades.get(this.selectedIndex));
        this.selectedIndex++;
        rebuildList();
    }

    private void removeSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        // Entries after the removed one shift down, so the selection is cleared rather than kept.
        this.trades.remove(this.selectedIndex);
        this.selectedIndex = -1;
        rebuildList();
    }

    /** Compact one-line list label: first input -> first output. */
    private static Component summarize(NpcTrade trade) {
        // Example: inputs of 3 of item A and 1 of item B with one output of item C read "3x A + ->
        // 1x C"; a side with no stacks reads "?".
        return side(trade.inputs()).copy()
                .append(" -> ")
                .append(side(trade.outputs()));
    }

    private static Component side(List<NpcTradeStack> stacks) {
        if (stacks.isEmpty()) {
            return Component.literal("?");
        }
        NpcTradeStack first = stacks.get(0);
        Component label = Component.literal(first.count() + "x ")
                .append(NpcEquipment.resolve(first.itemId()).getHoverName());
        // A trailing "+" marks that the side has more stacks than the one shown.
        return stacks.size() > 1 ? label.copy().append(" +") : label;
    }

    /** "Done": applies the weight plus trades and returns to the parent screen. */
    @Override
    public void onClose() {
        // Passes the live list and weight; trades added or edited through child screens are
        // already in it.
        this.onApply.accept(new NpcTradeSubType(this.weight, this.trades));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // Frames the trade list with the same x, top, width and height the list was placed with.
        graphics.outline(panelX() + 12, panelY() + LIST_TOP_OFFSET, 276, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(this.font,
                Component.translatable("gui.luna_npc.edit_trade_subtype.trades", this.trades.size()),
                panelX() + 12, panelY() + 42, 0xFFE0C060);
    }
}
