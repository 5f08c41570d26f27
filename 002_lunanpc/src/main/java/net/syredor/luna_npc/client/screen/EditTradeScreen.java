/*
 * Edits one trade by keeping each side as three parallel per-slot stores: item ids, counts and
 * enchant lists, all indexed 0 to 3. The constructor seeds these from the given trade, and `init`
 * builds widgets whose callbacks write straight back into them. Slot clicks either clear a slot in
 * place or hop to a picker, enchant or action child screen with this screen as parent, and those
 * screens' callbacks only change the arrays. `onClose` snapshots the arrays through `build` and
 * `collect`, hands the trade to `onApply` and shows the parent again.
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

/** Edits one {@link NpcTrade}: up to four input and four output slots (each holding
 * an item plus its own sub-enchants), their counts, the XP reward, and optional stock limits.
 * Left-clicking a filled slot opens {@link SlotActionScreen} to choose / enchant / clear;
 * right-clicking a slot clears it directly. The "Done" button returns to the parent screen
 * through {@link #onClose()}, carrying the built trade. */
public class EditTradeScreen extends LunaScreen {

    /**
     * Bounds every slot array and loop; `seedSlots` drops any stacks past the fourth.
     */
    private static final int SLOTS = 4;
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 234;
    /**
     * Horizontal spacing between slots, so slot i sits at x + 30 * i (slot 3 at x + 90).
     */
    private static final int SLOT_PITCH = 30;

    private final LunaScreen parent;
    private final Consumer<NpcTrade> onApply;

