/*
 * Edits a dialog as a graph of nodes on a canvas, plus a lower dock whose three columns edit the
 * selected node's speaker line and sounds, its choices, and its actions. The screen owns a mutable
 * copy of the node list and the start id. The graph widget and every dock handler change that list
 * in place by swapping whole node records through replaceNode. The widget reports selection and
 * structure changes back through syncDock, onGraphChanged and createNodeAt. Done hands a snapshot
 * to the onDone consumer, while Cancel returns to the parent without calling it.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcDialogChoice;
import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.client.widget.DialogGraphWidget;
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
 * Dialog graph editor: nodes are laid out on a pannable, zoomable canvas. A lower <b>dock</b>
 * is shown only while a node is selected; it is split into three columns (node properties,
 * choices, actions). Backed by {@link DialogGraphWidget}.
 *
 * <p>Property edits are applied live into the node list as they happen, so there is no per-edit
 * draft bookkeeping; only the view (pan/zoom/selection) is kept across the sub-screens
 * (sound picker, action/choice editors) that open on top.
 *
 * <p><b>Dock layout:</b>
 * <pre>
 *  ┌──────────────────────┐ ┌──────────────────────┐ ┌──────────────────────┐
 *  │ Speaker line         │ │ Choices (n)          │ │ Actions (n)          │
 *  │ [ speaker box      ] │ │ [ choice text box  ] │ │ ▸ list of actions    │
 *  │ [ Interact sound   ] │ │ ▸ list of choices    │ │ ...                  │
 *  │ [ Trigger sound    ] │ │ [Add][Cond][Del]     │ │ [Add][Edit][Del]     │
 *  │ [ Delete Node      ] │ │                      │ │                      │
 *  └──────────────────────┘ └──────────────────────┘ └──────────────────────┘
 * </pre>
 */
public class DialogGraphScreen extends LunaScreen {

    /**
     * Layout constants in GUI pixels: the side inset, the toolbar row, the canvas top edge and the
     * gap between the three dock columns.
     */
    private static final int MARGIN = 16;
    private static final int TOOLBAR_Y = 28;
    private static final int GRAPH_TOP = 52;
    private static final int COL_GAP = 12;

    /**
     * The screen shown again on Done or Cancel, and the consumer that receives the finished dialog
     * only on Done.
     */
    private final Screen parent;
    private final Consumer<NpcDialog> onDone;

    /**
     * Dialog metadata this screen never edits; it is read once here and passed back unchanged in
     * onClose.
     */
    private final String dialogId;
    private final String name;
    private final boolean survivesNpcDeath;
    private final boolean survivesPlayerDeath;

    /**
     * Working copy of the nodes. Node records are never changed in place: each edit builds a new
     * NpcDialogNode and stores it at the same index.
     */
    private final List<NpcDialogNode> nodes;
    /**
     * Id of the entry node. It is blank when there are no nodes, and the first created node takes
     * it while it is blank.
     */
    private String startNodeId;

    /** Retained view so it survives the dock re-laying-out and across sub-screen round-trips. */
    private double viewX;
    private double viewY;
    private float viewZoom = 0.8f;
    private String selectedId;

    /** Transient dock selections (indices into the current node's lists), not part of the model. */
    private int choiceSelected = -1;
    private int actionSelected = -1;

    /**
     * True while the code itself writes into an edit box, so the box's responder does not write
     * the same text back into the node as a user edit.
     */
    private boolean populating;

    private DialogGraphWidget graph;
    private Button deleteButton;
    private Button setStartButton;

    private EditBox speakerField;
    private Button interactSoundButton;
    private Button triggerSoundButton;
    private EditBox choiceTextField;
    private SimpleSelectionList choiceList;
    private SimpleSelectionList actionList;

    /**
     * Every widget of the dock, kept so that syncDock can show or hide them all together when the
     * selection appears or goes away.
     */
    private final List<AbstractWidget> dockWidgets = new ArrayList<>();
    private int dockTop;
    private int dockHeight;
    private int colAx;
    private int colBx;
    private int colCx;
    private int colW;
    private int rowTop;

