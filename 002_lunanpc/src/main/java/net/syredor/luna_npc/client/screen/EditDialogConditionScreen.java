/*
 * Edits one dialog condition (its type, negation, string argument and count) and passes the result
 * to onApply when the screen closes. The type button steps through the enum in order, and refresh
 * then shows either the free-text field or the item slot with its count field, which share the
 * same row. The text field, the item picker and a right-click on the slot all write the one
 * stringArg, so switching type keeps the current text. Only HAS_ITEM keeps its count; any other
 * type is saved with 1.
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

/**
 * Edit one {@link NpcDialogCondition}: its kind (a cycle over every condition type),
 * an optional negation, and the kind-specific arguments. HAS_ITEM gets the shared
 * {@link ItemPickerScreen} plus a count field; the other kinds take a free-text
 * argument (quest id / flag key). Transient — opened from {@link EditDialogChoiceScreen}.
 */
public class EditDialogConditionScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 196;

    private final LunaScreen parent;
    private final Consumer<NpcDialogCondition> onApply;

    /**
     * Working copy of the condition. The widgets write into these fields, and onClose reads them.
     */
    private NpcDialogConditionType type;
    private boolean negate;
    private String stringArg;
    private int intArg;

    private Button typeButton;
    private EditBox argField;
    private ItemSlotButton itemSlot;
    private EditBox countField;

    public EditDialogConditionScreen(
        LunaScreen parent,
        NpcDialogCondition condition,
        Consumer<NpcDialogCondition> onApply
    ) {
        super(Component.translatable("gui.luna_npc.dialog.condition.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.type = condition.type();
        this.negate = condition.negate();
        this.stringArg = condition.stringArg();
        // The count is floored at 1, so an incoming 0 or a negative value is shown and saved as 1.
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
        int contentX = this.panelX() + 14;
        int contentWidth = PANEL_WIDTH - 14 * 2;
        int y = this.panelY();

        // Row 1: condition kind — cycled through every type.
        this.typeButton = this.addRenderableWidget(
            Button.builder(this.typeLabel(), button -> {
                NpcDialogConditionType[] values = NpcDialogConditionType.values();
                // Wraps around: from the last ordinal, (n - 1 + 1) % n gives 0, the first type.
                this.type = values[(this.type.ordinal() + 1) % values.length];
                // The label was fixed when the button was built, so it must be reset by hand after
                // each change.
                this.typeButton.setMessage(this.typeLabel());
                this.refresh();
            }).bounds(contentX, y + 28, contentWidth, 18).build()
        );

        // Row 2: negate.
        this.addRenderableWidget(
            CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.negate)
                .displayOnlyValue()
                .create(
                    contentX + contentWidth - 70, y + 50, 70, 18,
                    Component.translatable("gui.luna_npc.dialog.condition.negate"),
                    (button, value) -> this.negate = value
                )
        );

        // Row 3 (argument): free text for non-item kinds.
        this.argField = this.addRenderableWidget(new EditBox(this.font, contentX, y + 90, contentWidth, 16, this.title));
        // Starts at 200. refresh narrows this to 64 for FLAG_SET.
        this.argField.setMaxLength(200);
        this.argField.setValue(this.stringArg);
        this.argField.setResponder(value -> this.stringArg = value);

        // Row 3 (argument): item picker + count for HAS_ITEM.
        this.itemSlot = this.addRenderableWidget(
            new ItemSlotButton(contentX, y + 88, this.title, event -> {
                // Button 1 is the right mouse button, which clears the item. Any other button
                // opens the item picker, whose callback stores the chosen id.
                if (event.button() == 1) {
                    this.stringArg = "";
                    this.refreshItemSlot();
                } else {
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(
                        this, null, id -> this.stringArg = id
                    ));
                }
            })
        );
        // Placed 24 px right of the item slot, in the same row. Its visibility follows the type in
        // refresh.
        this.countField = this.addRenderableWidget(new EditBox(this.font, contentX + 24, y + 89, 50, 16, this.title));
        // Four characters of digits fit easily in int range, so the later parseInt cannot overflow
        // on a digit string.
        this.countField.setMaxLength(4);
        this.countField.setValue(String.valueOf(this.intArg));
        this.countField.setResponder(value -> {
            String filtered = CreateNpcScreen.digitsOnly(this.countField, value);
            if (filtered != null) {
                // An empty field counts as 1, and "0" is raised to 1. A null result from
                // digitsOnly leaves intArg unchanged.
                this.intArg = filtered.isEmpty() ? 1 : Math.max(1, Integer.parseInt(filtered));
            }
        });

        this.addRenderableWidget(
            Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, y + PANEL_HEIGHT - 26, 100, 20)
                .build()
        );

        this.refresh();
    }

    /** Apply the per-kind argument-widget visibility (kept in sync with {@link #type}). */
    private void refresh() {
        // The two argument layouts exclude each other. HAS_ITEM shows the slot and count, and
        // every other type shows the text field.
        boolean item = this.type == NpcDialogConditionType.HAS_ITEM;
        this.argField.visible = !item;
        this.argField.setMaxLength(this.type == NpcDialogConditionType.FLAG_SET ? 64 : 200);
        this.itemSlot.visible = item;
        this.countField.visible = item;
        // Re-resolved on each type change, because a text argument typed under another type may or
        // may not name an item.
        this.refreshItemSlot();
    }

    private void refreshItemSlot() {
        // An empty result clears both the slot icon and its tooltip.
        ItemStack stack = NpcEquipment.resolve(this.stringArg);
        if (!stack.isEmpty()) {
            this.itemSlot.setStack(stack);
            this.itemSlot.setTooltip(Tooltip.create(stack.getHoverName()));
        } else {
            this.itemSlot.setStack(ItemStack.EMPTY);
            this.itemSlot.setTooltip(null);
        }
    }

    private Component typeLabel() {
        return Component.translatable("gui.luna_npc.dialog.condition.type." + this.type.getSerializedName());
    }

    private Component argLabel() {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // type will not compile until a case is added here.
        return switch (this.type) {
            case QUEST_COMPLETED -> Component.translatable("gui.luna_npc.dialog.condition.quest_id");
            case HAS_ITEM -> Component.translatable("gui.luna_npc.dialog.condition.item");
            case FLAG_SET -> Component.translatable("gui.luna_npc.dialog.condition.flag_key");
        };
    }

    @Override
    public void onClose() {
        // The count field only means something for HAS_ITEM. Other types always save 1, whatever
        // was last typed.
        int intArg = this.type == NpcDialogConditionType.HAS_ITEM ? this.intArg : 1;
        this.onApply.accept(new NpcDialogCondition(this.type, this.stringArg, intArg, this.negate));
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
        int y = this.panelY();

        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.type"), contentX, y + 16, 0xFFE0C060);
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.negate"), contentX, y + 54, 0xFFC8C8D0);
        graphics.text(this.font, this.argLabel(), contentX, y + 76, 0xFFC8C8D0);
        // Matches the count field's visibility, so the label appears only beside the shown field.
        if (this.type == NpcDialogConditionType.HAS_ITEM) {
            graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.condition.count"), contentX + 80, y + 92, 0xFFC8C8D0);
        }
    }
}
