/*
 * Edits one quest sub-type: a relative weight from 0 to 100 and an ordered list of quests. The
 * screen works on its own copy of the weight and the quests. The list rows are rebuilt from that
 * copy, and a selected index drives the remove, duplicate and edit buttons. Adding or editing a
 * quest opens a child quest screen, whose callback writes into the copy. Closing the screen always
 * hands a new sub-type built from the copy to the caller and returns to the parent; there is no
 * cancel path.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestCompletion;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Editor for the quest sub-type: the relative-weight slider and the list of quests
 * (add / remove / duplicate / edit). Weight is relative across sub-types.
 */
public class EditQuestSubTypeScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 236;
    private static final int LIST_TOP_OFFSET = 54;
    private static final int LIST_HEIGHT = 112;

    /**
     * Screen shown again by onClose once the sub-type has been applied.
     */
    private final LunaScreen parent;
    private final Consumer<NpcQuestSubType> onApply;
    /**
     * Working copy of the source's quests; the caller only sees it when onClose passes it on.
     */
    private final List<NpcQuest> quests;

    private int weight;
    /**
     * Index into quests of the selected row, or -1 when nothing is selected; rebuildList resets it
     * to -1 when it no longer matches a row.
     */
    private int selectedIndex = -1;

    private SimpleSelectionList questList;
    private Button removeButton;
    private Button duplicateButton;
    private Button editButton;

    public EditQuestSubTypeScreen(LunaScreen parent, NpcQuestSubType source, Consumer<NpcQuestSubType> onApply) {
        super(Component.translatable("gui.luna_npc.edit_quest_subtype.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.weight = source.weightPercent();
        this.quests = new ArrayList<>(source.quests());
    }

    private int panelX() {
        // Centres the panel, e.g. a 400-wide screen gives 200 - 150 = 50.
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        final int contentX = panelX() + 12;
        final int panelY = panelY();

        // The slider covers 0 to 100 and stores the rounded value, so weight stays a whole number.
        LabeledSlider weightSlider = new LabeledSlider(contentX, panelY + 16, 276, 20,
                Component.translatable("gui.luna_npc.edit_subtype.weight"), 0, 100, weight,
                v -> String.valueOf(Math.round(v)), v -> this.weight = Math.round(v));
        // This is relative to the other sub-types.
        weightSlider.setTooltip(Tooltip.create(
                Component.translatable("gui.luna_npc.edit_subtype.weight_relative.tooltip")));
        addRenderableWidget(weightSlider);

        this.questList = addRenderableWidget(new SimpleSelectionList(276, LIST_HEIGHT, panelY + LIST_TOP_OFFSET));
        this.questList.setX(contentX);

        // Four 66-wide buttons with 3-pixel gaps sit at offsets 0, 69, 138 and 207, taking 273 of
        // the 276-pixel content width.
        final int smallWidth = 66;
        final int buttonsY = panelY + LIST_TOP_OFFSET + LIST_HEIGHT + 8;
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.edit_quest_subtype.add_quest"), button -> addQuest()).bounds(contentX, buttonsY, smallWidth, 20).build());
        removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.remove_sub_type"), button -> removeSelected()).bounds(contentX + smallWidth + 3, buttonsY, smallWidth, 20).build());
        duplicateButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.duplicate_sub_type"), button -> duplicateSelected()).bounds(contentX + 2 * (smallWidth + 3), buttonsY, smallWidth, 20).build());
        editButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.edit_sub_type"), button -> editSelected()).bounds(contentX + 3 * (smallWidth + 3), buttonsY, smallWidth, 20).build());

        // Done applies the sub-type back to the editor.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).bounds(this.width / 2 - 50, panelY + PANEL_HEIGHT - 28, 100, 20).build());

        // Runs last because it calls refreshButtons, which needs the three buttons above to exist.
        rebuildList();
    }

    /**
     * Rebuilds every row from quests and keeps the selection only if selectedIndex still points at
     * a row.
     */
    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < this.quests.size(); i++) {
            // The row key is its index as text; a click parses it back, so keys stay valid only
            // until quests changes and the list is rebuilt.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i), summarize(this.quests.get(i)), key -> {
                this.selectedIndex = Integer.parseInt(key);
                refreshButtons();
            });
            entries.add(entry);
            if (i == this.selectedIndex) {
                selected = entry;
            }
        }
        // No row matched, e.g. the index is past the end, so the selection is cleared rather than
        // left dangling.
        if (selected == null) {
            this.selectedIndex = -1;
        }
        this.questList.fill(entries, selected);
        refreshButtons();
    }

    /**
     * Remove, duplicate and edit all need a selected quest, so they are enabled only while
     * selectedIndex is 0 or more.
     */
    private void refreshButtons() {
        boolean any = this.selectedIndex >= 0;
        this.removeButton.active = any;
        this.duplicateButton.active = any;
        this.editButton.active = any;
    }

    private static NpcQuest emptyQuest() {
        return NpcQuest.create("Quest", List.of(), NpcQuestCompletion.TURN_IN, 0, 0, 0, List.of());
    }

    private void addQuest() {
        Minecraft.getInstance().setScreenAndShow(
                new EditQuestScreen(this, emptyQuest(), new ArrayList<>(this.quests), quest -> {
                    this.quests.add(quest);
                    this.selectedIndex = this.quests.size() - 1;
                }));
    }

    private void editSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        // The index is captured now, so the callback replaces the quest that was selected when
        // editing began.
        final int index = this.selectedIndex;
        Minecraft.getInstance().setScreenAndShow(new EditQuestScreen(this, this.quests.get(index), new ArrayList<>(this.quests), quest -> this.quests.set(index, quest)));
    }

    private void duplicateSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        final NpcQuest source = this.quests.get(this.selectedIndex);
        // Inserts the copy straight after the source and moves the selection onto it. For example,
        // quests [A, B, C] with B selected become [A, B, B', C], with index 2 selected.
        this.quests.add(this.selectedIndex + 1, NpcQuest.create(source.name(), source.title(), source.description(), source.objectives(), source.completion(), source.timeLimitSeconds(), source.xpMin(), source.xpMax(), source.itemRewards(), source.cancelOnNpcDeath(), source.prerequisiteQuestIds()));
        this.selectedIndex++;
        rebuildList();
    }

    private void removeSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        this.quests.remove(this.selectedIndex);
        this.selectedIndex = -1;
        rebuildList();
    }

    private static Component summarize(NpcQuest quest) {
        // A blank name falls back to the translated quest title. The objective count is appended,
        // e.g. "Gather (3)".
        final Component name = quest.name().isBlank() ? Component.translatable("gui.luna_npc.edit_quest.title") : Component.literal(quest.name());
        return name.copy().append(" (" + quest.objectives().size() + ")");
    }

    /** Applies the sub-type back to the editor and returns to it. */
    @Override
    public void onClose() {
        this.onApply.accept(new NpcQuestSubType(this.weight, this.quests));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        final int panelX = panelX();
        final int panelY = panelY();
        titledPanel(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // The outline uses the same rectangle as the quest list, framing it.
        graphics.outline(panelX + 12, panelY + LIST_TOP_OFFSET, 276, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Quest count label, drawn 12 pixels above the list top.
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_quest_subtype.quests", this.quests.size()), panelX() + 12, panelY() + 42, 0xFFE0C060);
    }
}
