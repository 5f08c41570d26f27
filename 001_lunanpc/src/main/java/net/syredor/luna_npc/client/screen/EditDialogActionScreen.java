/*
 * Lets the user edit one dialog action. The constructor copies the action's values into mutable
 * fields, `init` adds only the widgets that fit the action type, and each widget's responder
 * writes straight back into those fields. The quest, particle, node and item pickers open as child
 * screens with this screen as their parent, and their callbacks update the same fields. `onClose`
 * builds a new action from the fields, hands it to `onApply` and shows the parent screen again.
 * Item actions use a 27-slot grid held in two parallel arrays, one for item ids and one for
 * counts, plus a selected-slot index that decides which count the side field edits.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcDialogActionType;
import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.ClientNpcCatalog;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Edits a single dialog action; the fields shown depend on the action type and are written back
 * through {@link NpcDialogAction}'s stringArg/intArg/flag and related values.
 */
public class EditDialogActionScreen extends LunaScreen {

    /**
     * Used to centre the panel and to place the Done button. With 14px side margins the usable
     * content width is 300 - 28 = 272.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 212;
    private static final int GRID_COLUMNS = 9;

    private final LunaScreen parent;
    private final Consumer<NpcDialogAction> onApply;
    private final List<NpcDialogNode> allNodes;

    private final NpcDialogActionType type;
    private String stringArg;
    private int intArg;
    private boolean flag;
    private NpcQuest quest;
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    private String anchorDimension;

    /**
     * The item id in each grid slot. An empty string means the slot is empty. It has the same
     * length as `itemCounts` and `itemSlots` so that one index addresses all three.
     */
    private final String[] itemIds = new String[27];
    private final int[] itemCounts = new int[27];

    private Button questButton;
    private Button particleButton;
    private Button jumpButton;
    private final ItemSlotButton[] itemSlots = new ItemSlotButton[27];
    private EditBox itemCountField;
    /**
     * The grid slot whose count `itemCountField` edits, or -1 when no slot is selected.
     */
    private int itemSelected = -1;
    /**
     * Set while `refreshItems` writes into the count field, so the field's responder ignores that
     * text and does not treat it as user input.
     */
    private boolean populatingCount;

    public EditDialogActionScreen(LunaScreen parent, NpcDialogAction action, List<NpcDialogNode> allNodes,
                                  Consumer<NpcDialogAction> onApply) {
        super(Component.translatable("gui.luna_npc.dialog.action.edit_title"));
        this.parent = parent;
        this.onApply = onApply;
        this.allNodes = allNodes;
        this.type = action.type();
        this.stringArg = action.stringArg();
        this.intArg = action.intArg();
        this.flag = action.flag();
        this.quest = action.quest();
        this.anchorX = action.anchor().getX();
        this.anchorY = action.anchor().getY();
        this.anchorZ = action.anchor().getZ();
        this.anchorDimension = action.anchorDimension();
        // The order cycle button needs a starting value that is one of `BODYGUARD_ORDERS`. A
        // missing or unknown order is therefore replaced by the first order in the list.
        if (type == NpcDialogActionType.ORDER_BODYGUARDS && !NpcDialogAction.BODYGUARD_ORDERS.contains(stringArg)) {
            stringArg = NpcDialogAction.BODYGUARD_ORDERS.getFirst();
        }
        seedItems(action.items());
    }

    /**
     * Fills all 27 slots. The first `items.size()` slots take the given stacks, and any items past
     * the 27th are not copied. Each remaining slot gets an empty id and a count of 1, so a later
     * pick starts from count 1.
     */
    private void seedItems(List<NpcTradeStack> items) {
        for (int i = 0; i < itemIds.length; i++) {
            if (i < items.size()) {
                itemIds[i] = items.get(i).itemId();
                itemCounts[i] = items.get(i).count();
            } else {
                itemIds[i] = "";
                itemCounts[i] = 1;
            }
        }
    }

