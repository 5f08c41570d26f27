/*
 * Edits a range switch: an enabled flag and an ordered list of up to eight rules. The rules are
 * kept in a working copy, and a reorderable list widget mirrors them. The widget reports selection
 * and drag moves back into ruleSelected and the rules. Adding or editing a rule opens
 * EditRangeRuleScreen, whose callback writes into the copy. Done passes the flag and a copy of the
 * list to the caller; cancel and onClose return to the parent without applying.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcRangeComparator;
import net.syredor.luna_npc.api.NpcRangeMetric;
import net.syredor.luna_npc.api.NpcRangeRule;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.client.widget.ReorderableList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Range-switch editor - a top-to-bottom rule list.
 * Each rule (its own screen to keep this one short) maps a measure - metric +
 * comparator + value, plus a radius for the radius metric - to a result range.
 * Reordering is by drag, buttons only add/edit/remove.
 */
public class EditRangeSwitchScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    private static final int LIST_TOP = 54;
    private static final int LIST_HEIGHT = 120;
    private static final int PANEL_HEIGHT = 232;
    private static final int HINT_COLOR = 0xFFAAAAAA;

    private final Screen parent;
    private final Consumer<NpcRangeSwitch> onDone;
    /**
     * Passed on to each rule editor, where it caps the self-HP value.
     */
    private final int maxHp;

    private boolean enabled;
    /**
     * Working copy of the initial rules. Its order is the order shown, and drag moves rearrange
     * it.
     */
    private final List<NpcRangeRule> rules;
    /**
     * Index of the selected rule, or -1; edit and remove do nothing while it is -1.
     */
    private int ruleSelected = -1;

    private ReorderableList ruleList;
    private Button addButton;

    public EditRangeSwitchScreen(Screen parent, NpcRangeSwitch initial, int maxHp, Consumer<NpcRangeSwitch> onDone) {
        super(Component.translatable("gui.luna_npc.rangeswitch.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.maxHp = maxHp;
        this.enabled = initial.enabled();
        this.rules = new ArrayList<>(initial.rules());
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        final int contentX = panelX() + 12;
        final int panelY = panelY();
        final int fieldWidth = PANEL_WIDTH - 24;

        addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.enabled).create(contentX, panelY + 16, fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.enabled"), (button, selected) -> this.enabled = selected));

        // Rule list reorders by drag; buttons only add / edit / remove.
        this.ruleList = addRenderableWidget(new ReorderableList(contentX, panelY + LIST_TOP, fieldWidth, LIST_HEIGHT, index -> this.ruleSelected = index, this::moveRule));

        // With a 216-pixel field width, bw = (216 - 4) / 3 = 70. The buttons sit at offsets 0, 72
        // and 144.
        final int bw = (fieldWidth - 4) / 3;
        final int buttonsY = panelY + LIST_TOP + LIST_HEIGHT + 4;
        this.addButton = Button.builder(Component.translatable("gui.luna_npc.rangeswitch.add_rule"), button -> addRule()).bounds(contentX, buttonsY, bw, 18).build();
        addRenderableWidget(this.addButton);
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.rangeswitch.edit_rule"), button -> editRule()).bounds(contentX + bw + 2, buttonsY, bw, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.rangeswitch.remove_rule"), button -> removeRule()).bounds(contentX + 2 * (bw + 2), buttonsY, bw, 18).build());

        final int buttonWidth = (fieldWidth - 6) / 2;
        final int doneY = panelY + PANEL_HEIGHT - 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).bounds(contentX, doneY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save()).bounds(contentX + buttonWidth + 6, doneY, buttonWidth, 20).build());

        rebuildRules();
    }

    private void addRule() {
        // Caps the table at eight rules. rebuildRules also disables the button at that count.
        if (this.rules.size() >= 8) {
            return;
        }
        // A fresh rule: self HP at most 0, radius 8, long range.
        final NpcRangeRule fresh = new NpcRangeRule(NpcRangeMetric.SELF_HP, NpcRangeComparator.AT_MOST, 0, 8, NpcAttackRange.LONG);
        // The callback appends the edited rule and selects it. Nothing is added if the rule editor
        // is cancelled.
        Minecraft.getInstance().setScreenAndShow(new EditRangeRuleScreen(this, fresh, this.maxHp, updated -> {
            this.rules.add(updated);
            this.ruleSelected = this.rules.size() - 1;
        }));
    }

    private void editRule() {
        if (this.ruleSelected < 0) {
            return;
        }
        // Captured so the callback replaces the rule that was selected when editing began.
        final int index = this.ruleSelected;
        Minecraft.getInstance().setScreenAndShow(new EditRangeRuleScreen(this, this.rules.get(index), this.maxHp, updated -> this.rules.set(index, updated)));
    }

    private void removeRule() {
        if (this.ruleSelected < 0) {
            return;
        }
        this.rules.remove(this.ruleSelected);
        this.ruleSelected = -1;
        rebuildRules();
    }

    private void moveRule(int from, int to) {
        // Out-of-range indices are ignored, so a drag cannot throw.
        if (from < 0 || from >= this.rules.size() || to < 0 || to >= this.rules.size()) {
            return;
        }
        // Removes first, then inserts at to. For example, [A, B, C] moved from 0 to 2 becomes [B,
        // C] and then [B, C, A]. The selection follows the moved rule.
        this.rules.add(to, this.rules.remove(from));
        this.ruleSelected = to;
    }

    /**
     * Rows are rebuilt from rules with the current selection, and the add button is refreshed
     * against the eight-rule cap.
     */
    private void rebuildRules() {
        final List<Component> labels = new ArrayList<>();
        for (NpcRangeRule rule : this.rules) {
            labels.add(ruleSummary(rule));
        }
        this.ruleList.setRows(labels, this.ruleSelected);
        this.addButton.active = this.rules.size() < 8;
    }

    /** "HP <= 50 -> long" - compact, readable at a glance. */
    private static Component ruleSummary(NpcRangeRule rule) {
        final Component measure;
        if (rule.metric() == NpcRangeMetric.OTHERWISE) {
            measure = Component.translatable("gui.luna_npc.rangeswitch.summary.otherwise");
        } else {
            final Component glyph = Component.translatable("gui.luna_npc.rangeswitch.summary." + rule.comparator().getSerializedName());
            // The value is rounded for display, so a stored 49.6 shows as 50.
            final int value = Math.round(rule.value());
            measure = switch (rule.metric()) {
                case SELF_HP -> Component.translatable("gui.luna_npc.rangeswitch.summary.self_hp", glyph, value);
                case TARGET_HP_PERCENT -> Component.translatable("gui.luna_npc.rangeswitch.summary.target_hp_percent", glyph, value);
                case DISTANCE -> Component.translatable("gui.luna_npc.rangeswitch.summary.distance", glyph, value);
                // Only the radius metric passes the radius as a third argument.
                case ENEMIES_IN_RADIUS -> Component.translatable("gui.luna_npc.rangeswitch.summary.enemies_in_radius", glyph, value, rule.radius());
                case OTHERWISE -> Component.empty();
            };
        }
        final Component result = Component.translatable("gui.luna_npc.rangeswitch.range." + rule.result().getSerializedName());
        return measure.copy().append(Component.translatable("gui.luna_npc.rangeswitch.summary.arrow", result));
    }

    private void save() {
        // Passes an unmodifiable copy, so later edits on this screen cannot change what the caller
        // received.
        this.onDone.accept(new NpcRangeSwitch(this.enabled, List.copyOf(this.rules)));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        final int panelX = panelX();
        final int panelY = panelY();
        final int fieldWidth = PANEL_WIDTH - 24;
        titledPanel(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // The outline uses the same rectangle as the rule list.
        graphics.outline(panelX + 12, panelY + LIST_TOP, fieldWidth, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        final Font font = this.font;
        graphics.text(font, Component.translatable("gui.luna_npc.rangeswitch.rules", this.rules.size()), panelX() + 12, panelY() + LIST_TOP - 12, 0xFFE0C060);

        // The list reorders by drag, so say so.
        final Component hint = Component.translatable("gui.luna_npc.rangeswitch.reorder_hint");
        // The reorder hint is right-aligned to the content edge: its x is panelX + 240 - 12 minus
        // the text width.
        graphics.text(font, hint, panelX() + PANEL_WIDTH - 12 - font.width(hint), panelY() + LIST_TOP - 12, HINT_COLOR);
    }
}
