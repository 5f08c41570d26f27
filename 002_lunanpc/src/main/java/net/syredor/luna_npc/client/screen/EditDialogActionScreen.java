/*
 * Edits one dialog action of a fixed type. The constructor copies all of the action's fields into
 * mutable state, and init builds only the widgets that this type uses. Every close, whether
 * through Done or onClose, turns that state back into a NpcDialogAction and passes it to onApply
 * before returning to the parent, so there is no cancel path. The quest editor, particle picker,
 * node picker and item picker return here and write back through callbacks. The give and take item
 * types use a 9×3 slot grid backed by parallel id and count arrays, with one shared count box
 * bound to the selected slot.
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

/** Configures a {@link NpcDialogAction} per its type, in a titled panel. */
public class EditDialogActionScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 212;
    /**
     * Nine columns by three rows gives 27 item slots.
     */
    private static final int GRID_COLUMNS = 9;

    private final LunaScreen parent;
    private final Consumer<NpcDialogAction> onApply;
    private final List<NpcDialogNode> allNodes;
    private final NpcDialogActionType type;

    /**
     * All action types share one set of fields. Each type edits only some of them, but build()
     * writes all of them into the result.
     */
    private String stringArg;
    private int intArg;
    private boolean flag;
    private NpcQuest quest;
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    private String anchorDimension;

    /**
     * Parallel arrays indexed by slot. A blank id marks an empty slot, and an empty slot's count
     * defaults to 1.
     */
    private final String[] itemIds = new String[GRID_COLUMNS * 3];
    private final int[] itemCounts = new int[GRID_COLUMNS * 3];

    private Button questButton;
    private Button particleButton;
    private Button jumpButton;
    private final ItemSlotButton[] itemSlots = new ItemSlotButton[GRID_COLUMNS * 3];
    private EditBox itemCountField;
    /**
     * -1 means no slot is selected, which hides the count box.
     */
    private int itemSelected = -1;
    /**
     * Set while refreshItems writes into the count box, so the responder does not treat that text
     * as user input.
     */
    private boolean populatingCount;

    public EditDialogActionScreen(LunaScreen parent, NpcDialogAction action,
                                  List<NpcDialogNode> allNodes, Consumer<NpcDialogAction> onApply) {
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
        this.seedItems(action.items());
    }

    /**
     * Fills slots in list order. Slots past items.size() are blank with count 1, and entries past
     * the 27th are not loaded.
     */
    private void seedItems(List<NpcTradeStack> items) {
        for (int i = 0; i < this.itemIds.length; i++) {
            if (i < items.size()) {
                this.itemIds[i] = items.get(i).itemId();
                this.itemCounts[i] = items.get(i).count();
            } else {
                this.itemIds[i] = "";
                this.itemCounts[i] = 1;
            }
        }
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // Content is inset 14 pixels on each side, which leaves an inner width of 272.
        int contentX = this.panelX() + 14;
        int innerW = PANEL_WIDTH - 28;
        int top = this.panelY();

        // Builds only the inputs that the action's type needs. Types that reach default get no
        // input. ATTACK_PLAYER gets only a hint, drawn in extractRenderState.
        switch (this.type) {
            case ASSIGN_QUEST -> this.questButton = this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.dialog.action.assign_quest.edit"),
                    b -> Minecraft.getInstance().setScreenAndShow(
                            new EditQuestScreen(this, this.quest, List.of(), q -> this.quest = q)))
                    .bounds(contentX, top + 40, innerW, 18).build());
            // Trade index: up to 3 digits, and values above 24 are stored as 24.
            case OPEN_TRADE -> this.numberField(contentX, top + 40, 60, this.intArg, 3, 24, v -> this.intArg = v);
            // XP amount: up to 4 digits, capped at 1000.
            case GIVE_XP -> this.numberField(contentX, top + 40, 60, this.intArg, 4, 1000, v -> this.intArg = v);
            case CUSTOM_EVENT -> this.textField(contentX, top + 40, innerW, this.stringArg, 128, v -> this.stringArg = v);
            case RUN_COMMAND -> {
                this.textField(contentX, top + 40, innerW, this.stringArg, 256, v -> this.stringArg = v);
                // Run-as-player toggle, stored in flag and drawn beside its label at top + 70.
                this.addRenderableWidget(CycleButton.booleanBuilder(
                                CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.flag).displayOnlyValue()
                        .create(contentX + innerW - 70, top + 66, 70, 18,
                                Component.translatable("gui.luna_npc.dialog.action.as_player"),
                                (b, v) -> this.flag = v));
            }
            case SET_FLAG, CLEAR_FLAG -> this.textField(contentX, top + 40, innerW, this.stringArg, 64, v -> this.stringArg = v);
            // A true flag shows the hostile label, and false shows friendly.
            case SET_RELATION -> this.addRenderableWidget(CycleButton.booleanBuilder(
                            Component.translatable("gui.luna_npc.dialog.action.relation_hostile"),
                            Component.translatable("gui.luna_npc.dialog.action.relation_friendly"),
                            this.flag).displayOnlyValue()
                    .create(contentX, top + 40, innerW, 18, Component.translatable("gui.luna_npc.dialog.action.relation"),
                            (b, v) -> this.flag = v));
            case MOVE_TO_ANCHOR -> this.buildAnchorFields(contentX, top, innerW);
            // Button is kept in a field so the picker callback can relabel it right after setting
            // the particle id.
            case PARTICLE -> this.particleButton = this.addRenderableWidget(Button.builder(this.particleLabel(),
                    b -> Minecraft.getInstance().setScreenAndShow(new ParticlePickerScreen(this, this.stringArg, id -> {
                        this.stringArg = id;
                        this.particleButton.setMessage(this.particleLabel());
                    }))).bounds(contentX, top + 40, innerW, 18).build());
            // Stores the chosen node id in stringArg. A blank id is shown as the end target by
            // jumpLabel.
            case JUMP -> this.jumpButton = this.addRenderableWidget(Button.builder(this.jumpLabel(),
                    b -> Minecraft.getInstance().setScreenAndShow(new NodePickerScreen(this, this.allNodes, id -> {
                        this.stringArg = id;
                        this.jumpButton.setMessage(this.jumpLabel());
                    }))).bounds(contentX, top + 40, innerW, 18).build());
            case GIVE_ITEMS, TAKE_ITEMS -> this.buildItemGrid(contentX, top + 40);
            default -> { }
        }

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20).build());
    }

    /**
     * Three coordinate fields 66 pixels apart, then a second row with the radius (stored in
     * intArg, at most 2 digits, capped at 64) and the dimension text (up to 200 characters).
     */
    private void buildAnchorFields(int contentX, int top, int innerW) {
        this.signedField(contentX, top + 40, 60, this.anchorX, v -> this.anchorX = v);
        this.signedField(contentX + 66, top + 40, 60, this.anchorY, v -> this.anchorY = v);
        this.signedField(contentX + 132, top + 40, 60, this.anchorZ, v -> this.anchorZ = v);
        this.numberField(contentX, top + 70, 60, this.intArg, 2, 64, v -> this.intArg = v);
        this.textField(contentX + 66, top + 70, innerW - 66, this.anchorDimension, 200, v -> this.anchorDimension = v);
    }

    /**
     * Each slot is 18 pixels square. For index 10, the column is 10 % 9 = 1 and the row is 10 / 9
     * = 1, so the slot sits at (gridLeft + 18, gridTop + 18).
     */
    private void buildItemGrid(int gridLeft, int gridTop) {
        for (int index = 0; index < this.itemSlots.length; index++) {
            // The lambda needs its own effectively final copy of the loop index.
            int slotIndex = index;
            int slotX = gridLeft + (index % GRID_COLUMNS) * 18;
            int slotY = gridTop + (index / GRID_COLUMNS) * 18;
            this.itemSlots[index] = this.addRenderableWidget(new ItemSlotButton(slotX, slotY, this.title, event -> {
                // A right click (button 1) clears the slot's id but keeps its count, drops the
                // selection if this slot was selected, and redraws the grid.
                if (event.button() == 1) {
                    this.itemIds[slotIndex] = "";
                    if (this.itemSelected == slotIndex) {
                        this.itemSelected = -1;
                    }
                    this.refreshItems();
                } else if (this.itemIds[slotIndex] == null || this.itemIds[slotIndex].isBlank()) {
                    // An empty slot opens the picker. An empty returned id changes nothing. Any
                    // other id fills the slot, keeps its count at 1 or more, and selects it. Only
                    // the arrays and the selection change here; the slot widgets show them the
                    // next time refreshItems runs.
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, id -> {
                        if (!id.isEmpty()) {
                            this.itemIds[slotIndex] = id;
                            this.itemCounts[slotIndex] = Math.max(1, this.itemCounts[slotIndex]);
                            this.itemSelected = slotIndex;
                        }
                    }));
                } else {
                    // A filled slot only becomes selected, which loads its count into the count
                    // box.
                    this.itemSelected = slotIndex;
                    this.refreshItems();
                }
            }));
        }

        // Sits 6 pixels right of the grid's 162-pixel width. Two digits are enough for counts up
        // to 64.
        this.itemCountField = this.addRenderableWidget(new EditBox(this.font,
                gridLeft + GRID_COLUMNS * 18 + 6, gridTop, 34, 16, this.title));
        this.itemCountField.setMaxLength(2);
        this.itemCountField.setResponder(value -> {
            if (this.populatingCount || this.itemSelected < 0) {
                return;
            }
            // A null result means the text was not accepted, and nothing is stored.
            String digits = CreateNpcScreen.digitsOnly(this.itemCountField, value);
            if (digits == null) {
                return;
            }
            // Empty text counts as 1, and the value is clamped to 1–64, so "99" is stored as 64.
            // Only the slots are refreshed, not the box, so the text being typed is not replaced
            // while editing.
            this.itemCounts[this.itemSelected] = Math.clamp(digits.isEmpty() ? 1 : Integer.parseInt(digits), 1, 64);
            this.refreshItemSlots();
        });
        this.refreshItems();
    }

    /**
     * The count box is shown and enabled only when the selected slot holds an item. Otherwise it
     * is hidden and whatever it holds is left alone.
     */
    private void refreshItems() {
        this.refreshItemSlots();
        boolean editable = this.itemSelected >= 0 && this.itemIds[this.itemSelected] != null
                && !this.itemIds[this.itemSelected].isBlank();
        this.itemCountField.visible = editable;
        this.itemCountField.active = editable;
        if (editable) {
            this.populatingCount = true;
            this.itemCountField.setValue(String.valueOf(this.itemCounts[this.itemSelected]));
            this.populatingCount = false;
        }
    }

    private void refreshItemSlots() {
        for (int i = 0; i < this.itemSlots.length; i++) {
            // If the id gives an empty stack, the slot is shown empty with no tooltip. Otherwise
            // the stack shows the stored count, never less than 1, with its hover name as the
            // tooltip.
            ItemStack stack = NpcEquipment.resolve(this.itemIds[i]);
            if (!stack.isEmpty()) {
                stack.setCount(Math.max(1, this.itemCounts[i]));
                this.itemSlots[i].setStack(stack);
                this.itemSlots[i].setTooltip(Tooltip.create(stack.getHoverName()));
            } else {
                this.itemSlots[i].setStack(ItemStack.EMPTY);
                this.itemSlots[i].setTooltip(null);
            }
            this.itemSlots[i].setSelected(i == this.itemSelected);
        }
    }

    private EditBox textField(int x, int y, int width, String initial, int maxLength, Consumer<String> onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(maxLength);
        field.setValue(initial);
        field.setResponder(onChange);
        return this.addRenderableWidget(field);
    }

    private EditBox numberField(int x, int y, int width, int initial, int maxLength, int max,
                                IntConsumer onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(maxLength);
        field.setValue(String.valueOf(initial));
        // Keeps digits only. Empty text counts as 0 and values above max are stored as max, so
        // with max 24 the box can show "30" while 24 is stored.
        field.setResponder(value -> {
            String digits = CreateNpcScreen.digitsOnly(field, value);
            if (digits != null) {
                onChange.accept(Math.min(digits.isEmpty() ? 0 : Integer.parseInt(digits), max));
            }
        });
        return this.addRenderableWidget(field);
    }

    private EditBox signedField(int x, int y, int width, int initial, IntConsumer onChange) {
        EditBox field = new EditBox(this.font, x, y, width, 16, this.title);
        field.setMaxLength(8);
        field.setValue(String.valueOf(initial));
        field.setResponder(value -> {
            // Removes every character except digits, then adds back a single minus only if the
            // text began with one. So "1-2" becomes "12" and "-a5" becomes "-5". When the cleaned
            // text differs, the field is rewritten and nothing is stored in this call.
            String cleaned = value.replaceAll("[^0-9-]", "").replace("-", "");
            String signed = value.startsWith("-") ? "-" + cleaned : cleaned;
            if (!signed.equals(value)) {
                field.setValue(signed);
                return;
            }
            // A lone "-" or empty text stores 0. Eight characters at most keep every value
            // parseInt can see within int range.
            onChange.accept(signed.isEmpty() || signed.equals("-") ? 0 : Integer.parseInt(signed));
        });
        return this.addRenderableWidget(field);
    }

    private Component particleLabel() {
        Component base = Component.translatable("gui.luna_npc.dialog.action.particle");
        // With no particle chosen, the label is just the base text.
        return this.stringArg.isBlank() ? base : base.copy().append(": ").append(Component.literal(this.stringArg));
    }

    private Component jumpLabel() {
        Component target = this.stringArg.isBlank()
                ? Component.translatable("gui.luna_npc.dialog.choice.target_end")
                : NodePickerScreen.nodeLabel(this.allNodes, this.stringArg);
        return Component.translatable("gui.luna_npc.dialog.action.jump_target").copy().append(": ").append(target);
    }

    private NpcDialogAction build() {
        List<NpcTradeStack> items = new ArrayList<>();
        // Items are collected only for the give and take types. Every other type gets an empty
        // list, even if the arrays hold ids. Blank slots are skipped, so the filled slots end up
        // next to each other in slot order.
        if (this.type == NpcDialogActionType.GIVE_ITEMS || this.type == NpcDialogActionType.TAKE_ITEMS) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (this.itemIds[i] != null && !this.itemIds[i].isBlank()) {
                    items.add(new NpcTradeStack(this.itemIds[i], Math.max(1, this.itemCounts[i])));
                }
            }
        }
        return new NpcDialogAction(this.type, this.stringArg, this.intArg, items, this.quest,
                new BlockPos(this.anchorX, this.anchorY, this.anchorZ), this.anchorDimension, this.flag);
    }

    @Override
    public void onClose() {
        // The result is applied before the parent is shown again.
        this.onApply.accept(this.build());
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int contentX = this.panelX() + 14;
        int top = this.panelY();
        // Type heading at top + 16. The per-type labels at top + 30 sit above the inputs that init
        // placed at top + 40.
        graphics.text(this.font, EditDialogNodeScreen.actionTypeLabel(this.type), contentX, top + 16, 0xFFE0C060);
        switch (this.type) {
            case OPEN_TRADE -> this.label(graphics, "gui.luna_npc.dialog.action.open_trade.index", contentX, top + 30);
            case GIVE_XP -> this.label(graphics, "gui.luna_npc.dialog.action.xp", contentX, top + 30);
            case CUSTOM_EVENT -> this.label(graphics, "gui.luna_npc.dialog.action.custom_event.tag", contentX, top + 30);
            case RUN_COMMAND -> {
                this.label(graphics, "gui.luna_npc.dialog.action.command", contentX, top + 30);
                this.label(graphics, "gui.luna_npc.dialog.action.as_player", contentX, top + 70);
            }
            case SET_FLAG, CLEAR_FLAG -> this.label(graphics, "gui.luna_npc.dialog.action.flag_key", contentX, top + 30);
            case MOVE_TO_ANCHOR -> {
                this.label(graphics, "gui.luna_npc.dialog.action.anchor_pos", contentX, top + 30);
                this.label(graphics, "gui.luna_npc.dialog.action.anchor_radius", contentX, top + 60);
                this.label(graphics, "gui.luna_npc.dialog.action.anchor_dimension", contentX + 66, top + 60);
            }
            case GIVE_ITEMS, TAKE_ITEMS -> this.label(graphics, "gui.luna_npc.dialog.action.items", contentX, top + 30);
            case ATTACK_PLAYER -> graphics.textWithWordWrap(this.font,
                    Component.translatable("gui.luna_npc.dialog.action.attack_player.hint"),
                    contentX, top + 42, PANEL_WIDTH - 28, 0xFFC8C8D0);
            default -> { }
        }
    }

    private void label(GuiGraphicsExtractor graphics, String key, int x, int y) {
        graphics.text(this.font, Component.translatable(key), x, y, 0xFFC8C8D0);
    }
}
