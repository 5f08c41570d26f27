/*
 * Edits one NPC quest on a screen: the constructor copies the given quest into mutable fields, the
 * widgets built in init write changes back into those fields, and onClose turns the fields into a
 * new NpcQuest through build, passes it to onApply and shows the parent screen. Picker screens for
 * mobs, items, registry entries and prerequisite quests open with this screen as parent and report
 * back through Consumer callbacks that change the fields. The refresh methods push field state
 * into the widgets: rebuildObjectives fills the selection list and calls refreshObjectiveDetail,
 * which ends in refreshCompletion, while refreshRewards updates the reward grid and count field.
 * Two populating flags keep the responders of amountField and rewardCountField from reacting to
 * values this code writes itself. Any COLLECT_ITEMS objective forces TURN_IN completion, both on
 * the button and in build.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcObjectiveType;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestCompletion;
import net.syredor.luna_npc.api.NpcQuestObjective;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Quest editor in two columns: the left side builds the objective list, the right side holds the
 * quest settings and item rewards. "Done" hands the built {@link NpcQuest} to the callback and
 * returns to the parent screen.
 */
public class EditQuestScreen extends LunaScreen {

    /**
     * Panel size in pixels; panelX and panelY center it, and every widget and label position is an
     * offset from its top-left corner.
     */
    private static final int PANEL_WIDTH  = 390;
    private static final int PANEL_HEIGHT = 302;
    /**
     * extractPanels draws the list outline with this same height, so the two stay aligned.
     */
    private static final int OBJ_LIST_HEIGHT = 86;
    /**
     * 9 columns by 3 rows gives 27 slots; rewardIds, rewardCounts and rewardSlots all use this
     * size and the same row-major index.
     */
    private static final int REWARD_COLUMNS = 9;
    private static final int REWARD_ROWS    = 3;

    /**
     * Seconds per unit, indexed by timeUnit (0 seconds, 1 minutes, 2 hours); UNIT_KEYS holds the
     * label suffix at the same index, so both arrays must keep the same length and order.
     */
    private static final int[] UNIT_FACTORS = {1, 60, 3600};
    private static final String[] UNIT_KEYS  = {"seconds", "minutes", "hours"};

    private final LunaScreen parent;
    private final Consumer<NpcQuest> onApply;
    /**
     * Passed unchanged to build, and used to leave this quest out of its own prerequisite options.
     */
    private final String questId;
    private final List<NpcQuest> siblingQuests;

    /**
     * Working copy of the quest; widgets write into these fields and build reads only them, so the
     * edits do not depend on any one set of widgets.
     */
    private String name;
    private String questTitle;
    private String questDescription;
    private boolean cancelOnNpcDeath;
    /**
     * The LinkedHashSet keeps prerequisite ids free of duplicates and in insertion order, which
     * build copies into a list.
     */
    private final Set<String> prerequisiteQuestIds = new LinkedHashSet<>();
    private final List<NpcQuestObjective> objectives;
    private NpcQuestCompletion completion;
    private int xpMin;
    private int xpMax;
    /**
     * Per-slot reward item id and count; an empty or blank id marks a free slot.
     */
    private final String[] rewardIds   = new String[REWARD_COLUMNS * REWARD_ROWS];
    private final int[]    rewardCounts = new int[REWARD_COLUMNS * REWARD_ROWS];
    /**
     * timeValue is counted in the unit at UNIT_FACTORS[timeUnit], not in seconds.
     */
    private int timeValue;
    private int timeUnit;

    /**
     * Objective type that the Add button creates next; the type button cycles it.
     */
    private NpcObjectiveType addType = NpcObjectiveType.KILL_MOB;
    /**
     * Index into objectives, or -1 for none; rebuildObjectives resets it to -1 when it matches no
     * list entry.
     */
    private int objectiveSelected = -1;
    /**
     * Selected reward slot, or -1; a slot is only selected by a click when it holds a non-blank
     * id.
     */
    private int rewardSelected    = -1;
    /**
     * Raised while this code writes into rewardCountField or amountField, so their responders skip
     * those writes instead of treating them as user input.
     */
    private boolean populatingReward;
    private boolean populatingAmount;

