/*
 * Holds the working draft and widget visibility logic of an NPC editor screen, where every edit is
 * staged into fields until something reads them back. Tabs never remove widgets: setActiveTab
 * records the tab, flips visible on each tab's widget group, then calls the update helpers so
 * nested controls can hide or show themselves on their parent toggles. On the Spawn tab,
 * selectSpawnMethod and the search query feed rebuildSpawnList, which fills one shared list and
 * then refreshSpawnDetail, while onSpawnEntrySelected and applyItemWeight read and write the
 * selected id's weight. Equipment edits from the item picker and enchant screens come back through
 * callbacks that rebuild the immutable NpcEquipmentSettings and refresh the inventory widgets.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.NpcZoneSpawn;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Widget fields start null, and the helpers that touch them check a sentinel widget first, so they
 * can be called before the widgets are built.
 */
public class CreateNpcScreen extends LunaScreen {

    /** The tabs of the editor. */
    private enum EditorTab {
        /**
         * Declaration order matters because each constant's ordinal is its index into tabButtons.
         */
        GENERAL, TRAITS, MOVEMENT, NAVIGATION, COMBAT, FACTION, SOUNDS, INVENTORY, SPAWN, JOBS
    }

    /** The spawn methods whose item lists the Spawn tab can show. */
    private enum SpawnMethod {
        /**
         * The three methods share one search box, list and selected id, so spawnSelectedId means a
         * biome, structure or zone id depending on this value.
         */
        BIOMES, STRUCTURES, ZONES
    }

    /** Which tab of the editor is currently shown. */
    private EditorTab activeTab = EditorTab.GENERAL;
    /** The NPC's job. */
    private NpcJobType jobType = NpcJobType.NONE;
    /** Per-subtype setups for the job being configured. */
    private final List<NpcTradeSubType> tradeSubTypes = new ArrayList<>();
    /**
     * Only the list matching jobType is edited, and jobSubTypeSelected indexes into that list.
     */
    private final List<NpcQuestSubType> questSubTypes = new ArrayList<>();
    private final List<NpcFarmSubType> farmSubTypes = new ArrayList<>();
    /** Index of the selected sub-type, or -1 when none is selected. */
    private int jobSubTypeSelected = -1;
    /**
     * The editor's working equipment draft. The inventory tab's item buttons and enchant
     * buttons mutate it (rebuilding it immutably).
     */
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /** Current movement mode (e.g. ground, air, water). */
    private String movementType = "ground";

    /** One button per tab, indexed by {@link EditorTab#ordinal()}. */
    private final Button[] tabButtons = new Button[EditorTab.values().length];

    /** Whether the Combat tab shows its advanced layout or the normal one. */
    private boolean combatAdvancedView;
    /** Sub-views of the Combat tab (normal / advanced / rules), grouped for show/hide. */
    private Button combatNormalButton;
    /** The Combat tab's Advanced button. */
    private Button combatAdvancedButton;
    /**
     * Shown only on the Combat tab while combatAdvancedView is on.
     */
    private Button combatRulesButton;

