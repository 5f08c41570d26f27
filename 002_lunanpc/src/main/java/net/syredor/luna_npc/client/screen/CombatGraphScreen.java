/*
 * Edits working copies of an NPC's advanced combat settings (engagement radius, attack library and
 * rule list) and hands a new NpcAdvancedCombat to onDone when Done is pressed, while Cancel
 * returns to the parent without calling it. The rule list is given to a CombatRuleGraphWidget,
 * which is handed syncDock as its callback; syncDock copies the selected rule into a bottom dock
 * of trigger, cooldown, once, condition and action controls. Every edit builds a new NpcCombatRule
 * and replaceRule puts it back at selectedIndex, so no rule is changed in place. Before opening a
 * trigger, condition, action or library sub-screen, captureView stores the canvas pan and zoom,
 * and init restores them into the freshly built graph.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatAttack;
import net.syredor.luna_npc.api.NpcCombatComparator;
import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcValueSourceType;
import net.syredor.luna_npc.client.widget.CombatRuleGraphWidget;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Combat rule authoring: a canvas of rule cards, with the selected rule's
 * detail (trigger, cooldown, conditions, actions) in a bottom dock over the
 * graph. Each rule reads WHEN trigger, IF conditions, THEN actions.
 */
public class CombatGraphScreen extends LunaScreen {
    /**
     * Layout in screen pixels: the outer margin, the toolbar row, the graph's top edge, and the
     * gap between the dock's three columns.
     */
    private static final int MARGIN = 16;
    private static final int TOOLBAR_Y = 28;
    private static final int GRAPH_TOP = 52;
    private static final int COL_GAP = 12;

    /**
     * Screen returned to by both Done and Cancel.
     */
    private final Screen parent;
    /**
     * Receives the edited settings; only onClose calls it, so Cancel drops every change.
     */
    private final Consumer<NpcAdvancedCombat> onDone;

    /**
     * Working state; the constructor copies both lists, so edits stay here until Done builds a new
     * NpcAdvancedCombat from them.
     */
    private float engagementRadius;
    private final List<NpcCombatAttack> attackLibrary;
    private final List<NpcCombatRule> rules;
    /**
     * Canvas pan and zoom kept across init calls, because each init builds a new graph widget; 0.9
     * is the starting zoom.
     */
    private double viewX;
    private double viewY;
    private float viewZoom = 0.9f;
    /**
     * Index into rules of the selected rule, or -1; syncDock reads it back from the graph.
     */
    private int selectedIndex = -1;
    /**
     * Selected rows in the condition and action lists, or -1; the rebuild methods reset them to -1
     * when the row no longer exists.
     */
    private int conditionSelected = -1;
    private int actionSelected = -1;
    /**
     * True while syncDock writes the cooldown field, so the responder this triggers does not write
     * the value back into the rule.
     */
    private boolean populating;

    private CombatRuleGraphWidget graph;
    private Button deleteButton;
    private Button triggerButton;
    private EditBox cooldownField;
    private Button onceButton;
    private SimpleSelectionList conditionList;
    private SimpleSelectionList actionList;
    /**
     * Every dock widget, so that syncDock can show or hide them together.
     */
    private final List<AbstractWidget> dockWidgets = new ArrayList<>();

    /**
     * Dock geometry set by init and buildDock and reused when drawing the panel, list frames and
     * column headers.
     */
    private int dockTop;
    private int dockHeight;
    private int colAx;
    private int colBx;
    private int colCx;
    private int colW;
    private int rowTop;

