/*
 * Drives the JOBS tab of the NPC editor by keeping an editable copy of the job settings in plain
 * fields. After every widget edit, those fields are folded back into a new settings record.
 * buildJobsTab first loads the fields from jobSettings, then creates widgets whose callbacks write
 * one field and call rebuildJobSettings, and finally lets updateJobControls decide which widgets
 * show for the active tab and job type. Trade, quest and farm sub-types are kept in three lists at
 * once, but only the list matching jobType is counted, weighted, shown and edited. Sub-type and
 * dialog graph editing happen on separate screens that report results back through callbacks.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The NPC editor screen, organised in tabs. This part builds the JOBS tab with per-category sub-types and weighted
 * random selection; sub-type editors open as sub-screens.
 */
public class CreateNpcScreen extends LunaScreen {

    /** Top-level editor tabs. */
    private enum EditorTab {
        GENERAL, TRAITS, MOVEMENT, NAVIGATION, COMBAT, FACTION, SOUNDS, INVENTORY, SPAWN, JOBS
    }

    /**
     * Starts on GENERAL, so updateJobControls hides every jobs widget until this field reads JOBS.
     */
    private EditorTab activeTab = EditorTab.GENERAL;

    // ---- Jobs (selected job type + typed sub-type configuration) ----
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    /**
     * While the tab is open these fields are the source of truth; jobSettings is rebuilt from
     * them, never read back, except in seedJobState.
     */
    private NpcJobType jobType = NpcJobType.NONE;
    private boolean blockOnAnyHit;
    /**
     * Both durations are whole seconds in 0..1000, because the sliders round their value before
     * storing it.
     */
    private int blockAllSeconds;
    private boolean blockAttacker;
    private int blockAttackerSeconds;
    /** Sub-types per category for every job kind — switching the job type keeps the others' entries. */
    private final List<NpcTradeSubType> tradeSubTypes = new ArrayList<>();
    private final List<NpcQuestSubType> questSubTypes = new ArrayList<>();
    private final List<NpcFarmSubType> farmSubTypes = new ArrayList<>();
    private boolean offerAllQuests;
    /** Global job sounds — trading (success/fail) and questing completion. */
    private String tradeSuccessSound = "";
    private String tradeFailSound = "";
    private String questCompleteSound = "";
    private NpcDialog dialog = NpcDialog.defaults();
    private boolean dialogSurvivesNpcDeath;
    private boolean dialogSurvivesPlayerDeath;
    /** Index of the selected sub-type in the live category list, or -1. */
    private int jobSubTypeSelected = -1;
    /**
     * Every widget registered through addJobsWidget; it is cleared at the start of buildJobsTab.
     */
    private final List<AbstractWidget> jobsTabWidgets = new ArrayList<>();
    private Button jobTypeButton;
    private CycleButton<Boolean> offerAllQuestsButton;
    private CycleButton<Boolean> blockAnyHitButton;
    private CycleButton<Boolean> blockAttackerButton;
    private LabeledSlider blockAllSecondsSlider;
    private LabeledSlider blockAttackerSecondsSlider;
    /**
     * Visibility groups: each sound cell adds its edit box and its picker button here, so
     * updateJobControls can show or hide a whole cell together.
     */
    private final List<AbstractWidget> tradeSoundWidgets = new ArrayList<>();
    private final List<AbstractWidget> questSoundWidgets = new ArrayList<>();
    private SimpleSelectionList subTypeList;
    private Button addSubTypeButton;
    private Button removeSubTypeButton;
    private Button duplicateSubTypeButton;
    private Button editSubTypeButton;
    private EditBox dialogNameField;
    private CycleButton<Boolean> dialogSurviveNpcButton;
    private CycleButton<Boolean> dialogSurvivePlayerButton;
    private Button dialogGraphButton;