    private int panelX() {
        // Centres the panel horizontally. For example, a screen 400 wide gives 200 - 150 = 50.
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // Each widget takes its starting value from the current fields, so running `init` again
        // shows the edits made so far and not the action's original values.
        int contentX = panelX() + 14;
        int innerW = PANEL_WIDTH - 28;
        int top = panelY();

        switch (type) {
            case ASSIGN_QUEST -> questButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("gui.luna_npc.dialog.action.assign_quest.edit"),
                            button -> Minecraft.getInstance().setScreenAndShow(
                                    new EditQuestScreen(this, quest, List.of(),
                                            updated -> quest = updated)))
                    .bounds(contentX, top + 40, innerW, 18)
                    .build());
            // The trade index field accepts at most 3 characters, and `numberField` caps the value
            // at 24. Typing 999 stores 24, and an empty field stores 0.
            case OPEN_TRADE -> numberField(contentX, top + 40, 60, intArg, 3, 24,
                    value -> intArg = value);
            case GIVE_XP -> numberField(contentX, top + 40, 60, intArg, 4, 1000,
                    value -> intArg = value);
            case CUSTOM_EVENT -> textField(contentX, top + 40, innerW, stringArg, 128,
                    value -> stringArg = value);
            case RUN_COMMAND -> {
                textField(contentX, top + 40, innerW, stringArg, 256, value -> stringArg = value);
                this.addRenderableWidget(CycleButton.booleanBuilder(
                                CommonComponents.GUI_YES, CommonComponents.GUI_NO, flag)
                        .displayOnlyValue()
                        .create(contentX + innerW - 70, top + 66, 70, 18,
                                Component.translatable("gui.luna_npc.dialog.action.as_player"),
                                (button, value) -> flag = value));
            }
            case SET_FLAG, CLEAR_FLAG -> textField(contentX, top + 40, innerW, stringArg, 64,
                    value -> stringArg = value);
            case SET_RELATION -> this.addRenderableWidget(CycleButton.booleanBuilder(
                            Component.translatable("gui.luna_npc.dialog.action.relation_hostile"),
                            Component.translatable("gui.luna_npc.dialog.action.relation_friendly"), flag)
                    .displayOnlyValue()
                        .create(contentX, top + 40, innerW, 18,
                                Component.translatable("gui.luna_npc.dialog.action.relation"),
                                (button, value) -> flag = value));
            case MOVE_TO_ANCHOR -> buildAnchorFields(contentX, top, innerW);
            // The button label shows the chosen particle. The picker callback updates both
            // `stringArg` and the label, so the button text changes without rebuilding the screen.
            case PARTICLE -> particleButton = this.addRenderableWidget(Button.builder(particleLabel(),
                            button -> Minecraft.getInstance().setScreenAndShow(
                                    new ParticlePickerScreen(this, stringArg, value -> {
                                        stringArg = value;
                                        particleButton.setMessage(particleLabel());
                                    })))
                    .bounds(contentX, top + 40, innerW, 18)
                    .build());
            // Same pattern as the particle button, but the chosen value is a node id from
            // `allNodes` and `jumpLabel` turns it into text.
            case JUMP -> jumpButton = this.addRenderableWidget(Button.builder(jumpLabel(),
                            button -> Minecraft.getInstance().setScreenAndShow(
                                    new NodePickerScreen(this, allNodes, value -> {
                                        stringArg = value;
                                        jumpButton.setMessage(jumpLabel());
                                    })))
                    .bounds(contentX, top + 40, innerW, 18)
                    .build());
            case GIVE_ITEMS, TAKE_ITEMS -> buildItemGrid(contentX, top + 40);
            case GIVE_BODYGUARD -> {
                // Only digits are stored, whatever the box shows. Typing "12a3" stores "123",
                // which `extractRenderState` later parses with `NpcDialogAction.parseLunaId`.
                textField(contentX, top + 40, 80, stringArg, 10,
                        value -> stringArg = value.replaceAll("[^0-9]", ""));
                // The duration box accepts at most 6 characters and is capped at 360000.
                numberField(contentX + 100, top + 40, 80, intArg, 6, 360000,
                        value -> intArg = value)
                        .setTooltip(Tooltip.create(Component.translatable(
                                "gui.luna_npc.dialog.action.give_bodyguard.seconds.tooltip")));
            }
            // Each order value is shown through its own translation key, built by appending the
            // order string to the key prefix.
            case ORDER_BODYGUARDS -> this.addRenderableWidget(CycleButton.builder(order -> Component.translatable(
                                    "gui.luna_npc.dialog.action.order." + order), stringArg)
                            .withValues(NpcDialogAction.BODYGUARD_ORDERS)
                            .displayOnlyValue()
                            .create(contentX, top + 40, innerW, 18,
                                    Component.translatable("gui.luna_npc.dialog.action.order"),
                                    (button, value) -> stringArg = value));
            default -> {
            }
        }

        // Done goes through `onClose`, so leaving the screen this way always applies the edits.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20)
                .build());
    }

    /**
     * Lays out three signed coordinate boxes 66px apart on one row. The row below holds the
     * radius, at most 2 digits and capped at 64, and the dimension text.
     */
    private void buildAnchorFields(int contentX, int top, int innerW) {
        signedField(contentX, top + 40, 60, anchorX, value -> anchorX = value);
        signedField(contentX + 66, top + 40, 60, anchorY, value -> anchorY = value);
        signedField(contentX + 132, top + 40, 60, anchorZ, value -> anchorZ = value);
        numberField(contentX, top + 70, 60, intArg, 2, 64, value -> intArg = value);
        textField(contentX + 66, top + 70, innerW - 66, anchorDimension, 200,
                value -> anchorDimension = value);
    }

    /**
     * Lays the 27 slots out in rows of 9, each slot 18px square. Slot 10, for example, lands at
     * column 1, row 1, which is `gridLeft + 18`, `gridTop + 18`. The count field sits to the right
     * of the grid.
     */
    private void buildItemGrid(int gridLeft, int gridTop) {
        for (int index = 0; index < itemSlots.length; index++) {
            int slotIndex = index;
            int x = gridLeft + (index % GRID_COLUMNS) * 18;
            int y = gridTop + (index / GRID_COLUMNS) * 18;
            itemSlots[index] = this.addRenderableWidget(new ItemSlotButton(x, y, this.title, event -> {
                // Mouse button 3 clears the slot
                if (event.button() == 3) {
                    // Clearing keeps the old count in `itemCounts`. `build` skips blank ids, so a
                    // leftover count has no effect.
                    itemIds[slotIndex] = "";
                    if (itemSelected == slotIndex) {
                        itemSelected = -1;
                    }
                    refreshItems();
                } else if (itemIds[slotIndex] == null || itemIds[slotIndex].isBlank()) {
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null,
                            itemId -> {
                                if (!itemId.isEmpty()) {
                                    itemIds[slotIndex] = itemId;
                                    // Makes sure a newly picked item has a count of at least 1,
                                    // even if the count array held 0.
                                    itemCounts[slotIndex] = Math.max(1, itemCounts[slotIndex]);
                                    itemSelected = slotIndex;
                                }
                            }));
                } else {
                    itemSelected = slotIndex;
                    refreshItems();
                }
            }));
        }
        itemCountField = this.addRenderableWidget(new EditBox(this.font,
                gridLeft + GRID_COLUMNS * 18 + 6, gridTop, 34, 16, this.title));
        // Two characters are enough for the 1–64 range that the responder enforces.
        itemCountField.setMaxLength(2);
        itemCountField.setResponder(value -> {
            // The responder skips text that `refreshItems` writes itself and ignores input when no
            // slot is selected, since `itemCounts[-1]` would be out of range.
            if (populatingCount || itemSelected < 0) {
                return;
            }
            // A null result from `CreateNpcScreen.digitsOnly` ends this update without storing
            // anything.
            String digits = CreateNpcScreen.digitsOnly(itemCountField, value);
            if (digits == null) {
                return;
            }
            // An empty field counts as 1, and the result is clamped to 1–64. For example, "99"
            // stores 64 and "0" stores 1.
            itemCounts[itemSelected] = Math.clamp(
                    digits.isEmpty() ? 1 : Integer.parseInt(digits), 1, 64);
            refreshItemSlots();
        });
        // Draws the initial grid and hides the count field, because no slot is selected yet.
        refreshItems();
    }

    /**
     * Redraws every slot, then shows the count field only when the selected slot holds an item,
     * and loads that slot's count into it.
     */
    private void refreshItems() {
        refreshItemSlots();
        boolean editable = itemSelected >= 0
                && itemIds[itemSelected] != null && !itemIds[itemSelected].isBlank();
        itemCountField.visible = editable;
        itemCountField.active = editable;
        if (editable) {
            // The guard is set around `setValue` so the responder does not write this value back
            // as if the user had typed it.
            populatingCount = true;
            itemCountField.setValue(String.valueOf(itemCounts[itemSelected]));
            populatingCount = false;
        }
    }

    /**
     * Any id that `NpcEquipment.resolve` returns as an empty stack is shown as an empty slot with
     * no tooltip. Otherwise the slot shows the stack with its count raised to at least 1. Every
     * slot's highlight follows `itemSelected`.
     */
    private void refreshItemSlots() {
        for (int i = 0; i < itemSlots.length; i++) {
            ItemStack stack = NpcEquipment.resolve(itemIds[i]);
            if (!stack.isEmpty()) {
                stack.setCount(Math.max(1, itemCounts[i]));
                itemSlots[i].setStack(stack);
                itemSlots[i].setTooltip(Tooltip.create(stack.getHoverName()));
            } else {
                itemSlots[i].setStack(ItemStack.EMPTY);
                itemSlots[i].setTooltip(null);
            }
            itemSlots[i].setSelected(i == itemSelected);
        }
    }

    /**
     * Sets the length limit before the starting value and attaches the responder last, so setting
     * the starting text does not call `onChange`.
     */
    private EditBox textField(int x, int y, int width, String initial, int maxLength,
                              Consumer<String> onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(maxLength);
        field.setValue(initial);
        field.setResponder(onChange);
        return this.addRenderableWidget(field);
    }

    /**
     * Stores 0 for an empty field and caps the value at `max`. The field is returned so callers
     * can add a tooltip, as the bodyguard duration does.
     */
    private EditBox numberField(int x, int y, int width, int initial, int maxLength, int max,
                                IntConsumer onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(maxLength);
        field.setValue(String.valueOf(initial));
        field.setResponder(value -> {
            String digits = CreateNpcScreen.digitsOnly(field, value);
            if (digits != null) {
                // There is no lower bound apart from 0, because `digitsOnly` leaves only digits.
                onChange.accept(Math.min(digits.isEmpty() ? 0 : Integer.parseInt(digits), max));
            }
        });
        return this.addRenderableWidget(field);
    }

    /**
     * Accepts an optional leading minus. Eight characters allow at most "99999999" or "-9999999",
     * both well inside int range, so `parseInt` cannot overflow.
     */
    private EditBox signedField(int x, int y, int width, int initial,
                                IntConsumer onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(8);
        field.setValue(String.valueOf(initial));
        field.setResponder(value -> {
            // Keeps digits only and drops every '-', then puts back a single '-' if the input
            // began with one. For example, "-1-2" becomes "-12" and "1-2" becomes "12".
            String digits = value.replaceAll("[^0-9-]", "").replace("-", "");
            String cleaned = value.startsWith("-") ? "-" + digits : digits;
            // If the text had to be cleaned, the field is rewritten and nothing is stored for the
            // raw input.
            if (!cleaned.equals(value)) {
                field.setValue(cleaned);
                return;
            }
            // A lone "-" or an empty field stores 0, so the user can type a negative number one
            // character at a time.
            onChange.accept(cleaned.isEmpty() || cleaned.equals("-") ? 0 : Integer.parseInt(cleaned));
        });
        return this.addRenderableWidget(field);
    }

    private Component particleLabel() {
        Component base = Component.translatable("gui.luna_npc.dialog.action.particle");
        return stringArg.isBlank() ? base : base.copy().append(": ")
                .append(Component.literal(stringArg));
    }

    private Component jumpLabel() {
        // A blank target shows the "end" label, otherwise the label `NodePickerScreen.nodeLabel`
        // gives for the node id.
        Component target = stringArg.isBlank()
                ? Component.translatable("gui.luna_npc.dialog.choice.target_end")
                : NodePickerScreen.nodeLabel(allNodes, stringArg);
        return Component.translatable("gui.luna_npc.dialog.action.jump_target")
                .copy().append(": ").append(target);
    }

    /**
     * Item stacks are collected only for `GIVE_ITEMS` and `TAKE_ITEMS`, skipping blank slots and
     * raising counts to at least 1. Every other type gets an empty list. All other fields are
     * passed on unchanged, whatever the type.
     */
    private NpcDialogAction build() {
        List<NpcTradeStack> items = new ArrayList<>();
        if (type == NpcDialogActionType.GIVE_ITEMS || type == NpcDialogActionType.TAKE_ITEMS) {
            for (int i = 0; i < itemIds.length; i++) {
                if (itemIds[i] != null && !itemIds[i].isBlank()) {
                    items.add(new NpcTradeStack(itemIds[i], Math.max(1, itemCounts[i])));
                }
            }
        }
        return new NpcDialogAction(type, stringArg, intArg, items, quest,
                new BlockPos(anchorX, anchorY, anchorZ), anchorDimension, flag);
    }

    @Override
    public void onClose() {
        // Applies the edited action before showing the parent, so the parent already holds the new
        // action when it reappears.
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
        // Draws the action type name as a header above the type-specific labels.
        graphics.text(this.font, EditDialogNodeScreen.actionTypeLabel(type), contentX, top + 16,
                0xFFE0C060);

        switch (type) {
            case OPEN_TRADE -> label(graphics, "gui.luna_npc.dialog.action.open_trade.index",
                    contentX, top + 30);
            case GIVE_XP -> label(graphics, "gui.luna_npc.dialog.action.xp", contentX, top + 30);
            case CUSTOM_EVENT -> label(graphics, "gui.luna_npc.dialog.action.custom_event.tag",
                    contentX, top + 30);
            case RUN_COMMAND -> {
                label(graphics, "gui.luna_npc.dialog.action.command", contentX, top + 30);
                label(graphics, "gui.luna_npc.dialog.action.as_player", contentX, top + 70);
            }
            case SET_FLAG, CLEAR_FLAG -> label(graphics, "gui.luna_npc.dialog.action.flag_key",
                    contentX, top + 30);
            case MOVE_TO_ANCHOR -> {
                label(graphics, "gui.luna_npc.dialog.action.anchor_pos", contentX, top + 30);
                label(graphics, "gui.luna_npc.dialog.action.anchor_radius", contentX, top + 60);
                label(graphics, "gui.luna_npc.dialog.action.anchor_dimension", contentX + 66, top + 60);
            }
            case GIVE_ITEMS, TAKE_ITEMS -> label(graphics, "gui.luna_npc.dialog.action.items",
                    contentX, top + 30);
            case GIVE_BODYGUARD -> {
                label(graphics, "gui.luna_npc.dialog.action.give_bodyguard.lid", contentX, top + 30);
                label(graphics, "gui.luna_npc.dialog.action.give_bodyguard.seconds", contentX + 100, top + 30);
                // A negative result means `stringArg` holds no usable id, so a prompt to pick one
                // is shown. Otherwise the hint shows the name `ClientNpcCatalog` has for that id.
                long lunaId = NpcDialogAction.parseLunaId(stringArg);
                graphics.textWithWordWrap(this.font, lunaId >= 0
                                ? Component.translatable("gui.luna_npc.dialog.action.give_bodyguard.hint",
                                ClientNpcCatalog.nameOf(lunaId))
                                : Component.translatable("gui.luna_npc.dialog.action.give_bodyguard.pick"),
                        contentX, top + 66, PANEL_WIDTH - 28, 0xFFC8C8D0);
            }
            case ORDER_BODYGUARDS -> graphics.textWithWordWrap(this.font,
                    Component.translatable("gui.luna_npc.dialog.action.order.hint"),
                    contentX, top + 66, PANEL_WIDTH - 28, 0xFFC8C8D0);
            case ATTACK_PLAYER -> graphics.textWithWordWrap(this.font,
                    Component.translatable("gui.luna_npc.dialog.action.attack_player.hint"),
                    contentX, top + 42, PANEL_WIDTH - 28, 0xFFC8C8D0);
            default -> {
            }
        }
    }

    private void label(GuiGraphicsExtractor graphics, String key, int x, int y) {
        graphics.text(this.font, Component.translatable(key), x, y, 0xFFC8C8D0);
    }
}