    /**
     * The lists are copied, so the caller's NpcAdvancedCombat is never changed through this
     * screen.
     */
    public CombatGraphScreen(Screen parent, NpcAdvancedCombat advanced, Consumer<NpcAdvancedCombat> onDone) {
        super(Component.translatable("gui.luna_npc.combat.graph.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.engagementRadius = advanced.engagementRadius();
        this.attackLibrary = new ArrayList<>(advanced.attackLibrary());
        this.rules = new ArrayList<>(advanced.rules());
    }

    @Override
    protected void init() {
        // init rebuilds every widget, so the old dock entries must go or syncDock would keep
        // toggling discarded widgets.
        dockWidgets.clear();
        int graphBottom = height - 34;
        int graphHeight = graphBottom - GRAPH_TOP;
        // On a repeat init the old graph still holds the current view, so it is saved before being
        // replaced; on the first init graph is null and the field defaults are used.
        if (graph != null) {
            captureView();
        }
        graph = addRenderableWidget(new CombatRuleGraphWidget(MARGIN, GRAPH_TOP, width - MARGIN * 2,
                graphHeight, rules, this::syncDock));
        graph.setView(viewX, viewY, viewZoom);
        graph.setSelection(selectedIndex);

        // Toolbar: add a rule, the shared library, and the engagement radius.
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.combat.graph.new_rule"),
                button -> addRule()).bounds(MARGIN, TOOLBAR_Y, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.combat.graph.library"),
                button -> openLibrary()).bounds(MARGIN + 94, TOOLBAR_Y, 110, 20).build());
        addRenderableWidget(new LabeledSlider(MARGIN + 208, TOOLBAR_Y, 160, 20,
                Component.translatable("gui.luna_npc.combat.graph.engagement"),
                LabeledSlider.Curve.lowBiased(1.0f, 64.0f), engagementRadius,
                v -> String.format(Locale.ROOT, "%.0f", v),
                v -> engagementRadius = Math.max(1.0f, v.floatValue())));

        // Rule-detail dock: always at the same spot, visible only while a rule
        // is selected; the graph is inset by its height while it is shown.
        dockHeight = Math.min(Math.max(104, Math.round(height * 0.25f)), Math.max(80, graphHeight - 30));
        // The dock sits flush on graphBottom and overlays the lower part of the graph.
        dockTop = graphBottom - dockHeight;
        // Must run after dockTop is set, since buildDock derives rowTop from it.
        buildDock(graphBottom);

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 102, height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> cancel())
                .bounds(width / 2 + 2, height - 28, 100, 20).build());
        // Runs last because it reads the graph and the dock buttons, and it hides the dock when no
        // rule is selected.
        syncDock();
    }

    private void buildDock(int graphBottom) {
        int px = MARGIN;
        int pw = width - MARGIN * 2;
        // Three equal columns inside a 10-pixel inset on each side with two gaps; width 400 gives
        // pw 368, colW (368 - 20 - 24) / 3 = 108, and columns at x 26, 146 and 266.
        this.colW = (pw - 20 - COL_GAP * 2) / 3;
        this.colAx = px + 10;
        this.colBx = colAx + colW + COL_GAP;
        this.colCx = colBx + colW + COL_GAP;
        this.rowTop = dockTop + 8;

        // Small buttons sit 22 pixels above the graph's bottom edge, and the lists stop 4 pixels
        // above them.
        int btnY = graphBottom - 22;
        int listBottom = btnY - 4;

        // Column A: trigger, cooldown, once and rule delete.
        triggerButton = dock(Button.builder(Component.empty(), button -> editTrigger())
                .bounds(colAx, rowTop + 11, colW, 16).build());
        cooldownField = dock(new EditBox(font, colAx, rowTop + 31, colW, 16,
                Component.translatable("gui.luna_npc.combat.rule.cooldown")));
        cooldownField.setHint(Component.translatable("gui.luna_npc.combat.rule.cooldown"));
        cooldownField.setResponder(this::onCooldownTyped);
        onceButton = dock(Button.builder(Component.empty(), button -> toggleOnce())
                .bounds(colAx, rowTop + 50, colW, 16).build());
        deleteButton = dock(Button.builder(Component.translatable("gui.luna_npc.combat.graph.delete_rule"),
                button -> deleteSelected()).bounds(colAx, rowTop + 71, colW, 16).build());

        // Column B: conditions.
        conditionList = dock(new SimpleSelectionList(colW, listBottom - (rowTop + 11), rowTop + 11));
        conditionList.setX(colBx);
        // Three buttons with two 2-pixel gaps share the column; colW 108 gives 34 each.
        int cbw = (colW - 4) / 3;
        dock(iconButton(colBx, btnY, cbw, "Add", "gui.luna_npc.combat.rule.add_condition", this::addCondition));
        dock(iconButton(colBx + cbw + 2, btnY, cbw, "Edit", "gui.luna_npc.combat.rule.edit_condition",
                this::editCondition));
        dock(iconButton(colBx + 2 * (cbw + 2), btnY, cbw, "Del", "gui.luna_npc.combat.rule.remove",
                this::removeCondition));

        // Column C: actions.
        actionList = dock(new SimpleSelectionList(colW, listBottom - (rowTop + 11), rowTop + 11));
        actionList.setX(colCx);
        int abw = (colW - 4) / 3;
        dock(iconButton(colCx, btnY, abw, "Add", "gui.luna_npc.combat.rule.add_action", this::addAction));
        dock(iconButton(colCx + abw + 2, btnY, abw, "Edit", "gui.luna_npc.combat.rule.edit_action",
                this::editAction));
        dock(iconButton(colCx + 2 * (abw + 2), btnY, abw, "Del", "gui.luna_npc.combat.rule.remove",
                this::removeAction));
    }

    /**
     * Registers the widget for rendering and records it as a dock widget in one step.
     */
    private <T extends AbstractWidget> T dock(T widget) {
        addRenderableWidget(widget);
        dockWidgets.add(widget);
        return widget;
    }

    /**
     * Short literal label with a translated tooltip, for the narrow Add, Edit and Del buttons.
     */
    private Button iconButton(int x, int y, int width, String label, String tooltipKey, Runnable action) {
        Button button = Button.builder(Component.literal(label), b -> action.run())
                .bounds(x, y, width, 18).build();
        button.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        return button;
    }

    /** Show or hide the dock for the graph's current selection and refresh it. */
    private void syncDock() {
        // Selection is read from the graph first, because currentRule and every later step depend
        // on selectedIndex.
        selectedIndex = graph.selectedIndex();
        NpcCombatRule rule = currentRule();
        boolean has = rule != null;
        // Shrinks the graph's usable area by the dock plus a 4-pixel gap while the dock is
        // visible.
        graph.setBottomInset(has ? dockHeight + 4 : 0);
        for (AbstractWidget widget : dockWidgets) {
            widget.visible = has;
        }
        deleteButton.active = has;
        if (!has) {
            return;
        }
        triggerButton.setMessage(Component.translatable("gui.luna_npc.combat.rule.trigger").copy()
                .append(": ").append(CombatLabels.trigger(rule.trigger().type())));
        onceButton.setMessage(Component.translatable("gui.luna_npc.combat.rule.once").copy()
                .append(": ").append(rule.once() ? CommonComponents.GUI_YES : CommonComponents.GUI_NO));
        populating = true;
        cooldownField.setValue(CombatText.number(rule.cooldownSeconds()));
        populating = false;
        // Both lists are rebuilt from the rule, keeping any selected row that still exists.
        rebuildConditions();
        rebuildActions();
    }

    private void addRule() {
        // At most 40 rules; further clicks are ignored.
        if (rules.size() >= 40) {
            return;
        }
        // New rules start with an always trigger, no conditions or actions, no cooldown and once
        // off, at a position the graph chooses.
        rules.add(new NpcCombatRule(NpcCombatTrigger.always(), List.of(), List.of(), 0.0f, false,
                graph.newRuleX(), graph.newRuleY()));
        conditionSelected = -1;
        actionSelected = -1;
        // The new rule is the last one, so selecting size - 1 picks it.
        graph.selectAndFocus(rules.size() - 1);
    }

    private void deleteSelected() {
        if (selectedIndex < 0 || selectedIndex >= rules.size()) {
            return;
        }
        // Later rules shift down one index, so the graph is deselected rather than left pointing
        // at a neighbour.
        rules.remove(selectedIndex);
        conditionSelected = -1;
        actionSelected = -1;
        graph.deselect();
    }

    private void openLibrary() {
        captureView();
        // The library screen's result is copied into the existing list, which stays the same
        // object this screen holds.
        Minecraft.getInstance().setScreenAndShow(new AttackLibraryScreen(this, attackLibrary, updated -> {
            attackLibrary.clear();
            attackLibrary.addAll(updated);
        }));
    }

    private void editTrigger() {
        NpcCombatRule rule = currentRule();
        if (rule == null) {
            return;
        }
        captureView();
        Minecraft.getInstance().setScreenAndShow(new CombatTriggerScreen(this, rule.trigger(), updated -> {
            // The callback looks up the selected rule again when it runs, and drops the result if
            // no rule is selected by then.
            NpcCombatRule live = currentRule();
            if (live != null) {
                replaceRule(new NpcCombatRule(updated, live.conditions(), live.actions(),
                        live.cooldownSeconds(), live.once(), live.graphX(), live.graphY()));
            }
        }));
    }

    private void onCooldownTyped(String text) {
        if (populating) {
            return;
        }
        // Text that CombatText cannot parse leaves the rule unchanged; negative values are stored
        // as 0, so typing -3 stores 0.
        NpcCombatRule rule = currentRule();
        if (rule == null) {
            return;
        }
        CombatText.parse(text).ifPresent(value -> replaceRule(new NpcCombatRule(rule.trigger(),
                rule.conditions(), rule.actions(), Math.max(0.0f, value.floatValue()), rule.once(),
                rule.graphX(), rule.graphY())));
    }

    private void toggleOnce() {
        NpcCombatRule rule = currentRule();
        if (rule == null) {
            return;
        }
        replaceRule(new NpcCombatRule(rule.trigger(), rule.conditions(), rule.actions(),
                rule.cooldownSeconds(), !rule.once(), rule.graphX(), rule.graphY()));
        // rule still holds the value from before the toggle, so !rule.once() is the new state the
        // label must show.
        onceButton.setMessage(Component.translatable("gui.luna_npc.combat.rule.once").copy()
                .append(": ").append(!rule.once() ? CommonComponents.GUI_YES : CommonComponents.GUI_NO));
    }

    private void addCondition() {
        NpcCombatRule rule = currentRule();
        // At most 12 conditions per rule.
        if (rule == null || rule.conditions().size() >= 12) {
            return;
        }
        captureView();
        // Default condition: own HP percent at most 50, not negated; it is added only if the
        // condition screen returns a result.
        NpcCombatCondition fresh = new NpcCombatCondition(
                new NpcValueSource(NpcValueSourceType.SELF_HP_PERCENT, 0.0f, 0.0f, 0, ""),
                NpcCombatComparator.LESS_EQUAL,
                NpcValueSource.constant(50.0f),
                false);
        Minecraft.getInstance().setScreenAndShow(new CombatConditionScreen(this, fresh, updated -> {
            NpcCombatRule live = currentRule();
            if (live == null) {
                return;
            }
            List<NpcCombatCondition> conditions = new ArrayList<>(live.conditions());
            conditions.add(updated);
            replaceRule(withConditions(live, conditions));
            // The added condition becomes the selected row.
            conditionSelected = conditions.size() - 1;
        }));
    }

    private void editCondition() {
        NpcCombatRule rule = currentRule();
        if (rule == null || conditionSelected < 0 || conditionSelected >= rule.conditions().size()) {
            return;
        }
        // The row index is fixed before leaving the screen; the callback checks it is still in
        // range on the live rule before replacing that entry.
        int index = conditionSelected;
        captureView();
        Minecraft.getInstance().setScreenAndShow(new CombatConditionScreen(this,
                rule.conditions().get(index), updated -> {
                    NpcCombatRule live = currentRule();
                    if (live == null || index >= live.conditions().size()) {
                        return;
                    }
                    List<NpcCombatCondition> conditions = new ArrayList<>(live.conditions());
                    conditions.set(index, updated);
                    replaceRule(withConditions(live, conditions));
                }));
    }

    private void removeCondition() {
        NpcCombatRule rule = currentRule();
        if (rule == null || conditionSelected < 0 || conditionSelected >= rule.conditions().size()) {
            return;
        }
        // The rule's list is copied before removal and a new rule is built from the copy.
        List<NpcCombatCondition> conditions = new ArrayList<>(rule.conditions());
        conditions.remove(conditionSelected);
        replaceRule(withConditions(rule, conditions));
        conditionSelected = -1;
        // No sub-screen opens here, so the list is rebuilt at once to drop the removed row.
        rebuildConditions();
    }

    private void addAction() {
        NpcCombatRule rule = currentRule();
        // At most 16 actions per rule.
        if (rule == null || rule.actions().size() >= 16) {
            return;
        }
        captureView();
        // Default action: use an attack on the primary target, placed at the target; attackNames
        // gives the sub-screen the attack names to offer.
        NpcCombatAction fresh = new NpcCombatAction(NpcCombatActionType.USE_ATTACK,
                NpcTargetSelector.PRIMARY, NpcCombatPlacement.atTarget(),
                NpcValueSource.constant(0.0f), 0, 0, "", List.of(), false);
        Minecraft.getInstance().setScreenAndShow(new CombatActionScreen(this, fresh, attackNames(),
                updated -> {
                    NpcCombatRule live = currentRule();
                    if (live == null) {
                        return;
                    }
                    List<NpcCombatAction> actions = new ArrayList<>(live.actions());
                    actions.add(updated);
                    replaceRule(withActions(live, actions));
                    actionSelected = actions.size() - 1;
                }));
    }

    private void editAction() {
        NpcCombatRule rule = currentRule();
        if (rule == null || actionSelected < 0 || actionSelected >= rule.actions().size()) {
            return;
        }
        // Same range check on the live rule as editCondition, against the actions list.
        int index = actionSelected;
        captureView();
        Minecraft.getInstance().setScreenAndShow(new CombatActionScreen(this, rule.actions().get(index),
                attackNames(), updated -> {
                    NpcCombatRule live = currentRule();
                    if (live == null || index >= live.actions().size()) {
                        return;
                    }
                    List<NpcCombatAction> actions = new ArrayList<>(live.actions());
                    actions.set(index, updated);
                    replaceRule(withActions(live, actions));
                }));
    }

    private void removeAction() {
        NpcCombatRule rule = currentRule();
        if (rule == null || actionSelected < 0 || actionSelected >= rule.actions().size()) {
            return;
        }
        List<NpcCombatAction> actions = new ArrayList<>(rule.actions());
        actions.remove(actionSelected);
        replaceRule(withActions(rule, actions));
        actionSelected = -1;
        // Rebuilt at once for the same reason as removeCondition.
        rebuildActions();
    }

    private List<String> attackNames() {
        // Names in library order, one per attack.
        List<String> names = new ArrayList<>();
        for (NpcCombatAttack attack : attackLibrary) {
            names.add(attack.name());
        }
        return names;
    }

    private void rebuildConditions() {
        NpcCombatRule rule = currentRule();
        List<NpcCombatCondition> conditions = rule == null ? List.of() : rule.conditions();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry chosen = null;
        for (int i = 0; i < conditions.size(); i++) {
            // Each entry's value is its row index as text; selecting it parses that back into
            // conditionSelected.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    CombatLabels.conditionSummary(conditions.get(i)),
                    value -> conditionSelected = Integer.parseInt(value));
            entries.add(entry);
            if (i == conditionSelected) {
                chosen = entry;
            }
        }
        // A selection past the end of the list, such as after a removal, falls back to -1.
        if (chosen == null) {
            conditionSelected = -1;
        }
        conditionList.fill(entries, chosen);
    }

    private void rebuildActions() {
        NpcCombatRule rule = currentRule();
        List<NpcCombatAction> actions = rule == null ? List.of() : rule.actions();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry chosen = null;
        for (int i = 0; i < actions.size(); i++) {
            // Same index-as-text scheme as rebuildConditions, feeding actionSelected.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    CombatLabels.actionSummary(actions.get(i)),
                    value -> actionSelected = Integer.parseInt(value));
            entries.add(entry);
            if (i == actionSelected) {
                chosen = entry;
            }
        }
        if (chosen == null) {
            actionSelected = -1;
        }
        actionList.fill(entries, chosen);
    }

    private NpcCombatRule currentRule() {
        // Returns null both when nothing is selected and when the index is past the end of the
        // list.
        return selectedIndex >= 0 && selectedIndex < rules.size() ? rules.get(selectedIndex) : null;
    }

    private void replaceRule(NpcCombatRule updated) {
        // Out-of-range indices are ignored, so an edit made with no rule selected is dropped.
        if (selectedIndex >= 0 && selectedIndex < rules.size()) {
            rules.set(selectedIndex, updated);
        }
    }

    /**
     * Copies every field except the condition list.
     */
    private static NpcCombatRule withConditions(NpcCombatRule rule, List<NpcCombatCondition> conditions) {
        return new NpcCombatRule(rule.trigger(), conditions, rule.actions(), rule.cooldownSeconds(),
                rule.once(), rule.graphX(), rule.graphY());
    }

    /**
     * Copies every field except the action list.
     */
    private static NpcCombatRule withActions(NpcCombatRule rule, List<NpcCombatAction> actions) {
        return new NpcCombatRule(rule.trigger(), rule.conditions(), actions, rule.cooldownSeconds(),
                rule.once(), rule.graphX(), rule.graphY());
    }

    /** Park the canvas view so it survives switching to a sub-screen and back. */
    private void captureView() {
        viewX = graph.viewX();
        viewY = graph.viewY();
        viewZoom = graph.zoom();
    }

    private void cancel() {
        // Leaves without calling onDone, so all edits made here are discarded.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        // List.copyOf hands the callback unmodifiable snapshots, so later edits to these working
        // lists cannot reach it.
        onDone.accept(new NpcAdvancedCombat(true, engagementRadius,
                List.copyOf(attackLibrary), List.copyOf(rules)));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // The panel is drawn only while a rule is selected, matching the dock widgets' visibility.
        if (currentRule() == null) {
            return;
        }
        panel(graphics, MARGIN, dockTop, width - MARGIN * 2, dockHeight);
        // Inner list frames.
        int btnY = dockTop + dockHeight - 22;
        graphics.outline(colBx, rowTop + 11, colW, btnY - 4 - (rowTop + 11), 0xFF5A5A68);
        graphics.outline(colCx, rowTop + 11, colW, btnY - 4 - (rowTop + 11), 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        Component count = Component.translatable("gui.luna_npc.combat.graph.rule_count", rules.size());
        // Rule count, right-aligned to the margin just below the toolbar.
        graphics.text(font, count, width - MARGIN - font.width(count), 34, 0xFFC8C8D0);
        // With no rule selected, a hint is shown instead of the column headers.
        if (currentRule() == null) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.combat.graph.hint"),
                    width / 2, height - 46, 0xFFC8C8D0);
            return;
        }
        // Column headers above the dock's list frames.
        NpcCombatRule rule = currentRule();
        graphics.text(font, Component.translatable("gui.luna_npc.combat.rule.section"),
                colAx, rowTop, 0xFFE0C060);
        graphics.text(font, Component.translatable("gui.luna_npc.combat.rule.conditions",
                rule.conditions().size()), colBx, rowTop, 0xFFE0C060);
        graphics.text(font, Component.translatable("gui.luna_npc.combat.rule.actions",
                rule.actions().size()), colCx, rowTop, 0xFFE0C060);
    }
}