    /** Seeds the jobs state from the current settings — called before the job widgets are built. */
    private void seedJobState() {
        jobType = jobSettings.jobType();
        blockOnAnyHit = jobSettings.blockOnAnyHit();
        blockAllSeconds = jobSettings.blockAllSeconds();
        blockAttacker = jobSettings.blockAttacker();
        blockAttackerSeconds = jobSettings.blockAttackerSeconds();
        // The lists are final and referenced by callbacks, so they are refilled in place rather
        // than replaced.
        tradeSubTypes.clear();
        tradeSubTypes.addAll(jobSettings.tradeSubTypes());
        questSubTypes.clear();
        questSubTypes.addAll(jobSettings.questSubTypes());
        farmSubTypes.clear();
        farmSubTypes.addAll(jobSettings.farmSubTypes());
        offerAllQuests = jobSettings.offerAllQuests();
        tradeSuccessSound = jobSettings.tradeSuccessSound();
        tradeFailSound = jobSettings.tradeFailSound();
        questCompleteSound = jobSettings.questCompleteSound();
        dialog = jobSettings.dialog();
        // The two death flags are copied out of the dialog record so the cycle buttons can change
        // them; updateDialogRecord writes them back into a new record.
        dialogSurvivesNpcDeath = dialog.storySurvivesNpcDeath();
        dialogSurvivesPlayerDeath = dialog.storySurvivesPlayerDeath();
    }

    /** Rewrites the dialog flags and name from the widgets (the graph screen owns the nodes). */
    private void updateDialogRecord() {
        // A blank id gets a fresh random UUID the first time the record is rewritten; after that
        // the stored id is non-blank, so later keystrokes keep the same id.
        String id = dialog.dialogId().isBlank() ? UUID.randomUUID().toString() : dialog.dialogId();
        // Start node and nodes are carried over unchanged; only the name and the two flags come
        // from the editor.
        dialog = new NpcDialog(id, dialogNameField.getValue(), dialog.startNodeId(),
                dialog.nodes(), dialogSurvivesNpcDeath, dialogSurvivesPlayerDeath);
        rebuildJobSettings();
    }

    /** Rebuilds the settings record from the editor state and refreshes the create button. */
    private void rebuildJobSettings() {
        // List.copyOf takes snapshots, so later add, set or insert calls on the editor lists
        // cannot change a record already built; a null element would make it throw.
        jobSettings = new NpcJobSettings(jobType, blockOnAnyHit, blockAllSeconds, blockAttacker, blockAttackerSeconds, List.copyOf(tradeSubTypes), List.copyOf(questSubTypes),
                List.copyOf(farmSubTypes), offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog);
        updateCreateButtonState();
    }