    /** General-tab identity fields. */
    private EditBox nameField;
    private EditBox healthField;
    private CycleButton<Boolean> showTagButton;
    private Button tagColorButton;
    /** The NPC's category field. */
    private EditBox categoryField;
    /** Whether a placed NPC is persistent. */
    private Checkbox placedPersistentBox;
    /** Virtual widget groups — tab swaps set {@code visible} on every child, never {@code active}. */
    private final List<AbstractWidget> movementTabWidgets = new ArrayList<>();
    /**
     * Each group is shown only while its tab is active; setActiveTab loops over them.
     */
    private final List<AbstractWidget> traitsTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> navigationTabWidgets = new ArrayList<>();
    /** Boss bar toggle and its name. */
    private CycleButton<Boolean> bossBarButton;
    /**
     * setActiveTab sets this field visible on the General tab, then updateBossBarControls runs
     * after it and can override that.
     */
    private EditBox bossBarNameField;
    private Button changeModelButton;
    private final List<AbstractWidget> soundTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> factionTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> inventoryTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> spawnTabWidgets = new ArrayList<>();
    /** Working spawn/respawn draft. */
    private boolean respawnEnabled;
    private boolean naturalSpawnEnabled;
    /**
     * When useGlobalBiome is on, this one weight stands in for every biome's own entry.
     */
    private int globalBiomeWeight;
    /** Biome list mode: one shared weight for every biome vs. a weight per biome. */
    private boolean useGlobalBiome;
    /**
     * Keyed by biome or structure id; a missing key reads as weight 0. Per-biome entries are kept
     * while global mode is on and simply go unread.
     */
    private final Map<String, Integer> biomeWeights = new HashMap<>();
    private final Map<String, Integer> structureWeights = new HashMap<>();
    /**
     * updateZoneSpawn keeps at most one entry per zone id, so the first match found by zoneSpawn
     * is the only one.
     */
    private final List<NpcZoneSpawn> zoneSpawns = new ArrayList<>();
    /** Which spawn method's item list the search box and detail panel are showing. */
    private SpawnMethod spawnMethod = SpawnMethod.BIOMES;
    /** The item selected in the current method's list — biomeId / structureId / zoneId. */
    private String spawnSelectedId = "";
    /** The current item-list search query, fed to {@link FuzzySearch}. */
    private String spawnQuery = "";
    /** True while the detail panel's fields are populated programmatically. */
    private boolean populatingSpawnFields;
    /** Every spawnable biome (the Biomes method's full item list). */
    private final List<SpawnOption> biomeOptions = new ArrayList<>();
    /** The Structures method's full item list. */
    private final List<SpawnOption> structureOptions = new ArrayList<>();

    /** A selectable spawn target: a stable id (biome / structure / zone id), its list label, and its search key. */
    private static record SpawnOption(String id, Component label, String search) {}
    /** Spawn-tab widgets, shown for all / when respawning / when natural spawns are on. */
    private CycleButton<Boolean> respawnButton;
    /**
     * This and the respawn time slider are visible only on the Spawn tab while respawnEnabled is
     * on.
     */
    private CycleButton<Boolean> respawnAtDeathButton;
    private RangeSlider respawnTimeSlider;
    private CycleButton<Boolean> naturalSpawnButton;
    private RangeSlider spawnLightSlider;
    /**
     * Visible only when natural spawning is on and the Spawn tab is showing.
     */
    private EditBox maxNearbyField;
    private Button spawnBiomesButton;
    private Button spawnStructuresButton;
    private Button spawnZonesButton;
    private EditBox spawnSearchField;
    private SimpleSelectionList spawnList;
    /**
     * Shown for the Biomes method whenever natural spawning is on; the global weight slider also
     * needs useGlobalBiome.
     */
    private CycleButton<Boolean> globalBiomeToggle;
    private LabeledSlider globalWeightSlider;
    /**
     * Shows the selected item's weight or chance; it is hidden when nothing is selected or while
     * biomes share the global weight.
     */
    private LabeledSlider densitySlider;
    /** The selected zone's spawn cap. */
    private EditBox zoneMaxField;
    /**
     * Shown only for air movement; the water depth slider below is shown only for water movement.
     */
    private RangeSlider airHeightSlider;
    private RangeSlider airGroundSlider;
    private RangeSlider waterDepthSpawnSlider;
    /** Surface mode for ground spawning. */
    private Button surfaceModeButton;
    private Checkbox naturalPersistentBox;
    /** Zone leave-area options. */
    private Checkbox leaveAreaBox;
    /**
     * Both leave-area boxes show for the Zones method even when no zone is selected.
     */
    private Checkbox leaveAreaCombatBox;
    /**
     * Visible only on the Jobs tab.
     */
    private final List<AbstractWidget> jobsTabWidgets = new ArrayList<>();

    /** Removes the selected sub-type from the current job's list. */
    private void removeSubType() {
        // An index of -1 or one past the live list's end returns before anything changes.
        int index = jobSubTypeSelected;
        if (index < 0 || index >= liveSubTypeCount()) return;
        // For a job without sub-types, nothing is removed, though selection is still cleared and
        // both views rebuilt.
        switch (jobType) {
            case TRADING -> tradeSubTypes.remove(index);
            case QUESTS -> questSubTypes.remove(index);
            case FARMING -> farmSubTypes.remove(index);
            default -> { }
        }
        // The selection is cleared rather than kept, because every later sub-type shifts down one
        // index after a removal.
        afterSubTypeChange(-1);
    }

