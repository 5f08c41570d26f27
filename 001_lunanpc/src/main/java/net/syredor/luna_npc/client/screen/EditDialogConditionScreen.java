/*
 * Lets the user edit one dialog condition: its type, whether it is negated, and its argument. All
 * widgets are created once in `init`, and `refresh` decides which of them are visible for the
 * current type. The item slot, count field and text field share the `stringArg` and `intArg`
 * fields. `onClose` builds a new condition, passes it to `onApply` and returns to the parent
 * screen.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcDialogCondition;
import net.syredor.luna_npc.api.NpcDialogConditionType;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Configures one dialog condition: the condition type, negation and its argument — an item
 *  picker with a count for {@code HAS_ITEM}, a text field otherwise. */
public class EditDialogConditionScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 196;

    private final LunaScreen parent;
    private final Consumer<NpcDialogCondition> onApply;

    private NpcDialogConditionType type;
    private boolean negate;
    private String stringArg;
    private int intArg;

    private Button typeButton;
    private EditBox argField;
    private ItemSlotButton itemSlot;
    private EditBox countField;

    public EditDialogConditionScreen(LunaScreen parent, NpcDialogCondition condition,
                                     Consumer<NpcDialogCondition> onApply) {
        super(Component.translatable("gui.luna_npc.dialog.condition.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.type = condition.type();
        this.negate = condition.negate();
        this.stringArg = condition.stringArg();
        // The count is kept at 1 or more from the start, matching the lower bound that the count
        // field enforces.
        this.intArg = Math.max(1, condition.intArg());
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int contentX = panelX() + 14;
        int innerW = PANEL_WIDTH - 28;
        int top = panelY();

        // The type button cycles through every condition type in declaration order and wraps from
        // the last back to the first. After each step it relabels itself and calls `refresh` so
        // the argument widgets match the new type.
        typeButton = this.addRenderableWidget(Button.builder(typeLabel(), button -> {
                    NpcDialogConditionType[] types = NpcDialogConditionType.values();
                    type = types[(type.ordinal() + 1) % types.length];
                    typeButton.setMessage(typeLabel());
                    refresh();
                })
                .bounds(contentX, top + 28, innerW, 18)
                .build());

        this.addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                        CommonComponents.GUI_NO, negate)
                .displayOnlyValue()
                .create(contentX + innerW - 70, top + 50, 70, 18,
                        Component.translatable("gui.luna_npc.dialog.condition.negate"),
                        (button, value) -> negate = value));

        // The text box and the item slot sit at almost the same place. `refresh` makes exactly one
        // of them visible.
        argField = this.addRenderableWidget(new EditBox(this.font, contentX, top + 90, innerW, 16,
                this.title));
        argField.setMaxLength(200);
        argField.setValue(stringArg);
        argField.setResponder(value -> stringArg = value);

        // Both the text box and the item slot write to `stringArg`, so after a type switch the
        // existing string is kept and reused as the argument for the new type.
        itemSlot = this.addRenderableWidget(new ItemSlotButton(contentX, top + 88, this.title, event -> {
            // Mouse button 3 clears the item
            if (event.button() == 3) {
                stringArg = "";
                refreshItemSlot();
            } else {
                // Opens the item picker with this screen as its parent. The chosen id replaces
                // `stringArg`.
                Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null,
                        itemId -> stringArg = itemId));
            }
        }));
        countField = this.addRenderableWidget(new EditBox(this.font, contentX + 24, top + 89, 50, 16,
                this.title));
        countField.setMaxLength(4);
        countField.setValue(String.valueOf(intArg));
        // An empty field or a 0 stores 1, so the count is never below 1. There is no upper cap
        // apart from the 4-character limit, which allows counts up to 9999.
        countField.setResponder(value -> {
            String digits = CreateNpcScreen.digitsOnly(countField, value);
            if (digits != null) {
                intArg = digits.isEmpty() ? 1 : Math.max(1, Integer.parseInt(digits));
            }
        });

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20)
                .build());

        // Applies the visibility for the starting type. Without this call, every argument widget
        // would start out visible.
        refresh();
    }

    /**
     * A flag key is limited to 64 characters and other text arguments to 200. `refreshItemSlot`
     * runs for every type, so the slot's contents stay current even while it is hidden.
     */
    private void refresh() {
        boolean item = type == NpcDialogConditionType.HAS_ITEM;
        boolean flag = type == NpcDialogConditionType.FLAG_SET;
        argField.visible = !item;
        argField.setMaxLength(flag ? 64 : 200);
        itemSlot.visible = item;
        countField.visible = item;
        refreshItemSlot();
    }

    /**
     * Shows the item `stringArg` resolves to, with its name as the tooltip. An empty resolved
     * stack clears both the icon and the tooltip.
     */
    private void refreshItemSlot() {
        ItemStack stack = NpcEquipment.resolve(stringArg);
        if (!stack.isEmpty()) {
            itemSlot.setStack(stack);
            itemSlot.setTooltip(Tooltip.create(stack.getHoverName()));
        } else {
            itemSlot.setStack(ItemStack.EMPTY);
            itemSlot.setTooltip(null);
        }
    }

    private Component typeLabel() {
        return Component.translatable("gui.luna_npc.dialog.condition.type." + type.getSerializedName());
    }

    private Component argLabel() {
        // This switch has no default, so it compiles only while it names every constant of the
        // condition type. Adding a new type means adding a case here.
        return switch (type) {
            case QUEST_COMPLETED -> Component.translatable("gui.luna_npc.dialog.condition.quest_id");
            case HAS_ITEM -> Component.translatable("gui.luna_npc.dialog.condition.item");
            case FLAG_SET -> Component.translatable("gui.luna_npc.dialog.condition.flag_key");
        };
    }

    @Override
    public void onClose() {
        // Only `HAS_ITEM` keeps the edited count. Every other type stores 1.
        int count = type == NpcDialogConditionType.HAS_ITEM ? intArg : 1;
        onApply.accept(new NpcDialogCondition(type, stringArg, count, negate));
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
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.type"),
                contentX, top + 16, 0xFFE0C060);
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.negate"),
                contentX, top + 54, 0xFFC8C8D0);
        graphics.text(this.font, argLabel(), contentX, top + 76, 0xFFC8C8D0);
        // The count label is drawn only for `HAS_ITEM`, which is the only type where `refresh`
        // shows the count field.
        if (type == NpcDialogConditionType.HAS_ITEM) {
            graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.count"),
                    contentX + 80, top + 92, 0xFFC8C8D0);
        }
    }
}