    /**
     * A blank or null id marks an empty slot, and `collect` skips such slots; the same index
     * addresses the matching count and enchant list.
     */
    private final String[] inputIds = new String[SLOTS];
    private final int[] inputCounts = new int[SLOTS];
    /**
     * Filled with exactly SLOTS mutable lists by `seedSlots`, so `get(i)` is valid for 0 to 3;
     * slots are cleared in place with `clear()` or replaced with `set`, never added or removed.
     */
    private final List<List<NpcItemEnchant>> inputEnchants = new ArrayList<>();
    private final String[] outputIds = new String[SLOTS];
    private final int[] outputCounts = new int[SLOTS];
    private final List<List<NpcItemEnchant>> outputEnchants = new ArrayList<>();
    /**
     * Set by the range slider within 0 to 1000; `build` caps the minimum at the maximum.
     */
    private int xpMin;
    private int xpMax;
    private boolean stockLimited;
    private int stockCount;
    private int restockSeconds;
    /**
     * Cycled by the scope button in enum ordinal order, wrapping from the last constant back to
     * the first.
     */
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
        seedSlots(trade.inputs(), inputIds, inputCounts, inputEnchants);
        seedSlots(trade.outputs(), outputIds, outputCounts, outputEnchants);
        this.xpMin = trade.xpMin();
        this.xpMax = trade.xpMax();
        this.stockLimited = trade.stockLimited();
        this.stockCount = trade.stockCount();
        this.restockSeconds = trade.restockSeconds();
        this.stockScope = trade.stockScope();
    }

    /** Copies up to {@link #SLOTS} stacks into the editable slot arrays. */
    private static void seedSlots(List<NpcTradeStack> stacks, String[] ids, int[] counts,
                                  List<List<NpcItemEnchant>> enchants) {
        // Pads missing slots with a blank id, count 1 and no enchants, so a trade with one input
        // still fills all four input slots.
        for (int i = 0; i < SLOTS; i++) {
            if (i < stacks.size()) {
                ids[i] = stacks.get(i).itemId();
                counts[i] = stacks.get(i).count();
                // A fresh ArrayList, so later `clear()` calls in this screen act on this list, not
                // on the list held by the incoming trade.
                enchants.add(new ArrayList<>(stacks.get(i).enchants()));
            } else {
                ids[i] = "";
                counts[i] = 1;
                enchants.add(new ArrayList<>());
            }
        }
    }

    private int panelX() {
        // Centers the panel; for a 854-wide screen that is 427 - 150 = 277.
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int contentX = panelX() + 14;
        int top = panelY();
        // Input and output rows sit 50 px apart; their headings are drawn 11 px above each row in
        // `extractRenderState`.
        buildSlotRow(contentX, top + 28, inputSlots, inputIds, inputCounts, inputEnchants);
        buildSlotRow(contentX, top + 78, outputSlots, outputIds, outputCounts, outputEnchants);
        // Runs after both rows exist because it reads both slot arrays; `pickItem` and
        // `enchantSlot` only change the arrays, so slot icons are redrawn from them here when
        // `init` runs.
        refreshSlots();

        addRenderableWidget(new RangeSlider(contentX, top + 128, 272, 14, Component.empty(),
                0, 1000, this.xpMin, this.xpMax,
                (min, max) -> { this.xpMin = min; this.xpMax = max; }));

        addRenderableWidget(Checkbox.builder(Component.translatable("gui.luna_npc.edit_trade.out_of_stock"), this.font)
                .pos(contentX, top + 146)
                .selected(this.stockLimited)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.luna_npc.edit_trade.out_of_stock.tooltip")))
                .onValueChange((checkbox, selected) -> {
                    this.stockLimited = selected;
                    refreshStockControls();
                })
                .build());

        // Length 5 with a cap of 10000 for stock count; the restock field below allows 7 digits
        // capped at 360000 seconds, which is 100 hours.
        this.stockCountField = numberField(contentX, top + 180, 50, this.stockCount, 5, 10000,
                value -> this.stockCount = value);
        this.restockField = numberField(contentX + 58, top + 180, 60, this.restockSeconds, 7, 360000,
                value -> this.restockSeconds = value);
        this.scopeButton = addRenderableWidget(Button.builder(scopeLabel(), button -> {
                    NpcStockScope[] scopes = NpcStockScope.values();
                    // Steps to the next scope; with n constants, ordinal n - 1 wraps to (n - 1 +
                    // 1) % n = 0.
                    this.stockScope = scopes[(this.stockScope.ordinal() + 1) % scopes.length];
                    this.scopeButton.setMessage(scopeLabel());
                })
                .bounds(contentX + 126, top + 180, 146, 18)
                .build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20)
                .build());
        // Must follow the creation of the three stock widgets, since it dereferences each; it
        // hides them when stock is unlimited.
        refreshStockControls();
    }

    /** Builds one row of four slot buttons plus a count box under each. */
    private void buildSlotRow(int x, int y, ItemSlotButton[] slots, String[] ids, int[] counts,
                              List<List<NpcItemEnchant>> enchants) {
        for (int i = 0; i < SLOTS; i++) {
            int slotIndex = i;
            int slotX = x + i * SLOT_PITCH;
            // The click handler captures this row's arrays, so one handler shape serves both the
            // input and output sides.
            ItemSlotButton slot = new ItemSlotButton(slotX, y, this.title,
                    event -> {
                        // Mouse button 1 is the right button: it clears at once. A left click on
                        // an empty slot goes straight to the picker, and on a filled slot opens
                        // the action menu.
                        if (event.button() == 1) {
                            clearSlot(ids, enchants, slotIndex);
                        } else if (ids[slotIndex] == null || ids[slotIndex].isBlank()) {
                            pickItem(ids, counts, enchants, slotIndex);
                        } else {
                            openSlotMenu(ids, counts, enchants, slotIndex);
                        }
                    });
            slots[i] = addRenderableWidget(slot);
            // A 26-wide field shifted 4 px left under the 22-wide slot, up to two digits and
            // capped at 64; a count of 0 or an empty field is stored as 1, and `applySlot` updates
            // the icon's count right away.
            numberField(slotX - 4, y + 20, 26, counts[i], 2, 64, value -> {
                counts[slotIndex] = Math.max(1, value);
                applySlot(slots[slotIndex], ids[slotIndex], counts[slotIndex], enchants.get(slotIndex));
            });
        }
    }

    /** Opens the choose / enchant / clear menu for a filled slot. */
    private void openSlotMenu(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        // The menu shows the slot's current item, count and enchants as its preview.
        ItemStack preview = resolveEnchanted(ids[slotIndex], counts[slotIndex], enchants.get(slotIndex));
        Minecraft.getInstance().setScreenAndShow(new SlotActionScreen(this, preview,
                Component.translatable("gui.luna_npc.edit_trade.slot"),
                () -> pickItem(ids, counts, enchants, slotIndex),
                () -> enchantSlot(ids, enchants, slotIndex),
                () -> {
                    // Clearing has no child screen of its own, so the menu's clear action clears
                    // the slot and shows this screen again.
                    clearSlot(ids, enchants, slotIndex);
                    Minecraft.getInstance().setScreenAndShow(this);
                }));
    }

    /** Opens the item picker for one slot, keeping its count. Switching to a
     * different item drops the slot's enchants. */
    private void pickItem(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
            // Choosing the same id keeps the slot's enchants; any other id, including an empty
            // one, drops them.
            if (!itemId.equals(ids[slotIndex])) {
                enchants.get(slotIndex).clear();
            }
            ids[slotIndex] = itemId;
            // Lifts a count below 1 (possible when it was seeded from the trade) once an item is
            // set.
            if (!itemId.isEmpty() && counts[slotIndex] < 1) {
                counts[slotIndex] = 1;
            }
        }));
    }

    private void enchantSlot(String[] ids, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        Minecraft.getInstance().setScreenAndShow(new EnchantItemScreen(this,
                ids[slotIndex], enchants.get(slotIndex),
                updated -> enchants.set(slotIndex, new ArrayList<>(updated))));
    }

    private void clearSlot(String[] ids, List<List<NpcItemEnchant>> enchants, int slotIndex) {
        ids[slotIndex] = "";
        // The count is left as it was, so a later pick in this slot reuses it; `refreshSlots`
        // redraws at once because a right-click clear stays on this screen.
        enchants.get(slotIndex).clear();
        refreshSlots();
    }

    /** Creates a bounded digits-only field and reports its value through {@code onChange}. */
    private EditBox numberField(int x, int y, int width, int initial, int maxLength, int max,
                                IntConsumer onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, Component.empty());
        field.setMaxLength(maxLength);
        // The value is set before the responder is attached, so the initial value is not reported
        // back through `onChange`.
        field.setValue(String.valueOf(initial));
        field.setResponder(value -> {
            String digits = CreateNpcScreen.digitsOnly(field, value);
            // When `digitsOnly` returns null the edit is not reported and the stored value stays
            // unchanged.
            if (digits == null) {
                return;
            }
            // An empty field reports 0, and larger numbers are capped, e.g. "99999" with max 10000
            // reports 10000.
            onChange.accept(Math.min(digits.isEmpty() ? 0 : Integer.parseInt(digits), max));
        });
        return addRenderableWidget(field);
    }

    private void refreshSlots() {
        for (int i = 0; i < SLOTS; i++) {
            applySlot(inputSlots[i], inputIds[i], inputCounts[i], inputEnchants.get(i));
            applySlot(outputSlots[i], outputIds[i], outputCounts[i], outputEnchants.get(i));
        }
    }

    /** Builds the enchanted preview stack for a slot (empty when no item is set). */
    private static ItemStack resolveEnchanted(String id, int count, List<NpcItemEnchant> enchants) {
        // The icon count is forced to at least 1 for display, while the stored count is left as
        // is.
        ItemStack stack = NpcEquipment.resolve(id, enchants, ClientRegistries.lookup());
        if (!stack.isEmpty()) {
            stack.setCount(Math.max(1, count));
        }
        return stack;
    }

    private void applySlot(ItemSlotButton slot, String id, int count, List<NpcItemEnchant> enchants) {
        ItemStack stack = resolveEnchanted(id, count, enchants);
        if (!stack.isEmpty()) {
            slot.setStack(stack);
            slot.setTooltip(Tooltip.create(stack.getHoverName()));
        } else {
            // Empty slots show no item and lose any tooltip from an earlier item.
            slot.setStack(ItemStack.EMPTY);
            slot.setTooltip(null);
        }
    }

    private void refreshStockControls() {
        // Hiding the fields keeps their values, and `build` still carries `stockCount` and
        // `restockSeconds` when stock is unlimited.
        this.stockCountField.active = this.stockLimited;
        this.stockCountField.visible = this.stockLimited;
        this.restockField.active = this.stockLimited;
        this.restockField.visible = this.stockLimited;
        this.scopeButton.active = this.stockLimited;
        this.scopeButton.visible = this.stockLimited;
    }

    private Component scopeLabel() {
        // The translation key ends with the scope's serialized name.
        return Component.translatable("gui.luna_npc.edit_trade.stock_scope."
                + this.stockScope.getSerializedName());
    }

    /** Snapshots the arrays into a trade ({@code xpMin} capped at {@code xpMax}). */
    private NpcTrade build() {
        List<NpcTradeStack> inputs = collect(inputIds, inputCounts, inputEnchants);
        List<NpcTradeStack> outputs = collect(outputIds, outputCounts, outputEnchants);
        // Example: xpMin 30 with xpMax 20 builds a trade with 20 and 20.
        return new NpcTrade(inputs, outputs,
                Math.min(this.xpMin, this.xpMax), this.xpMax,
                this.stockLimited, this.stockCount, this.restockSeconds, this.stockScope);
    }

    /** Collects the non-empty slots of one side into trade stacks. */
    private static List<NpcTradeStack> collect(String[] ids, int[] counts, List<List<NpcItemEnchant>> enchants) {
        List<NpcTradeStack> stacks = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            // Gaps are squeezed out: filled slots 0 and 2 yield a two-element list in slot order.
            if (ids[i] == null || ids[i].isBlank()) {
                continue;
            }
            // The count is raised to at least 1, and `List.copyOf` gives the trade an unmodifiable
            // snapshot that later edits in this screen cannot reach.
            stacks.add(new NpcTradeStack(ids[i], Math.max(1, counts[i]),
                    List.copyOf(enchants.get(i))));
        }
        return stacks;
    }

    /** "Done": applies the edited trade and returns to the parent screen. */
    @Override
    public void onClose() {
        // Any path that calls `onClose` applies the edits; the shown code has no way to leave
        // while discarding them.
        this.onApply.accept(build());
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, and the labels below are drawn after them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int contentX = panelX() + 14;
        int top = panelY();
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.inputs"), contentX, top + 17, 0xFFE0C060);
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.outputs"), contentX, top + 67, 0xFFE0C060);
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.xp_reward"), contentX, top + 116, 0xFFC8C8D0);
        Component xpValue = Component.literal(this.xpMin + " - " + this.xpMax);
        // Right-aligns the range text 14 px inside the panel's right edge.
        graphics.text(this.font, xpValue, panelX() + PANEL_WIDTH - 14 - this.font.width(xpValue), top + 116, 0xFFC8C8D0);
        // These labels are shown only while the stock widgets they name are visible.
        if (this.stockLimited) {
            graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.stock_count"), contentX, top + 170, 0xFFC8C8D0);
            graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.restock_time"), contentX + 58, top + 170, 0xFFC8C8D0);
            graphics.text(this.font, Component.translatable("gui.luna_npc.edit_trade.stock_scope"), contentX + 126, top + 170, 0xFFC8C8D0);
        }
    }
}