    /** Re-runs job-settings + sub-type-list construction after selection / list changes. */
    private void afterSubTypeChange(int newIndex) {
        // The index is stored first so that both rebuilds below read the new selection.
        jobSubTypeSelected = newIndex;
        rebuildJobSettings();
        rebuildJobSubTypeList();
    }

    /** Switches the spawn item list to {@code method}, resetting the selection. */
    private void selectSpawnMethod(SpawnMethod method) {
        spawnMethod = method;
        // Ids from one method mean nothing in another, so the selection is cleared before the list
        // is rebuilt.
        spawnSelectedId = "";
        rebuildSpawnList();
        // Needed after the rebuild because the method decides whether the list is visible and
        // which method button is greyed out.
        updateSpawnControls();
    }

    /** Rebuilds the shared item list from the current method + query (filter and selection in one pass). */
    private void rebuildSpawnList() {
        // Before the widgets exist the list is null, so nothing is built yet.
        if (spawnList == null) return;
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        switch (spawnMethod) {
            case BIOMES -> {
                for (SpawnOption option : biomeOptions) {
                    // Options whose search key does not match the current query are skipped, so a
                    // stale selection can drop out here.
                    if (!FuzzySearch.matches(spawnQuery, option.search())) continue;
                    SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(option.id(),
                            option.label(), this::onSpawnEntrySelected, null,
                            () -> effectiveBiomeWeight(option.id()) > 0);
                    entries.add(entry);
                    // The selection survives only if the selected option passes the filter.
                    if (option.id().equals(spawnSelectedId)) selected = entry;
                }
            }
            case STRUCTURES -> {
                for (SpawnOption option : structureOptions) {
                    if (!FuzzySearch.matches(spawnQuery, option.search())) continue;
                    SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(option.id(),
                            option.label(), this::onSpawnEntrySelected, null,
                            () -> structureWeights.getOrDefault(option.id(), 0) > 0);
                    entries.add(entry);
                    if (option.id().equals(spawnSelectedId)) selected = entry;
                }
            }
            case ZONES -> {
                // Zones are read from ClientZones on every rebuild, and the query can match either
                // a zone's id or its name.
                for (NpcZone cube : ClientZones.all()) {
                    if (!FuzzySearch.matches(spawnQuery, cube.id(), cube.name())) continue;
                    SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(cube.id(),
                            Component.literal(cube.name()), this::onSpawnEntrySelected, null, () -> {
                        NpcZoneSpawn spawn = zoneSpawn(cube.id());
                        // A zone counts only once the draft holds an entry for it with a chance
                        // above 0.
                        return spawn != null && spawn.chance() > 0;
                    });
                    entries.add(entry);
                    if (cube.id().equals(spawnSelectedId)) selected = entry;
                }
            }
        }
        spawnList.fill(entries, selected);
        // Example: with "plains" selected, the query "desert" filters it out, so the id becomes
        // empty and the density slider hides.
        if (selected == null) spawnSelectedId = "";
        refreshSpawnDetail();
    }

    /** Selects an item: remembers its id and fills the detail panel. */
    private void onSpawnEntrySelected(String id) {
        // Selecting an entry does not rebuild the list; only the detail panel is refreshed.
        spawnSelectedId = id;
        refreshSpawnDetail();
    }

    /** The biome's effective weight, honouring "one weight for every biome" mode. */
    private int effectiveBiomeWeight(String biomeId) {
        // Example: with global mode on and globalBiomeWeight 5, every biome yields 5, even those
        // with no entry in biomeWeights.
        return useGlobalBiome ? globalBiomeWeight : biomeWeights.getOrDefault(biomeId, 0);
    }

    /** The existing draft zone setting for {@code zoneId}, or {@code null} if none. */
    private NpcZoneSpawn zoneSpawn(String zoneId) {
        // A linear scan, so the cost grows with the number of staged zones.
        for (NpcZoneSpawn cube : zoneSpawns) {
            if (cube.zoneId().equals(zoneId)) return cube;
        }
        return null;
    }

    /** The selected item's weight/chance in the current method (0 when none). */
    private int currentItemWeight() {
        return switch (spawnMethod) {
            // This reads the biome's own weight, not the effective one; the density slider is
            // hidden in global biome mode, so the two never disagree on screen.
            case BIOMES -> biomeWeights.getOrDefault(spawnSelectedId, 0);
            case STRUCTURES -> structureWeights.getOrDefault(spawnSelectedId, 0);
            case ZONES -> {
                NpcZoneSpawn zone = zoneSpawn(spawnSelectedId);
                yield zone == null ? 0 : zone.chance();
            }
        };
    }

