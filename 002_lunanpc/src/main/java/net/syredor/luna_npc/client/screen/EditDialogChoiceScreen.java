/*
 * Edits a copy of one dialog choice (its text, hide-when-locked flag and condition list) and hands
 * the rebuilt choice to the caller's consumer when the screen closes. The constructor copies the
 * choice into mutable fields, and the widgets built in init write back into those fields through
 * their responders. Adding or editing a condition opens EditDialogConditionScreen, whose callback
 * changes the list before control returns here. init ends by rebuilding the list rows from that
 * state. Closing always applies the edits, and the target node id passes through unchanged.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcDialogChoice;
import net.syredor.luna_npc.api.NpcDialogCondition;
import net.syredor.luna_npc.api.NpcDialogConditionType;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Edit one dialog choice: its label, the "hide when locked" flag, and the conditions
 * that gate it.
 */
public class EditDialogChoiceScreen extends LunaScreen {

    /**
     * Panel size in pixels. LIST_HEIGHT is shared by the list widget in init and by its outline in
     * extractPanels, so both stay the same height.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 226;
    private static final int LIST_HEIGHT = 84;

    private final LunaScreen parent;
    private final Consumer<NpcDialogChoice> onApply;

    /**
     * Never edited here, only copied into the choice built in onClose.
     */
    private final String targetNodeId;
    private String text;
    private boolean hideWhenLocked;
    /**
     * A fresh ArrayList, so adds, sets and removes never touch the list held by the incoming
     * choice.
     */
    private final List<NpcDialogCondition> conditions;

    /**
     * Index into conditions of the highlighted row, or -1 for none. Row callbacks set it, and
     * rebuildConditions resets it to -1 when it no longer matches a row.
     */
    private int conditionSelected = -1;
    private SimpleSelectionList conditionList;

    public EditDialogChoiceScreen(
        LunaScreen parent,
        NpcDialogChoice choice,
        Consumer<NpcDialogChoice> onApply
    ) {
        super(Component.translatable("gui.luna_npc.dialog.choice.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.text = choice.text();
        this.targetNodeId = choice.targetNodeId();
        this.hideWhenLocked = choice.hideWhenLocked();
        this.conditions = new ArrayList<>(choice.conditions());
    }

    private int panelX() {
        // Centres the panel, e.g. a width of 640 gives 320 - 150 = 170.
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // Content is inset 14 px on each side, leaving 300 - 28 = 272 px of width.
        int contentX = this.panelX() + 14;
        int contentWidth = PANEL_WIDTH - 14 * 2;
        int y = this.panelY();

        EditBox textField = this.addRenderableWidget(
            new EditBox(this.font, contentX, y + 28, contentWidth, 16, Component.translatable("gui.luna_npc.dialog.choice.text"))
        );
        textField.setMaxLength(128);
        textField.setValue(this.text);
        // Keeps text current on every keystroke, so onClose needs no final read of the field.
        textField.setResponder(value -> this.text = value);

        this.addRenderableWidget(
            CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.hideWhenLocked)
                .displayOnlyValue()
                .create(
                    contentX + contentWidth - 70, y + 50, 70, 18,
                    Component.translatable("gui.luna_npc.dialog.choice.hide_when_locked"),
                    (button, value) -> this.hideWhenLocked = value
                )
        );

        // The list's top is y + 88, which matches the outline drawn in extractPanels.
        this.conditionList = this.addRenderableWidget(new SimpleSelectionList(contentWidth, LIST_HEIGHT, y + 88));
        this.conditionList.setX(contentX);

        // Three buttons share the row with 2 px gaps. For a width of 272, bw = 268 / 3 = 89, so
        // the buttons start at 0, 91 and 182.
        int bw = (contentWidth - 4) / 3;
        int by = y + 176;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.choice.add_condition"), button -> this.addCondition())
            .bounds(contentX, by, bw, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.choice.edit_condition"), button -> this.editCondition())
            .bounds(contentX + bw + 2, by, bw, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.choice.remove_condition"), button -> this.removeCondition())
            .bounds(contentX + 2 * (bw + 2), by, bw, 18).build());

        this.addRenderableWidget(
            Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, y + PANEL_HEIGHT - 26, 100, 20)
                .build()
        );

        // Runs on every init, so rows reflect whatever the child screen's callback did to
        // conditions.
        this.rebuildConditions();
    }

    /**
     * The condition is only stored if the child screen calls back. The callback appends it and
     * selects its new index.
     */
    private void addCondition() {
        // Start from a quest-completed condition and let the user change kind/args.
        NpcDialogCondition fresh = new NpcDialogCondition(NpcDialogConditionType.QUEST_COMPLETED, "", 1, false);
        Minecraft.getInstance().setScreenAndShow(
            new EditDialogConditionScreen(this, fresh, result -> {
                this.conditions.add(result);
                // Points the selection at the appended entry, e.g. 3 existing conditions give
                // index 3, so rebuildConditions keeps it highlighted.
                this.conditionSelected = this.conditions.size() - 1;
            })
        );
    }

    private void editCondition() {
        if (this.conditionSelected < 0) {
            return;
        }
        // Captured now so the callback replaces the slot that was selected when the editor opened,
        // even if conditionSelected changes before it returns.
        int index = this.conditionSelected;
        Minecraft.getInstance().setScreenAndShow(
            new EditDialogConditionScreen(this, this.conditions.get(index), result -> this.conditions.set(index, result))
        );
    }

    private void removeCondition() {
        if (this.conditionSelected < 0) {
            return;
        }
        // The int argument selects List.remove(int), which removes by position rather than by
        // value.
        this.conditions.remove(this.conditionSelected);
        this.conditionSelected = -1;
        // Rebuilt at once because this screen stays open, and the old row ids would otherwise
        // point at shifted indices.
        this.rebuildConditions();
    }

    /**
     * Recreates one row per condition, using its index as the row id string, which each row's
     * callback parses back into conditionSelected. The row whose index equals the current
     * selection is passed to fill as the retained selection.
     */
    private void rebuildConditions() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry retained = null;

        for (int i = 0; i < this.conditions.size(); i++) {
            NpcDialogCondition condition = this.conditions.get(i);
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                String.valueOf(i),
                conditionSummary(condition),
                value -> this.conditionSelected = Integer.parseInt(value)
            );
            entries.add(entry);
            if (i == this.conditionSelected) {
                retained = entry;
            }
        }

