/*
 * Builds and drives the spawn tab of the NPC creation screen. buildSpawnTab first copies the
 * current spawnSettings record into plain mutable fields (seedSpawnState) and loads the biome and
 * structure choices (buildSpawnOptions). It then creates widgets whose initial values come from
 * those fields and whose callbacks write back to them and call rebuildSpawnSettings, which swaps
 * spawnSettings for a fresh immutable snapshot. Every tab widget is also recorded in
 * spawnTabWidgets so the tab can be handled as one group, and numeric text fields filter their
 * input through digitsOnly.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import net.syredor.luna_npc.api.NpcAirSpawn;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcWaterSpawn;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.client.ClientStructures;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class CreateNpcScreen extends LunaScreen {

    /**
     * Label and tooltip components are built once as statics and reused every time the tab is
     * rebuilt.
     */
    private static final Component LABEL_NATURAL_SPAWN = Component.translatable("gui.luna_npc.create_npc.natural_spawn");
    private static final Component LABEL_RESPAWN = Component.translatable("gui.luna_npc.create_npc.respawn");
    private static final Component LABEL_RESPAWN_TIME = Component.translatable("gui.luna_npc.create_npc.respawn_time");
    private static final Component LABEL_RESPAWN_AT_DEATH = Component.translatable("gui.luna_npc.create_npc.respawn_at_death");
    private static final Component LABEL_SPAWN_LIGHT = Component.translatable("gui.luna_npc.create_npc.spawn_light");
    private static final Component LABEL_MAX_NEARBY = Component.translatable("gui.luna_npc.create_npc.max_nearby");
    private static final Component MAX_NEARBY_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.max_nearby.tooltip");
    private static final Component LABEL_SPAWN_BIOMES = Component.translatable("gui.luna_npc.create_npc.spawn_biomes");
    private static final Component LABEL_SPAWN_STRUCTURES = Component.translatable("gui.luna_npc.create_npc.spawn_structures");
    private static final Component LABEL_SPAWN_ZONES = Component.translatable("gui.luna_npc.create_npc.spawn_zones");
    private static final Component LABEL_SPAWN_GLOBAL = Component.translatable("gui.luna_npc.create_npc.spawn_global");
    private static final Component LABEL_GLOBAL_DENSITY = Component.translatable("gui.luna_npc.create_npc.global_density");
    private static final Component LABEL_DENSITY = Component.translatable("gui.luna_npc.create_npc.density");
    private static final Component LABEL_ZONE_MAX = Component.translatable("gui.luna_npc.create_npc.zone_max");
    private static final Component ZONE_MAX_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.zone_max.tooltip");
    private static final Component LABEL_AIR_HEIGHT = Component.translatable("gui.luna_npc.create_npc.air_height");
    private static final Component AIR_HEIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.air_height.tooltip");
    private static final Component LABEL_AIR_ABOVE_GROUND = Component.translatable("gui.luna_npc.create_npc.air_above_ground");
    private static final Component AIR_ABOVE_GROUND_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.air_above_ground.tooltip");
    private static final Component LABEL_WATER_SPAWN_DEPTH = Component.translatable("gui.luna_npc.create_npc.water_spawn_depth");
    private static final Component WATER_SPAWN_DEPTH_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.water_spawn_depth.tooltip");
    private static final Component SURFACE_MASTER_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.surface_master.tooltip");
    private static final Component LABEL_LEAVE_AREA = Component.translatable("gui.luna_npc.create_npc.leave_area");
    private static final Component LABEL_LEAVE_AREA_COMBAT = Component.translatable("gui.luna_npc.create_npc.leave_area_combat");
    private static final Component LEAVE_AREA_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_area.tooltip");
    private static final Component LEAVE_AREA_COMBAT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_area_combat.tooltip");
    private static final Component LABEL_SPAWN_PERSISTENT = Component.translatable("gui.luna_npc.create_npc.spawn_persistent");
    private static final Component SPAWN_PERSISTENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.spawn_persistent.tooltip");

    /**
     * Cleared at the start of each buildSpawnTab and refilled by addSpawnWidget, so it holds only
     * the widgets of the latest build, including the edit boxes that are created separately and
     * then added.
     */
    private final List<AbstractWidget> spawnTabWidgets = new ArrayList<>();
    /**
     * Respawn values mirror the matching spawnSettings fields; seedSpawnState fills them and the
     * respawn widgets' callbacks overwrite them before each rebuildSpawnSettings.
     */
    private boolean respawnEnabled;
    private int respawnMinSeconds;
    private int respawnMaxSeconds;
    private boolean respawnAtDeath;
    /** Master gate for background world spawning. */
    private boolean naturalSpawnEnabled;
    /**
     * Percentage kept within 0 to 100 by the global density slider callback, seeded from the
     * settings' global biome chance.
     */
    private int globalBiomeWeight;
    /** Whether the global chance applies to every biome. */
    private boolean useGlobalBiome;
    /** Air and water spawn ranges, copied into the spawn settings on every rebuild. */
    private NpcAirSpawn airSpawn = NpcAirSpawn.defaults();
    private NpcWaterSpawn waterSpawn = NpcWaterSpawn.defaults();
    /**
     * Parsed from a digits-only field of at most 5 characters, so it stays between 0 and 99999 and
     * cannot overflow an int; empty text counts as 0.
     */
    private int maxNearby;
    /**
     * Light bounds come from a range slider limited to 0..15.
     */
    private int minSpawnLight;
    private int maxSpawnLight;
    private boolean leaveArea;
    private boolean leaveAreaInCombat;
    /** Whether naturally spawned NPCs are persistent. */
    private boolean naturalPersistent;
    /**
     * Passed to updateZoneSpawn as the zone id whenever the zone max field changes.
     */
    private String spawnSelectedId = "";
    /**
     * Not touched by seedSpawnState, so the search text survives a rebuild of the tab and is
     * written back into the new search field.
     */
    private String spawnQuery = "";
    /**
     * Widget references are reassigned on every build so other methods can read or update the
     * current controls.
     */
    private CycleButton<Boolean> respawnButton;
    private CycleButton<Boolean> respawnAtDeathButton;
    private RangeSlider respawnTimeSlider;
    private CycleButton<Boolean> naturalSpawnButton;
    private RangeSlider spawnLightSlider;
    private EditBox maxNearbyField;
    private Button spawnBiomesButton;
    private Button spawnStructuresButton;
    private Button spawnZonesButton;

    /**
     * rightX is the left edge of the tab's content; x positions are offsets from it while y
     * positions are absolute screen rows.
     */
    private void buildSpawnTab(int rightX) {
        spawnTabWidgets.clear();
        // Must run before any widget is created, because every widget reads its starting value
        // from the seeded fields.
        seedSpawnState();
        buildSpawnOptions();
        // Two control columns, 86 and 270 pixels from rightX, each holding a 96-wide button.
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        respawnButton = addSpawnWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO,
                        respawnEnabled)
                .displayOnlyValue()
                .withTooltip(value -> _lambda$buildSpawnTab$0(value))
                .create(c1, 66, 96, 20, LABEL_RESPAWN,
                        (button, value) -> _lambda$buildSpawnTab$1(button, value)));
        respawnAtDeathButton = addSpawnWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                        CommonComponents.GUI_NO, respawnAtDeath)
                .displayOnlyValue()
                .withTooltip(value -> _lambda$buildSpawnTab$2(value))
                .create(c2, 66, 96, 20, LABEL_RESPAWN_AT_DEATH,
                        (button, value) -> _lambda$buildSpawnTab$3(button, value)));
        // Respawn delay range covers 0 to 1000 seconds; the callback stores both bounds before
        // rebuilding so the snapshot never mixes an old and a new bound.
        respawnTimeSlider = addSpawnWidget(new RangeSlider(rightX + 10, 102, 360, 14, LABEL_RESPAWN_TIME, 0, 1000,
                respawnMinSeconds, respawnMaxSeconds, (min, max) -> {
                    respawnMinSeconds = min;
                    respawnMaxSeconds = max;
                    rebuildSpawnSettings();
                }));
        naturalSpawnButton = addSpawnWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                        CommonComponents.GUI_NO, naturalSpawnEnabled)
                .displayOnlyValue()
                .withTooltip(value -> _lambda$buildSpawnTab$5(value))
                .create(c1, 124, 96, 20, LABEL_NATURAL_SPAWN,
                        (button, value) -> _lambda$buildSpawnTab$6(button, value)));
        // Built directly rather than through spawnWeightField, so it has its own 5-character limit
        // and no populatingSpawnFields guard.
        maxNearbyField = new EditBox(font, c2, 124, 96, 20, LABEL_MAX_NEARBY);
        maxNearbyField.setMaxLength(5);
        maxNearbyField.setValue(String.valueOf(maxNearby));
        maxNearbyField.setTooltip(Tooltip.create(MAX_NEARBY_TOOLTIP));
        // Typing "12a" makes digitsOnly rewrite the field to "12" and return null, so this call
        // exits; the rewrite fires the responder again with "12", which then sets maxNearby to 12.
        maxNearbyField.setResponder(value -> {
            String sanitized = digitsOnly(maxNearbyField, value);
            if (sanitized == null) {
                return;
            }
            // The empty check avoids parseInt throwing on an emptied field.
            maxNearby = sanitized.isEmpty() ? 0 : Integer.parseInt(sanitized);
            rebuildSpawnSettings();
        });
        addSpawnWidget(maxNearbyField);
        spawnLightSlider = addSpawnWidget(new RangeSlider(rightX + 10, 160, 360, 14, LABEL_SPAWN_LIGHT, 0, 15,
                minSpawnLight, maxSpawnLight, (min, max) -> {
                    minSpawnLight = min;
                    maxSpawnLight = max;
                    rebuildSpawnSettings();
                }));
        // Each click advances to the next surface mode, wrapping around.
        surfaceModeButton = addSpawnWidget(Button.builder(surfaceMasterLabel(), button -> {
            SurfaceMode[] modes = SurfaceMode.values();
            // For the last mode, ordinal plus one equals modes.length and the modulo yields 0,
            // returning to the first mode.
            spawnSurfaceMode = modes[(spawnSurfaceMode.ordinal() + 1) % modes.length];
            surfaceModeButton.setMessage(surfaceMasterLabel());
            rebuildSpawnSettings();
        }).bounds(rightX + 244 + 4, 268, 118, 18).build());
        surfaceModeButton.setTooltip(Tooltip.create(SURFACE_MASTER_TOOLTIP));
        // Three method buttons 72 wide with 4-pixel gaps sit at offsets 0, 76 and 152 from
        // methodLeft on row 180.
        int methodWidth = 72;
        int methodLeft = rightX + 10;
        spawnBiomesButton = addSpawnWidget(Button.builder(LABEL_SPAWN_BIOMES,
                        button -> selectSpawnMethod(SpawnMethod.BIOMES))
                .bounds(methodLeft, 180, methodWidth, 20).build());
        spawnStructuresButton = addSpawnWidget(Button.builder(LABEL_SPAWN_STRUCTURES,
                        button -> selectSpawnMethod(SpawnMethod.STRUCTURES))
                .bounds(methodLeft + methodWidth + 4, 180, methodWidth, 20).build());
        spawnZonesButton = addSpawnWidget(Button.builder(LABEL_SPAWN_ZONES,
                        button -> selectSpawnMethod(SpawnMethod.ZONES))
                .bounds(methodLeft + 2 * (methodWidth + 4), 180, methodWidth, 20).build());
        spawnSearchField = new EditBox(font, rightX + 10, 202, 226, 16,
                Component.translatable("gui.luna_npc.item_picker.search"));
        spawnSearchField.setMaxLength(100);
        spawnSearchField.setHint(Component.translatable("gui.luna_npc.item_picker.search"));
        // The stored query is set before the responder is attached, so restoring it does not
        // trigger rebuildSpawnList during construction.
        spawnSearchField.setValue(spawnQuery);
        spawnSearchField.setResponder(value -> {
            spawnQuery = value;
            rebuildSpawnList();
        });
        addSpawnWidget(spawnSearchField);
        spawnList = new SimpleSelectionList(226, 66, 222);
        // Aligned with the search field at rightX + 10 so list and search box share a left edge.
        spawnList.setX(rightX + 10);
        addSpawnWidget(spawnList);
        // The detail column starts at rightX + 248, past the 226-wide list that ends at rightX +
        // 236.
        int detailX = rightX + 244 + 4;
        int detailWidth = 118;
        // Shares its position with zoneMaxField at (detailX, 206), just as the global and density
        // sliders share row 237 and the air height, water depth and surface mode controls share
        // row 268.
        globalBiomeToggle = addSpawnWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                        CommonComponents.GUI_NO, useGlobalBiome)
                .displayOnlyValue()
                .withTooltip(value -> _lambda$buildSpawnTab$14(value))
                .create(detailX, 206, detailWidth, 20, LABEL_SPAWN_GLOBAL,
                        (button, value) -> _lambda$buildSpawnTab$15(button, value)));
        globalWeightSlider = addSpawnWidget(new LabeledSlider(detailX, 237, detailWidth, 18, LABEL_GLOBAL_DENSITY,
                0.0F, 100.0F, globalBiomeWeight, CreateNpcScreen::formatPercent, value -> {
                    // Rounding then clamping maps a slider value such as 42.6 to 43 and keeps the
                    // stored weight inside 0..100.
                    globalBiomeWeight = Math.clamp(Math.round(value.floatValue()), 0, 100);
                    rebuildSpawnSettings();
                }));
        densitySlider = addSpawnWidget(new LabeledSlider(detailX, 237, detailWidth, 18, LABEL_DENSITY,
                0.0F, 100.0F, currentItemWeight(), CreateNpcScreen::formatPercent, value -> {
                    // Writes the weight of the currently selected item through applyItemWeight
                    // rather than a field of this screen.
                    applyItemWeight(Math.clamp(Math.round(value.floatValue()), 0, 100));
                    rebuildSpawnSettings();
                }));
        // The current item weight is passed along so changing the zone maximum leaves the zone's
        // density unchanged.
        zoneMaxField = spawnWeightField(detailX, 206, detailWidth, LABEL_ZONE_MAX, value -> {
            updateZoneSpawn(spawnSelectedId, currentItemWeight(), value);
            rebuildSpawnSettings();
        });
        zoneMaxField.setTooltip(Tooltip.create(ZONE_MAX_TOOLTIP));
        // World-Y range spans -64 to 320; since NpcAirSpawn is rebuilt whole, the callback copies
        // the existing above-ground bounds and swaps only the world-Y pair.
        airHeightSlider = addSpawnWidget(new RangeSlider(detailX, 268, detailWidth, 14, LABEL_AIR_HEIGHT, -64, 320,
                airSpawn.minWorldY(), airSpawn.maxWorldY(), (min, max) -> {
                    airSpawn = new NpcAirSpawn(min, max, airSpawn.minAboveGround(), airSpawn.maxAboveGround());
                    rebuildSpawnSettings();
                }));
        airHeightSlider.setTooltip(Tooltip.create(AIR_HEIGHT_TOOLTIP));
        // Above-ground range spans 0 to 64 and keeps the existing world-Y pair, the mirror of the
        // height slider above.
        airGroundSlider = addSpawnWidget(new RangeSlider(detailX, 295, detailWidth, 14, LABEL_AIR_ABOVE_GROUND, 0, 64,
                airSpawn.minAboveGround(), airSpawn.maxAboveGround(), (min, max) -> {
                    airSpawn = new NpcAirSpawn(airSpawn.minWorldY(), airSpawn.maxWorldY(), min, max);
                    rebuildSpawnSettings();
                }));
        airGroundSlider.setTooltip(Tooltip.create(AIR_ABOVE_GROUND_TOOLTIP));
        waterDepthSpawnSlider = addSpawnWidget(new RangeSlider(detailX, 268, detailWidth, 14, LABEL_WATER_SPAWN_DEPTH,
                0, 64, waterSpawn.minDepth(), waterSpawn.maxDepth(), (min, max) -> {
                    // Water spawn holds only the depth pair, so both values are replaced at once.
                    waterSpawn = new NpcWaterSpawn(min, max);
                    rebuildSpawnSettings();
                }));
        waterDepthSpawnSlider.setTooltip(Tooltip.create(WATER_SPAWN_DEPTH_TOOLTIP));
        // Three checkboxes share row 292 at 100-pixel steps from rightX + 10.
        naturalPersistentBox = addSpawnWidget(Checkbox.builder(LABEL_SPAWN_PERSISTENT, font)
                .pos(rightX + 10, 292)
                .selected(naturalPersistent)
                .onValueChange((box, value) -> {
                    naturalPersistent = value;
                    rebuildSpawnSettings();
                })
                .tooltip(Tooltip.create(SPAWN_PERSISTENT_TOOLTIP))
                .build());
        leaveAreaBox = addSpawnWidget(Checkbox.builder(LABEL_LEAVE_AREA, font)
                .pos(rightX + 110, 292)
                .selected(leaveArea)
                .onValueChange((box, value) -> {
                    leaveArea = value;
                    rebuildSpawnSettings();
                })
                .tooltip(Tooltip.create(LEAVE_AREA_TOOLTIP))
                .build());
        leaveAreaCombatBox = addSpawnWidget(Checkbox.builder(LABEL_LEAVE_AREA_COMBAT, font)
                .pos(rightX + 210, 292)
                .selected(leaveAreaInCombat)
                .onValueChange((box, value) -> {
                    leaveAreaInCombat = value;
                    rebuildSpawnSettings();
                })
                .tooltip(Tooltip.create(LEAVE_AREA_COMBAT_TOOLTIP))
                .build());
        // The list and control state are refreshed only after every widget exists, since both may
        // touch any of them.
        rebuildSpawnList();
        updateSpawnControls();
    }

    /** Registers a widget with the screen and remembers it as part of the spawn tab. */
    private <T extends AbstractWidget> T addSpawnWidget(T widget) {
        addRenderableWidget(widget);
        spawnTabWidgets.add(widget);
        return widget;
    }

    /**
     * Shared builder for numeric detail fields; the 6-character limit caps input at 999999, well
     * inside int range.
     */
    private EditBox spawnWeightField(int x, int y, int width, Component label, IntConsumer onChange) {
        EditBox field = new EditBox(font, x, y, width, 18, label);
        field.setMaxLength(6);
        field.setResponder(value -> {
            // Skips callbacks while fields are being filled by code, so loading a selection does
            // not write values straight back.
            if (populatingSpawnFields) {
                return;
            }
            String sanitized = digitsOnly(field, value);
            if (sanitized == null) {
                return;
            }
            // An emptied field reports 0 instead of reaching parseInt with empty text.
            onChange.accept(sanitized.isEmpty() ? 0 : Integer.parseInt(sanitized));
        });
        addSpawnWidget(field);
        return field;
    }

    /**
     * Strips non-digits. If anything was removed the field is rewritten, which fires its
     * responder again with the clean value, and null is returned so the caller stops.
     */
    static String digitsOnly(EditBox field, String value) {
        // Removes every character outside ASCII 0-9, so "-5" becomes "5" and "1.5" becomes "15".
        String sanitized = value.replaceAll("[^0-9]", "");
        // The recursion ends after one round because the second responder call already receives
        // clean text and passes this check.
        if (!sanitized.equals(value)) {
            field.setValue(sanitized);
            return null;
        }
        return sanitized;
    }

    /**
     * Copies every settings field, including placedPersistent, which no widget here edits but
     * rebuildSpawnSettings must pass back unchanged; collections are cleared before refilling so
     * entries from earlier settings are not kept.
     */
    private void seedSpawnState() {
        respawnEnabled = spawnSettings.respawnEnabled();
        respawnMinSeconds = spawnSettings.respawnMinSeconds();
        respawnMaxSeconds = spawnSettings.respawnMaxSeconds();
        respawnAtDeath = spawnSettings.respawnAtDeath();
        naturalSpawnEnabled = spawnSettings.naturalSpawnEnabled();
        globalBiomeWeight = spawnSettings.globalBiomeChance();
        useGlobalBiome = spawnSettings.useGlobalBiome();
        airSpawn = spawnSettings.airSpawn();
        waterSpawn = spawnSettings.waterSpawn();
        maxNearby = spawnSettings.maxNearby();
        minSpawnLight = spawnSettings.minSpawnLight();
        maxSpawnLight = spawnSettings.maxSpawnLight();
        leaveArea = spawnSettings.leaveArea();
        leaveAreaInCombat = spawnSettings.leaveAreaInCombat();
        placedPersistent = spawnSettings.placedPersistent();
        naturalPersistent = spawnSettings.naturalPersistent();
        spawnSurfaceMode = spawnSettings.surfaceMode();
        biomeWeights.clear();
        biomeWeights.putAll(spawnSettings.biomeChances());
        structureWeights.clear();
        structureWeights.putAll(spawnSettings.structureChances());
        zoneSpawns.clear();
        zoneSpawns.addAll(spawnSettings.zoneSpawns());
    }

    /** Biome options are built once from the registry; structure options are rebuilt every time. */
    private void buildSpawnOptions() {
        // Connection is null when no world is joined; biome options then stay empty and the
        // isEmpty check retries the lookup on the next build.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (biomeOptions.isEmpty() && connection != null) {
            connection.registryAccess().lookup(Registries.BIOME)
                    .ifPresent(registry -> registry.listElements().forEach(ref -> {
                        Identifier biomeId = ref.key().identifier();
                        Component label = Component.translatable(
                                "biome." + biomeId.getNamespace() + "." + biomeId.getPath());
                        // The third value joins the raw id and the resolved label text into one
                        // string.
                        biomeOptions.add(new SpawnOption(biomeId.toString(), label, biomeId + " " + label.getString()));
                    }));
            // Lowercasing with Locale.ROOT makes the order case-insensitive and independent of the
            // player's default locale.
            biomeOptions.sort(Comparator.comparing(option -> option.label().getString().toLowerCase(Locale.ROOT)));
        }
        structureOptions.clear();
        for (String id : ClientStructures.all()) {
            Identifier parsed = Identifier.tryParse(id);
            // tryParse gives null for an invalid id, and then the whole string is prettified;
            // "minecraft:village_plains" yields the label "Village Plains".
            String path = parsed == null ? id : parsed.getPath();
            structureOptions.add(new SpawnOption(id, Component.literal(prettify(path)), id));
        }
        structureOptions.sort(Comparator.comparing(option -> option.label().getString().toLowerCase(Locale.ROOT)));
    }

    /** Turns "some_path" into "Some Path". */
    static String prettify(String path) {
        StringBuilder pretty = new StringBuilder();
        // Leading or doubled underscores produce empty tokens that are skipped, so "__a_b" becomes
        // "A B"; letters after the first keep their case, so "ABC_def" becomes "ABC Def".
        for (String word : path.split("_")) {
            if (!word.isEmpty()) {
                if (pretty.length() > 0) {
                    pretty.append(' ');
                }
                pretty.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return pretty.toString();
    }

    private Component surfaceMasterLabel() {
        // Builds its key from the mode's serialized name, reusing the create_zone surface keys.
        return Component.translatable("gui.luna_npc.create_zone.surface." + spawnSurfaceMode.getSerializedName());
    }

    private void rebuildSpawnSettings() {
        // Every change rebuilds the whole record; copyOf takes immutable snapshots of the working
        // maps and list, so later edits to them do not alter this snapshot, and a null key, value
        // or element makes copyOf throw NullPointerException.
        spawnSettings = new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeWeight, Map.copyOf(biomeWeights), Map.copyOf(structureWeights),
                List.copyOf(zoneSpawns), maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat,
                spawnSurfaceMode, placedPersistent, naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }
}