    /** The selected zone's max count, read back when the field is refreshed. */
    private int currentZoneMax() {
        // Returns 0 for an unstaged zone, which also becomes the cap of a newly inserted zone.
        NpcZoneSpawn cube = zoneSpawn(spawnSelectedId);
        return cube == null ? 0 : cube.maxCount();
    }

    /** Stages the selected item's weight/chance into the draft. */
    private void applyItemWeight(int weight) {
        // With nothing selected there is no key to write. A weight of 0 is stored as an explicit
        // entry, not removed.
        if (spawnSelectedId.isEmpty()) return;
        switch (spawnMethod) {
            case BIOMES -> biomeWeights.put(spawnSelectedId, weight);
            case STRUCTURES -> structureWeights.put(spawnSelectedId, weight);
            // The zone's existing cap is kept; only the chance changes.
            case ZONES -> updateZoneSpawn(spawnSelectedId, weight, currentZoneMax());
        }
    }

    /** Replaces (or inserts) a zone's spawn setting in the draft, keeping {@code zoneSpawns} at one entry per zone. */
    private void updateZoneSpawn(String zoneId, int weight, int maxCount) {
        // Without this check, an empty id could be staged as a zone.
        if (zoneId.isEmpty()) return;
        for (int index = 0; index < zoneSpawns.size(); index++) {
            if (zoneSpawns.get(index).zoneId().equals(zoneId)) {
                // Replaces the entry in place, so the list order and the one-per-zone rule both
                // hold.
                zoneSpawns.set(index, new NpcZoneSpawn(zoneId, weight, maxCount));
                return;
            }
        }
        zoneSpawns.add(new NpcZoneSpawn(zoneId, weight, maxCount));
    }

    /** Greys out the current method's button, leaving a clear "you are here". */
    private void updateSpawnMethodButtons() {
        // Setting active to false greys out the current method's button, so it cannot be picked
        // again.
        spawnBiomesButton.active = spawnMethod != SpawnMethod.BIOMES;
        spawnStructuresButton.active = spawnMethod != SpawnMethod.STRUCTURES;
        spawnZonesButton.active = spawnMethod != SpawnMethod.ZONES;
    }

    /** Shows spawn widgets on the Spawn tab, gating sub-toggles on their parent being on. */
    private void updateSpawnControls() {
        // If the spawn widgets have not been built yet, the method returns before touching them.
        if (respawnButton == null) return;
        boolean spawn = activeTab == EditorTab.SPAWN;
        // Every natural-spawn control depends on both the Spawn tab and the natural-spawn toggle.
        boolean natural = spawn && naturalSpawnEnabled;
        respawnButton.visible = spawn;
        respawnAtDeathButton.visible = spawn && respawnEnabled;
        respawnTimeSlider.visible = spawn && respawnEnabled;
        naturalSpawnButton.visible = spawn;
        maxNearbyField.visible = natural;
        spawnLightSlider.visible = natural;
        spawnBiomesButton.visible = natural;
        spawnStructuresButton.visible = natural;
        spawnZonesButton.visible = natural;
        // Surface mode only applies to ground movement.
        surfaceModeButton.visible = natural && "ground".equals(movementType);
        // The item list is hidden for biomes while one global weight applies to all of them.
        boolean listMode = natural && (spawnMethod != SpawnMethod.BIOMES || !useGlobalBiome);
        spawnSearchField.visible = listMode;
        spawnList.visible = listMode;
        naturalPersistentBox.visible = natural;
        boolean air = natural && "air".equals(movementType);
        airHeightSlider.visible = air;
        airGroundSlider.visible = air;
        // The spawn depth slider only applies to water movement.
        waterDepthSpawnSlider.visible = natural && "water".equals(movementType);
        updateSpawnMethodButtons();
        // The detail panel runs last so that it sees the visibility and method state set above.
        refreshSpawnDetail();
    }