    /**
     * Builds the JOBS tab: the job type plus its per-type options in two columns, the job sounds, the dialog controls
     * and the full-width sub-type list below.
     */
    private void buildJobsTab(int rightX) {
        jobsTabWidgets.clear();
        seedJobState();

        // Two control columns 184 px apart; for example rightX = 100 gives c1 = 186 and c2 = 370.
        // The other rows use fixed y values (106, 128, 166, 204, 286).
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        int r0 = colRowY(0);

        // Row 0 — job type + the quest job's single option.
        jobTypeButton = addJobsWidget(Button.builder(jobTypeLabel(), button -> {
            NpcJobType[] types = NpcJobType.values();
            // Steps to the next constant in declaration order and wraps: with five constants,
            // ordinal 4 gives (4 + 1) % 5 = 0.
            jobType = types[(jobType.ordinal() + 1) % types.length];
            jobTypeButton.setMessage(jobTypeLabel());
            // The old index pointed into the previous category's list, so it is dropped before
            // anything reads it against the new list.
            jobSubTypeSelected = -1;
            // Order matters: the record is updated first, then visibility and button states, then
            // the list is refilled from the newly selected category.
            rebuildJobSettings();
            updateJobControls();
            rebuildJobSubTypeList();
        }).bounds(c1, r0, 96, 20).build());
        // Shares position (c2, row 0) with dialogNameField; only one is ever visible, since this
        // needs QUESTS and the name field needs DIALOG.
        offerAllQuestsButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, offerAllQuests)
                .displayOnlyValue().withTooltip(value -> _lambda$buildJobsTab$1(value))
                .create(c2, r0, 96, 20, Component.translatable("gui.luna_npc.create_npc.offer_all_quests"),
                        (button, value) -> _lambda$buildJobsTab$2(button, value)));

        // Row 1 — survival blocking.
        blockAnyHitButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, blockOnAnyHit)
                .displayOnlyValue().withTooltip(value -> _lambda$buildJobsTab$3(value))
                .create(c1, 106, 96, 20, Component.translatable("gui.luna_npc.create_npc.block_any_hit"),
                        (button, value) -> _lambda$buildJobsTab$4(button, value)));
        blockAttackerButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, blockAttacker)
                .displayOnlyValue().withTooltip(value -> _lambda$buildJobsTab$5(value))
                .create(c2, 106, 96, 20, Component.translatable("gui.luna_npc.create_npc.block_attacker"),
                        (button, value) -> _lambda$buildJobsTab$6(button, value)));

        // Row 2 — block durations in seconds.
        blockAllSecondsSlider = addJobsWidget(new LabeledSlider(c1, 128, 96, 20,
                Component.translatable("gui.luna_npc.create_npc.block_any_seconds"), 0.0F, 1000.0F, blockAllSeconds,
                value -> String.valueOf(Math.round(value.floatValue())), value -> { blockAllSeconds = Math.round(value.floatValue()); rebuildJobSettings(); }));
        // Range 0 to 1000; the label and the stored value both round, so 12.6 shows and stores 13.
        // The slider is greyed out unless its matching toggle is on.
        blockAttackerSecondsSlider = addJobsWidget(new LabeledSlider(c2, 128, 96, 20,
                Component.translatable("gui.luna_npc.create_npc.block_attacker_seconds"), 0.0F, 1000.0F, blockAttackerSeconds,
                value -> String.valueOf(Math.round(value.floatValue())), value -> { blockAttackerSeconds = Math.round(value.floatValue()); rebuildJobSettings(); }));

        // Global sound cells — laid out per job type (hidden for other types).
        tradeSoundWidgets.clear();
        // Sound cells sit at y 166, like the dialog survival buttons. Trading fills both columns
        // and questing only c1; job-type visibility keeps the groups from overlapping.
        questSoundWidgets.clear();
        addJobSoundCell(c1, tradeSoundWidgets, Component.translatable("gui.luna_npc.create_npc.trade_success_sound"),
                tradeSuccessSound, value -> { tradeSuccessSound = value; rebuildJobSettings(); });
        addJobSoundCell(c2, tradeSoundWidgets, Component.translatable("gui.luna_npc.create_npc.trade_fail_sound"),
                tradeFailSound, value -> { tradeFailSound = value; rebuildJobSettings(); });
        addJobSoundCell(c1, questSoundWidgets, Component.translatable("gui.luna_npc.create_npc.quest_complete_sound"),
                questCompleteSound, value -> { questCompleteSound = value; rebuildJobSettings(); });

        // Dialog jobs. The graph itself is edited on its own screen.
        dialogNameField = addJobsWidget(new EditBox(font, c2, r0, 96, 20,
                Component.translatable("gui.luna_npc.create_npc.dialog_name")));
        // The name is capped at 32 characters.
        dialogNameField.setMaxLength(32);
        dialogNameField.setValue(dialog.name());
        // Every keystroke rebuilds both the dialog record and the settings record.
        dialogNameField.setResponder(value -> updateDialogRecord());
        dialogSurviveNpcButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                CommonComponents.GUI_NO, dialogSurvivesNpcDeath).displayOnlyValue()
                .create(c1, 166, 96, 20, Component.translatable("gui.luna_npc.create_npc.dialog_survive_npc_death"),
                        (button, value) -> _lambda$buildJobsTab$15(button, value)));
        dialogSurvivePlayerButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                CommonComponents.GUI_NO, dialogSurvivesPlayerDeath).displayOnlyValue()
                .create(c2, 166, 96, 20, Component.translatable("gui.luna_npc.create_npc.dialog_survive_player_death"),
                        (button, value) -> _lambda$buildJobsTab$16(button, value)));
        // Full width at y 204, like the sub-type strip; this button shows only for DIALOG and the
        // strip only for other job types. The callback replaces the whole dialog record.
        dialogGraphButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.edit_dialog_graph"),
                button -> Minecraft.getInstance().setScreenAndShow(
                        new DialogGraphScreen(this, dialog, updated -> { dialog = updated; rebuildJobSettings(); })))
                .bounds(rightX + 10, 204, 360, 20).build());

        // Sub-types (full-width strip): colored percent rows + add/remove/duplicate/edit.
        subTypeList = new SimpleSelectionList(360, 72, 204);
        subTypeList.setX(rightX + 10);
        addJobsWidget(subTypeList);
        // Four 87 px buttons with 3 px gaps take 4 × 87 + 3 × 3 = 357 px, inside the 360 px strip
        // starting at rightX + 10.
        int buttonWidth = 87;
        int bx = rightX + 10;
        addSubTypeButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.add_sub_type"),
                button -> addSubType()).bounds(bx, 286, buttonWidth, 20).build());
        bx += buttonWidth + 3;
        removeSubTypeButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.remove_sub_type"),
                button -> removeSubType()).bounds(bx, 286, buttonWidth, 20).build());
        bx += buttonWidth + 3;
        duplicateSubTypeButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.duplicate_sub_type"),
                button -> duplicateSubType()).bounds(bx, 286, buttonWidth, 20).build());
        bx += buttonWidth + 3;
        editSubTypeButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.edit_sub_type"),
                button -> editSubType()).bounds(bx, 286, buttonWidth, 20).build());

        // Every button already exists here, so the refreshSubTypeButtons calls made by both of
        // these steps never see a null button.
        rebuildJobSubTypeList();
        updateJobControls();
    }

    /** Adds a JOBS-tab widget to the screen and to the tab's widget list. */
    private <T extends AbstractWidget> T addJobsWidget(T widget) {
        // Registering with the screen makes the widget render and receive input; the tracking list
        // records it as a jobs-tab widget.
        addRenderableWidget(widget);
        jobsTabWidgets.add(widget);
        return widget;
    }

    /** Adds one JOBS-tab sound cell (sound id field + sound picker button) to the given visibility group. */
    private void addJobSoundCell(int controlX, List<AbstractWidget> group, Component label, String currentValue,
                                 Consumer<String> onChanged) {
        // A 74 px field plus the 20 px picker at controlX + 76 span 96 px, the same width as the
        // other controls; the sound id may be up to 200 characters.
        EditBox field = new EditBox(font, controlX, 166, 74, 20, label);
        field.setMaxLength(200);
        field.setValue(currentValue);
        field.setResponder(onChanged);
        field.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.create_npc.job_sound.tooltip")));
        group.add(addJobsWidget(field));
        // The picker starts from the field's current text and gets the same consumer as the field,
        // so a chosen sound updates the stored value and the settings record.
        group.add(addJobsWidget(Button.builder(Component.literal("\u266A"), button -> Minecraft.getInstance()
                .setScreenAndShow(new SoundPickerScreen(this, field.getValue(), onChanged)))
                .bounds(controlX + 96 - 20, 166, 20, 20).build()));
    }

    /** The translatable name of the selected job type. */
    private Component jobTypeLabel() {
        // The translation key is built from the job type's serialized name.
        return Component.translatable("gui.luna_npc.create_npc.job_type." + jobType.getSerializedName());
    }

    /** Shows only the JOBS-tab widgets valid for the active tab and selected job type. */
    private void updateJobControls() {
        // Before buildJobsTab has run, the widgets are still null; this makes the call a no-op
        // then.
        if (jobTypeButton == null) return;
        boolean jobs = activeTab == EditorTab.JOBS;
        boolean interactable = jobType != NpcJobType.NONE;
        // Blocking options apply to every job type except NONE and FARMING, so to TRADING, QUESTS
        // and DIALOG.
        boolean blocksApply = jobs && interactable && jobType != NpcJobType.FARMING;

        jobTypeButton.visible = jobs;
        offerAllQuestsButton.visible = jobs && jobType == NpcJobType.QUESTS;
        blockAnyHitButton.visible = blocksApply;
        blockAttackerButton.visible = blocksApply;
        blockAllSecondsSlider.visible = blocksApply;
        // Visible and active are separate: a duration slider can show while greyed out until its
        // toggle is on.
        blockAllSecondsSlider.active = blockOnAnyHit;
        blockAttackerSecondsSlider.visible = blocksApply;
        blockAttackerSecondsSlider.active = blockAttacker;
        for (AbstractWidget widget : tradeSoundWidgets) widget.visible = jobs && jobType == NpcJobType.TRADING;
        for (AbstractWidget widget : questSoundWidgets) widget.visible = jobs && jobType == NpcJobType.QUESTS;
        // Dialog: name field, death flags and the graph button.
        boolean dialogJob = jobs && jobType == NpcJobType.DIALOG;
        dialogNameField.visible = dialogJob;
        dialogSurviveNpcButton.visible = dialogJob;
        dialogSurvivePlayerButton.visible = dialogJob;
        dialogGraphButton.visible = dialogJob;
        // Sub-type management applies to trades, quests and farming.
        boolean hasSubTypes = jobs && interactable && jobType != NpcJobType.DIALOG;
        subTypeList.visible = hasSubTypes;
        addSubTypeButton.visible = hasSubTypes;
        removeSubTypeButton.visible = hasSubTypes;
        duplicateSubTypeButton.visible = hasSubTypes;
        editSubTypeButton.visible = hasSubTypes;
        refreshSubTypeButtons();
    }

    /** Enables / disables the sub-type buttons by the current count and selection. */
    private void refreshSubTypeButtons() {
        int count = liveSubTypeCount();
        // At most 25 sub-types per category: a count of 24 still allows add and duplicate, 25
        // blocks both.
        boolean roomForMore = count < 25;
        // The bounds check keeps a stale index, for example one left over after the list shrank,
        // from enabling buttons.
        boolean hasSelection = jobSubTypeSelected >= 0 && jobSubTypeSelected < count;
        addSubTypeButton.active = roomForMore && jobType != NpcJobType.NONE;
        removeSubTypeButton.active = hasSelection;
        duplicateSubTypeButton.active = hasSelection && roomForMore;
        editSubTypeButton.active = hasSelection;
    }

    /** The renderer view: how many sub-types the SELECTED category holds. */
    private int liveSubTypeCount() {
        // DIALOG and NONE hold no sub-types, so they count as 0 and every loop over the live list
        // is skipped.
        return switch (jobType) {
            case TRADING -> tradeSubTypes.size();
            case QUESTS -> questSubTypes.size();
            case FARMING -> farmSubTypes.size();
            case DIALOG, NONE -> 0;
        };
    }

    /** The renderer view: the SELECTED category's sub-type percent. */
    private int liveSubTypeWeight(int index) {
        return switch (jobType) {
            // get throws if index is out of range; callers stay below liveSubTypeCount.
            case TRADING -> tradeSubTypes.get(index).weightPercent();
            case QUESTS -> questSubTypes.get(index).weightPercent();
            case FARMING -> farmSubTypes.get(index).weightPercent();
            case DIALOG, NONE -> 0;
        };
    }

    /** The renderer view: the SELECTED category's percent total. */
    private int liveWeightSum() {
        // Weights are independent values, so the total can pass 100: 60 + 50 gives 110.
        int sum = 0;
        for (int index = 0; index < liveSubTypeCount(); index++) {
            sum += liveSubTypeWeight(index);
        }
        return sum;
    }

    /** Rebuilds the sub-type list (percent-sorted, colored rows) from the sub-type lists. */
    private void rebuildJobSubTypeList() {
        // Called on a job type change too, so it must do nothing before the list exists.
        if (subTypeList == null) return;
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        int count = liveSubTypeCount();
        // Holds live-list indices and is sorted by descending weight; weights [20, 50, 30] give
        // the row order [1, 2, 0]. List.sort is stable, so equal weights keep list order.
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < count; index++) order.add(index);
        // Highest weight at the top
        order.sort((a, b) -> Integer.compare(liveSubTypeWeight(b), liveSubTypeWeight(a)));
        for (int index : order) {
            // The entry key is the live-list index, not the row position, so a click parses back
            // the index the edit methods need.
            SimpleSelectionList.Entry entry =
                    new SimpleSelectionList.Entry(String.valueOf(index), subTypeRowLabel(index),
                            value -> { jobSubTypeSelected = Integer.parseInt(value); refreshSubTypeButtons(); });
            entries.add(entry);
            if (index == jobSubTypeSelected) selected = entry;
        }
        // If the old index no longer exists in this category, the selection is cleared instead of
        // left dangling.
        if (selected == null) jobSubTypeSelected = -1;
        subTypeList.fill(entries, selected);
        refreshSubTypeButtons();
    }

    /** One sub-type row: colored percent + a category-specific summary line. */
    private Component subTypeRowLabel(int index) {
        Component summary = switch (jobType) {
            case TRADING -> Component.translatable("gui.luna_npc.create_npc.summary_trades", tradeSubTypes.get(index).trades().size());
            case QUESTS -> Component.translatable("gui.luna_npc.create_npc.summary_quests", questSubTypes.get(index).quests().size());
            case FARMING -> Component.translatable("gui.luna_npc.create_npc.summary_farm",
                    farmSubTypes.get(index).radius(), farmSubTypes.get(index).chestRadius());
            case DIALOG, NONE -> Component.empty();
        };
        // A weight of 40 gives the coloured prefix "40%  " followed by the category summary.
        return Component.literal(liveSubTypeWeight(index) + "%  ")
                .withStyle(style -> style.withColor(0xE0C060))
                .append(summary);
    }

    /** Opens the editor for a new sub-type, defaulting its weight to the percent still unassigned. */
    private void addSubType() {
        // Repeats the button's enable rule, so a call while NONE is selected or the list is full
        // does nothing.
        if (jobType == NpcJobType.NONE || liveSubTypeCount() >= 25) {
            return;
        }
        // The default fills what is still unassigned: weights 30 + 45 give 25, and a total of 110
        // gives -10, clamped to 0.
        int defaultWeight = Math.clamp(100 - liveWeightSum(), 0, 100);
        switch (jobType) {
            // The new sub-type is appended only when the editor's callback runs; its new position,
            // size - 1, becomes the index passed on.
            case TRADING -> Minecraft.getInstance().setScreenAndShow(new EditTradeSubTypeScreen(this,
                    new NpcTradeSubType(defaultWeight, List.of()),
                    subType -> { tradeSubTypes.add(subType); afterSubTypeChange(tradeSubTypes.size() - 1); }));
            case QUESTS -> Minecraft.getInstance().setScreenAndShow(new EditQuestSubTypeScreen(this,
                    new NpcQuestSubType(defaultWeight, List.of()),
                    subType -> { questSubTypes.add(subType); afterSubTypeChange(questSubTypes.size() - 1); }));
            case FARMING -> Minecraft.getInstance().setScreenAndShow(new EditFarmSubTypeScreen(this,
                    new NpcFarmSubType(defaultWeight, 16, 8, 32, 15, List.of()),
                    subType -> { farmSubTypes.add(subType); afterSubTypeChange(farmSubTypes.size() - 1); }));
            case DIALOG, NONE -> {
            }
        }
    }

    /** Opens the selected sub-type in its editor screen. */
    private void editSubType() {
        // The index is captured before the editor opens, and the callback writes back to that
        // position with set.
        int index = jobSubTypeSelected;
        if (index < 0 || index >= liveSubTypeCount()) return;
        switch (jobType) {
            case TRADING -> Minecraft.getInstance().setScreenAndShow(new EditTradeSubTypeScreen(this, tradeSubTypes.get(index),
                    subType -> { tradeSubTypes.set(index, subType); afterSubTypeChange(index); }));
            case QUESTS -> Minecraft.getInstance().setScreenAndShow(new EditQuestSubTypeScreen(this, questSubTypes.get(index),
                    subType -> { questSubTypes.set(index, subType); afterSubTypeChange(index); }));
            case FARMING -> Minecraft.getInstance().setScreenAndShow(new EditFarmSubTypeScreen(this, farmSubTypes.get(index),
                    subType -> { farmSubTypes.set(index, subType); afterSubTypeChange(index); }));
            case DIALOG, NONE -> {
            }
        }
    }

    /** Duplicates the selected sub-type next to itself (up to 25 sub-types). */
    private void duplicateSubType() {
        int index = jobSubTypeSelected;
        if (index < 0 || index >= liveSubTypeCount() || liveSubTypeCount() >= 25) {
            return;
        }
        switch (jobType) {
            // The copy goes right after the original and shifts later entries up by one. The same
            // object sits at both positions until one is replaced through editSubType.
            case TRADING -> tradeSubTypes.add(index + 1, tradeSubTypes.get(index));
            case QUESTS -> questSubTypes.add(index + 1, questSubTypes.get(index));
            case FARMING -> farmSubTypes.add(index + 1, farmSubTypes.get(index));
            case DIALOG, NONE -> {
            }
        }
        // Passes the copy's position, index + 1; with DIALOG or NONE the count guard has already
        // returned, so nothing is inserted.
        afterSubTypeChange(index + 1);
    }

}