    private SimpleSelectionList objectiveList;
    private Button objectiveTypeButton;
    private Button removeObjectiveButton;
    private Button targetButton;
    private EditBox amountField;
    private Button weaponButton;
    private Button completionButton;
    private CycleButton<Boolean> cancelDeathButton;
    private Button prerequisitesButton;
    private EditBox timeField;
    private Button unitButton;
    private final ItemSlotButton[] rewardSlots = new ItemSlotButton[REWARD_COLUMNS * REWARD_ROWS];
    private EditBox rewardCountField;

    public EditQuestScreen(LunaScreen parent, NpcQuest quest, List<NpcQuest> siblingQuests, Consumer<NpcQuest> onApply) {
        super(Component.translatable("gui.luna_npc.edit_quest.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.siblingQuests  = siblingQuests;
        this.questId        = quest.questId();
        this.name           = quest.name();
        this.questTitle       = quest.title();
        this.questDescription = quest.description();
        this.cancelOnNpcDeath = quest.cancelOnNpcDeath();
        this.prerequisiteQuestIds.addAll(quest.prerequisiteQuestIds());
        // A new ArrayList, so the add, remove and set calls below never touch the incoming quest's
        // own list.
        this.objectives     = new ArrayList<>(quest.objectives());
        this.completion     = quest.completion();
        this.xpMin          = quest.xpMin();
        this.xpMax          = quest.xpMax();
        // Fills slots from the quest's item rewards in order; slots past the reward list start
        // blank with count 1, and only the first 27 rewards are loaded.
        for (int i = 0; i < rewardIds.length; i++) {
            if (i < quest.itemRewards().size()) {
                rewardIds[i] = quest.itemRewards().get(i).itemId();
                rewardCounts[i] = quest.itemRewards().get(i).count();
            } else {
                rewardIds[i] = "";
                rewardCounts[i] = 1;
            }
        }
        seedTimeUnit(quest.timeLimitSeconds());
    }

    /** Picks the largest unit that divides the stored limit evenly. */
    private void seedTimeUnit(int seconds) {
        // Examples: 7200 gives unit 2 and value 2; 180 gives unit 1 and value 3; 90 gives unit 0
        // and value 90; zero or a negative number stays in seconds.
        if (seconds > 0 && seconds % 3600 == 0) {
            this.timeUnit = 2;
        } else if (seconds > 0 && seconds % 60 == 0) {
            this.timeUnit = 1;
        } else {
            this.timeUnit = 0;
        }
        this.timeValue = seconds / UNIT_FACTORS[this.timeUnit];
    }

    // === Layout ===============================================================================

    private int panelX() { return this.width / 2 - PANEL_WIDTH / 2; }
    private int panelY() { return this.height / 2 - PANEL_HEIGHT / 2; }

    /**
     * Both columns must exist before the closing refresh calls, because rebuildObjectives touches
     * the objective widgets and completionButton, and refreshRewards touches the reward slots and
     * count field.
     */
    @Override
    protected void init() {
        // Left column at 14 px, right labels at 200, right fields at 272, right edge 18 px inside
        // the panel; extractRenderState recomputes the same offsets for its labels.
        int left = this.panelX() + 14;
        int rLabel = this.panelX() + 200;
        int rField = this.panelX() + 272;
        int rFull = this.panelX() + PANEL_WIDTH - 18;
        int top = this.panelY();

        buildRightColumn(rLabel, rField, rFull, top);
        buildLeftColumn(left, top);

        // Done closes through onClose, which builds the quest and hands it to onApply.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, top + PANEL_HEIGHT - 26, 100, 20)
                .build());

        // Makes the new widgets show the current field values, including changes made earlier by
        // picker callbacks.
        rebuildObjectives();
        refreshRewards();
    }

    private void buildLeftColumn(int left, int top) {
        // Created 172 wide at y = top + 30, then moved to the left column; extractPanels outlines
        // the same rectangle.
        this.objectiveList = this.addRenderableWidget(new SimpleSelectionList(172, OBJ_LIST_HEIGHT, top + 30));
        this.objectiveList.setX(left);

        // Uses ordinal + 1 modulo the number of types, so the last type wraps back to the first.
        this.objectiveTypeButton = this.addRenderableWidget(Button.builder(this.objectiveTypeLabel(), button -> {
            NpcObjectiveType[] types = NpcObjectiveType.values();
            this.addType = types[(this.addType.ordinal() + 1) % types.length];
            this.objectiveTypeButton.setMessage(this.objectiveTypeLabel());
        }).bounds(left, top + 120, 104, 18).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.edit_quest.add"), button -> this.addObjective())
                .bounds(left + 108, top + 120, 64, 18)
                .build());

        this.removeObjectiveButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.remove_sub_type"), button -> this.removeObjective())
                .bounds(left, top + 142, 172, 18)
                .build());

        // Starts with an empty label; refreshObjectiveDetail sets the text once an objective is
        // selected.
        this.targetButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.changeTarget())
                .bounds(left, top + 164, 172, 18)
                .build());

        // A maximum of six characters keeps typed amounts well inside int range for parseInt.
        this.amountField = new EditBox(this.font, left + 50, top + 186, 44, 16, Component.empty());
        this.amountField.setMaxLength(6);
        this.amountField.setResponder(this::onAmountTyped);
        this.addRenderableWidget(this.amountField);

        this.weaponButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.changeWeapon())
                .bounds(left + 100, top + 186, 72, 18)
                .build());
    }

    private void buildRightColumn(int rLabel, int rField, int rFull, int top) {
        int fieldW = rFull - rField;

        // The name, title and description fields start from the working copy and write every
        // change back through their responders; their maximum lengths are 48, 64 and 256.
        EditBox nameField = new EditBox(this.font, rField, top + 16, fieldW, 16, Component.empty());
        nameField.setMaxLength(48);
        nameField.setValue(this.name);
        nameField.setResponder(value -> this.name = value);
        this.addRenderableWidget(nameField);

        EditBox titleField = new EditBox(this.font, rField, top + 38, fieldW, 16, Component.empty());
        titleField.setMaxLength(64);
        titleField.setValue(this.questTitle);
        titleField.setResponder(value -> this.questTitle = value);
        this.addRenderableWidget(titleField);

        EditBox descriptionField = new EditBox(this.font, rField, top + 60, fieldW, 16, Component.empty());
        descriptionField.setMaxLength(256);
        descriptionField.setValue(this.questDescription);
        descriptionField.setResponder(value -> this.questDescription = value);
        this.addRenderableWidget(descriptionField);

        this.completionButton = this.addRenderableWidget(Button.builder(this.completionLabel(), button -> {
            // Only toggles between TURN_IN and AUTO; refreshCompletion disables the button while a
            // COLLECT_ITEMS objective exists.
            this.completion = this.completion == NpcQuestCompletion.TURN_IN ? NpcQuestCompletion.AUTO : NpcQuestCompletion.TURN_IN;
            this.completionButton.setMessage(this.completionLabel());
        }).bounds(rField, top + 82, fieldW, 18).build());

        // Shows only YES or NO, with its label drawn by extractRenderState, and stores each change
        // in cancelOnNpcDeath.
        this.cancelDeathButton = this.addRenderableWidget(CycleButton.booleanBuilder(
                        CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.cancelOnNpcDeath)
                .displayOnlyValue()
                .withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.edit_quest.cancel_on_death.tooltip")))
                .create(rField, top + 104, fieldW, 18,
                        Component.translatable("gui.luna_npc.edit_quest.cancel_on_death"),
                        (button, value) -> this.cancelOnNpcDeath = value));

        this.timeField = new EditBox(this.font, rField, top + 126, 40, 16, Component.empty());
        this.timeField.setMaxLength(6);
        this.timeField.setValue(String.valueOf(this.timeValue));
        this.timeField.setResponder(value -> {
            // When digitsOnly returns null nothing changes; otherwise empty text counts as 0,
            // other digits are parsed, and clampTime caps the total.
            String digits = CreateNpcScreen.digitsOnly(this.timeField, value);
            if (digits == null) {
                return;
            }
            this.timeValue = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            this.clampTime();
        });
        this.addRenderableWidget(this.timeField);
        this.unitButton = this.addRenderableWidget(Button.builder(this.unitLabel(), button -> {
            // Changing the unit keeps timeValue and reinterprets it, so the total can jump: 5000
            // minutes is 300000 seconds, but 5000 hours is 18000000, and clampTime cuts the value
            // to 100.
            this.timeUnit = (this.timeUnit + 1) % UNIT_FACTORS.length;
            this.unitButton.setMessage(this.unitLabel());
            this.clampTime();
        }).bounds(rField + 44, top + 126, rFull - (rField + 44), 18).build());

        // XP range from 0 to 1000, starting at the current bounds; each move stores both ends.
        this.addRenderableWidget(new RangeSlider(rLabel, top + 160, rFull - rLabel, 14, Component.empty(),
                0, 1000, this.xpMin, this.xpMax, (min, max) -> {
                    this.xpMin = min;
                    this.xpMax = max;
                }));

        this.prerequisitesButton = this.addRenderableWidget(Button.builder(this.prerequisitesLabel(),
                        button -> this.openPrerequisites())
                .bounds(rLabel, top + 178, rFull - rLabel, 18).build());

        // The grid sits at top + 214, and the count field sits above its right end at top + 198.
        this.buildRewardGrid(rLabel, top + 214);
        this.rewardCountField = new EditBox(this.font, rFull - 34, top + 198, 34, 16, Component.empty());
        // Two digits at most, then clamped to 1..64: empty text gives 1, "0" gives 1, "99" gives
        // 64.
        this.rewardCountField.setMaxLength(2);
        this.rewardCountField.setResponder(value -> {
            // Skips the write refreshRewards makes when it shows a slot's stored count.
            if (this.populatingReward) {
                return;
            }
            String digits = CreateNpcScreen.digitsOnly(this.rewardCountField, value);
            // With no slot selected, the typed count has nowhere to go.
            if (digits == null || this.rewardSelected < 0) {
                return;
            }
            int parsed = digits.isEmpty() ? 1 : Integer.parseInt(digits);
            this.rewardCounts[this.rewardSelected] = Math.clamp(parsed, 1, 64);
            // Refreshes only the slot stacks, not the count field, so the text being typed is not
            // rewritten.
            this.refreshRewardSlots();
        });
        this.addRenderableWidget(this.rewardCountField);
    }

    private void buildRewardGrid(int gridLeft, int gridTop) {
        for (int index = 0; index < this.rewardSlots.length; index++) {
            final int slotIndex = index;
            // Row-major layout with 18 px cells: index 10 is column 1, row 1, drawn at gridLeft +
            // 18, gridTop + 18.
            int x = gridLeft + (index % REWARD_COLUMNS) * 18;
            int y = gridTop + (index / REWARD_COLUMNS) * 18;
            this.rewardSlots[index] = this.addRenderableWidget(new ItemSlotButton(x, y, this.title, event -> {
                // Button 3 is the right mouse button. It clears the item id but leaves
                // rewardCounts as it is; refreshRewardSlots and build ignore the count while the
                // id is blank.
                if (event.button() == 3) {
                    this.rewardIds[slotIndex] = "";
                    if (this.rewardSelected == slotIndex) {
                        this.rewardSelected = -1;
                    }
                    this.refreshRewards();
                } else if (this.rewardIds[slotIndex] != null && !this.rewardIds[slotIndex].isBlank()) {
                    // Clicking a filled slot selects it for count editing; a blank slot opens the
                    // item picker instead.
                    this.rewardSelected = slotIndex;
                    this.refreshRewards();
                } else {
                    // The callback only updates fields and the selection; refreshing the widgets
                    // is left to the refresh calls that end init. An empty id leaves the slot as
                    // it was.
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
                        if (!itemId.isEmpty()) {
                            this.rewardIds[slotIndex] = itemId;
                            // Keeps any count left in the slot, but never below 1.
                            this.rewardCounts[slotIndex] = Math.max(1, this.rewardCounts[slotIndex]);
                            this.rewardSelected = slotIndex;
                        }
                    }));
                }
            }));
        }
    }

    // === Objective mutation ===================================================================

    private void addObjective() {
        // Shared by every target-based type; a null or empty id means nothing was picked, and no
        // objective is added.
        Consumer<String> onPicked = targetId -> {
            if (targetId == null || targetId.isEmpty()) {
                return;
            }
            // New objectives start with amount 1 and no required weapon.
            this.placeObjective(new NpcQuestObjective(this.addType, targetId, 1, ""));
        };
        switch (this.addType) {
            case KILL_MOB -> Minecraft.getInstance().setScreenAndShow(new MobPickerScreen(this, onPicked));
            case COLLECT_ITEMS -> Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, onPicked));
            // Player kills have no target, so the objective is placed at once, without a picker.
            case KILL_PLAYERS -> this.placeObjective(new NpcQuestObjective(this.addType, "", 1, ""));
            case ENTER_BIOME -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.biomes(this, onPicked));
            case ENTER_STRUCTURE -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.structures(this, onPicked));
            case ENTER_DIMENSION -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.dimensions(this, onPicked));
        }
    }

    /** Commits a fully-built objective, selects it, and locks turn-in completion when needed. */
    private void placeObjective(NpcQuestObjective objective) {
        this.objectives.add(objective);
        this.objectiveSelected = this.objectives.size() - 1;
        if (objective.type() == NpcObjectiveType.COLLECT_ITEMS) {
            this.completion = NpcQuestCompletion.TURN_IN;
        }
        // The rebuild finds the new last entry as the selection and refreshes the detail and
        // completion widgets.
        this.rebuildObjectives();
    }

    private void removeObjective() {
        if (this.objectiveSelected < 0) {
            return;
        }
        this.objectives.remove(this.objectiveSelected);
        // Cleared because the indices after the removed entry shift down by one.
        this.objectiveSelected = -1;
        this.rebuildObjectives();
    }

    private void changeTarget() {
        if (this.objectiveSelected < 0) {
            return;
        }
        NpcQuestObjective objective = this.objectives.get(this.objectiveSelected);
        Consumer<String> onPicked = targetId -> {
            if (targetId == null || targetId.isEmpty()) {
                return;
            }
            // The objective captured when the picker opened supplies type, amount and weapon; only
            // the target changes, and the result replaces whichever index is selected when the
            // callback runs.
            this.replaceSelected(new NpcQuestObjective(objective.type(), targetId, objective.amount(), objective.requiredWeaponId()));
        };
        switch (objective.type()) {
            case KILL_MOB -> Minecraft.getInstance().setScreenAndShow(new MobPickerScreen(this, onPicked));
            case COLLECT_ITEMS -> Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, onPicked));
            case ENTER_BIOME -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.biomes(this, onPicked));
            case ENTER_STRUCTURE -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.structures(this, onPicked));
            case ENTER_DIMENSION -> Minecraft.getInstance().setScreenAndShow(RegistryPickerScreen.dimensions(this, onPicked));
            case KILL_PLAYERS -> { /* no target */ }
        }
    }

    private void changeWeapon() {
        if (this.objectiveSelected < 0) {
            return;
        }
        NpcQuestObjective objective = this.objectives.get(this.objectiveSelected);
        // A null weapon id is stored as "", the same value an objective without a required weapon
        // holds.
        Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null,
                weaponId -> this.replaceSelected(new NpcQuestObjective(objective.type(), objective.targetId(),
                        objective.amount(), weaponId == null ? "" : weaponId))));
    }

    private void openPrerequisites() {
        List<MultiSelectPickerScreen.Option> options = new ArrayList<>();
        for (NpcQuest quest : this.siblingQuests) {
            // Keeps a quest from becoming its own prerequisite.
            if (quest.questId().equals(this.questId)) {
                continue;
            }
            Component label = quest.name().isBlank()
                    ? Component.translatable("gui.luna_npc.edit_quest.unnamed")
                    : Component.literal(quest.name());
            // Each option holds the quest id, a label (the name, or a translated placeholder for a
            // blank name) and a search text made of the id plus the label.
            options.add(new MultiSelectPickerScreen.Option(quest.questId(), label, quest.questId() + " " + label.getString()));
        }
        Minecraft.getInstance().setScreenAndShow(new MultiSelectPickerScreen(this,
                Component.translatable("gui.luna_npc.quest_prereq.title"),
                Component.translatable("gui.luna_npc.quest_prereq.search"),
                options, this.prerequisiteQuestIds, chosen -> {
                    // The picker's result replaces the whole set, and the button label shows the
                    // new count.
                    this.prerequisiteQuestIds.clear();
                    this.prerequisiteQuestIds.addAll(chosen);
                    this.prerequisitesButton.setMessage(this.prerequisitesLabel());
                }));
    }

    private void onAmountTyped(String value) {
        // Skips the writes refreshObjectiveDetail makes when it shows an objective.
        if (this.populatingAmount) {
            return;
        }
        String digits = CreateNpcScreen.digitsOnly(this.amountField, value);
        if (digits == null || this.objectiveSelected < 0) {
            return;
        }
        NpcQuestObjective objective = this.objectives.get(this.objectiveSelected);
        // Enter objectives keep their stored amount; refreshObjectiveDetail also makes the field
        // inactive for them.
        if (objective.type().isEnterObjective()) {
            return;
        }
        // Empty text and 0 both become 1, so an objective never asks for fewer than one.
        int amount = digits.isEmpty() ? 1 : Math.max(1, Integer.parseInt(digits));
        this.objectives.set(this.objectiveSelected, new NpcQuestObjective(
                objective.type(), objective.targetId(), amount, objective.requiredWeaponId()));
        // Keeping the flag up across the rebuild stops refreshObjectiveDetail from writing the
        // amount back into the field being typed in.
        this.populatingAmount = true;
        this.rebuildObjectives();
        this.populatingAmount = false;
    }

    private void replaceSelected(NpcQuestObjective objective) {
        // Needs objectiveSelected >= 0; each caller checks that before opening the picker whose
        // callback ends here.
        this.objectives.set(this.objectiveSelected, objective);
        this.rebuildObjectives();
    }

    // === Display & validation =================================================================

    private void rebuildObjectives() {
        // Each entry's value is its index as a string, which the click handler parses back into
        // objectiveSelected.
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < this.objectives.size(); i++) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    objectiveSummary(this.objectives.get(i)), value -> {
                        this.objectiveSelected = Integer.parseInt(value);
                        this.refreshObjectiveDetail();
                    });
            entries.add(entry);
            if (i == this.objectiveSelected) {
                selected = entry;
            }
        }
        // If objectiveSelected matched no entry (-1, or past the end), the selection is cleared so
        // later get calls stay in range.
        if (selected == null) {
            this.objectiveSelected = -1;
        }
        this.objectiveList.fill(entries, selected);
        this.refreshObjectiveDetail();
    }

    private void refreshObjectiveDetail() {
        boolean hasSelection = this.objectiveSelected >= 0;
        // type stays null without a selection; the && before type.isEnterObjective() keeps that
        // call off null.
        NpcObjectiveType type = hasSelection ? this.objectives.get(this.objectiveSelected).type() : null;
        boolean kill = type == NpcObjectiveType.KILL_MOB;
        // Every type except KILL_PLAYERS has a target to show.
        boolean hasTarget = hasSelection && type != NpcObjectiveType.KILL_PLAYERS;
        this.removeObjectiveButton.active = hasSelection;
        this.targetButton.visible = hasTarget;
        this.amountField.visible = hasSelection;
        this.amountField.active = hasSelection && !type.isEnterObjective();
        // Only KILL_MOB objectives offer a required weapon.
        this.weaponButton.visible = kill;
        if (hasSelection) {
            NpcQuestObjective objective = this.objectives.get(this.objectiveSelected);
            if (hasTarget) {
                this.targetButton.setMessage(Component.translatable("gui.luna_npc.edit_quest.target").copy()
                        .append(": ").append(targetName(objective)));
            }
            // During onAmountTyped's rebuild the field already holds the user's text and is left
            // alone; otherwise the stored amount is written with the flag up, so onAmountTyped
            // ignores it.
            if (!this.populatingAmount) {
                this.populatingAmount = true;
                this.amountField.setValue(String.valueOf(objective.amount()));
                this.populatingAmount = false;
            }
            this.weaponButton.setMessage(Component.translatable("gui.luna_npc.edit_quest.required_weapon"));
            // The tooltip names the required weapon's item, or shows a hint when none is set.
            this.weaponButton.setTooltip(Tooltip.create(objective.requiredWeaponId().isEmpty()
                    ? Component.translatable("gui.luna_npc.edit_quest.required_weapon.tooltip")
                    : NpcEquipment.resolve(objective.requiredWeaponId()).getHoverName()));
        }
        // Runs on every detail refresh, so the completion lock follows the current objective list,
        // including after a removal.
        this.refreshCompletion();
    }

    private void refreshRewards() {
        this.refreshRewardSlots();
        // The count field is shown and editable only while the selected slot holds an item.
        boolean editable = this.rewardSelected >= 0 && this.rewardIds[this.rewardSelected] != null
                && !this.rewardIds[this.rewardSelected].isBlank();
        this.rewardCountField.visible = editable;
        this.rewardCountField.active  = editable;
        if (editable) {
            this.populatingReward = true;
            this.rewardCountField.setValue(String.valueOf(this.rewardCounts[this.rewardSelected]));
            this.populatingReward = false;
        }
    }

    private void refreshRewardSlots() {
        for (int i = 0; i < this.rewardSlots.length; i++) {
            // A slot shows an item only when resolving its id gives a non-empty stack, and it
            // shows a count of at least 1.
            ItemStack stack = NpcEquipment.resolve(this.rewardIds[i]);
            if (!stack.isEmpty()) {
                stack.setCount(Math.max(1, this.rewardCounts[i]));
                this.rewardSlots[i].setStack(stack);
                this.rewardSlots[i].setTooltip(Tooltip.create(stack.getHoverName()));
            } else {
                this.rewardSlots[i].setStack(ItemStack.EMPTY);
                this.rewardSlots[i].setTooltip(null);
            }
            this.rewardSlots[i].setSelected(i == this.rewardSelected);
        }
    }

    private void refreshCompletion() {
        // A COLLECT_ITEMS objective locks completion to TURN_IN and disables the button with a
        // tooltip; once none remain, the button works again but stays on TURN_IN until toggled.
        boolean lockedTurnIn = this.hasCollectObjective();
        if (lockedTurnIn) {
            this.completion = NpcQuestCompletion.TURN_IN;
        }
        this.completionButton.active = !lockedTurnIn;
        this.completionButton.setMessage(this.completionLabel());
        this.completionButton.setTooltip(lockedTurnIn
                ? Tooltip.create(Component.translatable("gui.luna_npc.edit_quest.completion.auto.disabled_tooltip"))
                : null);
    }

    private boolean hasCollectObjective() {
        for (NpcQuestObjective objective : this.objectives) {
            if (objective.type() == NpcObjectiveType.COLLECT_ITEMS) {
                return true;
            }
        }
        return false;
    }

    private void clampTime() {
        // Multiplied as a long so a large value times 3600 cannot overflow int. The cap of 360000
        // seconds equals 6000 minutes or 100 hours, so 200 hours becomes 100.
        long seconds = (long) this.timeValue * UNIT_FACTORS[this.timeUnit];
        if (seconds > 360000L) {
            this.timeValue = 360000 / UNIT_FACTORS[this.timeUnit];
            this.timeField.setValue(String.valueOf(this.timeValue));
        }
    }

    // === Labels & summaries ===================================================================

    private Component completionLabel() {
        // The key suffix comes from the mode's serialized name, one translation per mode.
        return Component.translatable("gui.luna_npc.edit_quest.completion." + this.completion.getSerializedName());
    }

    private Component unitLabel() {
        return Component.translatable("gui.luna_npc.edit_quest.time_limit." + UNIT_KEYS[this.timeUnit]);
    }

    private Component objectiveTypeLabel() {
        return Component.translatable("gui.luna_npc.edit_quest.objective_type." + this.addType.getSerializedName());
    }

    private Component prerequisitesLabel() {
        return Component.translatable("gui.luna_npc.edit_quest.prerequisites", this.prerequisiteQuestIds.size());
    }

    /**
     * Enter objectives share one key that shows only the target, since their amount cannot be
     * edited here.
     */
    private static Component objectiveSummary(NpcQuestObjective objective) {
        return switch (objective.type()) {
            case KILL_MOB -> Component.translatable("gui.luna_npc.edit_quest.summary_kill", objective.amount(), targetName(objective));
            case COLLECT_ITEMS -> Component.translatable("gui.luna_npc.edit_quest.summary_collect", objective.amount(), targetName(objective));
            case KILL_PLAYERS -> Component.translatable("gui.luna_npc.edit_quest.summary_kill_players", objective.amount());
            case ENTER_BIOME, ENTER_STRUCTURE, ENTER_DIMENSION ->
                    Component.translatable("gui.luna_npc.quest_offer.objective_enter", targetName(objective));
        };
    }

    private static Component targetName(NpcQuestObjective objective) {
        return switch (objective.type()) {
            case KILL_MOB -> {
                // Falls back to the raw target id when it does not parse or names no registered
                // entity type.
                Identifier id = Identifier.tryParse(objective.targetId());
                yield id == null ? Component.literal(objective.targetId())
                        : (Component) BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                        .map(type -> Component.translatable(type.getDescriptionId()))
                        .orElse(Component.literal(objective.targetId()));
            }
            case COLLECT_ITEMS -> NpcEquipment.resolve(objective.targetId()).getHoverName();
            case KILL_PLAYERS -> Component.translatable("gui.luna_npc.edit_quest.any_player");
            case ENTER_BIOME -> {
                Identifier id = Identifier.tryParse(objective.targetId());
                // Biome names use the translation key "biome." + namespace + "." + path, built
                // from the parsed id.
                yield id == null ? Component.literal(objective.targetId())
                        : Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
            }
            case ENTER_STRUCTURE, ENTER_DIMENSION -> {
                Identifier id = Identifier.tryParse(objective.targetId());
                // Shows the prettified path, or the whole raw id when it does not parse.
                yield Component.literal(CreateNpcScreen.prettify(id == null ? objective.targetId() : id.getPath()));
            }
        };
    }

    // === Build & close ========================================================================

    private NpcQuest build() {
        // Rewards are gathered in slot order and blank slots are skipped, so gaps close: items in
        // slots 0 and 5 become a two-entry list, which loads into slots 0 and 1 next time.
        List<NpcTradeStack> rewards = new ArrayList<>();
        for (int i = 0; i < this.rewardIds.length; i++) {
            if (this.rewardIds[i] != null && !this.rewardIds[i].isBlank()) {
                rewards.add(new NpcTradeStack(this.rewardIds[i], Math.max(1, this.rewardCounts[i])));
            }
        }
        // The same cap as clampTime, applied again with long arithmetic.
        int timeLimit = (int) Math.min((long) this.timeValue * UNIT_FACTORS[this.timeUnit], 360000L);
        // Same rule as refreshCompletion: any COLLECT_ITEMS objective forces TURN_IN.
        NpcQuestCompletion mode = this.hasCollectObjective() ? NpcQuestCompletion.TURN_IN : this.completion;
        // xpMin is capped at xpMax, so 50 and 20 are saved as 20 and 20; the prerequisite set goes
        // out as a new list in insertion order.
        return new NpcQuest(this.questId, this.name, this.questTitle, this.questDescription,
                this.objectives, mode, timeLimit, Math.min(this.xpMin, this.xpMax), this.xpMax, rewards,
                this.cancelOnNpcDeath, new ArrayList<>(this.prerequisiteQuestIds));
    }

    @Override
    public void onClose() {
        // The quest is handed over before the parent is shown again.
        this.onApply.accept(this.build());
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // Outlines the same rectangle that buildLeftColumn gives the objective list.
        graphics.outline(this.panelX() + 14, this.panelY() + 30, 172, OBJ_LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // These offsets must match the ones in init, or the labels drift away from their widgets.
        int left = this.panelX() + 14;
        int rLabel = this.panelX() + 200;
        int rFull = this.panelX() + PANEL_WIDTH - 18;
        int top = this.panelY();

        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_quest.objectives"), left, top + 18, 0xFFE0C060);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.name"), rLabel, top + 14, 68);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.display_title"), rLabel, top + 36, 68);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.description"), rLabel, top + 58, 68);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.completion"), rLabel, top + 80, 68);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.cancel_on_death"), rLabel, top + 102, 68);
        columnLabel(graphics, Component.translatable("gui.luna_npc.edit_quest.time_limit"), rLabel, top + 124, 68);
        Component xpLabel = Component.translatable("gui.luna_npc.edit_quest.xp_reward").copy()
                .append(": " + this.xpMin + " - " + this.xpMax);
        graphics.text(this.font, xpLabel, rLabel, top + 150, 0xFFC8C8D0);
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_quest.rewards"), rLabel, top + 202, 0xFFE0C060);
        if (this.rewardCountField.visible) {
            Component count = Component.translatable("gui.luna_npc.edit_quest.reward_count");
            // Right-aligned, so the label ends 4 px left of the count field at rFull - 34.
            graphics.text(this.font, count, rFull - 34 - 4 - this.font.width(count), top + 202, 0xFFC8C8D0);
        }
        if (this.amountField.visible) {
            graphics.text(this.font, Component.translatable("gui.luna_npc.edit_quest.objective_amount"), left, top + 190, 0xFFC8C8D0);
        }
        // KILL_PLAYERS hides the target button, and this text takes its place at top + 168.
        if (this.objectiveSelected >= 0
                && this.objectives.get(this.objectiveSelected).type() == NpcObjectiveType.KILL_PLAYERS) {
            graphics.text(this.font, Component.translatable("gui.luna_npc.edit_quest.any_player"), left, top + 168, 0xFFC8C8D0);
        }
    }
}