    /** Shows the detail panel for the current item (global toggle/slider, density, zone cap, area rules). */
    private void refreshSpawnDetail() {
        // This is recomputed here rather than passed in, because rebuildSpawnList and
        // onSpawnEntrySelected call this method directly.
        boolean natural = activeTab == EditorTab.SPAWN && naturalSpawnEnabled;
        boolean biomes = spawnMethod == SpawnMethod.BIOMES;
        boolean cubes = spawnMethod == SpawnMethod.ZONES;
        boolean hasSelection = !spawnSelectedId.isEmpty();
        globalBiomeToggle.visible = natural && biomes;
        globalWeightSlider.visible = natural && biomes && useGlobalBiome;
        // Per-item weights apply to structures, zones, and biomes outside global mode, and only
        // once an item is selected.
        densitySlider.visible = natural && hasSelection && (!biomes || !useGlobalBiome);
        zoneMaxField.visible = natural && cubes && hasSelection;
        leaveAreaBox.visible = natural && cubes;
        leaveAreaCombatBox.visible = natural && cubes;
        // Raised around the writes below; only visible widgets get new values, so hidden ones keep
        // whatever they showed last.
        populatingSpawnFields = true;
        if (globalWeightSlider.visible) globalWeightSlider.setValue(globalBiomeWeight);
        if (densitySlider.visible) densitySlider.setValue(currentItemWeight());
        if (zoneMaxField.visible) zoneMaxField.setValue(String.valueOf(currentZoneMax()));
        populatingSpawnFields = false;
    }

    /** Shows only the given tab's widget groups and disables the button of the tab you're on. */
    private void setActiveTab(EditorTab tab) {
        // Stored first because updateSpawnControls and refreshSpawnDetail, called below, read
        // activeTab.
        activeTab = tab;
        boolean general = tab == EditorTab.GENERAL;
        boolean traits = tab == EditorTab.TRAITS;
        boolean movement = tab == EditorTab.MOVEMENT;
        boolean navigation = tab == EditorTab.NAVIGATION;
        boolean faction = tab == EditorTab.FACTION;
        boolean sounds = tab == EditorTab.SOUNDS;
        boolean inventory = tab == EditorTab.INVENTORY;
        boolean spawn = tab == EditorTab.SPAWN;
        // The current tab's button is deactivated and every other tab's button is re-enabled.
        for (EditorTab entry : EditorTab.values()) tabButtons[entry.ordinal()].active = entry != tab;
        ensureActiveTabVisible();
        layoutTabBar();

        for (AbstractWidget widget : traitsTabWidgets) widget.visible = traits;
        // Runs after the traits group is shown, so it can hide the emergency-seek widgets again.
        updateEmergencySeekVisibility();
        for (AbstractWidget widget : movementTabWidgets) widget.visible = movement;
        for (AbstractWidget widget : navigationTabWidgets) widget.visible = navigation;
        combatNormalButton.visible = tab == EditorTab.COMBAT;
        combatAdvancedButton.visible = tab == EditorTab.COMBAT;
        // The rules button needs the advanced view as well as the Combat tab.
        combatRulesButton.visible = tab == EditorTab.COMBAT && combatAdvancedView;
        updateCombatScroll();
        updateMovementTypeControls();
        nameField.visible = general;
        healthField.visible = general;
        showTagButton.visible = general;
        tagColorButton.visible = general;
        categoryField.visible = general;
        bossBarButton.visible = general;
        bossBarNameField.visible = general;
        placedPersistentBox.visible = general;
        // Runs after the boss-bar widgets are made visible so it can refine the visibility of the
        // name field.
        updateBossBarControls();
        changeModelButton.visible = general;
        for (AbstractWidget widget : soundTabWidgets) widget.visible = sounds;
        for (AbstractWidget widget : factionTabWidgets) widget.visible = faction;
        // Faction data is rebuilt only when entering that tab.
        if (faction) {
            rebuildFactionList();
            refreshFriendlyFireControl();
        }
        for (AbstractWidget widget : inventoryTabWidgets) widget.visible = inventory;
        for (AbstractWidget widget : spawnTabWidgets) widget.visible = spawn;
        // Rebuilding on entry picks up the current zone list and any query left from before.
        if (spawn) rebuildSpawnList();
        for (AbstractWidget widget : jobsTabWidgets) widget.visible = tab == EditorTab.JOBS;
        if (tab == EditorTab.JOBS) rebuildJobSubTypeList();
        // These run on every switch so their widgets are hidden when leaving their tab, not just
        // shown when entering it.
        updateJobControls();
        updateSpawnControls();
        updateChanceSlider();
    }

