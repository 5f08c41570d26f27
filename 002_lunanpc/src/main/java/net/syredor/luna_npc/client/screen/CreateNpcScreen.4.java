/*
 * Builds the NPC creation editor: a paged tab bar above a right-hand panel whose widgets write
 * their values straight into this screen's fields, so the fields hold the pending NPC while
 * widgets come and go. The tab bar is driven by visibleTabCount, which ensureActiveTabVisible and
 * layoutTabBar both use to keep a sliding window of tabs in view. The General and Movement
 * builders create widgets at columns offset from the right panel and wire responders that update
 * fields and refresh dependent controls. Picker screens opened from here get this screen as parent
 * and hand results back through callbacks that replace or edit the fields.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.client.widget.ColorSwatchButton;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CreateNpcScreen extends LunaScreen {
    private static final Component LABEL_PERSISTENT = Component.translatable("gui.luna_npc.create_npc.persistent");
    private static final Component PERSISTENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.persistent.tooltip");
    private static final Component HEIGHT_FIXED_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.height_fixed.tooltip");
    private static final Component TOLERANCE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.tolerance.tooltip");
    private static final Component LABEL_LEAVE_DEPTH_COMBAT = Component.translatable("gui.luna_npc.create_npc.leave_depth_combat");
    private static final Component LEAVE_DEPTH_COMBAT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_depth_combat.tooltip");
    private static final Component WATER_DEPTH_TOLERANCE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.water_depth_tolerance.tooltip");

    private static final Component LABEL_CLEAR_ALL = Component.translatable("gui.luna_npc.create_npc.clear_all");
    private static final Component LABEL_NAME = Component.translatable("gui.luna_npc.create_npc.name");
    private static final Component LABEL_SHOW_TAG = Component.translatable("gui.luna_npc.create_npc.show_tag");
    private static final Component LABEL_HEALTH = Component.translatable("gui.luna_npc.create_npc.health");
    private static final Component LABEL_CHANGE_MODEL = Component.translatable("gui.luna_npc.create_npc.change_model");
    private static final Component LABEL_CATEGORY = Component.translatable("gui.luna_npc.create_npc.category");
    private static final Component CATEGORY_HINT = Component.translatable("gui.luna_npc.create_npc.category_hint");
    private static final Component LABEL_AVOIDED_BLOCKS = Component.translatable("gui.luna_npc.create_npc.avoided_blocks");

    private static final Component LABEL_HOVER = Component.translatable("gui.luna_npc.create_npc.hover");

    private static final Component LABEL_BOSS_BAR = Component.translatable("gui.luna_npc.create_npc.bossbar");
    private static final Component LABEL_BOSS_BAR_COLOR = Component.translatable("gui.luna_npc.create_npc.bossbar_color");
    private static final Component LABEL_BOSS_BAR_NAME = Component.translatable("gui.luna_npc.create_npc.bossbar_name");
    private static final Component BOSS_BAR_NAME_HINT = Component.translatable("gui.luna_npc.create_npc.bossbar_name_hint");
    /**
     * One swatch button is built per entry, and entry i is paired with
     * NpcValidation.BOSS_BAR_COLORS at the same index, so both lists must stay in the same order
     * and that list must be at least this long.
     */
    private static final int[] BOSS_BAR_SWATCHES = {
            -1216860, -12674049, -1885381, -12852388, -1845957, -6013981, -986896
    };

    private static final List<ChatFormatting> TAG_COLORS = NpcValidation.TAG_COLORS;

    private enum EditorTab {
        GENERAL, TRAITS, MOVEMENT, NAVIGATION, COMBAT, FACTION, SOUNDS, INVENTORY, SPAWN, JOBS
    }

    private EditorTab activeTab = EditorTab.GENERAL;
    /**
     * The name starts as a generated placeholder and is pushed into the name field each time the
     * General tab is built.
     */
    private String npcName = NpcValidation.generatePlaceholderName();
    private boolean nameTagShown = true;
    /**
     * Health is kept as the raw field text, not a number, so partial or invalid input survives a
     * rebuild of the General tab.
     */
    private String healthText = String.valueOf(20);
    private NpcModelSettings modelSettings = NpcModelSettings.defaults();
    private String tagColorId = "white";
    private String categoryText = "";
    private float walkSpeed = 4.3F;
    private boolean runSpeedEnabled;
    private float runSpeed = 4.3F;
    private float jumpHeight = 1.25F;
    private String movementType = "ground";
    private final List<String> avoidedBlocks = new ArrayList<>();
    private boolean hoverEnabled;
    private int hoverIntervalMs = 2000;
    private float hoverAmount = 0.5F;
    private int flightHeight = 5;
    private int waterDepth = 5;
    private float knockback = 1.0F;
    /**
     * Seeded from "ground", matching movementType's default; the movement-type button re-derives
     * it whenever the type changes.
     */
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    private boolean flightHeightFixed;
    private int flightHeightRange = 3;
    private boolean waterDepthFixed;
    private int waterDepthRange = 3;
    private boolean bossBarEnabled;
    private String bossBarName = "";

    /**
     * One button per tab, indexed by EditorTab ordinal, so layout code can map tab index to button
     * directly.
     */
    private final Button[] tabButtons = new Button[EditorTab.values().length];
    private Button tabLeftArrow;
    private Button tabRightArrow;
    /**
     * Index of the leftmost tab shown when not all tabs fit; layoutTabBar clamps it to
     * 0..total-count.
     */
    private int firstVisibleTab;

    private EditBox nameField;
    private EditBox healthField;
    private CycleButton<Boolean> showTagButton;
    private Button tagColorButton;
    private EditBox categoryField;
    private Checkbox placedPersistentBox;
    private LabeledSlider walkSpeedSlider;
    private Button runLinkButton;
    private CycleButton<Boolean> bossBarButton;
    private final ColorSwatchButton[] bossBarSwatches = new ColorSwatchButton[CreateNpcScreen.BOSS_BAR_SWATCHES.length];
    private EditBox bossBarNameField;
    private Button changeModelButton;
    /**
     * Defaults to checked; each toggle of the persistent checkbox also calls rebuildSpawnSettings.
     */
    private boolean placedPersistent = true;

    private void pageTabs(int direction) {
        // Exterior arrows page whole tabs at a time (no mid-tab scroll).
        firstVisibleTab += direction;
        layoutTabBar();
    }

    /** How many 64px tabs (with 2px gaps) fit between the two arrows. */
    private int visibleTabCount() {
        int areaLeft = leftPanelX();
        int areaRight = rightPanelX() + 380;
        int areaWidth = areaRight - areaLeft;
        int total = EditorTab.values().length;
        // With 10 tabs the full block is 10*64 + 9*2 = 658px; if the area is at least that wide,
        // all tabs fit and no arrows are needed.
        if (total * 64 + (total - 1) * 2 <= areaWidth) return total;
        areaWidth -= 12 * 2 + 4; // exterior arrows plus their gaps
        // The +2 accounts for the last tab having no trailing gap. For an area 500px wide: 500 -
        // 28 = 472, then (472 + 2) / 66 = 7 tabs, always kept between 1 and the tab count.
        return Math.clamp((areaWidth + 2) / 66, 1, total);
    }

    /** Slides the window so the active tab is visible. */
    private void ensureActiveTabVisible() {
        int count = visibleTabCount();
        int activeIndex = activeTab.ordinal();
        // Scrolling moves only as far as needed. With 7 visible, first 0 and the active tab at
        // index 9, first becomes 9 - 7 + 1 = 3, showing tabs 3 to 9.
        if (activeIndex < firstVisibleTab) firstVisibleTab = activeIndex;
        else if (activeIndex >= firstVisibleTab + count) firstVisibleTab = activeIndex - count + 1;
    }

    /** Positions tab buttons and arrows from the current panel width. */
    private void layoutTabBar() {
        int leftX = leftPanelX();
        int areaLeft = leftX;
        int areaRight = rightPanelX() + 380;
        int areaWidth = areaRight - areaLeft;
        int total = EditorTab.values().length;
        int count = visibleTabCount();
        boolean allFit = count >= total;
        // When all tabs fit, total - count is 0, so this resets the window to the start; it also
        // bounds whatever pageTabs produced.
        firstVisibleTab = Math.clamp(firstVisibleTab, 0, total - count);
        tabLeftArrow.visible = !allFit;
        tabRightArrow.visible = !allFit;
        if (allFit) {
            // Tabs centred as a block, no arrows.
            int blockWidth = total * 64 + (total - 1) * 2;
            // Example: a 700px area centres the 658px block at areaLeft + 21.
            int centeredLeft = areaLeft + (areaWidth - blockWidth) / 2;
            for (int index = 0; index < total; index++) {
                tabButtons[index].setX(centeredLeft + index * 66);
                tabButtons[index].visible = true;
            }
            return;
        }
        // Exterior arrows hug the panel edges; tabs pack between them.
        tabLeftArrow.setX(leftX);
        tabRightArrow.setX(areaRight - 12);
        // Each arrow is greyed out when there is nothing further to page in its direction, so
        // pageTabs is only reachable while a step stays in range.
        tabLeftArrow.active = firstVisibleTab > 0;
        tabRightArrow.active = firstVisibleTab + count < total;
        int innerLeft = areaLeft + 12 + 2;
        for (int index = 0; index < total; index++) {
            // A tab's slot is its position within the visible window; tabs outside it are hidden
            // and keep their last x.
            int slot = index - firstVisibleTab;
            boolean visible = slot >= 0 && slot < count;
            tabButtons[index].visible = visible;
            if (visible) tabButtons[index].setX(innerLeft + slot * 66);
        }
    }

    // --- General tab (2 columns on the right panel) ---

    private void buildGeneralTab(int leftX, int rightX) {
        // Both columns are fixed offsets from the right panel; each row uses colRowY with the row
        // index.
        int col1 = rightX + 10 + 76;      // 86
        int col2 = rightX + 10 + 76 + 184; // 270

        // Row 0: Name | Health
        nameField = addRenderableWidget(new EditBox(font, col1, colRowY(0), 96, 20, LABEL_NAME));
        // Names are capped at 16 characters at input time.
        nameField.setMaxLength(16);
        nameField.setValue(npcName);
        nameField.setResponder(this::onNameChanged);

        healthField = addRenderableWidget(new EditBox(font, col2, colRowY(0), 96, 20, LABEL_HEALTH));
        healthField.setMaxLength(6);
        healthField.setValue(healthText);
        healthField.setResponder(this::onHealthChanged);

        // Row 1: Show Tag | Tag Color
        showTagButton = addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, nameTagShown)
                .displayOnlyValue()
                .create(col1, colRowY(1), 96, 20, LABEL_SHOW_TAG, this::onShowTagChanged));

        tagColorButton = addRenderableWidget(Button.builder(tagColorLabel(), b -> {
            // Steps to the next colour in TAG_COLORS and wraps from the last back to the first,
            // then relabels the button.
            tagColorId = colorName(TAG_COLORS.get((tagColorIndex() + 1) % TAG_COLORS.size()));
            tagColorButton.setMessage(tagColorLabel());
        }).bounds(col2, colRowY(1), 96, 20).build());

        // Row 2: Category | Boss Bar toggle
        categoryField = addRenderableWidget(new EditBox(font, col1, colRowY(2), 96, 20, LABEL_CATEGORY));
        categoryField.setMaxLength(30);
        categoryField.setHint(CATEGORY_HINT);
        categoryField.setValue(categoryText);
        categoryField.setResponder(v -> {
            // Lower-cases and strips everything outside a-z0-9, so "Big Boss!" becomes "bigboss".
            String clean = v.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
            // Text that needed cleaning is written back and this pass stops; only text that
            // already matches is stored and triggers the create-button update.
            if (!clean.equals(v)) { categoryField.setValue(clean); return; }
            categoryText = clean;
            updateCreateButtonState();
        });

        bossBarButton = addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, bossBarEnabled)
                .displayOnlyValue()
                .create(col2, colRowY(2), 96, 20, LABEL_BOSS_BAR, this::onBossBarToggled));

        // Row 3: Boss bar color swatches
        for (int index = 0; index < BOSS_BAR_SWATCHES.length; index++) {
            String id = NpcValidation.BOSS_BAR_COLORS.get(index);
            // Swatches sit 20px apart in one row, starting at column 1.
            ColorSwatchButton swatch = new ColorSwatchButton(col1 + index * 20, colRowY(3) + 2,
                    BOSS_BAR_SWATCHES[index], LABEL_BOSS_BAR_COLOR, () -> onBossBarSwatchClicked(id));
            bossBarSwatches[index] = swatch;
            addRenderableWidget(swatch);
        }

        // Row 4: Boss bar name text
        bossBarNameField = addRenderableWidget(new EditBox(font, col1, colRowY(4), 96, 20, LABEL_BOSS_BAR_NAME));
        bossBarNameField.setMaxLength(32);
        bossBarNameField.setHint(BOSS_BAR_NAME_HINT);
        bossBarNameField.setValue(bossBarName);
        // The boss bar name is stored as typed, with no cleaning or validation here.
        bossBarNameField.setResponder(v -> bossBarName = v);

        // Runs only after every boss-bar widget above exists, so the toggle, swatches and name
        // field can all be updated together.
        updateBossBarControls();

        // Row 5: Persistent checkbox
        placedPersistentBox = addRenderableWidget(Checkbox.builder(LABEL_PERSISTENT, font)
                .pos(rightX + 10, colRowY(5) + 1)
                .selected(placedPersistent)
                .onValueChange((cb, val) -> { placedPersistent = val; rebuildSpawnSettings(); })
                .tooltip(Tooltip.create(PERSISTENT_TOOLTIP))
                .build());

        // Change Model button (navigates to model picker)
        changeModelButton = addRenderableWidget(Button.builder(LABEL_CHANGE_MODEL, b ->
                        Minecraft.getInstance().setScreenAndShow(new ModelPickerScreen(this, modelSettings, updated -> modelSettings = updated)))
                .bounds(leftX + 8, 284, 134, 20)
                .build());
    }

    // --- Movement tab (2 columns × 7 rows on the right panel) ---

    private void buildMovementTab(int rightX) {
        int col1 = rightX + 10 + 76;
        int col2 = rightX + 10 + 76 + 184;

        // The list is emptied before the tab's widgets are added again, so a rebuild does not keep
        // stale entries.
        movementTabWidgets.clear();

        // Row 0: Move Type
        movementTypeButton = addRenderableWidget(Button.builder(movementTypeLabel(), b -> {
            // An unknown movementType gives indexOf -1, and (-1 + 1) % size lands on the first
            // type, so the cycle recovers from any value.
            int next = (NpcValidation.MOVEMENT_TYPES.indexOf(movementType) + 1) % NpcValidation.MOVEMENT_TYPES.size();
            movementType = NpcValidation.MOVEMENT_TYPES.get(next);
            movementTypeButton.setMessage(movementTypeLabel());
            // Changing type overwrites any chosen wander behaviour with the recommended one for
            // the new type before the dependent controls are refreshed.
            wanderBehavior = NpcWanderSettings.recommendedBehavior(movementType);
            updateWanderControls();
            refreshInventoryWidgets();
            updateMovementTypeControls();
        }).bounds(col1, colRowY(0), 96, 20).build());
        movementTabWidgets.add(movementTypeButton);

        // Row 1: Walk Speed | [link][Run Speed]
        walkSpeedSlider = new LabeledSlider(col1, colRowY(1), 96, 20, Component.empty(), SPEED_CURVE,
                walkSpeed, CreateNpcScreen::formatSpeed, v -> { walkSpeed = v; if (!runSpeedEnabled) runSpeedSlider.setValue(v); });
        movementTabWidgets.add(addRenderableWidget(walkSpeedSlider));

        runLinkButton = Button.builder(runLinkLabel(), b -> {
            runSpeedEnabled = !runSpeedEnabled;
            // Turning the separate run speed off snaps the run slider back to the current walk
            // speed.
            if (!runSpeedEnabled) runSpeedSlider.setValue(walkSpeed);
            updateRunSpeedControls();
        }).bounds(col2, colRowY(1), 20, 20).build();
        movementTabWidgets.add(addRenderableWidget(runLinkButton));

        // The run slider starts from the stored run speed only when enabled; otherwise it shows
        // the walk speed.
        runSpeedSlider = new LabeledSlider(col2 + 24, colRowY(1), 72, 20, Component.empty(), SPEED_CURVE,
                runSpeedEnabled ? runSpeed : walkSpeed, CreateNpcScreen::formatSpeed, v -> runSpeed = v);
        movementTabWidgets.add(addRenderableWidget(runSpeedSlider));

        // Row 2: Knockback | Jump Height
        knockbackSlider = new LabeledSlider(col1, colRowY(2), 96, 20, Component.empty(), -2F, 10F, knockback,
                v -> String.format(Locale.ROOT, "%.1f", v), v -> knockback = Math.round(v.floatValue() * 10.0) / 10f);
        movementTabWidgets.add(addRenderableWidget(knockbackSlider));

        jumpHeightSlider = new LabeledSlider(col2, colRowY(2), 96, 20, Component.empty(), JUMP_CURVE,
                jumpHeight, v -> String.format(Locale.ROOT, "%.2f blocks", v), v -> jumpHeight = v);
        movementTabWidgets.add(addRenderableWidget(jumpHeightSlider));

        // Avoided blocks: 9 x 2 grid below row 4. Right click clears a slot, other clicks open the block picker.
        int top = colRowY(4);
        int innerGridLeftForAvoid = rightX + 50;
        for (int index = 0; index < avoidedBlockSlots.length; index++) {
            final int slotIndex = index;
            // Nine columns of 18px slots. Index 10 lands in column 1 of the second row, 16px below
            // row 4 plus 18px.
            int x = innerGridLeftForAvoid + (index % 9) * 18;
            int y = top + 16 + (index / 9) * 18;
            ItemSlotButton slot = new ItemSlotButton(x, y, LABEL_AVOIDED_BLOCKS, event -> {
                // Right click (button 1) removes the block at this slot only if one exists; later
                // entries shift down, and the slots are redrawn from the list.
                if (event.button() == 1) {
                    if (slotIndex < avoidedBlocks.size()) {
                        avoidedBlocks.remove(slotIndex);
                        refreshAvoidedBlockSlots();
                    }
                } else {
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, true, blockId -> {
                        if (blockId.isEmpty()) {
                            // An empty result from the picker removes the block at this slot, if
                            // any.
                            if (slotIndex < avoidedBlocks.size()) avoidedBlocks.remove(slotIndex);
                        } else if (slotIndex < avoidedBlocks.size()) {
                            avoidedBlocks.set(slotIndex, blockId);
                        } else if (avoidedBlocks.size() < 18) {
                            avoidedBlocks.add(blockId);
                        }
                    }));
                }
            });
            avoidedBlockSlots[index] = slot;
            movementTabWidgets.add(addRenderableWidget(slot));
        }
        // Clear All: to the right of the avoided-blocks grid.
        clearAvoidedBlocksButton = Button.builder(LABEL_CLEAR_ALL, button -> {
            avoidedBlocks.clear();
            refreshAvoidedBlockSlots();
        }).bounds(rightX + 380 - 70, colRowY(4) - 2, 60, 16).build();
        movementTabWidgets.add(addRenderableWidget(clearAvoidedBlocksButton));

        // Row 4: Water depth | Water depth tolerance
        waterDepthSlider = new LabeledSlider(col1, colRowY(4), 96, 20, Component.empty(), 0F, 64F, waterDepth,
                v -> String.valueOf(Math.round(v)), v -> waterDepth = Math.round(v));
        movementTabWidgets.add(addRenderableWidget(waterDepthSlider));

        // Checked: the NPC may leave its water depth in combat; unchecked enables the tolerance slider
        waterDepthLeaveBox = Checkbox.builder(LABEL_LEAVE_DEPTH_COMBAT, font)
                .pos(rightX + 10, colRowY(5) + 1)
                .selected(!waterDepthFixed)
                .onValueChange((cb, val) -> { waterDepthFixed = !val; waterDepthRangeSlider.active = !val; })
                .tooltip(Tooltip.create(LEAVE_DEPTH_COMBAT_TOOLTIP))
                .build();
        movementTabWidgets.add(addRenderableWidget(waterDepthLeaveBox));

        waterDepthRangeSlider = new LabeledSlider(col2, colRowY(4), 96, 20, Component.empty(), 0F, 10F, waterDepthRange,
                v -> "±" + Math.round(v), v -> waterDepthRange = Math.round(v));
        // Starting state matches the checkbox: the tolerance slider is enabled only when the depth
        // is fixed.
        waterDepthRangeSlider.active = waterDepthFixed;
        waterDepthRangeSlider.setTooltip(Tooltip.create(WATER_DEPTH_TOLERANCE_TOOLTIP));
        movementTabWidgets.add(addRenderableWidget(waterDepthRangeSlider));

        hoverButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, hoverEnabled)
                .displayOnlyValue()
                .create(col1, colRowY(4), 96, 20, LABEL_HOVER, this::onHoverToggled);
        movementTabWidgets.add(addRenderableWidget(hoverButton));

        // Rows 5-6: Hover Interval and Hover Amount
        hoverIntervalSlider = new LabeledSlider(col1, colRowY(5), 96, 20, Component.empty(), 100F, 10000F, hoverIntervalMs,
                v -> Math.round(v) + " ms", v -> hoverIntervalMs = Math.round(v));
        movementTabWidgets.add(addRenderableWidget(hoverIntervalSlider));

        hoverAmountSlider = new LabeledSlider(col1, colRowY(6), 96, 20, Component.empty(), 0F, 5F, hoverAmount,
                v -> String.format(Locale.ROOT, "%.2f", v), v -> hoverAmount = v);
        movementTabWidgets.add(addRenderableWidget(hoverAmountSlider));

        // Row 4 (column 2): Flight height with a "fixed" checkbox
        flightHeightSlider = new LabeledSlider(col2, colRowY(4), 78, 20, Component.empty(), 0F, 64F, flightHeight,
                v -> String.valueOf(Math.round(v)), v -> flightHeight = Math.round(v));
        movementTabWidgets.add(addRenderableWidget(flightHeightSlider));

        // Empty checkbox label: the slider + check read as one "Flight height" field
        flightHeightFixedBox = Checkbox.builder(Component.empty(), font)
                .pos(col2 + 96 - 14, colRowY(4) + 1)
                .selected(flightHeightFixed)
                .onValueChange((cb, val) -> { flightHeightFixed = val; flightHeightRangeSlider.active = !val; })
                .tooltip(Tooltip.create(HEIGHT_FIXED_TOOLTIP))
                .build();
        movementTabWidgets.add(addRenderableWidget(flightHeightFixedBox));

        flightHeightRangeSlider = new LabeledSlider(col2, colRowY(5), 96, 20, Component.empty(), 0F, 10F, flightHeightRange,
                v -> "±" + Math.round(v), v -> flightHeightRange = Math.round(v));
        // Initial activity mirrors the checkbox handler so a rebuilt tab matches the stored flag.
        flightHeightRangeSlider.active = !flightHeightFixed;
        flightHeightRangeSlider.setTooltip(Tooltip.create(TOLERANCE_TOOLTIP));
        movementTabWidgets.add(addRenderableWidget(flightHeightRangeSlider));

        // Runs after every movement widget exists, so the run-speed controls reflect
        // runSpeedEnabled as soon as the tab is built.
        updateRunSpeedControls();
    }
}
