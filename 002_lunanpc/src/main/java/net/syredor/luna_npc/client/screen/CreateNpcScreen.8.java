/*
 * Holds the draft state of an NPC being created and builds the widgets for its Faction, Sounds and
 * Inventory tabs. The draft state covers sound ids, alliances, equipment, XP and item drops, and
 * movement and wander choices. Each tab builder clears its per-tab widget list, registers the new
 * widgets with addRenderableWidget and wires their callbacks to write back into the fields.
 * Rebuilding a tab therefore shows the current values again. Sub-screens (sound picker, item
 * picker, slot actions) receive this screen and a consumer that updates the same fields. Widget
 * visibility follows activeTab and, on the Movement tab, movementType.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class CreateNpcScreen extends LunaScreen {

    // Faction tab.
    private static final Component LABEL_FRIENDLY_FIRE = Component.translatable("gui.luna_npc.create_npc.friendly_fire");
    private static final Component LABEL_GEAR_STATS = Component.translatable("gui.luna_npc.create_npc.gear_stats");
    // Inventory tab.
    private static final Component LABEL_XP_DROP = Component.translatable("gui.luna_npc.create_npc.xp_drop");
    private static final Component LABEL_ITEM_DROP = Component.translatable("gui.luna_npc.create_npc.item_drop");
    private static final Component LABEL_EQUIPMENT = Component.translatable("gui.luna_npc.create_npc.equipment");
    // Sound tab, row-major: hurt+die, then ambient+aggro.
    private static final Component LABEL_HURT_SOUND = Component.translatable("gui.luna_npc.create_npc.hurt_sound");
    private static final Component LABEL_DIE_SOUND = Component.translatable("gui.luna_npc.create_npc.die_sound");
    private static final Component LABEL_AMBIENT_SOUND = Component.translatable("gui.luna_npc.create_npc.ambient_sound");
    private static final Component LABEL_AGGRO_SOUND = Component.translatable("gui.luna_npc.create_npc.aggro_sound");
    /**
     * The combat sounds form a second two-by-two block below the first: attack sounds for close
     * and far range in one row, their impact sounds in the next.
     */
    private static final Component LABEL_COMBAT_CLOSE_SOUND = Component.translatable("gui.luna_npc.create_npc.combat_close_sound");
    private static final Component LABEL_COMBAT_FAR_SOUND = Component.translatable("gui.luna_npc.create_npc.combat_far_sound");
    private static final Component LABEL_CLOSE_IMPACT_SOUND = Component.translatable("gui.luna_npc.create_npc.close_impact_sound");
    private static final Component LABEL_FAR_IMPACT_SOUND = Component.translatable("gui.luna_npc.create_npc.far_impact_sound");
    private static final Component LABEL_AMBIENT_INTERVAL = Component.translatable("gui.luna_npc.create_npc.ambient_interval");
    // Active editor tab.
    private CreateNpcScreen.EditorTab activeTab = CreateNpcScreen.EditorTab.GENERAL;

    // Sound tab (sound ids).
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    /**
     * An empty id is a valid value here; only hurt, die, far attack and far impact start with a
     * default sound.
     */
    private String ambientSoundId = "";
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    /**
     * Kept as text so the interval field can be refilled when the Sounds tab is rebuilt; the
     * field's responder keeps it to digits only.
     */
    private String ambientIntervalText = String.valueOf(30);
    // Selected alliance IDs (NPCs may belong to several factions).
    private final Set<String> allianceIds = new LinkedHashSet<>(List.of("creatures"));
    /**
     * Replaced with a new instance on each change rather than changed in place, as the gear-stats
     * checkbox callback shows.
     */
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /**
     * Both XP bounds are written together by the Inventory tab's range slider, which spans 0 to
     * 1000.
     */
    private int xpDropMin = 0;
    private int xpDropMax = 20;
    /**
     * Keyed by drop-grid slot index 0 to 35; each drop also stores its own slot index, and the
     * TreeMap keeps entries in ascending slot order.
     */
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    /**
     * -1 means no drop is selected; removing the selected drop resets it to -1.
     */
    private int selectedDropSlot = -1;

    // Movement tab.
    private String movementType = "ground";
    /**
     * Only the first 18 ids are shown, one per avoidedBlockSlots button.
     */
    private final List<String> avoidedBlocks = new ArrayList<>();
    private boolean hoverEnabled;
    // Wander behavior preset key.
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    // Faction tab: whether ally NPCs can hurt each other.
    private boolean factionFriendlyFire = false;
    /**
     * Order must match the equipmentSlots indices and the picker filters in buildInventoryTab:
     * four armor pieces, then the two hands and the ranged weapon.
     */
    private static final String[] EQUIPMENT_SLOT_KEYS = {"helmet", "chestplate", "leggings", "boots", "main_hand", "ranged_weapon", "off_hand"};
    private Checkbox gearStatsBox;
    private final ItemSlotButton[] avoidedBlockSlots = new ItemSlotButton[18];
    private CycleButton<Boolean> hoverButton;
    private LabeledSlider hoverIntervalSlider;
    private LabeledSlider hoverAmountSlider;
    private LabeledSlider flightHeightSlider;
    private LabeledSlider waterDepthSlider;
    private LabeledSlider jumpHeightSlider;
    private Button clearAvoidedBlocksButton;
    private Checkbox flightHeightFixedBox;
    private LabeledSlider flightHeightRangeSlider;
    private Checkbox waterDepthLeaveBox;
    private LabeledSlider waterDepthRangeSlider;
    private Checkbox canSwimBox;
    private Button wanderBehaviorButton;
    private LabeledSlider wanderRadiusSlider;
    private LabeledSlider wanderMinGoalSlider;
    private RangeSlider wanderIntervalSlider;
    /**
     * Each tab keeps its own widget list so its widgets can be handled as a group; every builder
     * clears its list before refilling it.
     */
    private final List<AbstractWidget> soundTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> factionTabWidgets = new ArrayList<>();
    private SimpleSelectionList factionList;
    private Checkbox friendlyFireBox;
    /**
     * True when the primary alliance forces a friendly-fire rule, leaving the checkbox read-only.
     */
    private boolean friendlyFireLocked;
    private final List<AbstractWidget> inventoryTabWidgets = new ArrayList<>();
    private final ItemSlotButton[] equipmentSlots = new ItemSlotButton[7];
    /**
     * Laid out as a 9-column grid of 4 rows.
     */
    private final ItemSlotButton[] dropSlots = new ItemSlotButton[36];
    private ChanceSlider chanceSlider;
    private EditBox ambientIntervalField;

    private enum EditorTab {
        GENERAL,
        TRAITS,
        MOVEMENT,
        NAVIGATION,
        COMBAT,
        FACTION,
        SOUNDS,
        INVENTORY,
        SPAWN,
        JOBS;
    }

    /**
     * The label and tooltip keys are built from the wander preset key. Radius and minimum goal
     * distance are disabled only for "static", and the interval slider is enabled only for
     * "stroll". Any other preset keeps radius and goal enabled but the interval disabled.
     */
    private void updateWanderControls() {
        wanderBehaviorButton.setMessage(wanderBehaviorLabel());
        wanderBehaviorButton.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.create_npc.wander." + wanderBehavior + ".tooltip")));
        boolean movement = !"static".equals(wanderBehavior);
        wanderRadiusSlider.active = movement;
        wanderMinGoalSlider.active = movement;
        wanderIntervalSlider.active = "stroll".equals(wanderBehavior);
    }

    /** Formats a minimum goal distance for the slider — 0 reads as no minimum. */
    private static String formatMinGoalDistance(float value) {
        // Rounds to whole blocks, so 0.4 becomes 0 and shows the "none" text, while 2.6 shows "3
        // blocks"; negative values also read as none.
        int blocks = Math.round(value);
        return blocks <= 0 ? Component.translatable("gui.luna_npc.create_npc.min_goal_distance.none").getString() : blocks + " blocks";
    }

    /** Formats a blocks-per-second speed for slider display. */
    private static String formatSpeed(float blocksPerSecond) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the client locale; 4.27
        // becomes "4.3 B/S".
        return String.format(Locale.ROOT, "%.1f B/S", blocksPerSecond);
    }

    /** Formats a whole percentage. */
    private static String formatPercent(float value) {
        // Math.round rounds half up, so 12.5 shows "13%".
        return Math.round(value) + "%";
    }

    private Component speedLabel(boolean boost) {
        // Any type other than water or air falls back to the ground wording. For example, air with
        // boost gives the key suffix "fly_boost".
        String key = switch(this.movementType) {
            case "water" ->
                boost ? "swim_boost" : "swim_speed";
            case "air" ->
                boost ? "fly_boost" : "fly_speed";
            default ->
                boost ? "run_speed" : "walk_speed";
        };
        return Component.translatable("gui.luna_npc.create_npc." + key);
    }

    private Component movementTypeLabel() {
        return Component.translatable("gui.luna_npc.create_npc.movement_type." + this.movementType);
    }

    /** Shows only the Movement settings matching the selected type; toggles the swim row. */
    private void updateMovementTypeControls() {
        // When the Movement tab is not active, every type-specific widget is hidden regardless of
        // the type. The hover active flags are still updated.
        boolean visible = this.activeTab == CreateNpcScreen.EditorTab.MOVEMENT;
        boolean ground = "ground".equals(this.movementType);
        boolean water = "water".equals(this.movementType);
        boolean air = "air".equals(this.movementType);
        for (ItemSlotButton slot : this.avoidedBlockSlots) {
            slot.visible = visible && ground;
        }
        this.clearAvoidedBlocksButton.visible = visible && ground;
        this.jumpHeightSlider.visible = visible && ground;
        this.waterDepthSlider.visible = visible && water;
        this.waterDepthLeaveBox.visible = visible && water;
        this.waterDepthRangeSlider.visible = visible && water;
        this.hoverButton.visible = visible && air;
        this.hoverIntervalSlider.visible = visible && air;
        this.hoverAmountSlider.visible = visible && air;
        this.flightHeightSlider.visible = visible && air;
        this.flightHeightFixedBox.visible = visible && air;
        this.flightHeightRangeSlider.visible = visible && air;
        // With hover off, the hover sliders stay visible on an air NPC but are greyed out.
        this.hoverIntervalSlider.active = this.hoverEnabled;
        this.hoverAmountSlider.active = this.hoverEnabled;
        // The swim checkbox lives on the Traits tab and is hidden for water NPCs.
        this.canSwimBox.visible = this.activeTab == CreateNpcScreen.EditorTab.TRAITS && !water;
        // Slot stacks are refreshed only when the slots will actually be shown.
        if (visible && ground) {
            this.refreshAvoidedBlockSlots();
        }
    }

    private void refreshAvoidedBlockSlots() {
        for (int index = 0; index < this.avoidedBlockSlots.length; index++) {
            // Slots past the end of the list are set to EMPTY, so a shortened list leaves no stale
            // icons behind.
            this.avoidedBlockSlots[index].setStack(index < this.avoidedBlocks.size() ? NpcEquipment.resolve(this.avoidedBlocks.get(index)) : ItemStack.EMPTY);
        }
    }

    private void buildFactionTab(int rightX) {
        this.factionTabWidgets.clear();
        // Dropping the old reference keeps refreshFriendlyFireControl from trying to remove a
        // checkbox left over from an earlier build of this tab.
        this.friendlyFireBox = null;
        this.factionList = new SimpleSelectionList(360, 150, 76);
        this.factionList.setX(rightX + 10);
        this.factionTabWidgets.add(this.addRenderableWidget(this.factionList));
        this.rebuildFactionList();
        this.refreshFriendlyFireControl();
    }

    /** Friendly-fire is read-only unless the primary alliance defers to per_npc. */
    private void refreshFriendlyFireControl() {
        // Removes the previous checkbox from the screen and the tab list first, so only one
        // friendly-fire checkbox is ever registered by this method.
        if (this.friendlyFireBox != null) {
            this.removeWidget(this.friendlyFireBox);
            this.factionTabWidgets.remove(this.friendlyFireBox);
        }
        NpcAlliance selected = ClientAlliances.byId(this.primaryAlliance());
        // With no alliance selected, or an id the client does not know, the rule counts as per_npc
        // and the checkbox stays editable.
        String rule = selected == null ? "per_npc" : selected.friendlyFire();
        boolean locked = !rule.equals("per_npc");
        this.friendlyFireLocked = locked;
        // A locked box shows the alliance's forced value: checked only for "allow".
        // factionFriendlyFire is left untouched, so the player's own choice returns once the box
        // is unlocked again.
        boolean value = locked ? rule.equals("allow") : this.factionFriendlyFire;
        this.friendlyFireBox = Checkbox.builder(LABEL_FRIENDLY_FIRE, this.font).pos(this.rightPanelX() + 10, 230).selected(value).maxWidth(360).onValueChange((checkbox, v) -> this.factionFriendlyFire = v).build();
        this.friendlyFireBox.active = !locked;
        this.friendlyFireBox.visible = this.activeTab == CreateNpcScreen.EditorTab.FACTION;
        this.factionTabWidgets.add(this.addRenderableWidget(this.friendlyFireBox));
    }

    private void rebuildFactionList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        for (NpcAlliance alliance : ClientAlliances.all()) {
            String id = alliance.id();
            // The checked state is a supplier that reads allianceIds when asked, so it follows
            // later toggles without rebuilding the entries.
            entries.add(new SimpleSelectionList.Entry(id, Component.literal(alliance.name()), this::toggleAlliance, null, () -> this.allianceIds.contains(id)));
        }
        this.factionList.fill(entries, null);
    }

    private void toggleAlliance(String id) {
        // remove returns false when the id was absent, and the id is then added. A re-added id
        // goes to the end of the set, so deselecting and reselecting the first alliance changes
        // which one is primary.
        if (!this.allianceIds.remove(id)) {
            this.allianceIds.add(id);
        }
        // The primary alliance may have changed, which can lock or unlock friendly fire.
        this.refreshFriendlyFireControl();
    }

    /** The first selected alliance id, or null if none is selected. */
    private String primaryAlliance() {
        // Returns the earliest selected alliance still in the set.
        return this.allianceIds.isEmpty() ? null : this.allianceIds.iterator().next();
    }

    /**
     * Joins the display names of the given ids in list order with ", ", for example two ids give
     * "NameA, NameB". An empty list gives the translated "none" text.
     */
    private Component allianceNames(List<String> ids) {
        if (ids.isEmpty()) {
            return Component.translatable("gui.luna_npc.create_npc.faction_none");
        }
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(ClientAlliances.nameOf(id));
        }
        return Component.literal(joined.toString());
    }

    private void buildSoundsTab(int rightX) {
        this.soundTabWidgets.clear();
        // Each cell is given the current value and a setter, so edits survive a rebuild of the
        // tab.
        this.addSoundCell(rightX, 0, this.soundRowY(0), LABEL_HURT_SOUND, this.hurtSoundId, value -> this.hurtSoundId = value);
        this.addSoundCell(rightX, 1, this.soundRowY(0), LABEL_DIE_SOUND, this.dieSoundId, value -> this.dieSoundId = value);
        this.addSoundCell(rightX, 0, this.soundRowY(1), LABEL_AMBIENT_SOUND, this.ambientSoundId, value -> this.ambientSoundId = value);
        this.addSoundCell(rightX, 1, this.soundRowY(1), LABEL_AGGRO_SOUND, this.aggroSoundId, value -> this.aggroSoundId = value);
        this.addSoundCell(rightX, 0, this.soundCombatRowY(0), LABEL_COMBAT_CLOSE_SOUND, this.combatCloseSoundId, value -> this.combatCloseSoundId = value);
        this.addSoundCell(rightX, 1, this.soundCombatRowY(0), LABEL_COMBAT_FAR_SOUND, this.combatFarSoundId, value -> this.combatFarSoundId = value);
        this.addSoundCell(rightX, 0, this.soundCombatRowY(1), LABEL_CLOSE_IMPACT_SOUND, this.closeImpactSoundId, value -> this.closeImpactSoundId = value);
        this.addSoundCell(rightX, 1, this.soundCombatRowY(1), LABEL_FAR_IMPACT_SOUND, this.farImpactSoundId, value -> this.farImpactSoundId = value);
        this.ambientIntervalField = new EditBox(this.font, rightX + 96, this.soundIntervalY(), 60, 20, LABEL_AMBIENT_INTERVAL);
        // Three characters allow intervals from 0 to 999.
        this.ambientIntervalField.setMaxLength(3);
        this.ambientIntervalField.setValue(this.ambientIntervalText);
        this.ambientIntervalField.setResponder(value -> {
            // Non-digits are stripped, and the cleaned text is put back into the field. Vanilla
            // setValue calls the responder again, so the text is stored on that second call.
            // Typing "3a0" thus stores "30". An empty field is stored as an empty string.
            String sanitized = value.replaceAll("[^0-9]", "");
            if (!sanitized.equals(value)) {
                this.ambientIntervalField.setValue(sanitized);
            } else {
                this.ambientIntervalText = sanitized;
                // The create button's state depends on this text, so it is re-checked on every
                // accepted edit.
                this.updateCreateButtonState();
            }
        });
        this.soundTabWidgets.add(this.addRenderableWidget(this.ambientIntervalField));
    }

    private int soundRowY(int row) {
        // Rows are 24 pixels apart: row 0 at 66 and row 1 at 90. The combat title at 118, combat
        // rows at 132 and 156, and the interval field at 184 continue below.
        return 66 + row * 24;
    }

    private int soundCombatTitleY() {
        return 118;
    }

    private int soundCombatRowY(int row) {
        return 132 + row * 24;
    }

    private int soundIntervalY() {
        return 184;
    }

    private void addSoundCell(int rightX, int column, int y, Component label, String currentValue, Consumer<String> onChanged) {
        // Column 0 puts the field at +90 and its button at +164, which is 2 pixels past the
        // 72-wide field; column 1 uses the same spacing at +276 and +350.
        int editX = rightX + (column == 0 ? 90 : 276);
        int playX = rightX + (column == 0 ? 164 : 350);
        EditBox field = new EditBox(this.font, editX, y, 72, 20, label);
        field.setMaxLength(200);
        field.setValue(currentValue);
        field.setResponder(onChanged);
        this.soundTabWidgets.add(this.addRenderableWidget(field));
        // The picker starts from the field's current text and gets the same setter, so a picked
        // sound updates the state field directly.
        this.soundTabWidgets.add(this.addRenderableWidget(Button.builder(Component.literal("♪"), button -> Minecraft.getInstance().setScreenAndShow(new SoundPickerScreen(this, field.getValue(), onChanged))).bounds(playX, y, 18, 20).build()));
    }

    private static Component equipmentSlotName(int slotIndex) {
        // slotIndex must be 0 to 6 to stay inside EQUIPMENT_SLOT_KEYS.
        return Component.translatable("gui.luna_npc.create_npc.slot." + EQUIPMENT_SLOT_KEYS[slotIndex]);
    }

    private void buildInventoryTab(int leftX, int rightX) {
        this.inventoryTabWidgets.clear();
        // The four armor slots restrict the item picker to their body slot; null leaves the picker
        // unrestricted for both hands and the ranged weapon.
        EquipmentSlot[] pickerFilters = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, null, null, null};
        for (int index = 0; index < this.equipmentSlots.length; index++) {
            int slotIndex = index;
            EquipmentSlot filter = pickerFilters[index];
            ItemSlotButton button = new ItemSlotButton(leftX + 7, 68 + index * 22, LABEL_EQUIPMENT, event -> {
                // A right click (button 1) clears the slot. A left click on an empty slot opens
                // the picker. A left click on a filled slot opens a screen offering to replace or
                // enchant the item.
                if (event.button() == 1) {
                    this.setEquipmentId(slotIndex, "");
                } else if (NpcEquipment.resolve(this.equipmentIdFor(slotIndex)).isEmpty()) {
                    this.openItemPicker(slotIndex, filter);
                } else {
                    Minecraft.getInstance().setScreenAndShow(new SlotActionScreen(this, NpcEquipment.resolve(this.equipmentIdFor(slotIndex)), equipmentSlotName(slotIndex), () -> this.openItemPicker(slotIndex, filter), () -> this.openEnchantScreen(slotIndex), null));
                }
            });
            this.equipmentSlots[index] = button;
            this.inventoryTabWidgets.add(this.addRenderableWidget(button));
        }
        // Rebuilds the settings with every field copied and only gearAffectsStats changed.
        this.gearStatsBox = Checkbox.builder(LABEL_GEAR_STATS, this.font).pos(leftX + 7, 230).selected(this.equipmentSettings.gearAffectsStats()).maxWidth(136).onValueChange((box, value) -> this.equipmentSettings = new NpcEquipmentSettings(this.equipmentSettings.helmetId(), this.equipmentSettings.chestplateId(), this.equipmentSettings.leggingsId(), this.equipmentSettings.bootsId(), this.equipmentSettings.mainHandId(), this.equipmentSettings.rangedWeaponId(), this.equipmentSettings.offHandId(), value, this.equipmentSettings.enchantments())).build();
        this.inventoryTabWidgets.add(this.addRenderableWidget(this.gearStatsBox));
        this.inventoryTabWidgets.add(this.addRenderableWidget(new RangeSlider(rightX + 10, 82, 360, 14, LABEL_XP_DROP, 0, 1000, this.xpDropMin, this.xpDropMax, (min, max) -> {
            this.xpDropMin = min;
            this.xpDropMax = max;
        })));
        final int gridLeft = rightX + 109;
        final int gridTop = 116;
        for (int index = 0; index < this.dropSlots.length; index++) {
            int slotIndex = index;
            // Nine columns 18 pixels apart. Index 10, for example, lands in column 1, row 1, at
            // gridLeft + 18 and y 134.
            int x = gridLeft + index % 9 * 18;
            int y = gridTop + index / 9 * 18;
            ItemSlotButton button = new ItemSlotButton(x, y, LABEL_ITEM_DROP, event -> {
                if (event.button() == 1) {
                    // A right click removes the drop; if it was the selected one, the selection is
                    // cleared so the slider no longer points at a missing drop.
                    this.itemDrops.remove(slotIndex);
                    if (this.selectedDropSlot == slotIndex) {
                        this.selectedDropSlot = -1;
                    }
                    this.refreshInventoryWidgets();
                } else if (this.itemDrops.containsKey(slotIndex)) {
                    this.selectedDropSlot = slotIndex;
                    this.refreshInventoryWidgets();
                } else {
                    // An empty id from the picker adds nothing. A picked item becomes a drop with
                    // a chance of 10.0 and is selected at once.
                    Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
                        if (!itemId.isEmpty()) {
                            this.itemDrops.put(slotIndex, new NpcDropSettings.NpcItemDrop(slotIndex, itemId, 10.0F));
                            this.selectedDropSlot = slotIndex;
                        }
                    }));
                }
            });
            this.dropSlots[index] = button;
            this.inventoryTabWidgets.add(this.addRenderableWidget(button));
        }
        // Four rows of 18 pixels end at gridTop + 72; the slider sits 6 pixels below that, at
        // gridTop + 78.
        this.chanceSlider = new ChanceSlider(gridLeft, gridTop + 9 * 8 + 6, 162, 18);
        this.inventoryTabWidgets.add(this.addRenderableWidget(this.chanceSlider));

        // Brings the new slot buttons and slider in line with the current drops and selection.
        this.refreshInventoryWidgets();
    }

}