    /** Sets the working-draft item id for an equipment slot (0=helmet … 6=offHand). */
    private void setEquipmentId(int slotIndex, String itemId) {
        Map<String, List<NpcItemEnchant>> enchants = new HashMap<>(equipmentSettings.enchantments());
        // Re-picking the same item keeps its enchantments; any other item drops that slot's entry.
        if (!equipmentIdFor(slotIndex).equals(itemId)) {
            enchants.remove(slotKey(slotIndex)); // a different item can't reuse the old one's enchants
        }
        // Only the field matching slotIndex changes. An index outside 0–6 changes no item id,
        // though slotKey and equipmentIdFor map it to the off-hand.
        equipmentSettings = new NpcEquipmentSettings(
            slotIndex == 0 ? itemId : equipmentSettings.helmetId(),
            slotIndex == 1 ? itemId : equipmentSettings.chestplateId(),
            slotIndex == 2 ? itemId : equipmentSettings.leggingsId(),
            slotIndex == 3 ? itemId : equipmentSettings.bootsId(),
            slotIndex == 4 ? itemId : equipmentSettings.mainHandId(),
            slotIndex == 5 ? itemId : equipmentSettings.rangedWeaponId(),
            slotIndex == 6 ? itemId : equipmentSettings.offHandId(),
            equipmentSettings.gearAffectsStats(),
            enchants);
        // The inventory widgets are refreshed so they show the new draft.
        refreshInventoryWidgets();
    }

    /** Enchantment map key for a slot (0=helmet … 5=rangedWeapon, 6=offHand). */
    private static String slotKey(int slotIndex) {
        // Both 6 and any other index fall to the default, which maps to the off-hand key.
        return switch (slotIndex) {
            case 0 -> "helmet";
            case 1 -> "chestplate";
            case 2 -> "leggings";
            case 3 -> "boots";
            case 4 -> "main_hand";
            case 5 -> "ranged_weapon";
            default -> "off_hand";
        };
    }

    /** The working-draft item id for a slot (0=helmet … 5=rangedWeapon, 6=offHand). */
    private String equipmentIdFor(int slotIndex) {
        return switch (slotIndex) {
            case 0 -> equipmentSettings.helmetId();
            case 1 -> equipmentSettings.chestplateId();
            case 2 -> equipmentSettings.leggingsId();
            case 3 -> equipmentSettings.bootsId();
            case 4 -> equipmentSettings.mainHandId();
            case 5 -> equipmentSettings.rangedWeaponId();
            default -> equipmentSettings.offHandId();
        };
    }

    /** Stages the draft's enchantments for one slot (from the enchant screen's working copy). */
    private void setSlotEnchants(String slotKey, List<NpcItemEnchant> enchants) {
        Map<String, List<NpcItemEnchant>> map = new HashMap<>(equipmentSettings.enchantments());
        // A null or empty list removes the slot's key, so no empty entries are stored.
        if (enchants == null || enchants.isEmpty()) map.remove(slotKey);
        else map.put(slotKey, List.copyOf(enchants));
        equipmentSettings = new NpcEquipmentSettings(
            equipmentSettings.helmetId(), equipmentSettings.chestplateId(),
            equipmentSettings.leggingsId(), equipmentSettings.bootsId(),
            equipmentSettings.mainHandId(), equipmentSettings.rangedWeaponId(),
            equipmentSettings.offHandId(), equipmentSettings.gearAffectsStats(), map);
        refreshInventoryWidgets();
    }

    /** Opens the item picker for one inventory slot; the pick stages into the draft. */
    private void openItemPicker(int slotIndex, EquipmentSlot filter) {
        // The picker gets this screen as its parent, and its callback stages the chosen id into
        // the same slot.
        Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, filter, itemId -> setEquipmentId(slotIndex, itemId)));
    }

    /** Opens the enchant screen for one inventory slot; its apply stages the draft's enchantments. */
    private void openEnchantScreen(int slotIndex) {
        // The key is captured once, so the apply callback always writes back to the slot that
        // opened the screen.
        String key = slotKey(slotIndex);
        Minecraft.getInstance().setScreenAndShow(new EnchantItemScreen(this, equipmentIdFor(slotIndex),
            equipmentSettings.enchantsFor(key), updated -> setSlotEnchants(key, updated)));
    }

}