    /**
     * Takes no part of the editing state from the caller beyond the initial dialog; later edits
     * only reach the caller through onDone.
     */
    public DialogGraphScreen(Screen parent, NpcDialog initial, Consumer<NpcDialog> onDone) {
        super(Component.translatable("gui.luna_npc.dialog.graph.title"));
        this.parent = parent;
        this.onDone = onDone;

        this.dialogId = initial.dialogId();
        this.name = initial.name();
        this.survivesNpcDeath = initial.storySurvivesNpcDeath();
        this.survivesPlayerDeath = initial.storySurvivesPlayerDeath();

        // Copied into an ArrayList because adding, removing and replacing nodes must be possible
        // whatever list type the initial dialog holds.
        this.nodes = new ArrayList<>(initial.nodes());
        this.startNodeId = initial.startNodeId();
    }

    /**
     * Runs on first display, on resize and again whenever a sub-screen returns here, so all
     * widgets are rebuilt from the retained fields each time.
     */
    @Override
    protected void init() {
        dockWidgets.clear();
        int graphBottom = height - 34;
        int graphHeight = graphBottom - GRAPH_TOP;

        // Before the old graph widget is dropped, its live pan and zoom are saved so that the new
        // widget can start from them.
        if (graph != null) {
            captureView();
        }
        // The widget shares this screen's node list and reads the start id through a supplier, so
        // it always sees the current values rather than copies.
        graph = addRenderableWidget(new DialogGraphWidget(MARGIN, GRAPH_TOP, width - MARGIN * 2, graphHeight,
                nodes, () -> startNodeId, this::syncDock, this::onGraphChanged, this::createNodeAt));
        graph.setView(viewX, viewY, viewZoom);
        graph.setSelection(selectedId);

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.graph.new_node"), b -> addNode())
                .bounds(MARGIN, TOOLBAR_Y, 90, 20).build());

        setStartButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.graph.set_start"),
                        b -> setStart())
                .bounds(MARGIN + 94, TOOLBAR_Y, 90, 20).build());

        // The dock takes a fixed fraction of the height and shrinks for a smaller window.
        dockHeight = Math.min(Math.max(104, Math.round(height * 0.25f)), Math.max(80, graphHeight - 30));
        // With a height of 480, graphBottom is 446, graphHeight is 394, the 25% share is 120 and
        // the cap is 364, so dockHeight is 120 and the dock starts at 326. With a height of 240
        // the share of 60 is raised to the 104 minimum.
        dockTop = graphBottom - dockHeight;
        buildDock(graphBottom);

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 102, height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> cancel())
                .bounds(width / 2 + 2, height - 28, 100, 20).build());

        // Called last, because it needs the dock widgets and both toolbar buttons to exist before
        // it can set their visibility and state.
        syncDock();
    }

    /**
     * Sets the column geometry fields that extractPanels and extractRenderState reuse, so they
     * must be computed here before any frame is drawn.
     */
    private void buildDock(int graphBottom) {
        int px = MARGIN;
        int pw = width - MARGIN * 2;
        // The dock width less 10px padding on each side and two gaps, split three ways. With a
        // width of 640 this gives colW 188 and column x positions 26, 226 and 426.
        colW = (pw - 20 - COL_GAP * 2) / 3;
        colAx = px + 10;
        colBx = colAx + colW + COL_GAP;
        colCx = colBx + colW + COL_GAP;
        rowTop = dockTop + 8;

        // A shared button strip pinned to the dock's bottom; the choice/action lists stop above it.
        int btnY = graphBottom - 22;
        int listBottom = btnY - 4;

        // Column A — the selected node's own properties.
        speakerField = dock(new EditBox(font, colAx, rowTop + 11, colW, 16, Component.translatable("gui.luna_npc.dialog.node.speaker_line")));
        speakerField.setMaxLength(512);
        speakerField.setResponder(this::onSpeakerTyped);
        interactSoundButton = dock(Button.builder(Component.empty(), b -> pickSound(true))
                .bounds(colAx, rowTop + 31, colW, 16).build());
        triggerSoundButton = dock(Button.builder(Component.empty(), b -> pickSound(false))
                .bounds(colAx, rowTop + 50, colW, 16).build());
        deleteButton = dock(Button.builder(Component.translatable("gui.luna_npc.dialog.graph.delete_node"), b -> deleteSelected())
                .bounds(colAx, rowTop + 71, colW, 16).build());

        // Column B — choices of the selected node.
        choiceTextField = dock(new EditBox(font, colBx, rowTop + 11, colW, 16, Component.translatable("gui.luna_npc.dialog.choice.text")));
        choiceTextField.setMaxLength(128);
        choiceTextField.setResponder(this::onChoiceTextTyped);
        // The choice list starts below the choice text box at rowTop + 32 and stops 4px above the
        // button strip.
        choiceList = dock(new SimpleSelectionList(colW, listBottom - (rowTop + 32), rowTop + 32));
        choiceList.setX(colBx);
        // Three equal buttons with 2px gaps. For colW 188 each is 61 wide.
        int cbw = (colW - 4) / 3;
        dock(iconButton(colBx, btnY, cbw, "Add", "gui.luna_npc.dialog.node.add_choice", this::addChoice));
        dock(iconButton(colBx + cbw + 2, btnY, cbw, "Cond", "gui.luna_npc.dialog.node.edit_conditions", this::openChoiceDetail));
        dock(iconButton(colBx + 2 * (cbw + 2), btnY, cbw, "Del", "gui.luna_npc.dialog.node.remove", this::removeChoice));

        // Column C — actions of the selected node.
        actionList = dock(new SimpleSelectionList(colW, listBottom - (rowTop + 11), rowTop + 11));
        actionList.setX(colCx);
        int abw = (colW - 4) / 3;
        dock(iconButton(colCx, btnY, abw, "Add", "gui.luna_npc.dialog.node.add_action", this::addAction));
        dock(iconButton(colCx + abw + 2, btnY, abw, "Edit", "gui.luna_npc.dialog.node.edit", this::editAction));
        dock(iconButton(colCx + 2 * (abw + 2), btnY, abw, "Del", "gui.luna_npc.dialog.node.remove", this::removeAction));
    }

    /**
     * Registers the widget with the screen and also records it as part of the dock, so its
     * visibility follows the selection.
     */
    private <T extends AbstractWidget> T dock(T widget) {
        addRenderableWidget(widget);
        dockWidgets.add(widget);
        return widget;
    }

    /** An icon-labelled button with a tooltip (the full name lives in the tooltip, not the row). */
    private Button iconButton(int x, int y, int w, String icon, String tooltipKey, Runnable action) {
        Button b = Button.builder(Component.literal(icon), button -> action.run()).bounds(x, y, w, 18).build();
        b.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        return b;
    }

    // ------------------------------------------------------------------ dock sync

    /** Refreshes the whole dock from the graph's current selection and the selected node. */
    private void syncDock() {
        // Reads the selection from the widget first; every other dock step resolves the node
        // through this id.
        selectedId = graph.selectedNodeId();
        NpcDialogNode node = currentNode();
        boolean has = node != null;

        // The canvas is told how much of its bottom the open dock covers, so its own drawing and
        // hit testing can leave that strip alone.
        graph.setBottomInset(has ? dockHeight + 4 : 0);
        for (AbstractWidget w : dockWidgets) {
            w.visible = has;
        }
        refreshButtons();
        if (!has) {
            return;
        }

        // The populating flag keeps the speaker responder from treating this programmatic fill as
        // typing.
        populating = true;
        speakerField.setValue(node.speakerLine());
        populating = false;
        interactSoundButton.setMessage(soundLabel("gui.luna_npc.dialog.node.interact_sound", node.interactSound()));
        triggerSoundButton.setMessage(soundLabel("gui.luna_npc.dialog.node.trigger_sound", node.triggerSound()));

        // The list rebuilds also check the stored choice and action indices against the new node
        // and reset any that no longer fit to -1.
        rebuildChoices();
        rebuildActions();
    }

    /** The graph changed its nodes — refresh choice entries and buttons. */
    private void onGraphChanged() {
        // Choice summaries show the target node's label, so a change in the graph's nodes can make
        // the visible entries stale.
        if (currentNode() != null) {
            rebuildChoices();
        }
        refreshButtons();
    }

    /**
     * Callback for the graph widget to create a node at canvas coordinates. It returns the new id
     * so the widget can select it.
     */
    private String createNodeAt(int x, int y) {
        NpcDialogNode node = new NpcDialogNode(UUID.randomUUID().toString(), "", List.of(), List.of(), "", "", x, y);
        nodes.add(node);
        // The first node made in an empty dialog becomes the start node automatically.
        if (startNodeId.isBlank()) {
            startNodeId = node.nodeId();
        }
        return node.nodeId();
    }

    // ------------------------------------------------------------------ node operations

    private void addNode() {
        // The graph widget picks the position, and selectAndFocus then selects the node and brings
        // it into view.
        NpcDialogNode node = new NpcDialogNode(UUID.randomUUID().toString(), "", List.of(), List.of(), "", "",
                graph.newNodeX(), graph.newNodeY());
        nodes.add(node);
        if (startNodeId.isBlank()) {
            startNodeId = node.nodeId();
        }
        // Index selections belong to the previous node, so they are cleared before the dock
        // switches to the new node.
        choiceSelected = -1;
        actionSelected = -1;
        graph.selectAndFocus(node.nodeId());
    }

    /**
     * Removes the node and also drops every choice in the other nodes that pointed at it. A node
     * with such a choice is replaced by a copy holding only the kept choices.
     */
    private void deleteSelected() {
        NpcDialogNode selected = currentNode();
        if (selected == null) {
            return;
        }
        String removedId = selected.nodeId();
        nodes.removeIf(node -> node.nodeId().equals(removedId));
        for (int i = 0; i < nodes.size(); i++) {
            NpcDialogNode node = nodes.get(i);
            List<NpcDialogChoice> kept = new ArrayList<>();
            boolean changed = false;
            for (NpcDialogChoice choice : node.choices()) {
                if (choice.targetNodeId().equals(removedId)) {
                    changed = true;
                } else {
                    kept.add(choice);
                }
            }
            if (changed) {
                nodes.set(i, withChoices(node, kept));
            }
        }
        // If the start node was deleted, the first remaining node becomes the start, or it becomes
        // blank when the list is now empty.
        if (startNodeId.equals(removedId)) {
            startNodeId = nodes.isEmpty() ? "" : nodes.get(0).nodeId();
        }
        // Clearing the selection through the widget reaches syncDock, which hides the dock.
        choiceSelected = -1;
        actionSelected = -1;
        graph.deselect();
    }

    /**
     * Has no effect without a selection. The button is also disabled in that case by
     * refreshButtons.
     */
    private void setStart() {
        NpcDialogNode selected = currentNode();
        if (selected != null) {
            startNodeId = selected.nodeId();
        }
    }

    // ------------------------------------------------------------------ selected node mutations (live)

    private void onSpeakerTyped(String value) {
        // Ignored while syncDock fills the box. Otherwise each keystroke replaces the node with a
        // copy carrying the new speaker line.
        if (populating) {
            return;
        }
        NpcDialogNode node = currentNode();
        if (node != null) {
            replaceNode(new NpcDialogNode(node.nodeId(), value, node.choices(), node.actions(),
                    node.interactSound(), node.triggerSound(), node.graphX(), node.graphY()));
        }
    }

    private void pickSound(boolean interact) {
        NpcDialogNode node = currentNode();
        if (node == null) {
            return;
        }
        // The view is saved before leaving, so init can restore the same pan and zoom when this
        // screen is shown again.
        captureView();
        String current = interact ? node.interactSound() : node.triggerSound();
        // The result callback looks the node up again by the selected id, because the node record
        // stored before the picker opened may have been replaced since then.
        Minecraft.getInstance().setScreenAndShow(new SoundPickerScreen(this, current, value -> {
            NpcDialogNode live = currentNode();
            if (live == null) {
                return;
            }
            // Only the chosen sound slot changes; all other fields are copied from the live
            // record.
            replaceNode(interact
                    ? new NpcDialogNode(live.nodeId(), live.speakerLine(), live.choices(), live.actions(),
                            value, live.triggerSound(), live.graphX(), live.graphY())
                    : new NpcDialogNode(live.nodeId(), live.speakerLine(), live.choices(), live.actions(),
                            live.interactSound(), value, live.graphX(), live.graphY()));
        }));
    }

    private void onChoiceTextTyped(String text) {
        if (populating) {
            return;
        }
        NpcDialogNode node = currentNode();
        // Typing only changes text while a valid choice index is selected, because the text box
        // targets that one choice.
        if (node == null || choiceSelected < 0 || choiceSelected >= node.choices().size()) {
            return;
        }
        List<NpcDialogChoice> choices = new ArrayList<>(node.choices());
        NpcDialogChoice c = choices.get(choiceSelected);
        choices.set(choiceSelected, new NpcDialogChoice(text, c.targetNodeId(), c.conditions(), c.hideWhenLocked()));
        replaceNode(withChoices(node, choices));
        // The rebuild refills the text box with setValue, which moves the cursor. The position is
        // saved first and restored afterwards, so typing in the middle of the text keeps working.
        int cursor = choiceTextField.getCursorPosition();
        rebuildChoices();
        choiceTextField.setCursorPosition(cursor);
    }

    private void addChoice() {
        NpcDialogNode node = currentNode();
        if (node == null) {
            return;
        }
        List<NpcDialogChoice> choices = new ArrayList<>(node.choices());
        // A new choice starts with placeholder text, a blank target and no conditions, and the
        // blank target makes its summary show the dialog-end label.
        choices.add(new NpcDialogChoice("Choice", "", List.of(), true));
        replaceNode(withChoices(node, choices));
        // The new last index is selected, so the rebuild highlights it and the text box opens on
        // it for renaming.
        choiceSelected = choices.size() - 1;
        rebuildChoices();
    }

    private void openChoiceDetail() {
        NpcDialogNode node = currentNode();
        if (node == null || choiceSelected < 0 || choiceSelected >= node.choices().size()) {
            return;
        }
        // The index is captured now, because choiceSelected can change before the sub-screen
        // returns. The callback then checks it against the live choice count before writing to it.
        int index = choiceSelected;
        captureView();
        Minecraft.getInstance().setScreenAndShow(new EditDialogChoiceScreen(this, node.choices().get(index), updated -> {
            NpcDialogNode live = currentNode();
            if (live == null || index >= live.choices().size()) {
                return;
            }
            List<NpcDialogChoice> choices = new ArrayList<>(live.choices());
            choices.set(index, updated);
            replaceNode(withChoices(live, choices));
        }));
    }

    /**
     * Afterwards the selection is cleared, so the text box is hidden rather than left on a
     * different choice that has shifted into the removed slot.
     */
    private void removeChoice() {
        NpcDialogNode node = currentNode();
        if (node == null || choiceSelected < 0 || choiceSelected >= node.choices().size()) {
            return;
        }
        List<NpcDialogChoice> choices = new ArrayList<>(node.choices());
        choices.remove(choiceSelected);
        replaceNode(withChoices(node, choices));
        choiceSelected = -1;
        rebuildChoices();
    }

    /**
     * The full node list is passed to the sub-screen, so it can offer the existing nodes as
     * references.
     */
    private void addAction() {
        if (currentNode() == null) {
            return;
        }
        captureView();
        Minecraft.getInstance().setScreenAndShow(new AddDialogActionScreen(this, action -> {
            NpcDialogNode live = currentNode();
            if (live == null) {
                return;
            }
            List<NpcDialogAction> actions = new ArrayList<>(live.actions());
            actions.add(action);
            replaceNode(withActions(live, actions));
            // The list is not rebuilt here. The new index is stored, so the next dock rebuild
            // highlights the appended action.
            actionSelected = actions.size() - 1;
        }, nodes));
    }

    private void editAction() {
        NpcDialogNode node = currentNode();
        if (node == null || actionSelected < 0 || actionSelected >= node.actions().size()) {
            return;
        }
        // The index is captured for the callback and checked again against the live list, as with
        // choice editing.
        int index = actionSelected;
        captureView();
        Minecraft.getInstance().setScreenAndShow(new EditDialogActionScreen(this, node.actions().get(index), nodes, updated -> {
            NpcDialogNode live = currentNode();
            if (live == null || index >= live.actions().size()) {
                return;
            }
            List<NpcDialogAction> actions = new ArrayList<>(live.actions());
            actions.set(index, updated);
            replaceNode(withActions(live, actions));
        }));
    }

    /**
     * Removes the selected action and clears the selection, because the later actions shift down
     * one index.
     */
    private void removeAction() {
        NpcDialogNode node = currentNode();
        if (node == null || actionSelected < 0 || actionSelected >= node.actions().size()) {
            return;
        }
        List<NpcDialogAction> actions = new ArrayList<>(node.actions());
        actions.remove(actionSelected);
        replaceNode(withActions(node, actions));
        actionSelected = -1;
        rebuildActions();
    }

    // ------------------------------------------------------------------ list builders

    private void rebuildChoices() {
        // Each entry is keyed by its index as a string, and the click handler parses that key back
        // into choiceSelected. For example, the third choice has key "2".
        NpcDialogNode node = currentNode();
        List<NpcDialogChoice> choices = node == null ? List.of() : node.choices();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < choices.size(); i++) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    choiceSummary(choices.get(i)), value -> selectChoice(Integer.parseInt(value)));
            entries.add(entry);
            if (i == choiceSelected) {
                selected = entry;
            }
        }
        // If the stored index matched no entry (it was -1 or out of range after a removal), the
        // selection is reset, so the text box sync below hides the box.
        if (selected == null) {
            choiceSelected = -1;
        }
        choiceList.fill(entries, selected);
        syncChoiceTextField();
    }

    /**
     * Only moves the selection and refreshes the text box. The list's highlight is left to the
     * list widget's own click handling.
     */
    private void selectChoice(int index) {
        choiceSelected = index;
        syncChoiceTextField();
    }

    /**
     * The box is shown only for a valid choice index, and it is filled under the populating guard
     * so the fill is not written back as an edit.
     */
    private void syncChoiceTextField() {
        NpcDialogNode node = currentNode();
        boolean show = node != null && choiceSelected >= 0 && choiceSelected < node.choices().size();
        choiceTextField.visible = show && node != null;
        if (show) {
            populating = true;
            choiceTextField.setValue(node.choices().get(choiceSelected).text());
            populating = false;
        }
    }

    private void rebuildActions() {
        // Same index-key scheme as rebuildChoices. Each action is labelled only by its type name,
        // and a click updates actionSelected directly.
        NpcDialogNode node = currentNode();
        List<NpcDialogAction> actions = node == null ? List.of() : node.actions();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < actions.size(); i++) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    EditDialogNodeScreen.actionTypeLabel(actions.get(i).type()), value -> actionSelected = Integer.parseInt(value));
            entries.add(entry);
            if (i == actionSelected) {
                selected = entry;
            }
        }
        // A selection that matched no entry is reset to -1, so edit and remove do nothing until
        // another action is picked.
        if (selected == null) {
            actionSelected = -1;
        }
        actionList.fill(entries, selected);
    }

    /**
     * Builds the choice text, an arrow and then either the dialog-end label for a blank target or
     * the target node's label from the current nodes.
     */
    private Component choiceSummary(NpcDialogChoice choice) {
        Component target = choice.targetNodeId().isBlank()
                ? Component.translatable("gui.luna_npc.dialog.choice.target_end")
                : NodePickerScreen.nodeLabel(nodes, choice.targetNodeId());
        return Component.literal(choice.text()).copy().append(" → ").append(target);
    }

    /**
     * A blank sound leaves the bare label. Otherwise the label is followed by a colon and the
     * shortened sound name.
     */
    private Component soundLabel(String keyPrefix, String sound) {
        Component base = Component.translatable(keyPrefix);
        return sound.isBlank() ? base : base.copy().append(": ").append(Component.literal(shortSound(sound)));
    }

    /**
     * Keeps the text after the last dot: "entity.villager.yes" becomes "yes". Names with no dot or
     * with a trailing dot are returned whole.
     */
    private static String shortSound(String sound) {
        int dot = sound.lastIndexOf('.');
        return dot >= 0 && dot < sound.length() - 1 ? sound.substring(dot + 1) : sound;
    }

    // ------------------------------------------------------------------ helpers

    private NpcDialogNode currentNode() {
        // The node is found by a linear search on the id rather than kept as a reference, because
        // replaceNode swaps records and a kept reference would go stale.
        if (selectedId == null) {
            return null;
        }
        for (NpcDialogNode node : nodes) {
            if (node.nodeId().equals(selectedId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Stores the record at the index holding the same id. If no node has that id, nothing changes.
     */
    private void replaceNode(NpcDialogNode updated) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).nodeId().equals(updated.nodeId())) {
                nodes.set(i, updated);
                return;
            }
        }
    }

    /**
     * Copy helpers for the immutable node record that change only the choice list or only the
     * action list.
     */
    private static NpcDialogNode withChoices(NpcDialogNode node, List<NpcDialogChoice> choices) {
        return new NpcDialogNode(node.nodeId(), node.speakerLine(), choices, node.actions(),
                node.interactSound(), node.triggerSound(), node.graphX(), node.graphY());
    }

    private static NpcDialogNode withActions(NpcDialogNode node, List<NpcDialogAction> actions) {
        return new NpcDialogNode(node.nodeId(), node.speakerLine(), node.choices(), actions,
                node.interactSound(), node.triggerSound(), node.graphX(), node.graphY());
    }

    /**
     * Reads the selection from the widget rather than from selectedId, so the buttons follow the
     * widget even between syncDock calls.
     */
    private void refreshButtons() {
        boolean hasSelection = graph != null && graph.selectedNode() != null;
        deleteButton.active = hasSelection;
        setStartButton.active = hasSelection;
    }

    /** Persists pan/zoom before leaving for a sub-screen. */
    private void captureView() {
        // Stores the widget's pan and zoom in the screen fields that init passes to setView when
        // the widget is rebuilt.
        viewX = graph.viewX();
        viewY = graph.viewY();
        viewZoom = graph.zoom();
    }

    // ------------------------------------------------------------------ done / cancel / render

    private void cancel() {
        // Leaves without calling onDone. Edits were made only to this screen's copy of the nodes,
        // so they are dropped.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    /**
     * The target of the Done button. It publishes the edited dialog to the consumer and then
     * returns to the parent.
     */
    @Override
    public void onClose() {
        // A dialog with a blank id is given a fresh random UUID, so the result always carries a
        // non-blank id.
        String id = dialogId.isBlank() ? UUID.randomUUID().toString() : dialogId;
        // List.copyOf hands over an unmodifiable snapshot, so later changes to this screen's list
        // cannot reach the published dialog.
        onDone.accept(new NpcDialog(id, name, startNodeId, List.copyOf(nodes), survivesNpcDeath, survivesPlayerDeath));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    /**
     * The dock background and list frames are drawn only while a node is selected, matching the
     * dock widgets' visibility.
     */
    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (graph != null && graph.selectedNode() != null) {
            panel(graphics, MARGIN, dockTop, width - MARGIN * 2, dockHeight);
            // Frames around the choice and action lists.
            int btnY = dockTop + dockHeight - 22;
            // These frames repeat the list bounds from buildDock: dockTop + dockHeight equals
            // graphBottom, so btnY and the list tops and bottoms line up with the lists.
            graphics.outline(colBx, rowTop + 32, colW, btnY - 4 - (rowTop + 32), 0xFF5A5A68);
            graphics.outline(colCx, rowTop + 11, colW, btnY - 4 - (rowTop + 11), 0xFF5A5A68);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The base render runs first, so the title and labels drawn after it appear above the
        // widgets and panels.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        // The node count is right-aligned to the canvas edge on the toolbar row.
        Component count = Component.translatable("gui.luna_npc.dialog.graph.node_count", nodes.size());
        graphics.text(font, count, width - MARGIN - font.width(count), 34, 0xFFC8C8D0);

        // The column headings sit at rowTop, in the gap the dock widgets leave above themselves,
        // and show the live choice and action counts of the selected node.
        if (graph != null && graph.selectedNode() != null) {
            graphics.text(font, Component.translatable("gui.luna_npc.dialog.node.speaker_line"), colAx, rowTop, 0xFFE0C060);
            NpcDialogNode node = currentNode();
            int choiceCount = node == null ? 0 : node.choices().size();
            int actionCount = node == null ? 0 : node.actions().size();
            graphics.text(font, Component.translatable("gui.luna_npc.dialog.node.choices", choiceCount), colBx, rowTop, 0xFFE0C060);
            graphics.text(font, Component.translatable("gui.luna_npc.dialog.node.actions", actionCount), colCx, rowTop, 0xFFE0C060);
        } else {
            // With nothing selected, a hint is drawn centred just above the Done and Cancel row in
            // place of the dock.
            graphics.centeredText(font, Component.translatable("gui.luna_npc.dialog.graph.hint"), width / 2, height - 46, 0xFFC8C8D0);
        }
    }
}