        // No row matched, e.g. the selection was past the end, so the stale index is cleared.
        if (retained == null) {
            this.conditionSelected = -1;
        }
        this.conditionList.fill(entries, retained);
    }

    /**
     * Builds the row text from the type label, wrapped in the negated label when negate is set. A
     * non-blank stringArg is appended after ": ", for example "<type>: some_id".
     */
    private static Component conditionSummary(NpcDialogCondition condition) {
        Component type = Component.translatable("gui.luna_npc.dialog.condition.type." + condition.type().getSerializedName());
        Component label = condition.negate()
            ? Component.translatable("gui.luna_npc.dialog.condition.negated", type)
            : type;
        if (condition.stringArg().isBlank()) {
            return label;
        }
        return label.copy().append(": ").append(Component.literal(condition.stringArg()));
    }

    @Override
    public void onClose() {
        // List.copyOf hands over an unmodifiable snapshot, so later changes to this screen's list
        // cannot reach the stored choice.
        this.onApply.accept(new NpcDialogChoice(this.text, this.targetNodeId, List.copyOf(this.conditions), this.hideWhenLocked));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
        int contentX = this.panelX() + 14;
        // Same rectangle as the condition list: contentX, y + 88, 272 wide and LIST_HEIGHT tall.
        graphics.outline(contentX, this.panelY() + 88, PANEL_WIDTH - 14 * 2, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int contentX = this.panelX() + 14;
        int y = this.panelY();

        // Labels sit just above or beside their widgets (the text field at y + 28, the toggle at y
        // + 50, the list at y + 88). The count in the conditions header updates live.
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.choice.text"), contentX, y + 16, 0xFFE0C060);
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.choice.hide_when_locked"), contentX, y + 54, 0xFFC8C8D0);
        graphics.text(this.font, Component.translatable("gui.luna_npc.dialog.choice.conditions", this.conditions.size()), contentX, y + 76, 0xFFE0C060);
    }
}
