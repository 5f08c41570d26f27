package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAirSpawn;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcAttackSettings;
import net.syredor.luna_npc.api.NpcBodyguardSettings;
import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcHeightPreference;
import net.syredor.luna_npc.api.NpcImpactSettings;
import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcPatrolMode;
import net.syredor.luna_npc.api.NpcPatrolSpeed;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcProjectileSettings;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcReactionSettings;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.api.NpcWaterSpawn;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.NpcZoneSpawn;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.ClientStructures;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.AccuracyCurveWidget;
import net.syredor.luna_npc.client.widget.ColorSwatchButton;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.CreateNpcPayload;
import net.syredor.luna_npc.network.NpcSummary;
import net.syredor.luna_npc.network.UpdateNpcPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.syredor.luna_npc.npc.NpcValidation;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The NPC editor: a client-side screen that keeps a whole NPC definition as draft fields, from
 * general details and sounds through movement, traits, combat, boss bar, alliances, spawning and
 * jobs, one tab each, and sends it to the server as a create or an update payload.
 */
public class CreateNpcScreen extends LunaScreen {

    /**
     * Tab titles use the pattern gui.luna_npc.create_npc.tab.<name>. TAB_FACTION, TAB_MOVEMENT,
     * TAB_NAVIGATION, TAB_TRAITS and TAB_COMBAT further down use the same prefix, so a new tab
     * needs both a constant here and a matching entry in each language file.
     */
    private static final Component TAB_GENERAL = Component.translatable("gui.luna_npc.create_npc.tab.general");
    private static final Component TAB_SOUNDS = Component.translatable("gui.luna_npc.create_npc.tab.sounds");
    /**
     * Component.translatable returns a MutableComponent. Styling or appending to one of these
     * shared static constants in place would change it for every later use in every screen
     * instance. Calling copy() first leaves the constant unchanged.
     */
    private static final Component TAB_INVENTORY = Component.translatable("gui.luna_npc.create_npc.tab.inventory");
    private static final Component TAB_SPAWN = Component.translatable("gui.luna_npc.create_npc.tab.spawn");
    private static final Component TAB_JOBS = Component.translatable("gui.luna_npc.create_npc.tab.jobs");

    /**
     * A label and its tooltip share a base key, and the tooltip adds the suffix .tooltip, as with
     * natural_spawn and natural_spawn.tooltip. When an option is renamed, both entries have to
     * move together in the language files.
     */
    /**
     * Label and tooltip components are built once as statics and reused every time the tab is
     * rebuilt.
     */
    /**
     * Each constant holds a translation key, and Component.translatable resolves it against the
     * active language when drawn, so the text follows language changes without rebuilding the
     * screen.
     */
    private static final Component LABEL_NATURAL_SPAWN = Component.translatable("gui.luna_npc.create_npc.natural_spawn");
    private static final Component NATURAL_SPAWN_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.natural_spawn.tooltip");

    /**
     * Three respawn labels come with only two tooltips. respawn_time has no tooltip key among
     * these constants, so hover text for it would need a new constant and a new lang entry.
     */
    private static final Component LABEL_RESPAWN = Component.translatable("gui.luna_npc.create_npc.respawn");
    private static final Component RESPAWN_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.respawn.tooltip");
    private static final Component LABEL_RESPAWN_TIME = Component.translatable("gui.luna_npc.create_npc.respawn_time");
    private static final Component LABEL_RESPAWN_AT_DEATH = Component.translatable("gui.luna_npc.create_npc.respawn_at_death");
    private static final Component RESPAWN_AT_DEATH_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.respawn_at_death.tooltip");

    /**
     * LABEL_SPAWN_LIGHT has no tooltip constant. LABEL_MAX_NEARBY pairs with MAX_NEARBY_TOOLTIP
     * through the shared base key max_nearby.
     */
    private static final Component LABEL_SPAWN_LIGHT = Component.translatable("gui.luna_npc.create_npc.spawn_light");
    private static final Component LABEL_MAX_NEARBY = Component.translatable("gui.luna_npc.create_npc.max_nearby");
    private static final Component MAX_NEARBY_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.max_nearby.tooltip");

    /**
     * The biome, structure and zone headings are plain labels, with no tooltip or hint constant
     * under their keys.
     */
    private static final Component LABEL_SPAWN_BIOMES = Component.translatable("gui.luna_npc.create_npc.spawn_biomes");
    private static final Component LABEL_SPAWN_STRUCTURES = Component.translatable("gui.luna_npc.create_npc.spawn_structures");
    private static final Component LABEL_SPAWN_ZONES = Component.translatable("gui.luna_npc.create_npc.spawn_zones");

    private static final Component LABEL_SPAWN_GLOBAL = Component.translatable("gui.luna_npc.create_npc.spawn_global");
    private static final Component SPAWN_GLOBAL_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.spawn_global.tooltip");
    /**
     * global_density and density are separate keys, so each label can be translated on its own,
     * even though both read as density settings.
     */
    private static final Component LABEL_GLOBAL_DENSITY = Component.translatable("gui.luna_npc.create_npc.global_density");
    private static final Component LABEL_DENSITY = Component.translatable("gui.luna_npc.create_npc.density");
    private static final Component LABEL_ZONE_MAX = Component.translatable("gui.luna_npc.create_npc.zone_max");

    /**
     * ZONE_MAX_TOOLTIP pairs with LABEL_ZONE_MAX through the base key zone_max, although a blank
     * line separates their declarations.
     */
    private static final Component ZONE_MAX_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.zone_max.tooltip");

    /**
     * Height labels for air placement pair one to one with tooltips: air_height with
     * air_height.tooltip, and air_above_ground with air_above_ground.tooltip.
     */
    private static final Component LABEL_AIR_HEIGHT = Component.translatable("gui.luna_npc.create_npc.air_height");
    private static final Component AIR_HEIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.air_height.tooltip");
    private static final Component LABEL_AIR_ABOVE_GROUND = Component.translatable("gui.luna_npc.create_npc.air_above_ground");
    private static final Component AIR_ABOVE_GROUND_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.air_above_ground.tooltip");

    /**
     * water_spawn_depth is a different key from water_depth near the end of this class and from
     * water_depth_tolerance.tooltip. Each needs its own lang entry.
     */
    private static final Component LABEL_WATER_SPAWN_DEPTH = Component.translatable("gui.luna_npc.create_npc.water_spawn_depth");
    private static final Component WATER_SPAWN_DEPTH_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.water_spawn_depth.tooltip");

    private static final Component LABEL_PLACEMENT = Component.translatable("gui.luna_npc.create_npc.placement");

    /**
     * These hints and warnings follow no single key pattern. spawn_global.hint and
     * natural_spawn.hint nest under their option's key, while spawn_loop_warning and spawn_none
     * sit directly under create_npc. SURFACE_MASTER_TOOLTIP has no matching label constant in this
     * class.
     */
    private static final Component SPAWN_GLOBAL_HINT = Component.translatable("gui.luna_npc.create_npc.spawn_global.hint");
    private static final Component SURFACE_MASTER_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.surface_master.tooltip");
    private static final Component NATURAL_SPAWN_HINT = Component.translatable("gui.luna_npc.create_npc.natural_spawn.hint");
    /**
     * Shown in the left panel when NpcWarnings.spawnLoop reports a problem with the spawn
     * settings; see the stacking logic in the SPAWN tab.
     */
    private static final Component SPAWN_LOOP_WARNING = Component.translatable("gui.luna_npc.create_npc.spawn_loop_warning");
    private static final Component SPAWN_NONE = Component.translatable("gui.luna_npc.create_npc.spawn_none");

    /**
     * The two leave-area labels each have their own tooltip. The combat variant adds the _combat
     * suffix to the base key before .tooltip, so leave_area.tooltip and leave_area_combat.tooltip
     * are separate entries.
     */
    private static final Component LABEL_LEAVE_AREA = Component.translatable("gui.luna_npc.create_npc.leave_area");
    private static final Component LABEL_LEAVE_AREA_COMBAT = Component.translatable("gui.luna_npc.create_npc.leave_area_combat");
    private static final Component LEAVE_AREA_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_area.tooltip");
    private static final Component LEAVE_AREA_COMBAT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_area_combat.tooltip");

    /**
     * LABEL_PERSISTENT and LABEL_SPAWN_PERSISTENT use the distinct base keys persistent and
     * spawn_persistent, each with its own tooltip.
     */
    private static final Component LABEL_PERSISTENT = Component.translatable("gui.luna_npc.create_npc.persistent");
    private static final Component PERSISTENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.persistent.tooltip");

    private static final Component LABEL_SPAWN_PERSISTENT = Component.translatable("gui.luna_npc.create_npc.spawn_persistent");
    private static final Component SPAWN_PERSISTENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.spawn_persistent.tooltip");
    /**
     * SPAWN_PERSISTENT_WARNING uses the flat key spawn_persistent_warning, not
     * spawn_persistent.warning. It is not a child of the label's key the way the tooltip is.
     */
    private static final Component SPAWN_PERSISTENT_WARNING = Component.translatable("gui.luna_npc.create_npc.spawn_persistent_warning");

    private static final Component TAB_FACTION = Component.translatable("gui.luna_npc.create_npc.tab.faction");
    private static final Component LABEL_FACTION = Component.translatable("gui.luna_npc.create_npc.faction");
    /**
     * FACTION_HINT uses faction_hint, with an underscore, rather than the dotted .hint form of the
     * spawn hints above. A lang file search for faction.hint will not find it.
     */
    private static final Component FACTION_HINT = Component.translatable("gui.luna_npc.create_npc.faction_hint");
    private static final Component LABEL_ENEMIES = Component.translatable("gui.luna_npc.create_npc.enemies");
    private static final Component LABEL_MATES = Component.translatable("gui.luna_npc.create_npc.mates");
    // Faction tab.
    private static final Component LABEL_FRIENDLY_FIRE = Component.translatable("gui.luna_npc.create_npc.friendly_fire");
    /**
     * FRIENDLY_FIRE_LOCKED has its own key, friendly_fire_locked, so its text is translated apart
     * from LABEL_FRIENDLY_FIRE rather than derived from it.
     */
    /**
     * Drawn on the FACTION tab only while friendlyFireLocked is set.
     */
    private static final Component FRIENDLY_FIRE_LOCKED = Component.translatable("gui.luna_npc.create_npc.friendly_fire_locked");

    // --- Movement Tab ---
    private static final Component TAB_MOVEMENT = Component.translatable("gui.luna_npc.create_npc.tab.movement");
    /**
     * TAB_NAVIGATION and TAB_TRAITS are declared under the movement heading but have their own tab
     * keys. Their titles are translated independently of TAB_MOVEMENT.
     */
    private static final Component TAB_NAVIGATION = Component.translatable("gui.luna_npc.create_npc.tab.navigation");
    private static final Component TAB_TRAITS = Component.translatable("gui.luna_npc.create_npc.tab.traits");
    private static final Component LABEL_NPC_TYPE = Component.translatable("gui.luna_npc.create_npc.npc_type");
    /**
     * LABEL_CAN_DROWN has no tooltip constant, while the swim, open-door and break-door labels
     * that follow each pair with a .tooltip key on the same base.
     */
    private static final Component LABEL_CAN_DROWN = Component.translatable("gui.luna_npc.create_npc.can_drown");
    private static final Component LABEL_CAN_SWIM = Component.translatable("gui.luna_npc.create_npc.can_swim");
    private static final Component CAN_SWIM_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_swim.tooltip");
    private static final Component LABEL_CAN_OPEN_DOORS = Component.translatable("gui.luna_npc.create_npc.can_open_doors");
    private static final Component CAN_OPEN_DOORS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_open_doors.tooltip");
    private static final Component LABEL_CAN_BREAK_DOORS = Component.translatable("gui.luna_npc.create_npc.can_break_doors");
    private static final Component CAN_BREAK_DOORS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_break_doors.tooltip");
    // --- Movement Tab advanced options ---
    private static final Component LABEL_TAKE_FALL_DAMAGE = Component.translatable("gui.luna_npc.create_npc.take_fall_damage");
    private static final Component TAKE_FALL_DAMAGE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.take_fall_damage.tooltip");
    private static final Component LABEL_PROJECTILE_IMMUNE = Component.translatable("gui.luna_npc.create_npc.projectile_immune");
    private static final Component PROJECTILE_IMMUNE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.projectile_immune.tooltip");
    private static final Component LABEL_FIRE_IMMUNE = Component.translatable("gui.luna_npc.create_npc.fire_immune");
    private static final Component FIRE_IMMUNE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.fire_immune.tooltip");
    /**
     * LABEL_BURN_DAYLIGHT has no tooltip constant, unlike the avoid_light and avoid_night labels
     * after it.
     */
    private static final Component LABEL_BURN_DAYLIGHT = Component.translatable("gui.luna_npc.create_npc.burn_daylight");
    private static final Component LABEL_AVOID_LIGHT = Component.translatable("gui.luna_npc.create_npc.avoid_light");
    private static final Component AVOID_LIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_light.tooltip");
    private static final Component LABEL_AVOID_NIGHT = Component.translatable("gui.luna_npc.create_npc.avoid_night");
    private static final Component AVOID_NIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_night.tooltip");
    /**
     * LABEL_LIGHT_LEVEL has no tooltip. LABEL_TOLERANCE gets its hover text from
     * TOLERANCE_TOOLTIP, declared a few lines below.
     */
    private static final Component LABEL_LIGHT_LEVEL = Component.translatable("gui.luna_npc.create_npc.light_level");
    private static final Component LABEL_TOLERANCE = Component.translatable("gui.luna_npc.create_npc.tolerance");
    // Height and tolerance tooltips
    private static final Component HEIGHT_FIXED_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.height_fixed.tooltip");
    /**
     * TOLERANCE_TOOLTIP pairs with LABEL_TOLERANCE through the base key tolerance, although it is
     * declared apart from it. HEIGHT_FIXED_TOOLTIP has no label constant keyed height_fixed.
     */
    private static final Component TOLERANCE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.tolerance.tooltip");
    // Leave depth in combat
    private static final Component LABEL_LEAVE_DEPTH_COMBAT = Component.translatable("gui.luna_npc.create_npc.leave_depth_combat");
    /**
     * leave_depth_combat has both a label and a tooltip key, following the usual .tooltip suffix
     * pairing.
     */
    private static final Component LEAVE_DEPTH_COMBAT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.leave_depth_combat.tooltip");
    // Water depth tolerance
    private static final Component WATER_DEPTH_TOLERANCE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.water_depth_tolerance.tooltip");
    /**
     * clear_all is a generic key directly under create_npc and is tied to no single option.
     */
    private static final Component LABEL_CLEAR_ALL = Component.translatable("gui.luna_npc.create_npc.clear_all");
    // --- Combat Tab ---
    private static final Component TAB_COMBAT = Component.translatable("gui.luna_npc.create_npc.tab.combat");
    /**
     * Section headings use create_npc.section.<name>. The close-range, long-range, targeting,
     * projectile, accuracy, impact, visuals and combat-sound sections all follow this pattern.
     */
    /**
     * Headings handed to TargetEffectScreen, for the melee (close range) effect list and the
     * ranged (long range) effect list.
     */
    private static final Component SECTION_CLOSE_RANGE = Component.translatable("gui.luna_npc.create_npc.section.close_range");
    private static final Component SECTION_LONG_RANGE = Component.translatable("gui.luna_npc.create_npc.section.long_range");
    private static final Component LABEL_ATTACK_ENABLED = Component.translatable("gui.luna_npc.create_npc.attack_enabled");
    private static final Component LABEL_ATTACK_DAMAGE = Component.translatable("gui.luna_npc.create_npc.attack_damage");
    private static final Component LABEL_ATTACK_RANGE = Component.translatable("gui.luna_npc.create_npc.attack_range");
    private static final Component LABEL_ATTACK_SPEED = Component.translatable("gui.luna_npc.create_npc.attack_speed");
    private static final Component LABEL_ATTACK_EFFECTS = Component.translatable("gui.luna_npc.create_npc.attack_effects");
    private static final Component LABEL_GEAR_STATS = Component.translatable("gui.luna_npc.create_npc.gear_stats");
    /**
     * GEAR_STATS_WARNING nests as gear_stats.warning under its label's key. The
     * spawn_persistent_warning key above is flat instead.
     */
    /**
     * Drawn on the INVENTORY tab when NpcWarnings.gearOverridesCombat says the equipment settings
     * let gear change stats.
     */
    private static final Component GEAR_STATS_WARNING = Component.translatable("gui.luna_npc.create_npc.gear_stats.warning");

    private static final Component LABEL_AGGRO_RANGE = Component.translatable("gui.luna_npc.create_npc.aggro_range");
    private static final Component SECTION_TARGETING = Component.translatable("gui.luna_npc.create_npc.section.targeting");
    private static final Component LABEL_REQUIRE_LOS = Component.translatable("gui.luna_npc.create_npc.require_los");
    private static final Component REQUIRE_LOS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.require_los.tooltip");
    /**
     * difficulty_scaling pairs its label and tooltip through the shared base key, like require_los
     * just above.
     */
    private static final Component LABEL_DIFFICULTY_SCALING = Component.translatable("gui.luna_npc.create_npc.difficulty_scaling");
    private static final Component DIFFICULTY_SCALING_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.difficulty_scaling.tooltip");
    // Give up target
    private static final Component LABEL_GIVE_UP = Component.translatable("gui.luna_npc.create_npc.give_up");
    private static final Component GIVE_UP_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.give_up.tooltip");
    /**
     * GIVE_UP_HINT is built with Component.literal, so the infinity sign is drawn as written in
     * every language and needs no lang entry.
     */
    /**
     * Shown only while the give-up field is empty, and parsedGiveUpSeconds turns that empty text
     * into 0.
     */
    private static final Component GIVE_UP_HINT = Component.literal("∞");
    // Emergency seek
    private static final Component LABEL_EMERGENCY_SEEK = Component.translatable("gui.luna_npc.create_npc.emergency_seek");
    private static final Component EMERGENCY_SEEK_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.emergency_seek.tooltip");
    /**
     * LABEL_REACTION pairs with REACTION_TOOLTIP. The flee time and flee distance labels that
     * follow have no tooltip constants.
     */
    private static final Component LABEL_REACTION = Component.translatable("gui.luna_npc.create_npc.reaction");
    private static final Component REACTION_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.reaction.tooltip");
    private static final Component LABEL_FLEE_TIME = Component.translatable("gui.luna_npc.create_npc.flee_time");
    private static final Component LABEL_FLEE_DISTANCE = Component.translatable("gui.luna_npc.create_npc.flee_distance");

    private static final Component LABEL_DISTANCE_PREFERENCE = Component.translatable("gui.luna_npc.create_npc.distance_preference");

    /**
     * The key is fly_speed_projectile even though the constant is named LABEL_FLY_SPEED. Look up
     * its text by the key string, not the field name.
     */
    private static final Component LABEL_FLY_SPEED = Component.translatable("gui.luna_npc.create_npc.fly_speed_projectile");
    private static final Component LABEL_PROJECTILE = Component.translatable("gui.luna_npc.create_npc.projectile");
    private static final Component LABEL_HOMING = Component.translatable("gui.luna_npc.create_npc.homing");
    private static final Component LABEL_CURVE = Component.translatable("gui.luna_npc.create_npc.curve");
    private static final Component CURVE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.curve.tooltip");
    /**
     * HOMING_WARNING and DRAW_HELD_WARNING use flat keys ending in _warning, not a .warning child
     * of an option key.
     */
    private static final Component HOMING_WARNING = Component.translatable("gui.luna_npc.create_npc.homing_warning");
    private static final Component DRAW_HELD_WARNING = Component.translatable("gui.luna_npc.create_npc.draw_held_warning");
    private static final Component SECTION_PROJECTILE = Component.translatable("gui.luna_npc.create_npc.section.projectile");
    private static final Component SECTION_ACCURACY = Component.translatable("gui.luna_npc.create_npc.section.accuracy");
    /**
     * LABEL_CURVE_DISTANCE uses curve_distance, a separate key from curve and curve.tooltip, so it
     * does not share CURVE_TOOLTIP's entry.
     */
    private static final Component LABEL_CURVE_DISTANCE = Component.translatable("gui.luna_npc.create_npc.curve_distance");
    private static final Component LABEL_DYNAMIC_ACCURACY = Component.translatable("gui.luna_npc.create_npc.dynamic_accuracy");
    private static final Component DYNAMIC_ACCURACY_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.dynamic_accuracy.tooltip");
    private static final Component ANCHOR_HINT = Component.translatable("gui.luna_npc.create_npc.anchor_hint");
    /**
     * This key sits under gui.luna_npc.target_effects rather than create_npc, so its lang entry is
     * found under target_effects.
     */
    private static final Component LABEL_REMOVE_ANCHOR = Component.translatable("gui.luna_npc.target_effects.remove");
    private static final Component SECTION_CLOSE_IMPACT = Component.translatable("gui.luna_npc.create_npc.section.close_impact");
    private static final Component SECTION_CLOSE_VISUALS = Component.translatable("gui.luna_npc.create_npc.section.close_visuals");
    private static final Component SECTION_LONG_IMPACT = Component.translatable("gui.luna_npc.create_npc.section.long_impact");
    private static final Component SECTION_LONG_VISUALS = Component.translatable("gui.luna_npc.create_npc.section.long_visuals");
    /**
     * Impact labels pair with tooltips for destroy and radius. The particle and duration labels
     * have none.
     */
    private static final Component LABEL_IMPACT_DESTROY = Component.translatable("gui.luna_npc.create_npc.impact_destroy");
    private static final Component IMPACT_DESTROY_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.impact_destroy.tooltip");
    private static final Component LABEL_IMPACT_RADIUS = Component.translatable("gui.luna_npc.create_npc.impact_radius");
    private static final Component IMPACT_RADIUS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.impact_radius.tooltip");
    private static final Component LABEL_IMPACT_PARTICLE = Component.translatable("gui.luna_npc.create_npc.impact_particle");
    private static final Component LABEL_IMPACT_DURATION = Component.translatable("gui.luna_npc.create_npc.impact_duration");
    /**
     * impact_particle.none is a child of the impact_particle label key and supplies the text for
     * the no-particle choice.
     */
    private static final Component LABEL_PARTICLE_NONE = Component.translatable("gui.luna_npc.create_npc.impact_particle.none");
    /**
     * avoid_water and avoid_lava each pair their label with a .tooltip key on the same base.
     */
    private static final Component LABEL_AVOID_WATER = Component.translatable("gui.luna_npc.create_npc.avoid_water");
    private static final Component AVOID_WATER_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_water.tooltip");
    private static final Component LABEL_AVOID_LAVA = Component.translatable("gui.luna_npc.create_npc.avoid_lava");
    private static final Component AVOID_LAVA_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_lava.tooltip");
    private static final Component LABEL_PREVIEW = Component.translatable("gui.luna_npc.create_npc.preview");
    /**
     * The drop, equipment and chance labels have no tooltip constants, only their own create_npc
     * keys.
     */
    // Inventory tab.
    private static final Component LABEL_XP_DROP = Component.translatable("gui.luna_npc.create_npc.xp_drop");
    private static final Component LABEL_ITEM_DROP = Component.translatable("gui.luna_npc.create_npc.item_drop");
    private static final Component LABEL_EQUIPMENT = Component.translatable("gui.luna_npc.create_npc.equipment");
    private static final Component LABEL_DROP_CHANCE = Component.translatable("gui.luna_npc.create_npc.drop_chance");
    /**
     * Name, name tag and health labels are plain keys with no tooltip or hint counterparts.
     */
    private static final Component LABEL_NAME = Component.translatable("gui.luna_npc.create_npc.name");
    private static final Component LABEL_SHOW_TAG = Component.translatable("gui.luna_npc.create_npc.show_tag");
    private static final Component LABEL_HEALTH = Component.translatable("gui.luna_npc.create_npc.health");
    /**
     * Each sound label has its own key and no tooltip. The close and far variants of combat and
     * impact sounds are separate entries.
     */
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
    /**
     * SECTION_COMBAT_SOUNDS uses the section prefix, although it is declared after the sound
     * labels rather than with the other headings.
     */
    private static final Component SECTION_COMBAT_SOUNDS = Component.translatable("gui.luna_npc.create_npc.section.combat_sounds");
    private static final Component LABEL_AMBIENT_INTERVAL = Component.translatable("gui.luna_npc.create_npc.ambient_interval");
    private static final Component LABEL_CHANGE_MODEL = Component.translatable("gui.luna_npc.create_npc.change_model");
    private static final Component LABEL_TAG_COLOR = Component.translatable("gui.luna_npc.create_npc.tag_color");
    private static final Component LABEL_CATEGORY = Component.translatable("gui.luna_npc.create_npc.category");
    /**
     * category_hint uses the same flat underscore form as faction_hint, not a dotted .hint child
     * of category.
     */
    private static final Component CATEGORY_HINT = Component.translatable("gui.luna_npc.create_npc.category_hint");
    /**
     * no_equipment carries no .tooltip suffix, although the constant is named as a tooltip. The
     * lang entry is found under the bare key.
     */
    /**
     * Shown on every equipment slot, in place of the slot name, when the current model cannot wear
     * equipment.
     */
    private static final Component NO_EQUIPMENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.no_equipment");
    private static final Component LABEL_MOVEMENT_TYPE = Component.translatable("gui.luna_npc.create_npc.movement_type");
    private static final Component LABEL_KNOCKBACK = Component.translatable("gui.luna_npc.create_npc.knockback");
    private static final Component LABEL_AVOIDED_BLOCKS = Component.translatable("gui.luna_npc.create_npc.avoided_blocks");
    /**
     * The hover settings use flat keys, hover_interval and hover_amount, not children of hover.
     * Renaming hover in the lang file leaves them untouched.
     */
    private static final Component LABEL_HOVER = Component.translatable("gui.luna_npc.create_npc.hover");
    private static final Component LABEL_HOVER_INTERVAL = Component.translatable("gui.luna_npc.create_npc.hover_interval");
    private static final Component LABEL_HOVER_AMOUNT = Component.translatable("gui.luna_npc.create_npc.hover_amount");
    private static final Component LABEL_FLIGHT_HEIGHT = Component.translatable("gui.luna_npc.create_npc.flight_height");
    /**
     * water_depth is distinct from water_spawn_depth and from water_depth_tolerance.tooltip. Each
     * needs its own entry in every language file.
     */
    private static final Component LABEL_WATER_DEPTH = Component.translatable("gui.luna_npc.create_npc.water_depth");

    /*
     * Holds the state and the fixed layout of an NPC editor screen built on LunaScreen. Each NPC
     * setting is a plain field with a default value, grouped by the EditorTab it belongs to. Separate
     * fields hold the widgets that show those values, and per-tab widget lists let one tab's controls
     * be handled as a group. Layout uses absolute pixel constants: a tab row at the top, then content
     * from y 52 downward, with each tab's rows given as fixed Y values. Three nonlinear slider curves
     * turn slider travel into speed, jump height and attack interval, each defined as a forward and an
     * inverse function that must stay in step.
     */

    /**
     * Every editor setting is an instance field, so each screen object carries its own independent set
     * of values, starting from the defaults below.
     */

    /** Top-level tabs of the editor. */
    /** Top-level editor tabs. */
    /** The tabs of the editor. */
    /**
     * Declaration order matters because each constant's ordinal is its index into tabButtons.
     */
    /**
     * The active tab decides the left panel title, which outlines extractPanels draws, and whether
     * the chance slider and boss bar swatches are visible.
     */
    // ── Inner types ──────────────────────────────────────────────────────────
    private enum EditorTab {
        /**
         * Declaration order is the order EditorTab.values() returns, and that array's length sizes
         * tabButtons, so adding a constant adds a button slot with no other edit. activeTab starts
         * at GENERAL.
         */
        GENERAL,
        TRAITS,
        MOVEMENT,
        NAVIGATION,
        COMBAT,
        FACTION,
        SOUNDS,
        INVENTORY,
        SPAWN,
        JOBS
    }

    // Warning shown for the knockback setting.
    private static final Component KNOCKBACK_WARNING = Component.translatable("gui.luna_npc.create_npc.knockback_warning");
    /**
     * Holds the same int value as the third entry of BOSS_BAR_SWATCHES.
     */
    private static final int WARNING_COLOR = -1885381;
    private static final Component SECTION_PATHFINDING = Component.translatable("gui.luna_npc.create_npc.section.pathfinding");
    private static final Component SECTION_WANDERING = Component.translatable("gui.luna_npc.create_npc.section.wandering");
    private static final Component LABEL_PATHFINDING = Component.translatable("gui.luna_npc.create_npc.pathfinding");
    private static final Component LABEL_PATH_QUALITY = Component.translatable("gui.luna_npc.pathfinding_picker.quality");
    private static final Component LABEL_PATH_COST = Component.translatable("gui.luna_npc.pathfinding_picker.cost");
    private static final Component LABEL_WANDER_BEHAVIOR = Component.translatable("gui.luna_npc.create_npc.wander_behavior");
    private static final Component LABEL_WANDER_RADIUS = Component.translatable("gui.luna_npc.create_npc.wander_radius");
    private static final Component LABEL_MIN_GOAL_DISTANCE = Component.translatable("gui.luna_npc.create_npc.min_goal_distance");
    // Hover text for the minimum-goal-distance slider.
    private static final Component MIN_GOAL_DISTANCE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.min_goal_distance.tooltip");
    private static final Component LABEL_WANDER_INTERVAL = Component.translatable("gui.luna_npc.create_npc.wander_interval");
    private static final Component LABEL_JUMP_HEIGHT = Component.translatable("gui.luna_npc.create_npc.jump_height");
    private static final Component LABEL_WALK_SPEED = Component.translatable("gui.luna_npc.create_npc.walk_speed");
    private static final Component LABEL_RUN_SPEED = Component.translatable("gui.luna_npc.create_npc.run_speed");
    /**
     * The run link button switches between this tooltip and the custom one, following
     * runSpeedEnabled.
     */
    private static final Component RUN_LINKED_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_linked");
    private static final Component RUN_CUSTOM_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_custom");
    private static final Component LABEL_BOSS_BAR = Component.translatable("gui.luna_npc.create_npc.bossbar");
    private static final Component LABEL_BOSS_BAR_COLOR = Component.translatable("gui.luna_npc.create_npc.bossbar_color");
    private static final Component LABEL_BOSS_BAR_NAME = Component.translatable("gui.luna_npc.create_npc.bossbar_name");
    private static final Component BOSS_BAR_NAME_HINT = Component.translatable("gui.luna_npc.create_npc.bossbar_name_hint");
    // Boss bar colour swatches (ARGB).
    /**
     * One swatch button is built per entry, and entry i is paired with
     * NpcValidation.BOSS_BAR_COLORS at the same index, so both lists must stay in the same order
     * and that list must be at least this long.
     */
    private static final int[] BOSS_BAR_SWATCHES = {
            -1216860, -12674049, -1885381, -12852388, -1845957, -6013981, -986896
    };

    private static final Component LABEL_CREATE = Component.translatable("gui.luna_npc.create_npc.create");
    /**
     * LABEL_CREATE and LABEL_SAVE are two separate labels, one for creating an NPC and one for
     * saving an edit.
     */
    private static final Component LABEL_SAVE = Component.translatable("gui.luna_npc.edit_npc.save");
    // Nametag colour palette, shared with NpcValidation.
    private static final List<ChatFormatting> TAG_COLORS = NpcValidation.TAG_COLORS;

    // Speed slider is nonlinear: first 80% of travel covers 0–10, last 20% covers 10–50.
    private static final LabeledSlider.Curve SPEED_CURVE = new LabeledSlider.Curve(
            t -> t <= 0.8 ? (t / 0.8) * 10.0 : 10.0 + 40.0 * Math.pow((t - 0.8) / 0.2, 2.0),
            v -> v <= 10.0 ? (v / 10.0) * 0.8 : 0.8 + 0.2 * Math.sqrt((v - 10.0) / 40.0));
    // Jump height: first 80% covers 0–5, the rest covers 5–20.
    private static final LabeledSlider.Curve JUMP_CURVE = new LabeledSlider.Curve(
            t -> t <= 0.8 ? (t / 0.8) * 5.0 : 5.0 + 15.0 * Math.pow((t - 0.8) / 0.2, 2.0),
            v -> v <= 5.0 ? (v / 5.0) * 0.8 : 0.8 + 0.2 * Math.sqrt((v - 5.0) / 15.0));
    // Attack interval: first 80% covers 0.1–5, the rest covers 5–120.
    private static final LabeledSlider.Curve ATTACK_SPEED_CURVE = new LabeledSlider.Curve(
            t -> t <= 0.8 ? 0.1 + (t / 0.8) * 4.9 : 5.0 + 115.0 * Math.pow((t - 0.8) / 0.2, 2.0),
            v -> v <= 5.0 ? ((v - 0.1) / 4.9) * 0.8 : 0.8 + 0.2 * Math.sqrt((v - 5.0) / 115.0));

    // Inventory tab: a 9-column × 4-row grid of item-drop slots.
    private static final int DROP_GRID_COLUMNS = 9;
    /**
     * 9 columns × 4 rows gives 36 slots, which sizes dropSlots; indices 0 to 35 are the slot
     * numbers that itemDrops is keyed by, and its TreeMap keeps them in ascending order.
     */
    private static final int DROP_GRID_ROWS = 4;

    // Two-column tab layout.
    private static final int CONTENT_TOP = 52;
    /**
     * With CONTENT_TOP at 52 the content area ends at y 312. CONTENT_TOP sits 4 px below the tab
     * row, which spans y 28 to 48.
     */
    private static final int CONTENT_HEIGHT = 260;
    private static final int LEFT_PANEL_WIDTH = 150;
    /**
     * The left and right panel widths add up to 530 px.
     */
    private static final int RIGHT_PANEL_WIDTH = 380;
    private static final int COL_ROW_HEIGHT = 22;
    private static final int COL1_LABEL_X = 10;
    private static final int COL1_CONTROL_X = 86;
    private static final int COL2_LABEL_X = 194;
    private static final int COL2_CONTROL_X = 270;
    /**
     * Column-one controls span x 86 to 182, leaving 12 px before the column-two labels at 194.
     * Column-two controls span x 270 to 366, which stays inside RIGHT_PANEL_WIDTH.
     */
    private static final int COL_CONTROL_WIDTH = 96;
    // Single-column row content.
    private static final int FULL_CONTROL_X = 96;
    /**
     * A 72 px label starting at x 10 ends at 82, clear of the control at 86. Column two keeps the
     * same 4 px margin: 194 + 72 = 266, before the control at 270.
     */
    private static final int COL1_LABEL_MAX = 72;
    private static final int COL2_LABEL_MAX = 72;

    // Tab row geometry.
    private static final int TAB_ROW_Y = 28;
    private static final int TAB_ROW_HEIGHT = 20;
    /**
     * Ten tabs at 64 px with 2 px gaps need 10 × 64 + 9 × 2 = 658 px in one row. firstVisibleTab
     * and the two arrow buttons of TAB_ARROW_WIDTH go with this row.
     */
    private static final int TAB_WIDTH = 64;
    private static final int TAB_GAP = 2;
    private static final int TAB_ARROW_WIDTH = 12;
    private static final int SPAWN_RESPAWN_ROW_Y = 66;
    private static final int SPAWN_RESPAWN_TIME_LABEL_Y = 90;
    private static final int SPAWN_RESPAWN_TIME_SLIDER_Y = 102;
    private static final int SPAWN_NATURAL_ROW_Y = 124;
    private static final int SPAWN_LIGHT_LABEL_Y = 148;
    private static final int SPAWN_LIGHT_SLIDER_Y = 160;
    private static final int SPAWN_LIGHT_SLIDER_WIDTH = 360;
    private static final int SPAWN_METHOD_ROW_Y = 180;
    private static final int SPAWN_SEARCH_Y = 202;
    private static final int SPAWN_LIST_TOP = 222;
    /**
     * The spawn list spans y 222 to 288, leaving 4 px before the persistent row at 292.
     */
    private static final int SPAWN_LIST_HEIGHT = 66;
    private static final int SPAWN_PERSISTENT_ROW_Y = 292;
    // Spawn list and its per-entry detail column.
    private static final int SPAWN_LIST_WIDTH = 226;
    private static final int SPAWN_DETAIL_X = 244;
    /**
     * The detail column runs from x 244 to 244 + 126 = 370, under the 380 px right panel width.
     */
    private static final int SPAWN_DETAIL_WIDTH = 126;
    /**
     * Each detail label sits 9 px above its control (197 to 206, 228 to 237). The air-spawn rows
     * below use the same 9 px step.
     */
    private static final int SPAWN_DETAIL_ROW1_LABEL_Y = 197;
    private static final int SPAWN_DETAIL_ROW1_CTRL_Y = 206;
    private static final int SPAWN_DETAIL_ROW2_LABEL_Y = 228;
    private static final int SPAWN_DETAIL_ROW2_CTRL_Y = 237;
    // Air spawn height and ground-distance sliders.
    private static final int SPAWN_AIR_HEIGHT_LABEL_Y = 259;
    private static final int SPAWN_AIR_HEIGHT_SLIDER_Y = 268;
    private static final int SPAWN_AIR_GROUND_LABEL_Y = 286;
    private static final int SPAWN_AIR_GROUND_SLIDER_Y = 295;
    // Jobs tab layout.
    private static final int JOB_INTERACTION_TITLE_Y = 94;
    private static final int JOB_BLOCK_TOGGLE_ROW_Y = 106;
    /**
     * The job blocking rows are 22 px apart, the same as COL_ROW_HEIGHT.
     */
    private static final int JOB_BLOCK_SLIDER_ROW_Y = 128;
    // Sound-effect pickers: a title line above the label/button row.
    private static final int JOB_SOUND_TITLE_Y = 154;
    private static final int JOB_SOUND_ROW_Y = 166;
    private static final int JOB_SUBTYPE_TITLE_Y = 192;
    private static final int JOB_SUBTYPE_LIST_TOP = 204;
    /**
     * The sub-type list spans y 204 to 276, 10 px above the button row at 286.
     */
    private static final int JOB_SUBTYPE_LIST_HEIGHT = 72;
    private static final int JOB_BUTTON_ROW_Y = 286;
    // Faction tab layout.
    private static final int FACTION_LIST_TOP = 76;
    /**
     * The faction list spans y 76 to 226, 4 px above the friendly-fire row at 230.
     */
    private static final int FACTION_LIST_HEIGHT = 150;
    private static final int FACTION_FF_ROW_Y = 230;
    private static final int FACTION_HINT_Y = 252;
    private static final int FACTION_READOUT_TOP = 266;
    // Navigation tab layout: pathfinding section, then wandering section.
    private static final int NAV_PATH_TITLE_Y = 60;
    private static final int NAV_ALGORITHM_ROW_Y = 74;
    private static final int NAV_QUALITY_LINE_Y = 100;
    private static final int NAV_COST_LINE_Y = 114;
    private static final int NAV_WANDER_TITLE_Y = 136;
    private static final int NAV_BEHAVIOR_ROW_Y = 150;
    /**
     * Shares y 150 with NAV_BEHAVIOR_ROW_Y, so the behaviour and radius controls sit on one line.
     * Keep the two values equal if either moves.
     */
    private static final int NAV_RADIUS_ROW_Y = 150;
    // Minimum-goal-distance row below the wander-radius row.
    private static final int NAV_MIN_GOAL_ROW_Y = 174;
    private static final int NAV_INTERVAL_LABEL_Y = 200;
    private static final int NAV_INTERVAL_SLIDER_Y = 212;
    private static final int NAV_AVOID_FLUIDS_ROW_Y = 238;

    // ── Editor state ─────────────

    /** Defaults used while composing a new NPC. */
    /**
     * Read by the visibility helpers, which show the dependent Traits controls only while this
     * equals TRAITS.
     */
    /**
     * Read at build time to decide whether the fixed combat mode buttons start out visible.
     */
    /**
     * Read by updateCombatScroll and refreshCombatModeButtons, so the combat widgets and the rules
     * button only show while the combat tab is selected.
     */
    // Active editor tab.
    /**
     * Starts on GENERAL, so updateJobControls hides every jobs widget until this field reads JOBS.
     */
    /** Which tab of the editor is currently shown. */
    private EditorTab activeTab = EditorTab.GENERAL;

    /**
     * Starts from a generated placeholder, so a new NPC has a name before anything is typed.
     */
    /**
     * Called once per screen instance when the field is initialised; in edit mode the constructor
     * replaces it with the summary's name.
     */
    /**
     * The name starts as a generated placeholder and is pushed into the name field each time the
     * General tab is built.
     */
    private String npcName = NpcValidation.generatePlaceholderName();
    // Whether the NPC's nametag is shown.
    private boolean nameTagShown = true;

    /**
     * Health is held as the text "20" rather than as a number, like the other ...Text fields
     * (ambientIntervalText, fleeTimeText, giveUpText, categoryText).
     */
    /**
     * Held as text, like the other *Text fields, and shown as "20" for a new NPC.
     */
    /**
     * Health is kept as the raw field text, not a number, so partial or invalid input survives a
     * rebuild of the General tab.
     */
    /**
     * Health stays as the raw field text so the field can be empty or half typed; parsedHealth
     * turns it into a number, or -1, which keeps the create button disabled.
     */
    private String healthText = String.valueOf(20);
    // Sound tab (sound ids).
    /** Suoni predefiniti di una NPC nuova. */
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    /**
     * An empty id is a valid value here; only hurt, die, far attack and far impact start with a
     * default sound.
     */
    private String ambientSoundId = "";
    // Combat sound cues.
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    /**
     * Also held as text; a new NPC starts with "30" here.
     */
    /**
     * Kept as text so the interval field can be refilled when the Sounds tab is rebuilt; the
     * field's responder keeps it to digits only.
     */
    /**
     * Parsed by parsedAmbientInterval, which uses the same -1 rule as health.
     */
    private String ambientIntervalText = String.valueOf(30);
    private NpcModelSettings modelSettings = NpcModelSettings.defaults();

    /** Colore del tag; di default bianco. */
    private String tagColorId = "white";

    /**
     * The LinkedHashSet drops duplicate ids and keeps insertion order. It starts with the single
     * id "creatures", and because the field is final it is changed in place, never replaced.
     */
    /**
     * A LinkedHashSet keeps insertion order and drops duplicate ids. A new NPC starts with the
     * single id "creatures"; edit mode clears the set before copying the summary's ids, so this
     * default never survives alongside them.
     */
    // Selected alliance IDs (NPCs may belong to several factions).
    /**
     * The insertion-ordered set drops duplicate alliance ids while keeping their order, and that
     * order is kept when confirm sends List.copyOf of it.
     */
    private final Set<String> allianceIds = new LinkedHashSet<>(java.util.List.of("creatures"));
    // Spawn settings edited on the Spawn tab.
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    // Job definition edited on the Jobs tab.
    // ---- Jobs (selected job type + typed sub-type configuration) ----
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    /**
     * Starts as NONE while jobSettings holds its own defaults. The three sub-type lists start
     * empty and, being final, are only changed in place.
     */
    /**
     * While the tab is open these fields are the source of truth; jobSettings is rebuilt from
     * them, never read back, except in seedJobState.
     */
    /** The NPC's job. */
    private NpcJobType jobType = NpcJobType.NONE;
    // Job interaction blocking settings.
    private boolean blockOnAnyHit;
    /**
     * Unset int fields default to 0 and booleans to false, so both blocking toggles start off with
     * zero-second durations.
     */
    /**
     * Both durations are whole seconds in 0..1000, because the sliders round their value before
     * storing it.
     */
    private int blockAllSeconds;
    private boolean blockAttacker;
    private int blockAttackerSeconds;
    // Job sub-type entries.
    /** Sub-types per category for every job kind — switching the job type keeps the others' entries. */
    /** Per-subtype setups for the job being configured. */
    private final List<NpcTradeSubType> tradeSubTypes = new ArrayList<>();
    /**
     * Only the list matching jobType is edited, and jobSubTypeSelected indexes into that list.
     */
    private final List<NpcQuestSubType> questSubTypes = new ArrayList<>();
    private final List<NpcFarmSubType> farmSubTypes = new ArrayList<>();
    private final List<NpcPatrolSubType> patrolSubTypes = new ArrayList<>();
    private NpcBodyguardSettings bodyguard = NpcBodyguardSettings.defaults();
    private boolean offerAllQuests;
    // Job sound effects.
    /** Global job sounds — trading (success/fail) and questing completion. */
    private String tradeSuccessSound = "";
    private String tradeFailSound = "";
    private String questCompleteSound = "";
    // Dialog content and persistence flags.
    private NpcDialog dialog = NpcDialog.defaults();
    /**
     * Both dialog flags default to false, and dialog starts from NpcDialog.defaults().
     */
    private boolean dialogSurvivesNpcDeath;
    private boolean dialogSurvivesPlayerDeath;
    // Selected sub-type entry; -1 = none.
    /** Index of the selected sub-type in the live category list, or -1. */
    /** Index of the selected sub-type, or -1 when none is selected. */
    private int jobSubTypeSelected = -1;
    /** Custom category label; blank = no category. */
    private String categoryText = "";

    // Inventory: equipment, the XP-drop range and the item drops.
    /**
     * Replaced with a new instance on each change rather than changed in place, as the gear-stats
     * checkbox callback shows.
     */
    /**
     * The editor's working equipment draft. The inventory tab's item buttons and enchant
     * buttons mutate it (rebuilding it immutably).
     */
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /**
     * The XP drop range starts at 0 to 20.
     */
    /**
     * Together with xpDropMax this gives a new NPC an XP drop range of 0 to 20.
     */
    /**
     * Both XP bounds are written together by the Inventory tab's range slider, which spans 0 to
     * 1000.
     */
    /**
     * Starts at 0 and is shown as the "min:" figure on the INVENTORY tab, beside the inherited
     * xpDropMax shown right-aligned as "max:".
     */
    private int xpDropMin = 0;
    private int xpDropMax = 20;
    // Drop slot index → item drop.
    /** Item drops, keyed by inventory slot. */
    /**
     * Keyed by drop-grid slot index 0 to 35; each drop also stores its own slot index, and the
     * TreeMap keeps entries in ascending slot order.
     */
    /**
     * Keyed by drop slot index from 0 to 35, and a missing key is an empty slot. The sorted map
     * makes values() come out in slot order when confirm builds the drop settings.
     */
    /**
     * Keyed by drop slot index, so entries iterate in ascending slot order; an entry is replaced
     * wholesale, never mutated, when its chance changes.
     */
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    // Drops-grid slot currently selected (-1 = none).
    /**
     * -1 means no drop is selected; removing the selected drop resets it to -1.
     */
    /**
     * -1 means nothing is selected; itemDrops.get(-1) then returns null, so updateChanceSlider
     * hides the slider.
     */
    /**
     * -1 means no slot is selected; ChanceSlider uses this value both as the itemDrops key and as
     * the dropSlots index.
     */
    private int selectedDropSlot = -1;

    // Movement settings.
    /** Movement Editor state. */
    private float walkSpeed = 4.3F;
    /**
     * Starts false. runSpeed starts at the same 4.3 as walkSpeed, so the two speeds start equal.
     */
    /**
     * Se falso la velocità di corsa resta collegata a quella di camminata e il suo cursore è disabilitato.
     */
    private boolean runSpeedEnabled;
    /**
     * 4.3 lies in the linear part of SPEED_CURVE, at 4.3 / 10 × 0.8 = 0.344 of slider travel. Past
     * 10 the squared part applies: t = 0.9 gives 10 + 40 × 0.25 = 20, and the inverse 0.8 + 0.2 ×
     * √(10 / 40) = 0.9 returns it.
     */
    private float runSpeed = 4.3F;
    /**
     * 1.25 maps through JUMP_CURVE's inverse to 1.25 / 5 × 0.8 = 0.2 of slider travel. Values past
     * 5 fall in the squared part, where t = 0.9 gives 5 + 15 × 0.25 = 8.75.
     */
    private float jumpHeight = 1.25F;
    /**
     * This is the same literal passed to NpcWanderSettings.recommendedBehavior for
     * wanderBehavior's default. Changing one default without the other leaves the two out of step.
     */
    /**
     * Expected to be "ground", "air" or "water"; seedNavHoldRule maps any other value to the
     * ground defaults.
     */
    // Movement tab.
    /** Current movement mode (e.g. ground, air, water). */
    private String movementType = "ground";
    /**
     * Only the first 18 ids are shown, one per avoidedBlockSlots button.
     */
    private final List<String> avoidedBlocks = new ArrayList<>();
    private boolean hoverEnabled;
    /**
     * The value is in milliseconds: 2000 ms is 2 seconds. hoverEnabled starts false.
     */
    private int hoverIntervalMs = 2000;
    private float hoverAmount = 0.5F;
    private int flightHeight = 5;
    private int waterDepth = 5;
    private float knockback = 1.0F;
    // Pathfinding algorithm registry id.
    private String pathfindingType = "vanilla";
    // Wandering behaviour and its timing, radius and goal-distance settings.
    // Wander settings; the default behavior is the one recommended for ground movement.
    /**
     * Seeded from "ground", matching movementType's default; the movement-type button re-derives
     * it whenever the type changes.
     */
    /**
     * Starts from the ground recommendation so it matches the initial movementType.
     */
    // Wander behavior preset key.
    /**
     * Starts from the behaviour recommended for "ground", which matches the initial movementType.
     */
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    /**
     * The wander wait starts as a 15 to 30 second span, with a radius of 16 and a minimum goal
     * distance of 0.
     */
    private int wanderMinSeconds = 15;
    private int wanderMaxSeconds = 30;
    private int wanderRadius = 16;
    /**
     * Kept no larger than wanderRadius by both wander slider callbacks.
     */
    /**
     * Defaults to 0; confirm clamps it to wanderRadius before sending.
     */
    private int wanderMinGoalDistance = 0;
    // Fixed vs. range hold for flight height and water depth.
    private boolean flightHeightFixed;
    /**
     * flightHeightFixed and waterDepthFixed start false. Height and depth both start at 5, each
     * with a range value of 3.
     */
    private int flightHeightRange = 3;
    private boolean waterDepthFixed;
    private int waterDepthRange = 3;
    // Traits tab settings.
    /** Traits state. */
    /**
     * Should be an entry of NpcValidation.NPC_TYPES. If it is not, indexOf gives -1, so the first
     * click computes (-1 + 1) % size = 0 and jumps to the first entry.
     */
    private String npcType = "alive";
    private boolean avoidWater;
    private boolean avoidLava = true;
    /**
     * Trait defaults: avoidLava, canDrown, canSwim and emergencySeek start true, and every other
     * boolean trait starts false.
     */
    private boolean canDrown = true;
    private boolean canSwim = true;
    private boolean burnInDaylight;
    private boolean avoidLight;
    /**
     * Both light-level thresholds start at 5.
     */
    /**
     * Kept in the 0 to 15 range of its slider; the same holds for avoidNightLevel.
     */
    private int avoidLightLevel = 5;
    private boolean avoidNight;
    private int avoidNightLevel = 5;
    private boolean emergencySeek = true;
    private boolean canOpenDoors;
    private boolean canBreakDoors;
    private boolean takeFallDamage;
    private boolean projectileImmune;
    private boolean fireImmune;
    private boolean chunkLoader = NpcTraitsSettings.defaults().chunkLoader();
    // Reaction settings.
    /**
     * Cycled through NpcReactionSettings.MODES; the value "fearful" is what makes the flee
     * controls appear.
     */
    private String reactionMode = "aggressive";
    /**
     * Kept as text so the field can be empty; parsedFleeSeconds turns the empty string into 15.
     */
    private String fleeTimeText = String.valueOf(15);
    private int fleeDistance = 10;
    /**
     * Replaced by the callback of EditRegenScreen when that screen reports updated settings.
     */
    private NpcRegenSettings regenSettings = NpcRegenSettings.defaults();

    // Combat tab settings — the melee and ranged attacks, the aggro radius and targeting rules.
    /** Combat Editor state. */
    /**
     * Working combat values: widgets copy these in when built and write back through their
     * callbacks, so the values outlive any rebuild of the widgets.
     */
    private boolean meleeEnabled = true;
    /**
     * Both damage texts start as 5.0 passed through trimNumber. The matching edit fields are
     * meleeDamageField and rangedDamageField.
     */
    /**
     * Damage is kept as text and formatted with trimNumber, the same helper the constructor uses
     * when it copies damage out of a summary.
     */
    /**
     * Damage is kept as the field text rather than a float, seeded from trimNumber(5f), so the
     * field can be refilled exactly as typed.
     */
    /**
     * Damage is held as text so the field can keep partial input such as "5."; trimNumber(5.0F)
     * gives "5".
     */
    /**
     * Kept as text and read through parsedDamage; any negative result counts as invalid in both
     * updateCreateButtonState and confirm.
     */
    private String meleeDamageText = trimNumber(5.0F);
    private float meleeRange = 3.0F;
    /**
     * 2.0 s maps through ATTACK_SPEED_CURVE's inverse to (2.0 − 0.1) / 4.9 × 0.8 ≈ 0.31 of slider
     * travel. The forward function gives 0.1 at t = 0, reaches 5 at t = 0.8 and reaches 120 at t =
     * 1.
     */
    private float meleeIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> meleeEffects = new ArrayList<>();
    // Melee area impact.
    private boolean meleeImpactDestroy;
    private int meleeImpactRadius = 4;
    /**
     * An empty id means no impact particle, and particleLabel shows LABEL_PARTICLE_NONE for it.
     */
    /**
     * An empty id means no particle, and layoutCombat then hides the matching duration slider.
     */
    private String meleeImpactParticleId = "";
    private float meleeImpactParticleSeconds = 2.0F;
    /**
     * Only melee starts enabled. The ranged settings still carry their own defaults.
     */
    private boolean rangedEnabled;
    /**
     * Uses the same 5.0 default and formatting as the melee damage text.
     */
    private String rangedDamageText = trimNumber(5.0F);
    /**
     * Only read here for the draw-held warning in layoutCombat.
     */
    private float rangedIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> rangedEffects = new ArrayList<>();
    // Ranged area impact.
    private boolean rangedImpactDestroy;
    private int rangedImpactRadius = 4;
    private String rangedImpactParticleId = "";
    private float rangedImpactParticleSeconds = 2.0F;
    /**
     * Targeting starts with an aggro range of 25, line of sight required and difficulty scaling
     * off.
     */
    private float aggroRange = 25.0F;
    private boolean requireLos = true;
    private boolean difficultyScaling = false;
    /** Give-up-after-seconds text; blank = disabled. */
    /**
     * Holds only digits or nothing, at most 1000 in value; onGiveUpTyped is the only place in this
     * code that assigns it.
     */
    private String giveUpText = "";
    private float distancePreference = 10.0F;
    // Whether projectiles may damage same-faction NPCs.
    // Faction tab: whether ally NPCs can hurt each other.
    private boolean factionFriendlyFire = false;
    // Ranged-attack projectile, speed, homing/curve and accuracy settings.
    /**
     * Default projectile, also restored by a right click on the projectile slot.
     */
    private String projectileItemId = "minecraft:arrow";
    /**
     * The projectile starts as minecraft:arrow at speed 20, with homing on and curving off.
     */
    private float projectileSpeed = 20.0F;
    private boolean homingEnabled = true;
    // Curving projectile flight.
    private boolean curveEnabled;
    private float curveMaxDistance = 100.0F;
    // Dynamic accuracy, on by default.
    private boolean dynamicAccuracy = true;
    private int fixedAccuracy = NpcProjectileSettings.defaults().fixedAccuracy();
    /**
     * Starts empty. Being final, it is filled and cleared in place.
     */
    /**
     * Starts empty for a new NPC; edit mode appends the summary's anchors.
     */
    /**
     * The same list instance is given to AccuracyCurveWidget, and changes come back through
     * onAccuracyAnchorsChanged.
     */
    private final List<NpcAccuracyAnchor> accuracyAnchors = new ArrayList<>();
    // Boss bar settings; the colour swatches can be collapsed.
    /** Boss bar state: colour and an optional display name. */
    private boolean bossBarEnabled;
    /** Vera quando la riga dei colori della barra è aperta. */
    private boolean bossBarColorExpanded;
    /**
     * The boss bar starts disabled with the colour id "red", and its swatches start collapsed
     * because bossBarColorExpanded defaults to false.
     */
    private String bossBarColor = "red";
    private String bossBarName = "";

    // ── Tab plumbing ─────────────────────────

    /**
     * One button per tab, indexed by EditorTab ordinal, so layout code can map tab index to button
     * directly.
     */
    /** One button per tab, indexed by {@link EditorTab#ordinal()}. */
    private final Button[] tabButtons = new Button[EditorTab.values().length];
    private Button tabLeftArrow;
    private Button tabRightArrow;
    /**
     * Defaults to 0, so the tab row starts at the first tab.
     */
    /**
     * Index of the leftmost tab shown when not all tabs fit; layoutTabBar clamps it to
     * 0..total-count.
     */
    private int firstVisibleTab;

    /** Combat-tab widgets with their base Y positions, for show/hide and scrolling. */
    private final List<AbstractWidget> combatTabWidgets = new ArrayList<>();
    /**
     * The LinkedHashMap keeps entries in the order widgets were added.
     */
    /**
     * Unscrolled y for each combat widget, in insertion order. A value of -10000 marks a widget
     * parked by combatHide.
     */
    /** Unscrolled y of every widget placed in the combat panel. */
    private final Map<AbstractWidget, Integer> combatWidgetBaseY = new LinkedHashMap<>();
    /**
     * Defaults to 0, so the combat tab starts unscrolled.
     */
    /**
     * Pixel offset subtracted from every base y; kept between 0 and maxCombatScroll() by
     * mouseScrolled and layoutCombat.
     */
    /**
     * Pixel offset subtracted from every combat row's base Y before painting.
     */
    private int combatScroll;

    /**
     * Widget references are kept so that callbacks and layout code can reach them after the build.
     */
    private EditBox meleeDamageField;
    private EditBox rangedDamageField;
    private LabeledSlider curveMaxDistanceSlider;
    private Button meleeImpactParticleButton;
    private Button rangedImpactParticleButton;
    private AccuracyCurveWidget accuracyCurve;
    private Button removeAnchorButton;
    private LabeledSlider aggroSlider;
    private AbstractWidget meleeEnabledButton;
    private LabeledSlider meleeRangeSlider;
    private LabeledSlider meleeSpeedSlider;
    private Button meleeEffectsButton;
    private Checkbox meleeDestroyBox;
    private LabeledSlider meleeRadiusSlider;
    private LabeledSlider meleeDurationSlider;
    private AbstractWidget rangedEnabledButton;
    private LabeledSlider rangedDistanceSlider;
    private LabeledSlider rangedSpeedSlider;
    private Button rangedEffectsButton;
    private Checkbox rangedDestroyBox;
    private LabeledSlider rangedRadiusSlider;
    private LabeledSlider rangedDurationSlider;
    private ItemSlotButton projectileSlot;
    private LabeledSlider projectileSpeedSlider;
    private Checkbox homingBox;
    private Checkbox curveBox;
    private Checkbox dynamicAccuracyBox;
    private AbstractWidget requireLosButton;
    private AbstractWidget difficultyScalingButton;
    private EditBox giveUpField;
    /** Ranged/melee switching by target distance. */
    /**
     * Replaced as a whole by the callback from EditRangeSwitchScreen.
     */
    private NpcRangeSwitch rangeSwitch = NpcRangeSwitch.defaults();

    private Button rangeSwitchButton;
    // Normal/Advanced combat view state.
    /** Combat dashboard mode: {@code false} = Simple, {@code true} = Advanced. */
    /**
     * While true, updateCombatScroll treats the panel as hidden, so every scrolled combat widget
     * is made invisible.
     */
    /** Whether the Combat tab shows its advanced layout or the normal one. */
    private boolean combatAdvancedView;
    /**
     * Advanced settings start from NpcAdvancedCombat.defaults(), and combatAdvancedView starts
     * false, so the normal view is the first one shown.
     */
    /** Advanced combat tuning, carried through the editor. */
    private NpcAdvancedCombat advancedCombat = NpcAdvancedCombat.defaults();
    private static final int NAV_HOLD_TICKS = 72_000;
    /** Sub-views of the Combat tab (normal / advanced / rules), grouped for show/hide. */
    private Button combatNormalButton;
    /** The Combat tab's Advanced button. */
    private Button combatAdvancedButton;
    /**
     * Shown only on the Combat tab while combatAdvancedView is on.
     */
    private Button combatRulesButton;
    private Checkbox gearStatsBox;

    // ── Create/Save button ─────────────────

    private Button createButton;

    // ── General-tab controls ───────────

    /** General-tab identity fields. */
    private EditBox nameField;
    private EditBox healthField;
    private CycleButton<Boolean> showTagButton;
    private Button tagColorButton;
    /** The NPC's category field. */
    private EditBox categoryField;
    /** Whether a placed NPC is persistent. */
    private Checkbox placedPersistentBox;

    private LabeledSlider walkSpeedSlider;
    private Button runLinkButton;
    private LabeledSlider runSpeedSlider;
    /** Movement-tab widgets, for show/hide on tab switches. */
    /** Virtual widget groups — tab swaps set {@code visible} on every child, never {@code active}. */
    private final List<AbstractWidget> movementTabWidgets = new ArrayList<>();
    /** Avoided-block slots. */
    private final ItemSlotButton[] avoidedBlockSlots =
            new ItemSlotButton[3 * 6];

    /**
     * knockback starts at 1.0. KNOCKBACK_WARNING is the text paired with this setting.
     */
    private LabeledSlider knockbackSlider;
    private CycleButton<Boolean> hoverButton;
    private LabeledSlider hoverIntervalSlider;
    private LabeledSlider hoverAmountSlider;
    private LabeledSlider flightHeightSlider;
    private LabeledSlider waterDepthSlider;
    private Button movementTypeButton;
    private LabeledSlider jumpHeightSlider;
    private Button clearAvoidedBlocksButton;

    private Checkbox flightHeightFixedBox;

    private LabeledSlider flightHeightRangeSlider;

    private Checkbox waterDepthLeaveBox;

    private LabeledSlider waterDepthRangeSlider;

    /**
     * Like the other final per-tab lists, it is filled in place and never reassigned.
     */
    /**
     * Each group is shown only while its tab is active; setActiveTab loops over them.
     */
    private final List<AbstractWidget> traitsTabWidgets = new ArrayList<>();

    /**
     * Widget fields stay null until buildTraitsTab runs, which is why the visibility helpers check
     * for null first.
     */
    private Button npcTypeButton;

    private Checkbox canSwimBox;
    private LabeledSlider avoidLightLevelSlider;
    private LabeledSlider avoidNightLevelSlider;
    private Checkbox emergencySeekBox;
    private Button reactionButton;
    private EditBox fleeTimeField;
    private LabeledSlider fleeDistanceSlider;

    /**
     * Cleared at the start of each buildNavigationTab, so it holds only the widgets from the
     * latest build.
     */
    private final List<AbstractWidget> navigationTabWidgets = new ArrayList<>();

    private Button pathfindingButton;
    private Button wanderBehaviorButton;
    private LabeledSlider wanderRadiusSlider;
    private LabeledSlider wanderMinGoalSlider;
    private RangeSlider wanderIntervalSlider;

    /** Boss bar toggle and its name. */
    private CycleButton<Boolean> bossBarButton;
    /**
     * Sized from BOSS_BAR_SWATCHES, so adding or removing a colour there changes the number of
     * swatch buttons with no edit here.
     */
    /**
     * updateBossBarControls pairs each swatch with the NpcValidation.BOSS_BAR_COLORS entry at the
     * same index, so the two must line up.
     */
    private final ColorSwatchButton[] bossBarSwatches =
            new ColorSwatchButton[BOSS_BAR_SWATCHES.length];
    /**
     * setActiveTab sets this field visible on the General tab, then updateBossBarControls runs
     * after it and can override that.
     */
    private EditBox bossBarNameField;
    private Button changeModelButton;

    /**
     * Each tab keeps its own widget list so its widgets can be handled as a group; every builder
     * clears its list before refilling it.
     */
    private final List<AbstractWidget> soundTabWidgets = new ArrayList<>();

    /** Faction-tab widgets. */
    private final List<AbstractWidget> factionTabWidgets = new ArrayList<>();
    private SimpleSelectionList factionList;
    /**
     * factionFriendlyFire starts false.
     */
    private Checkbox friendlyFireBox;
    /** Whether the friendly-fire toggle is locked. */
    /**
     * True when the primary alliance forces a friendly-fire rule, leaving the checkbox read-only.
     */
    private boolean friendlyFireLocked;

    /** Inventory-tab widgets — the equipment slots, the drops grid and the XP-drop range. */
    private final List<AbstractWidget> inventoryTabWidgets = new ArrayList<>();
    /**
     * Seven equipment slots. The equipment settings themselves start from
     * NpcEquipmentSettings.empty().
     */
    /**
     * Elmo, corazza, gambali, stivali, mano principale, arma a distanza e mano secondaria, in quest'ordine.
     */
    private final ItemSlotButton[] equipmentSlots =
            new ItemSlotButton[7];
    /** The drops grid; the drop data lives in {@link #itemDrops}. */
    /**
     * Laid out as a 9-column grid of 4 rows.
     */
    /**
     * Each slot's index is its key in itemDrops.
     */
    /**
     * One button per slot, indexed by the same slot numbers used as itemDrops keys.
     */
    private final ItemSlotButton[] dropSlots =
            new ItemSlotButton[DROP_GRID_COLUMNS * DROP_GRID_ROWS];

    /*
     * A client-side editor screen that keeps a whole NPC definition as mutable draft fields, from
     * general details and sounds through movement, traits, combat, boss bar, alliances, spawning and
     * jobs. The constructor fills those fields from defaults, or copies them out of an NpcSummary when
     * an existing NPC is edited, and then seeds the spawn and job state from the settings objects.
     * init() builds the widgets from the current field values: it creates the model preview entity
     * once, adds the tab strip and its paging arrows, builds each tab, adds the confirm and cancel
     * buttons, and finally re-applies the active tab and the confirm button state. Panel and button
     * positions come from the screen width and height, so they follow the window size.
     */

    /**
     * The draft fields belong to the screen instance, not to its widgets, so they keep their values
     * when init() runs again and the widgets are rebuilt, for example after a window resize.
     */

    /** Where an NPC can spawn: biomes, structures or zones. */
    /** The spawn methods whose item lists the Spawn tab can show. */
    /**
     * The three methods share one search box, list and selected id, so spawnSelectedId means a
     * biome, structure or zone id depending on this value.
     */
    private enum SpawnMethod { BIOMES, STRUCTURES, ZONES }

    /**
     * One selectable spawn entry: the id stored in the weight maps, the label shown in the list,
     * and a separate search string kept alongside it.
     */
    /** A selectable spawn target: a stable id (biome / structure / zone id), its list label, and its search key. */
    private record SpawnOption(String id, Component label, String search) {
    }
    private ChanceSlider chanceSlider;
    private EditBox ambientIntervalField;
    /**
     * Cleared at the start of each buildSpawnTab and refilled by addSpawnWidget, so it holds only
     * the widgets of the latest build, including the edit boxes that are created separately and
     * then added.
     */
    private final List<AbstractWidget> spawnTabWidgets = new ArrayList<>();
    /** Respawn state, seeded from the spawn settings. */
    /**
     * Respawn values mirror the matching spawnSettings fields; seedSpawnState fills them and the
     * respawn widgets' callbacks overwrite them before each rebuildSpawnSettings.
     */
    /** Working spawn/respawn draft. */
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
    /**
     * When useGlobalBiome is on, this one weight stands in for every biome's own entry.
     */
    private int globalBiomeWeight;
    /** Whether the global chance applies to every biome. */
    /** Biome list mode: one shared weight for every biome vs. a weight per biome. */
    private boolean useGlobalBiome;
    /** Air and water spawn ranges, copied into the spawn settings on every rebuild. */
    private NpcAirSpawn airSpawn = NpcAirSpawn.defaults();
    private NpcWaterSpawn waterSpawn = NpcWaterSpawn.defaults();
    /**
     * Parsed from a digits-only field of at most 5 characters, so it stays between 0 and 99999 and
     * cannot overflow an int; empty text counts as 0.
     */
    private int maxNearby;
    /** Spawn light bounds. */
    /**
     * Light bounds come from a range slider limited to 0..15.
     */
    private int minSpawnLight;
    private int maxSpawnLight;
    private boolean leaveArea;
    private boolean leaveAreaInCombat;
    /** Persistence: placed NPCs persist by default; natural spawns do not. */
    /**
     * Defaults to checked; each toggle of the persistent checkbox also calls rebuildSpawnSettings.
     */
    private boolean placedPersistent = true;
    /**
     * Also has no initialiser; like the respawn fields it is filled by seedSpawnState().
     */
    /** Whether naturally spawned NPCs are persistent. */
    private boolean naturalPersistent;
    /** Selection membership (entry id → weight). */
    /**
     * Keyed by biome or structure id; a missing key reads as weight 0. Per-biome entries are kept
     * while global mode is on and simply go unread.
     */
    private final Map<String, Integer> biomeWeights = new HashMap<>();
    private final Map<String, Integer> structureWeights = new HashMap<>();
    /** Zones carry no weight, so they are kept as a separate list. */
    /**
     * updateZoneSpawn keeps at most one entry per zone id, so the first match found by zoneSpawn
     * is the only one.
     */
    private final List<NpcZoneSpawn> zoneSpawns = new ArrayList<>();
    /**
     * The spawn tab starts on the biome list.
     */
    /** Which spawn method's item list the search box and detail panel are showing. */
    private SpawnMethod spawnMethod = SpawnMethod.BIOMES;
    /**
     * Passed to updateZoneSpawn as the zone id whenever the zone max field changes.
     */
    /** The item selected in the current method's list — biomeId / structureId / zoneId. */
    private String spawnSelectedId = "";
    /**
     * Not touched by seedSpawnState, so the search text survives a rebuild of the tab and is
     * written back into the new search field.
     */
    /** The current item-list search query, fed to {@link FuzzySearch}. */
    private String spawnQuery = "";
    /** True while spawn fields are being filled in. */
    /** True while the detail panel's fields are populated programmatically. */
    private boolean populatingSpawnFields;
    /** Every spawnable biome (the Biomes method's full item list). */
    private final List<SpawnOption> biomeOptions = new ArrayList<>();
    /** The Structures method's full item list. */
    private final List<SpawnOption> structureOptions = new ArrayList<>();
    /**
     * Widget references are reassigned on every build so other methods can read or update the
     * current controls.
     */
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
    private SurfaceMode spawnSurfaceMode = SurfaceMode.ANYWHERE;
    /** Surface mode for ground spawning. */
    private Button surfaceModeButton;
    private Checkbox naturalPersistentBox;
    /** Zone leave-area options. */
    private Checkbox leaveAreaBox;
    /**
     * Both leave-area boxes show for the Zones method even when no zone is selected.
     */
    private Checkbox leaveAreaCombatBox;
    /** Jobs editor state; the full job tree is kept in {@link #jobSettings}. */
    /**
     * Every widget registered through addJobsWidget; it is cleared at the start of buildJobsTab.
     */
    /**
     * Visible only on the Jobs tab.
     */
    private final List<AbstractWidget> jobsTabWidgets = new ArrayList<>();
    private Button jobTypeButton;
    private CycleButton<Boolean> offerAllQuestsButton;
    private CycleButton<Boolean> blockAnyHitButton;
    private CycleButton<Boolean> blockAttackerButton;
    private LabeledSlider blockAllSecondsSlider;
    private LabeledSlider blockAttackerSecondsSlider;
    /** Trade sound rows. */
    /**
     * Visibility groups: each sound cell adds its edit box and its picker button here, so
     * updateJobControls can show or hide a whole cell together.
     */
    private final List<AbstractWidget> tradeSoundWidgets = new ArrayList<>();
    /** Quest sound rows. */
    private final List<AbstractWidget> questSoundWidgets = new ArrayList<>();
    /** Sub-type section: list and add/remove/duplicate/edit buttons. */
    private SimpleSelectionList subTypeList;
    private Button addSubTypeButton;
    private Button removeSubTypeButton;
    private Button duplicateSubTypeButton;
    private Button editSubTypeButton;
    private EditBox dialogNameField;
    private CycleButton<Boolean> dialogSurviveNpcButton;
    private CycleButton<Boolean> dialogSurvivePlayerButton;
    private Button dialogGraphButton;
    private Button bodyguardButton;
    /**
     * Created lazily in init() and kept across re-inits; it stays null while no client level is
     * loaded.
     */
    /**
     * May be null, so refreshInventoryWidgets checks it before pushing equipment onto the preview.
     */
    private NpcEntity previewEntity;
    /** The NPC being edited, or {@code null} when creating one. */
    private final NpcSummary editing;
    private NpcEditAccess editAccess = NpcEditAccess.SHARED;

    // ----- Combat panel layout -----
    private static final int COMBAT_ROW = 24;
    private static final int COMBAT_TITLE = 16;
    private static final int COMBAT_GAP = 6;
    private static final int ACCURACY_GRAPH_HEIGHT = 82;
    private static final int COMBAT_HIDDEN_Y = -10_000;
    private static final int COMBAT_MODE_H = 18;
    /**
     * Evaluates to 18 + 6 = 24: the mode button height plus 6 pixels of spacing.
     */
    private static final int COMBAT_MODE_BAND = COMBAT_MODE_H + 6;
    /**
     * A LinkedHashMap keeps its row keys in the order they were put.
     */
    /** Unscrolled y of each combat row, keyed by label/section name. */
    /**
     * Maps a row key to its base Y; a missing key means the row is not currently laid out, and
     * insertion order is kept.
     */
    private final Map<String, Integer> combatY = new LinkedHashMap<>();
    /** Bottom of the last visible combat row. */
    /**
     * Bottom edge of the combat content; maxCombatScroll measures it against a fixed 304.
     */
    /**
     * Unscrolled y just below the last combat row, set at the end of layoutCombat.
     */
    private int combatContentBottom;

    // ----- Sounds tab grid layout -----
    // Two column groups per row, each with a label, an edit box and a play button.
    private static final int SOUND_C1_EDIT_X = 90;
    private static final int SOUND_C1_PLAY_X = 164;
    private static final int SOUND_C2_LABEL_X = 196;
    private static final int SOUND_C2_EDIT_X = 276;
    private static final int SOUND_C2_PLAY_X = 350;
    private static final int SOUND_EDIT_WIDTH = 72;
    private static final int SOUND_PLAY_WIDTH = 18;
    /**
     * With the column 2 label starting at 196, a 76-pixel cap ends it at 272, which leaves 4
     * pixels before that column's edit box at 276.
     */
    private static final int SOUND_C1_LABEL_MAX = 76;
    private static final int SOUND_C2_LABEL_MAX = 76;
    /**
     * Seven equipment slot keys, in a fixed order.
     */
    /**
     * Order must match the equipmentSlots indices and the picker filters in buildInventoryTab:
     * four armor pieces, then the two hands and the ranged weapon.
     */
    private static final String[] EQUIPMENT_SLOT_KEYS = {
            "helmet", "chestplate", "leggings", "boots", "main_hand", "ranged_weapon", "off_hand"
    };

    /** Creates the screen with the placeholder name and default settings. */
    public CreateNpcScreen() {
        // A null summary selects create mode: the create title, default field values, and the
        // create label on the confirm button.
        this(null);
    }

    /** Opens the editor for creating ({@code null}) or editing ({@code existing}) an NPC. */
    public CreateNpcScreen(NpcSummary existing) {
        // The call to super must come first, so the title key is chosen inline from whether a
        // summary was passed in.
        super(Component.translatable(existing == null ? "gui.luna_npc.create_npc.title" : "gui.luna_npc.edit_npc.title"));
        this.editing = existing;
        // Only edit mode copies the summary. Each list field starts empty, so addAll leaves
        // exactly the summary's entries in it.
        if (existing != null) {
            npcName = existing.name();
            nameTagShown = existing.nameTagShown();
            healthText = String.valueOf(existing.health());
            hurtSoundId = existing.sounds().hurtSoundId();
            dieSoundId = existing.sounds().dieSoundId();
            ambientSoundId = existing.sounds().ambientSoundId();
            aggroSoundId = existing.sounds().aggroSoundId();
            combatCloseSoundId = existing.sounds().combatCloseSoundId();
            combatFarSoundId = existing.sounds().combatFarSoundId();
            closeImpactSoundId = existing.sounds().closeImpactSoundId();
            farImpactSoundId = existing.sounds().farImpactSoundId();
            ambientIntervalText = String.valueOf(existing.sounds().ambientIntervalSeconds());
            modelSettings = existing.model();
            tagColorId = existing.tagColor();
            categoryText = existing.category();
            equipmentSettings = existing.equipment();
            xpDropMin = existing.dropSettings().xpMin();
            xpDropMax = existing.dropSettings().xpMax();
            // Drops are keyed by slot, so if two drops share a slot, the later one replaces the
            // earlier.
            for (NpcDropSettings.NpcItemDrop drop : existing.dropSettings().drops()) {
                itemDrops.put(drop.slot(), drop);
            }
            walkSpeed = existing.movement().walkSpeed();
            runSpeedEnabled = existing.movement().runSpeedEnabled();
            runSpeed = existing.movement().runSpeed();
            jumpHeight = existing.movement().jumpHeight();
            movementType = existing.movement().movementType();
            avoidedBlocks.addAll(existing.movement().avoidedBlocks());
            hoverEnabled = existing.movement().hoverEnabled();
            hoverIntervalMs = existing.movement().hoverIntervalMs();
            hoverAmount = existing.movement().hoverAmount();
            flightHeight = existing.movement().flightHeight();
            waterDepth = existing.movement().waterDepth();
            knockback = existing.movement().knockback();
            pathfindingType = existing.movement().pathfindingType();
            wanderBehavior = existing.movement().wander().behavior();
            wanderMinSeconds = existing.movement().wander().minSeconds();
            wanderMaxSeconds = existing.movement().wander().maxSeconds();
            wanderRadius = existing.movement().wander().radius();
            wanderMinGoalDistance = existing.movement().wander().minGoalDistance();
            flightHeightFixed = existing.movement().flightHeightPreference().fixed();
            flightHeightRange = existing.movement().flightHeightPreference().range();
            waterDepthFixed = existing.movement().waterDepthPreference().fixed();
            waterDepthRange = existing.movement().waterDepthPreference().range();
            npcType = existing.traits().npcType();
            avoidWater = existing.traits().avoidWater();
            avoidLava = existing.traits().avoidLava();
            canDrown = existing.traits().canDrown();
            canSwim = existing.traits().canSwim();
            burnInDaylight = existing.traits().burnInDaylight();
            avoidLight = existing.traits().avoidLight();
            avoidLightLevel = existing.traits().avoidLightLevel();
            avoidNight = existing.traits().avoidNight();
            avoidNightLevel = existing.traits().avoidNightLevel();
            emergencySeek = existing.traits().emergencySeek();
            canOpenDoors = existing.traits().canOpenDoors();
            canBreakDoors = existing.traits().canBreakDoors();
            takeFallDamage = existing.traits().takeFallDamage();
            projectileImmune = existing.traits().projectileImmune();
            fireImmune = existing.traits().fireImmune();
            chunkLoader = existing.traits().chunkLoader();
            reactionMode = existing.traits().reaction().mode();
            fleeTimeText = String.valueOf(existing.traits().reaction().fleeSeconds());
            fleeDistance = existing.traits().reaction().fleeDistance();
            regenSettings = existing.traits().regen();
            meleeEnabled = existing.combat().melee().enabled();
            // The numeric damage goes back into the text field form through trimNumber.
            meleeDamageText = CreateNpcScreen.trimNumber(existing.combat().melee().damage());
            meleeRange = existing.combat().melee().range();
            meleeIntervalSeconds = existing.combat().melee().intervalSeconds();
            meleeEffects.addAll(existing.combat().melee().effects());
            meleeImpactDestroy = existing.combat().melee().impact().destroyBlocks();
            meleeImpactRadius = existing.combat().melee().impact().radius();
            meleeImpactParticleId = existing.combat().melee().impact().particleId();
            meleeImpactParticleSeconds = existing.combat().melee().impact().particleSeconds();
            rangedEnabled = existing.combat().ranged().enabled();
            rangedDamageText = CreateNpcScreen.trimNumber(existing.combat().ranged().damage());
            rangedIntervalSeconds = existing.combat().ranged().intervalSeconds();
            rangedEffects.addAll(existing.combat().ranged().effects());
            rangedImpactDestroy = existing.combat().ranged().impact().destroyBlocks();
            rangedImpactRadius = existing.combat().ranged().impact().radius();
            rangedImpactParticleId = existing.combat().ranged().impact().particleId();
            rangedImpactParticleSeconds = existing.combat().ranged().impact().particleSeconds();
            aggroRange = existing.combat().aggroRange();
            requireLos = existing.combat().requireLineOfSight();
            difficultyScaling = existing.combat().difficultyScaling();
            // Maps a disabled give-up time back to blank text, as the field's contract describes.
            giveUpText = existing.combat().giveUpSeconds() <= 0 ? "" : String.valueOf(existing.combat().giveUpSeconds());
            distancePreference = existing.combat().distancePreference();
            factionFriendlyFire = existing.combat().friendlyFire();
            projectileItemId = existing.combat().projectile().itemId();
            projectileSpeed = existing.combat().projectile().speedBps();
            homingEnabled = existing.combat().projectile().homing();
            curveEnabled = existing.combat().projectile().curve();
            curveMaxDistance = existing.combat().projectile().curveMaxDistance();
            dynamicAccuracy = existing.combat().projectile().dynamicAccuracy();
            fixedAccuracy = existing.combat().projectile().fixedAccuracy();
            accuracyAnchors.addAll(existing.combat().projectile().accuracyAnchors());
            rangeSwitch = existing.combat().rangeSwitch();
            advancedCombat = existing.combat().advanced();
            // Only NpcCombatMode.ADVANCED opens the Advanced dashboard; every other mode opens the
            // Simple one.
            combatAdvancedView = existing.combat().combatMode() == NpcCombatMode.ADVANCED;
            bossBarEnabled = existing.bossBar().enabled();
            bossBarColor = existing.bossBar().color();
            bossBarName = existing.bossBar().customName();
            // Clearing first removes the default "creatures" id, so the set ends up holding only
            // the summary's alliances.
            allianceIds.clear();
            allianceIds.addAll(existing.allianceIds());
            spawnSettings = existing.spawn();
            jobSettings = existing.jobs();
            editAccess = existing.editAccess();
        }
        // Runs in both modes and after the copy block, so the spawn fields and job state seed from
        // spawnSettings and jobSettings after edit mode has replaced them. Moving these calls
        // above the copy would seed them from the defaults.
        seedSpawnState();
        seedJobState();
    }

    // ----- Layout -----
    // Panel positions are relative to the screen centre; the bottom row lifts at short heights.

    private int leftPanelX() {
        // Works out to width / 2 - 271. For example, a width of 640 gives 320 - 271 = 49.
        return width / 2 - 124 - 147;
    }

    private int rightPanelX() {
        // Works out to width / 2 - 109. For a width of 640 that is 211, which is 162 pixels to the
        // right of the left panel.
        return width / 2 - 124 + 15;
    }

    private int bottomButtonsY() {
        // Caps the bottom row at y 322 and lifts it on short screens. A height of 480 gives 322,
        // while a height of 300 gives 274, which leaves 6 pixels below the 20-pixel buttons.
        return Math.min(height - 26, 322);
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int leftX = leftPanelX();
        int rightX = rightPanelX();

        // The preview is built only once and only when a client level exists. With no level,
        // previewEntity stays null and the preview is skipped.
        if (previewEntity == null && Minecraft.getInstance().level != null) {
            // Client-side entity used for the model preview.
            previewEntity = new NpcEntity(
                    LunaNpcEntities.NPC,
                    Minecraft.getInstance().level);
            previewEntity.setId(-1);
        }
        // Re-applied on every init, so after a rebuild the preview shows the current draft model
        // and equipment rather than the ones it had when it was created.
        if (previewEntity != null) {
            previewEntity.applyModel(modelSettings);
            previewEntity.applyEquipment(equipmentSettings);
        }

        // One button per EditorTab, stored by ordinal. All of them are created with the same
        // bounds at y 28, and each one calls setActiveTab for its own tab.
        for (EditorTab tab : EditorTab.values()) {
            tabButtons[tab.ordinal()] = addRenderableWidget(Button
                    .builder(tabLabel(tab), button -> setActiveTab(tab))
                    .bounds(0, 28, 64, 20)
                    .build());
        }
        // The two arrow buttons call pageTabs with -1 and +1, using the same 20-pixel height and y
        // position as the tab buttons.
        tabLeftArrow = addRenderableWidget(Button
                .builder(Component.literal("<"), button -> pageTabs(-1))
                .bounds(0, 28, 12, 20)
                .build());
        tabRightArrow = addRenderableWidget(Button
                .builder(Component.literal(">"), button -> pageTabs(1))
                .bounds(0, 28, 12, 20)
                .build());

        // The general and inventory tabs receive both panel x positions; the other tabs are given
        // only the right panel's x.
        buildGeneralTab(leftX, rightX);

        buildTraitsTab(rightX);
        buildMovementTab(rightX);
        buildNavigationTab(rightX);
        buildCombatTab(rightX);
        buildFactionTab(rightX);
        buildSoundsTab(rightX);
        buildInventoryTab(leftX, rightX);
        buildSpawnTab(rightX);
        buildJobsTab(rightX);

        // The confirm and cancel buttons are both 100 pixels wide and sit 4 pixels either side of
        // the centre. With a centreX of 320, confirm covers 216 to 316 and cancel covers 324 to
        // 424.
        createButton = addRenderableWidget(Button
                .builder(editing == null ? LABEL_CREATE : LABEL_SAVE, button -> confirm())
                .bounds(centerX - 100 - 4, bottomButtonsY(), 100, 20)
                .build());
        addRenderableWidget(Button
                .builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(centerX + 4, bottomButtonsY(), 100, 20)
                .build());

        // Runs after every tab's widgets exist, so re-applying the remembered tab can reach them.
        // On a re-init it restores the tab that was open before.
        setActiveTab(activeTab);
        // Comes last because it depends on createButton, which has just been assigned above.
        updateCreateButtonState();
    }

    /** Y of a content row in a panel. */
    private int colRowY(int row) {
        // Rows are 22 pixels apart starting at 66: row 0 is at 66 and row 3 is at 132.
        return 66 + row * 22;
    }

    private static Component tabLabel(EditorTab tab) {
        // The switch expression has no default branch, so adding an EditorTab constant without a
        // label here fails to compile rather than leaving a tab unlabelled.
        return switch (tab) {
            case GENERAL -> TAB_GENERAL;
            case TRAITS -> TAB_TRAITS;
            case MOVEMENT -> TAB_MOVEMENT;
            case NAVIGATION -> TAB_NAVIGATION;
            case COMBAT -> TAB_COMBAT;
            case FACTION -> TAB_FACTION;
            case SOUNDS -> TAB_SOUNDS;
            case INVENTORY -> TAB_INVENTORY;
            case SPAWN -> TAB_SPAWN;
            case JOBS -> TAB_JOBS;
        };
    }

    /*
     * Builds the NPC creation editor: a paged tab bar above a right-hand panel whose widgets write
     * their values straight into this screen's fields, so the fields hold the pending NPC while
     * widgets come and go. The tab bar is driven by visibleTabCount, which ensureActiveTabVisible and
     * layoutTabBar both use to keep a sliding window of tabs in view. The General and Movement
     * builders create widgets at columns offset from the right panel and wire responders that update
     * fields and refresh dependent controls. Picker screens opened from here get this screen as parent
     * and hand results back through callbacks that replace or edit the fields.
     */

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
                // Right click (button 3) removes the block at this slot only if one exists; later
                // entries shift down, and the slots are redrawn from the list.
                if (event.button() == 3) {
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

    private void onShowTagChanged(CycleButton<Boolean> button, Boolean value) {
        nameTagShown = value;
    }

    private void onBossBarToggled(CycleButton<Boolean> button, Boolean value) {
        bossBarEnabled = value;
        updateBossBarControls();
    }

    private void onHoverToggled(CycleButton<Boolean> button, Boolean value) {
        hoverEnabled = value;
        updateMovementTypeControls();
    }

    /*
     * Client-side screen that holds every editable NPC setting as a plain field and builds the Traits
     * tab controls, whose callbacks write straight back into those fields. Each created widget is
     * registered with the screen and also recorded in a per-tab list. The NPC type and reaction
     * buttons cycle through shared lists, and the regeneration button opens a child screen that hands
     * its result back through a callback. Helpers show or hide the dependent controls from the current
     * tab and flags, and they tolerate being called before the widgets exist.
     */

    /**
     * Lays the tab out in two columns from rightX: l1 and l2 hold the checkboxes, c1 and c2 the
     * buttons and sliders, and colRowY(n) gives each row. For example, rightX = 100 puts
     * checkboxes at x 110 and 294 and controls at x 186 and 370.
     */
    private void buildTraitsTab(int rightX) {
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        int l1 = rightX + 10;
        int l2 = rightX + 194;

        // The list is cleared before refilling so a rebuild does not leave stale widgets in it;
        // every control takes its starting state from the fields, so values survive a rebuild.
        traitsTabWidgets.clear();
        // Advances to the next type and wraps around, e.g. with three types, index 2 gives (2 + 1)
        // % 3 = 0.
        npcTypeButton = Button.builder(npcTypeLabel(), btn -> {
            int index = (NpcValidation.NPC_TYPES.indexOf(npcType) + 1) % NpcValidation.NPC_TYPES.size();
            npcType = NpcValidation.NPC_TYPES.get(index);
            npcTypeButton.setMessage(npcTypeLabel());
            npcTypeButton.setTooltip(npcTypeTooltip());
        }).bounds(c1, colRowY(0), 96, 20).build();
        // Set once here because the click handler only refreshes the tooltip after a type change.
        npcTypeButton.setTooltip(npcTypeTooltip());
        traitsTabWidgets.add(addRenderableWidget(npcTypeButton));

        // Every checkbox is placed one pixel below its row's y, while buttons and sliders sit
        // exactly on it.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_DROWN, font)
                .pos(l1, colRowY(1) + 1).selected(canDrown).onValueChange((box, val) -> canDrown = val).build()));
        canSwimBox = Checkbox.builder(LABEL_CAN_SWIM, font)
                .pos(l2, colRowY(1) + 1).selected(canSwim)
                .onValueChange((box, val) -> canSwim = val)
                .tooltip(Tooltip.create(CAN_SWIM_TOOLTIP)).build();
        traitsTabWidgets.add(addRenderableWidget(canSwimBox));

        // Any change to the three light-related flags refreshes emergency-seek visibility, since
        // that box depends on all of them.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_BURN_DAYLIGHT, font)
                .pos(l1, colRowY(2) + 1).selected(burnInDaylight).onValueChange((box, val) -> {
                    burnInDaylight = val;
                    updateEmergencySeekVisibility();
                }).build()));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_LIGHT, font)
                .pos(l1, colRowY(3) + 1).selected(avoidLight).onValueChange((box, val) -> {
                    avoidLight = val;
                    // The slider field is assigned just below, before any click can run this
                    // handler.
                    avoidLightLevelSlider.active = val;
                    updateEmergencySeekVisibility();
                }).tooltip(Tooltip.create(AVOID_LIGHT_TOOLTIP)).build()));
        // The slider works in floats, and both the display text and the stored level are rounded,
        // so 7.6 shows and stores as 8.
        avoidLightLevelSlider = new LabeledSlider(c2, colRowY(3), 96, 20, LABEL_LIGHT_LEVEL, 0.0F, 15.0F,
                avoidLightLevel, value -> String.valueOf(Math.round(value.floatValue())),
                value -> avoidLightLevel = Math.round(value.floatValue()));
        // Starts enabled only when the matching checkbox is ticked, so a rebuilt slider agrees
        // with its box.
        avoidLightLevelSlider.active = avoidLight;
        traitsTabWidgets.add(addRenderableWidget(avoidLightLevelSlider));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_NIGHT, font)
                .pos(l1, colRowY(4) + 1).selected(avoidNight).onValueChange((box, val) -> {
                    avoidNight = val;
                    avoidNightLevelSlider.active = val;
                    updateEmergencySeekVisibility();
                }).tooltip(Tooltip.create(AVOID_NIGHT_TOOLTIP)).build()));
        avoidNightLevelSlider = new LabeledSlider(c2, colRowY(4), 96, 20, LABEL_LIGHT_LEVEL, 0.0F, 15.0F,
                avoidNightLevel, value -> String.valueOf(Math.round(value.floatValue())),
                value -> avoidNightLevel = Math.round(value.floatValue()));
        avoidNightLevelSlider.active = avoidNight;
        traitsTabWidgets.add(addRenderableWidget(avoidNightLevelSlider));

        // Built visible; it is hidden only when updateEmergencySeekVisibility runs.
        emergencySeekBox = Checkbox.builder(LABEL_EMERGENCY_SEEK, font)
                .pos(l1, colRowY(5) + 1).selected(emergencySeek)
                .maxWidth(360)
                .onValueChange((box, val) -> emergencySeek = val)
                .tooltip(Tooltip.create(EMERGENCY_SEEK_TOOLTIP)).build();
        traitsTabWidgets.add(addRenderableWidget(emergencySeekBox));

        // Cycles the mode the same wrapping way as the type button, then re-evaluates whether the
        // flee controls are shown.
        reactionButton = Button.builder(reactionLabel(), btn -> {
            int index = (NpcReactionSettings.MODES.indexOf(reactionMode) + 1) % NpcReactionSettings.MODES.size();
            reactionMode = NpcReactionSettings.MODES.get(index);
            reactionButton.setMessage(reactionLabel());
            updateReactionControls();
        }).bounds(c1, colRowY(6), 96, 20).build();
        reactionButton.setTooltip(Tooltip.create(REACTION_TOOLTIP));
        traitsTabWidgets.add(addRenderableWidget(reactionButton));

        traitsTabWidgets.add(addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.create_npc.regeneration"),
                btn -> openRegenScreen()).bounds(c2, colRowY(6), 96, 20).build()));

        // Four characters is exactly enough for the cap of 1000. The initial value is set before
        // the responder is attached, so it does not pass through onFleeTimeTyped.
        fleeTimeField = new EditBox(font, c1, colRowY(7), 96, 20, LABEL_FLEE_TIME);
        fleeTimeField.setMaxLength(4);
        fleeTimeField.setValue(fleeTimeText);
        fleeTimeField.setResponder(this::onFleeTimeTyped);
        traitsTabWidgets.add(addRenderableWidget(fleeTimeField));

        // No label, so the slider shows only its value, e.g. a position of 9.7 reads "10 blocks"
        // and stores 10.
        fleeDistanceSlider = new LabeledSlider(c2, colRowY(7), 96, 20, Component.empty(),
                1.0F, 64.0F,
                fleeDistance, value -> Math.round(value.floatValue()) + " blocks",
                value -> fleeDistance = Math.round(value.floatValue()));
        traitsTabWidgets.add(addRenderableWidget(fleeDistanceSlider));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_OPEN_DOORS, font)
                .pos(l1, colRowY(8) + 1).selected(canOpenDoors).onValueChange((box, val) -> canOpenDoors = val)
                .tooltip(Tooltip.create(CAN_OPEN_DOORS_TOOLTIP)).build()));
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_BREAK_DOORS, font)
                .pos(l2, colRowY(8) + 1).selected(canBreakDoors).onValueChange((box, val) -> canBreakDoors = val)
                .tooltip(Tooltip.create(CAN_BREAK_DOORS_TOOLTIP)).build()));

        // The wider maxWidth lets this label run across both columns, as the emergency-seek box
        // does.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_TAKE_FALL_DAMAGE, font)
                .pos(l1, colRowY(9) + 1).selected(takeFallDamage)
                .maxWidth(360)
                .onValueChange((box, val) -> takeFallDamage = val)
                .tooltip(Tooltip.create(TAKE_FALL_DAMAGE_TOOLTIP)).build()));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_PROJECTILE_IMMUNE, font)
                .pos(l1, colRowY(10) + 1).selected(projectileImmune)
                .onValueChange((box, val) -> projectileImmune = val)
                .tooltip(Tooltip.create(PROJECTILE_IMMUNE_TOOLTIP)).build()));
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_FIRE_IMMUNE, font)
                .pos(l2, colRowY(10) + 1).selected(fireImmune)
                .onValueChange((box, val) -> fireImmune = val)
                .tooltip(Tooltip.create(FIRE_IMMUNE_TOOLTIP)).build()));
    }

    /**
     * The translation key is built from the current mode, so every entry of MODES needs a matching
     * key.
     */
    private Component reactionLabel() {
        return Component.translatable("gui.luna_npc.create_npc.reaction." + reactionMode);
    }

    /**
     * parsedHealth is called twice. A result of -1 falls back to 20, and Math.max keeps the value
     * at least 1, so 0 becomes 1.
     */
    private void openRegenScreen() {
        int maxHealth = parsedHealth() != -1 ? parsedHealth() : 20;
        Minecraft.getInstance().setScreenAndShow(
                new EditRegenScreen(this, regenSettings, Math.max(1, maxHealth), updated -> regenSettings = updated));
    }

    // Keeps the field numeric and capped at 1000; rewriting the value re-enters this responder.
    private void onFleeTimeTyped(String value) {
        // For input "1a2" the stripped text "12" differs, so the field is rewritten. The responder
        // then runs again with "12", which passes both checks and is stored.
        String stripped = value.replaceAll("[^0-9]", "");
        if (!stripped.equals(value)) {
            fleeTimeField.setValue(stripped);
            return;
        }
        // Because the field is limited to four digits, parseInt cannot overflow. For "5000" the
        // field is reset to "1000", which the re-entered call stores.
        if (!stripped.isEmpty() && Integer.parseInt(stripped) > 1000) {
            fleeTimeField.setValue(String.valueOf(1000));
            return;
        }
        fleeTimeText = stripped;
    }

    /**
     * Turns the stored text into seconds: empty gives 15, "0" is raised to 1, and other values
     * stay between 1 and 1000.
     */
    private int parsedFleeSeconds() {
        if (fleeTimeText.isEmpty()) {
            return 15;
        }
        return Math.clamp(Integer.parseInt(fleeTimeText), 1, 1000);
    }

    /**
     * Shows the emergency-seek box only on the Traits tab when at least one of burnInDaylight,
     * avoidLight or avoidNight is set. It also refreshes the reaction controls, so one call
     * updates both.
     */
    private void updateEmergencySeekVisibility() {
        if (emergencySeekBox != null) {
            emergencySeekBox.visible = activeTab == EditorTab.TRAITS && (burnInDaylight || avoidLight || avoidNight);
        }
        updateReactionControls();
    }

    private void updateReactionControls() {
        // Both flee widgets are assigned together in buildTraitsTab, so checking one of them is
        // enough before touching the other.
        if (fleeTimeField == null) {
            return;
        }
        // The flee time and distance controls apply only to the fearful mode, and they stay hidden
        // on every other tab.
        boolean show = activeTab == EditorTab.TRAITS && "fearful".equals(reactionMode);
        fleeTimeField.visible = show;
        fleeDistanceSlider.visible = show;
    }

    private Component npcTypeLabel() {
        return Component.translatable("gui.luna_npc.create_npc.npc_type." + npcType);
    }

    /**
     * Uses the same key as the label with ".tooltip" added, so each type needs both translations.
     */
    private Tooltip npcTypeTooltip() {
        return Tooltip.create(Component.translatable("gui.luna_npc.create_npc.npc_type." + npcType + ".tooltip"));
    }

    private int combatClipTop() {
        return 80;
    }

    /**
     * Scroll range cannot go negative: a bottom of 500 allows 196, while 250 gives 0.
     */
    private int maxCombatScroll() {
        return Math.max(0, combatContentBottom - 304);
    }

    /**
     * Registers the widget with the screen and records it in the combat list in one step.
     */
    private void addCombatWidget(AbstractWidget widget) {
        combatTabWidgets.add(addRenderableWidget(widget));
    }

    /*
     * Builds the combat tab of the NPC editor and keeps the combat settings that its controls change.
     * The editable values live in fields of the screen. buildCombatTab seeds each widget from them,
     * and the widgets write changes back through callbacks, so a rebuild shows the current values
     * again. Scrolling widgets are created at y = 0. combatPlace and combatHide record each widget's
     * unscrolled y in combatWidgetBaseY, and toggles that change which rows apply call layoutCombat
     * and then updateCombatScroll. The give-up field accepts only digits, capped at 1000 seconds. An
     * empty field reads as 0.
     */

    /**
     * Builds the combat tab: its mode buttons, the melee and ranged attack controls, the impact rows,
     * the projectile settings and the accuracy curve. Rows are created at y = 0 and positioned by layoutCombat().
     */
    private void buildCombatTab(int rightX) {
        // The two value columns sit 184 px apart. Every row's first control uses c1 and its second
        // uses c2.
        int c1 = rightX + 86;
        int c2 = rightX + 270;

        // Both collections are emptied first, so a repeated build does not keep entries for
        // widgets from an earlier pass.
        combatTabWidgets.clear();
        combatWidgetBaseY.clear();

        // Normal spans rightX+10 to rightX+188, and advanced spans rightX+192 to rightX+370. That
        // leaves a 4 px gap and ends on the same right edge as the 360-wide rows starting at
        // rightX+10.
        int halfWidth = 178;
        combatNormalButton = Button.builder(Component.translatable("gui.luna_npc.create_npc.combat_normal"), button -> {
            setCombatAdvancedView(false);
        }).bounds(rightX + 10, 56, halfWidth, 18).build();
        combatAdvancedButton = Button.builder(Component.translatable("gui.luna_npc.create_npc.combat_advanced"), button -> {
            setCombatAdvancedView(true);
        }).bounds(rightX + 14 + halfWidth, 56, halfWidth, 18).build();
        // The mode buttons use a fixed y of 56 and go through addRenderableWidget, not
        // addCombatWidget. Their visibility comes from activeTab here.
        combatNormalButton.visible = activeTab == EditorTab.COMBAT;
        combatAdvancedButton.visible = activeTab == EditorTab.COMBAT;
        addRenderableWidget(combatNormalButton);
        addRenderableWidget(combatAdvancedButton);

        combatRulesButton = Button.builder(combatRulesLabel(), button -> openCombatEditor())
                .bounds(rightX + 10, 104, 360, 20).build();
        // The rules button starts visible only on the combat tab in advanced view.
        combatRulesButton.visible = activeTab == EditorTab.COMBAT && combatAdvancedView;
        addRenderableWidget(combatRulesButton);
        // Called only after both mode buttons and the rules button exist.
        refreshCombatModeButtons();

        rangeSwitchButton = Button.builder(rangeSwitchLabel(), button -> openRangeSwitchEditor())
                .bounds(rightX + 10, 0, 360, 20).build();
        addCombatWidget(rangeSwitchButton);

        // Aggro range runs from 0 to 50 with no decimals, so a value of 25 reads "25 blocks".
        aggroSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f, 50f,
                aggroRange, value -> String.format(Locale.ROOT, "%.0f blocks", value), value -> aggroRange = value);
        addCombatWidget(aggroSlider);
        // Yes/No toggle showing only its value. The tooltip is rebuilt for each value by
        // requireLosTooltip.
        requireLosButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, requireLos)
                .displayOnlyValue().withTooltip(value -> requireLosTooltip(value))
                .create(c2, 0, 96, 20, LABEL_REQUIRE_LOS,
                        (button, value) -> onRequireLosChanged(button, value));
        addCombatWidget(requireLosButton);
        difficultyScalingButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, difficultyScaling)
                .displayOnlyValue().withTooltip(value -> difficultyScalingTooltip(value))
                .create(c1, 0, 96, 20, LABEL_DIFFICULTY_SCALING,
                        (button, value) -> onDifficultyScalingChanged(button, value));
        addCombatWidget(difficultyScalingButton);
        // Four characters allow at most "9999", so Integer.parseInt in onGiveUpTyped can never
        // overflow. That method then caps the value at 1000.
        giveUpField = new EditBox(font, c1, 0, 96, 20, LABEL_GIVE_UP);
        giveUpField.setMaxLength(4);
        giveUpField.setHint(GIVE_UP_HINT);
        giveUpField.setValue(giveUpText);
        giveUpField.setTooltip(Tooltip.create(GIVE_UP_TOOLTIP));
        giveUpField.setResponder(this::onGiveUpTyped);
        addCombatWidget(giveUpField);

        meleeEnabledButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, meleeEnabled)
                .displayOnlyValue().create(c1, 0, 96, 20, LABEL_ATTACK_ENABLED,
                        (button, value) -> onMeleeEnabledChanged(button, value));
        addCombatWidget(meleeEnabledButton);
        // Seven characters of damage text. The responder passes this field and true to mark melee,
        // while the ranged field passes false.
        meleeDamageField = new EditBox(font, c2, 0, 96, 20, LABEL_ATTACK_DAMAGE);
        meleeDamageField.setMaxLength(7);
        meleeDamageField.setValue(meleeDamageText);
        meleeDamageField.setResponder(value -> onDamageTyped(value, meleeDamageField, true));
        addCombatWidget(meleeDamageField);
        // Melee reach from 0 to 32 blocks, shown with one decimal.
        meleeRangeSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f,
                32f, meleeRange, value -> String.format(Locale.ROOT, "%.1f blocks", value),
                value -> meleeRange = value);
        addCombatWidget(meleeRangeSlider);
        // The interval slider takes ATTACK_SPEED_CURVE in place of a plain min and max, and shows
        // seconds with one decimal.
        meleeSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(),
                ATTACK_SPEED_CURVE, meleeIntervalSeconds, value -> String.format(Locale.ROOT, "%.1fs", value),
                value -> meleeIntervalSeconds = value);
        addCombatWidget(meleeSpeedSlider);
        // Opens TargetEffectScreen with this screen as parent, the live meleeEffects list and the
        // melee enchant set. The label and tooltip are computed from the list once, here.
        meleeEffectsButton = Button.builder(effectsButtonLabel(meleeEffects),
                button -> Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(
                        this, SECTION_CLOSE_RANGE, meleeEffects, NpcValidation.MELEE_ENCHANTS)))
                .bounds(c1, 0, 96, 20).build();
        meleeEffectsButton.setTooltip(effectsTooltip(meleeEffects));
        addCombatWidget(meleeEffectsButton);
        // The particle id goes in as a supplier, so the picker always opens on the current id
        // rather than the one present at build time.
        ImpactWidgets meleeImpact = addImpactRows(rightX, meleeImpactDestroy, value -> meleeImpactDestroy = value,
                meleeImpactRadius, value -> meleeImpactRadius = value,
                () -> meleeImpactParticleId, value -> meleeImpactParticleId = value,
                meleeImpactParticleSeconds, value -> meleeImpactParticleSeconds = value);
        // The returned widgets are unpacked into fields so later code can reach them by name.
        meleeDestroyBox = meleeImpact.destroy();
        meleeRadiusSlider = meleeImpact.radius();
        meleeImpactParticleButton = meleeImpact.particle();
        meleeDurationSlider = meleeImpact.duration();

        rangedEnabledButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, rangedEnabled)
                .displayOnlyValue().create(c1, 0, 96, 20, LABEL_ATTACK_ENABLED,
                        (button, value) -> onRangedEnabledChanged(button, value));
        addCombatWidget(rangedEnabledButton);
        rangedDamageField = new EditBox(font, c2, 0, 96, 20, LABEL_ATTACK_DAMAGE);
        rangedDamageField.setMaxLength(7);
        rangedDamageField.setValue(rangedDamageText);
        rangedDamageField.setResponder(value -> onDamageTyped(value, rangedDamageField, false));
        addCombatWidget(rangedDamageField);
        rangedDistanceSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f,
                50f, distancePreference, value -> String.format(Locale.ROOT, "%.0f blocks", value),
                value -> distancePreference = value);
        addCombatWidget(rangedDistanceSlider);
        rangedSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(),
                ATTACK_SPEED_CURVE, rangedIntervalSeconds,
                value -> String.format(Locale.ROOT, "%.1fs", value), value -> rangedIntervalSeconds = value);
        addCombatWidget(rangedSpeedSlider);
        rangedEffectsButton = Button.builder(effectsButtonLabel(rangedEffects),
                button -> Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(
                        this, SECTION_LONG_RANGE, rangedEffects, NpcValidation.RANGED_ENCHANTS)))
                .bounds(c1, 0, 96, 20).build();
        rangedEffectsButton.setTooltip(effectsTooltip(rangedEffects));
        addCombatWidget(rangedEffectsButton);

        // The same four impact rows, bound to the ranged fields.
        ImpactWidgets rangedImpact = addImpactRows(rightX, rangedImpactDestroy, value -> rangedImpactDestroy = value,
                rangedImpactRadius, value -> rangedImpactRadius = value,
                () -> rangedImpactParticleId, value -> rangedImpactParticleId = value,
                rangedImpactParticleSeconds, value -> rangedImpactParticleSeconds = value);
        rangedDestroyBox = rangedImpact.destroy();
        rangedRadiusSlider = rangedImpact.radius();
        rangedImpactParticleButton = rangedImpact.particle();
        rangedDurationSlider = rangedImpact.duration();
        // Right click resets the projectile to arrows; any other click opens the item picker.
        projectileSlot = new ItemSlotButton(c1, 0, LABEL_PROJECTILE, event -> {
            if (event.button() == 3) {
                projectileItemId = "minecraft:arrow";
                projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
            } else {
                // The picker gets a null second argument. An empty id coming back leaves the
                // projectile unchanged.
                Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
                    if (!itemId.isEmpty()) {
                        projectileItemId = itemId;
                        projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
                    }
                }));
            }
        });
        // The slot shows the projectile current at build time. Later changes update it inside the
        // click handler.
        projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
        projectileSlot.setTooltip(Tooltip.create(LABEL_PROJECTILE));
        addCombatWidget(projectileSlot);
        // Projectile speed from 0 to 100, shown as whole blocks per second.
        projectileSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(), 0f, 100f,
                projectileSpeed, value -> String.format(Locale.ROOT, "%.0f B/S", value),
                value -> projectileSpeed = value);
        addCombatWidget(projectileSpeedSlider);

        // Layout runs before the scroll update, the same order used by every toggle in this tab.
        homingBox = Checkbox.builder(LABEL_HOMING, font).pos(rightX + 10, 0).selected(homingEnabled)
                .onValueChange((box, value) -> {
                    homingEnabled = value;
                    layoutCombat();
                    updateCombatScroll();
                }).build();
        addCombatWidget(homingBox);
        // The lambda runs only on a click after the build, by which point curveMaxDistanceSlider
        // exists even though it is created below.
        curveBox = Checkbox.builder(LABEL_CURVE, font).pos(rightX + 194, 0).selected(curveEnabled)
                .onValueChange((box, value) -> {
                    curveEnabled = value;
                    curveMaxDistanceSlider.active = value;
                    layoutCombat();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(CURVE_TOOLTIP)).build();
        addCombatWidget(curveBox);
        // Curve distance from 10 to 200 blocks. Its initial active state is set just after, from
        // curveEnabled.
        curveMaxDistanceSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 10f, 200f,
                curveMaxDistance, value -> String.format(Locale.ROOT, "%.0f blocks", value),
                value -> curveMaxDistance = value);
        curveMaxDistanceSlider.active = curveEnabled;
        addCombatWidget(curveMaxDistanceSlider);

        // This toggle refreshes the accuracy controls through updateAccuracyControls instead of
        // calling layoutCombat directly.
        dynamicAccuracyBox = Checkbox.builder(LABEL_DYNAMIC_ACCURACY, font).pos(rightX + 10, 0).selected(dynamicAccuracy)
                .onValueChange((box, value) -> {
                    dynamicAccuracy = value;
                    updateAccuracyControls();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(DYNAMIC_ACCURACY_TOOLTIP)).build();
        addCombatWidget(dynamicAccuracyBox);
        // An 82 px tall curve editor over the full 360 px row width, sharing the accuracyAnchors
        // list.
        accuracyCurve = new AccuracyCurveWidget(rightX + 10, 0, 360, 82, accuracyAnchors, this::onAccuracyAnchorsChanged);
        addCombatWidget(accuracyCurve);
        // x = rightX+304 with a width of 66 ends at rightX+370, aligning the button with the right
        // edge of the 360-wide rows.
        removeAnchorButton = Button.builder(LABEL_REMOVE_ANCHOR, button -> accuracyCurve.removeSelected())
                .bounds(rightX + 380 - 76, 0, 66, 18).build();
        addCombatWidget(removeAnchorButton);
        // The accuracy controls get their starting state first, and then layoutCombat positions
        // every combat row.
        updateAccuracyControls();
        layoutCombat();
    }

    private Tooltip requireLosTooltip(Boolean value) {
        return Tooltip.create(REQUIRE_LOS_TOOLTIP);
    }

    private void onRequireLosChanged(CycleButton<Boolean> button, Boolean value) {
        requireLos = value;
    }

    private Tooltip difficultyScalingTooltip(Boolean value) {
        return Tooltip.create(DIFFICULTY_SCALING_TOOLTIP);
    }

    private void onDifficultyScalingChanged(CycleButton<Boolean> button, Boolean value) {
        difficultyScaling = value;
    }

    private void onMeleeEnabledChanged(CycleButton<Boolean> button, Boolean value) {
        meleeEnabled = value;
    }

    // The ranged toggle decides the ranged warnings' rows, so the panel is laid out again.
    private void onRangedEnabledChanged(CycleButton<Boolean> button, Boolean value) {
        rangedEnabled = value;
        layoutCombat();
        updateCombatScroll();
    }

    /**
     * Builds the destroy, radius, particle and duration row for one attack kind. Each widget
     * writes through the matching consumer, and the four come back as an ImpactWidgets record.
     */
    private ImpactWidgets addImpactRows(int rightX, boolean destroySelected, Consumer<Boolean> onDestroyChanged,
                                        int radius, Consumer<Integer> onRadiusChanged,
                                        Supplier<String> particleId, Consumer<String> onParticleChanged,
                                        float particleSeconds, Consumer<Float> onSecondsChanged) {
        Checkbox destroy = Checkbox.builder(LABEL_IMPACT_DESTROY, font).pos(rightX + 10, 0).selected(destroySelected)
                .onValueChange((box, value) -> {
                    onDestroyChanged.accept(value);
                    layoutCombat();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(IMPACT_DESTROY_TOOLTIP)).build();
        addCombatWidget(destroy);
        // Radius from 1 to 32. Both label and stored value are rounded, so a slider value of 4.6
        // shows "5 blocks" and stores 5.
        LabeledSlider radiusSlider = new LabeledSlider(rightX + 270, 0, 96, 20, Component.empty(),
                1f, 32f, radius,
                value -> Math.round(value.floatValue()) + " blocks",
                value -> onRadiusChanged.accept(Math.round(value.floatValue())));
        radiusSlider.setTooltip(Tooltip.create(IMPACT_RADIUS_TOOLTIP));
        addCombatWidget(radiusSlider);
        // The button passed to onPress is this particle button. After a pick, the state and the
        // label update first, and then the rows are laid out again.
        Button particleButton = Button.builder(particleLabel(particleId.get()), button -> Minecraft.getInstance()
                        .setScreenAndShow(new ParticlePickerScreen(this, particleId.get(), chosen -> {
                            onParticleChanged.accept(chosen);
                            button.setMessage(particleLabel(chosen));
                            layoutCombat();
                            updateCombatScroll();
                        })))
                .bounds(rightX + 86, 0, 96, 20).build();
        addCombatWidget(particleButton);
        // Particle duration from 0 to 10 seconds, shown with one decimal.
        LabeledSlider durationSlider = new LabeledSlider(rightX + 270, 0, 96, 20, Component.empty(),
                0f, 10f, particleSeconds, value -> String.format(Locale.ROOT, "%.1fs", value), onSecondsChanged::accept);
        addCombatWidget(durationSlider);
        return new ImpactWidgets(destroy, radiusSlider, particleButton, durationSlider);
    }

    private static Component particleLabel(String particleId) {
        // String.replace removes every "minecraft:", not only a leading one. "minecraft:flame"
        // shows as "flame", while an id in another namespace keeps its prefix.
        return particleId.isEmpty() ? LABEL_PARTICLE_NONE : Component.literal(particleId.replace("minecraft:", ""));
    }

    /**
     * Responder for the give-up field. EditBox.setValue notifies the responder again, so each
     * early return leaves the store to that second, already-clean call.
     */
    private void onGiveUpTyped(String value) {
        // Anything that is not a digit is stripped. Typing "12a" sets "12", and the re-entrant
        // call stores "12".
        String sanitized = value.replaceAll("[^0-9]", "");
        if (!sanitized.equals(value)) {
            giveUpField.setValue(sanitized);
            return;
        }
        // Values above 1000 are replaced by "1000": "2000" becomes "1000", which the next call
        // then stores. Leading zeros such as "0050" pass through unchanged.
        if (!sanitized.isEmpty() && Integer.parseInt(sanitized) > 1000) {
            giveUpField.setValue(String.valueOf(1000));
            return;
        }
        giveUpText = sanitized;
    }

    private int parsedGiveUpSeconds() {
        // Empty text means 0. Otherwise the digits are parsed, so "0050" gives 50. The min keeps
        // the result at 1000 or below.
        return giveUpText.isEmpty() ? 0 : Math.min(Integer.parseInt(giveUpText), 1000);
    }

    /**
     * Records a widget's unscrolled y. A non-null key also files that y in combatY, while a null
     * key only positions the widget.
     */
    private void combatPlace(String key, AbstractWidget widget, int y) {
        combatWidgetBaseY.put(widget, y);
        if (key != null) {
            combatY.put(key, y);
        }
    }

    // Parks the widget far off screen so the combat layout hides it.
    private void combatHide(AbstractWidget widget) {
        // A plain map put, so a later combatPlace for the same widget replaces this value and
        // brings it back.
        combatWidgetBaseY.put(widget, -10000);
    }

    /*
     * Builds the parts of the NPC editor that handle the combat panel, the advanced combat rules, the
     * range switch, the damage fields and the navigation tab. All settings live in plain fields, and
     * widgets and sub-screens write back into them through callbacks. layoutCombat runs first and
     * records an unscrolled y for every combat widget and row. updateCombatScroll then shifts those
     * widgets by combatScroll and shows only the ones inside the panel. mouseScrolled changes
     * combatScroll and reapplies it, so updateCombatScroll always depends on a prior layout pass.
     * Picker and editor screens receive this screen as their parent and assign their result straight
     * to the matching field.
     */

    /**
     * Keeps the in-progress NPC as loose values rather than one object, so each control updates just
     * the field it owns.
     */

    /** Lays out the scrollable combat panel top to bottom, hiding rows that do not apply. */
    private void layoutCombat() {
        combatWidgetBaseY.clear();
        combatY.clear();
        // Rows begin at the clip top, so at scroll 0 the first title sits at the panel's upper
        // edge.
        int y = combatClipTop();
        combatY.put("targeting_title", y);
        // Spacing: title rows take 16, control rows 24, plus 6 before each later section. From a
        // start T, the targeting title is at T, aggro at T+16, give-up at T+40, difficulty scaling
        // at T+70 and the close title at T+100.
        y += 16;
        // Two widgets given the same y share one row in two columns.
        combatPlace("aggro", aggroSlider, y);
        combatPlace("require_los", requireLosButton, y);
        y += 24;
        combatPlace("give_up", giveUpField, y);
        y += 24;
        y += 6;
        combatPlace("difficulty_scaling", difficultyScalingButton, y);
        y += 24;
        y += 6;
        combatY.put("close_title", y);
        y += 16;
        combatPlace("close_enabled", meleeEnabledButton, y);
        combatPlace("close_damage", meleeDamageField, y);
        y += 24;
        combatPlace("close_range", meleeRangeSlider, y);
        combatPlace("close_speed", meleeSpeedSlider, y);
        y += 24;
        combatPlace("close_effects", meleeEffectsButton, y);
        y += 24;
        y += 6;
        combatY.put("close_impact_title", y);
        y += 16;
        // A null key places the widget without a row label.
        combatPlace(null, meleeDestroyBox, y);
        // The row is kept either way; only the radius slider is placed or hidden, so the rows
        // below never move when the checkbox is toggled.
        if (meleeImpactDestroy) {
            combatPlace("close_radius", meleeRadiusSlider, y);
        } else {
            combatHide(meleeRadiusSlider);
        }
        y += 24;
        y += 6;
        combatY.put("close_visuals_title", y);
        y += 16;
        combatPlace("close_particle", meleeImpactParticleButton, y);
        if (!meleeImpactParticleId.isEmpty()) {
            combatPlace("close_duration", meleeDurationSlider, y);
        } else {
            combatHide(meleeDurationSlider);
        }
        y += 24;
        y += 6;
        combatY.put("long_title", y);
        y += 16;
        combatPlace("long_enabled", rangedEnabledButton, y);
        combatPlace("long_damage", rangedDamageField, y);
        y += 24;
        combatPlace("long_distance", rangedDistanceSlider, y);
        combatPlace("long_speed", rangedSpeedSlider, y);
        y += 24;
        combatPlace("long_effects", rangedEffectsButton, y);
        y += 24;
        y += 6;
        combatY.put("long_impact_title", y);
        y += 16;
        combatPlace(null, rangedDestroyBox, y);
        if (rangedImpactDestroy) {
            combatPlace("long_radius", rangedRadiusSlider, y);
        } else {
            combatHide(rangedRadiusSlider);
        }
        y += 24;
        y += 6;
        combatY.put("long_visuals_title", y);
        y += 16;
        combatPlace("long_particle", rangedImpactParticleButton, y);
        if (!rangedImpactParticleId.isEmpty()) {
            combatPlace("long_duration", rangedDurationSlider, y);
        } else {
            combatHide(rangedDurationSlider);
        }
        y += 24;
        y += 6;
        combatY.put("projectile_title", y);
        y += 16;
        combatPlace("projectile_label", projectileSlot, y);
        combatPlace("projectile_speed", projectileSpeedSlider, y);
        y += 24;
        combatPlace(null, homingBox, y);
        combatPlace(null, curveBox, y);
        y += 24;
        // Each warning adds a 12-pixel text line only while its condition holds, pushing
        // everything below it down.
        if (NpcWarnings.rangedWithoutHoming(rangedEnabled, homingEnabled)) {
            combatY.put("homing_warning", y);
            y += 12;
        }
        if (NpcWarnings.rangedDrawHeld(rangedEnabled, NpcEquipment.isDrawnWeapon(equipmentSettings.rangedWeaponId()),
                rangedIntervalSeconds)) {
            combatY.put("draw_held_warning", y);
            y += 12;
        }
        // Unlike the impact options, the curve slider gets its own 24-pixel row, so toggling the
        // curve moves every later row.
        if (curveEnabled) {
            combatPlace("curve_distance", curveMaxDistanceSlider, y);
            y += 24;
        } else {
            combatHide(curveMaxDistanceSlider);
        }
        y += 6;
        combatY.put("accuracy_title", y);
        y += 16;
        combatPlace(null, dynamicAccuracyBox, y);
        y += 24;
        // The graph is placed like any widget so it scrolls with the rest; its 88-pixel height is
        // reserved in the next step.
        combatPlace(null, accuracyCurve, y);
        combatY.put("accuracy_graph", y);
        y += 88;
        // The anchor card with its remove button sits directly under the graph and takes 26
        // pixels.
        combatY.put("accuracy_card", y);
        combatPlace(null, removeAnchorButton, y);
        y += 26;
        y += 6;
        combatY.put("range_switch_title", y);
        y += 16;
        combatPlace("range_switch_button", rangeSwitchButton, y);
        y += 24;
        combatContentBottom = y;
        // Content can shrink, for example by 24 when the curve row is dropped, so the old offset
        // is clamped again to avoid scrolling past the end.
        combatScroll = Math.min(combatScroll, maxCombatScroll());
    }

    private void updateAccuracyControls() {
        // Only toggles whether the controls respond; their visibility is decided in
        // updateCombatScroll.
        accuracyCurve.active = dynamicAccuracy;
        removeAnchorButton.active = dynamicAccuracy;
    }

    private void onAccuracyAnchorsChanged() {
        // The remove button needs a selected anchor, and visibility is recomputed because it also
        // depends on the selection.
        removeAnchorButton.active = dynamicAccuracy && accuracyCurve.selectedAnchor() != null;
        updateCombatScroll();
    }

    /** Shifts the combat widgets by the scroll offset and shows only those inside the panel. */
    private void updateCombatScroll() {
        // Outside the normal combat view this is false, which hides every registered widget in the
        // loop below.
        boolean combat = activeTab == EditorTab.COMBAT && !combatAdvancedView;
        int panelTop = combatClipTop();
        // Fixed lower edge of the visible panel; the scroll hit area in mouseScrolled reaches
        // slightly lower, to 312.
        int panelBottom = 308;
        for (Map.Entry<AbstractWidget, Integer> entry : combatWidgetBaseY.entrySet()) {
            AbstractWidget widget = entry.getKey();
            int y = entry.getValue() - combatScroll;
            widget.setY(y);
            // The graph is shown while any part of it overlaps the panel and gets the panel bounds
            // to clip against.
            if (widget == accuracyCurve) {
                // the graph may be partly visible; it clips itself
                widget.visible = combat && y + widget.getHeight() > panelTop && y < panelBottom;
                accuracyCurve.setClipBounds(panelTop, panelBottom);
                continue;
            }
            // Other widgets must fit entirely: with a panel top of 60, a 20-pixel widget at y 50
            // is hidden even though half of it is inside.
            widget.visible = combat && y >= panelTop && y + widget.getHeight() <= panelBottom;
        }
        if (combat) {
            // Tightens the general result, because the remove button also needs dynamic accuracy
            // and a selected anchor; outside the combat view it is already hidden.
            removeAnchorButton.visible = removeAnchorButton.visible && dynamicAccuracy
                    && accuracyCurve.selectedAnchor() != null;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Hit area is 380 pixels wide from the right panel's x and spans y 52 to 312; scrolls
        // elsewhere go to the parent screen.
        if (activeTab == EditorTab.COMBAT && mouseX >= rightPanelX() && mouseX <= rightPanelX() + 380 && mouseY >= 52.0
                && mouseY <= 312.0) {
            // Moves 16 pixels per notch, with a positive scrollY lowering the offset: from 40, a
            // scrollY of 1 gives 24. The int cast truncates toward zero, and the clamp keeps the
            // result within 0 and maxCombatScroll().
            combatScroll = Math.clamp((int) (combatScroll - scrollY * 16.0), 0, maxCombatScroll());
            updateCombatScroll();
            // Returning true consumes the event so the parent does not also handle it.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void setCombatAdvancedView(boolean advanced) {
        // Seeds a rule only when entering advanced mode with an empty list, so existing rules are
        // never replaced; switching back to normal leaves the rules alone.
        if (advanced && advancedCombat.rules().isEmpty()) {
            seedNavHoldRule();
        }
        combatAdvancedView = advanced;
        refreshCombatModeButtons();
        updateCombatScroll();
    }

    /** Starts the advanced rules with one that keeps the current movement mode when combat starts. */
    private void seedNavHoldRule() {
        String navMode;
        // Maps the movement type to the rule's nav mode, sending "air" to "fly" and anything
        // unknown to "ground"; the next two switches choose height and fixed in the same way.
        switch (movementType) {
            case "air":
                navMode = "fly";
                break;
            case "water":
                navMode = "water";
                break;
            default:
                navMode = "ground";
                break;
        }
        int height;
        switch (movementType) {
            case "air":
                height = flightHeight;
                break;
            case "water":
                height = waterDepth;
                break;
            default:
                height = 0;
                break;
        }
        boolean fixed;
        switch (movementType) {
            case "air":
                fixed = flightHeightFixed;
                break;
            case "water":
                fixed = waterDepthFixed;
                break;
            default:
                fixed = false;
                break;
        }
        // The action targets the NPC itself, and the current flight height or water depth, or 0 on
        // ground, is passed as a constant value.
        NpcCombatAction hold = new NpcCombatAction(NpcCombatActionType.SWITCH_NAV_MODE, NpcTargetSelector.SELF,
                NpcCombatPlacement.atSelf(), NpcValueSource.constant(height), 72000, 0, navMode, List.of(), fixed);
        // Fires on combat start with zero numeric trigger values and an empty text argument.
        NpcCombatRule rule = new NpcCombatRule(new NpcCombatTrigger(NpcCombatTriggerType.ON_COMBAT_START, 0.0F, 0.0F,
                ""), List.of(), List.of(hold), 0.0F, false, 0, 0);
        // Installs a list holding just this rule, which is only reached when the list was empty.
        advancedCombat = advancedCombat.withRules(List.of(rule));
    }

    private void refreshCombatModeButtons() {
        // Disables whichever mode button is already active, so only the other mode can be chosen.
        combatNormalButton.active = combatAdvancedView;
        combatAdvancedButton.active = !combatAdvancedView;
        // Guarded because this field can still be null when this runs; the label is refreshed each
        // time so the rule count stays current.
        if (combatRulesButton != null) {
            combatRulesButton.visible = activeTab == EditorTab.COMBAT && combatAdvancedView;
            combatRulesButton.setMessage(combatRulesLabel());
        }
    }

    private Component combatRulesLabel() {
        // The rule count is passed as the translation argument.
        return Component.translatable("gui.luna_npc.create_npc.combat_edit_rules", advancedCombat.rules().size());
    }

    private void openCombatEditor() {
        Minecraft.getInstance()
                .setScreenAndShow(new CombatGraphScreen(this, advancedCombat, updated -> advancedCombat = updated));
    }

    private Component rangeSwitchLabel() {
        // The on label shows how many range rules exist; the off label takes no count.
        return rangeSwitch.enabled()
                ? Component.translatable("gui.luna_npc.create_npc.range_switch_on", rangeSwitch.rules().size())
                : Component.translatable("gui.luna_npc.create_npc.range_switch_off");
    }

    private void openRangeSwitchEditor() {
        Minecraft.getInstance()
                .setScreenAndShow(new EditRangeSwitchScreen(this, rangeSwitch, rangeSwitchMaxHealth(),
                        updated -> rangeSwitch = updated));
    }

    /** Health typed in the health field, clamped; 20 when it cannot be parsed. */
    private int rangeSwitchMaxHealth() {
        try {
            // Rounds and clamps the health: "35.6" gives 36, "0" gives 1 and "500000" gives
            // 100000. Empty or non-numeric text throws and falls through to 20.
            return Math.clamp(Math.round(Float.parseFloat(healthField.getValue().trim())), 1, 100000);
        } catch (NumberFormatException ignored) {
            return 20;
        }
    }

    /** Lists the first five effects, one per line; {@code null} when there are none. */
    private static Tooltip effectsTooltip(List<NpcAttackEffect> effects) {
        if (effects.isEmpty()) {
            return null;
        }
        MutableComponent lines = Component.empty();
        // At most five entries are listed: with seven effects the tooltip shows five lines
        // followed by a line holding only an ellipsis.
        for (int index = 0; index < Math.min(5, effects.size()); index++) {
            if (index > 0) {
                lines.append("\n");
            }
            lines.append(TargetEffectScreen.entryLabel(effects.get(index)));
        }
        if (effects.size() > 5) {
            lines.append("\n\u2026");
        }
        return Tooltip.create(lines);
    }

    private Component effectsButtonLabel(List<NpcAttackEffect> effects) {
        return Component.translatable("gui.luna_npc.create_npc.edit_effects", effects.size());
    }

    /** Strips everything but digits and dots; the responder then runs again with the clean text. */
    private void onDamageTyped(String value, EditBox field, boolean melee) {
        // For example, "12a.5" becomes "12.5". Repeated dots are kept, so "1.2.3" gets through
        // here and is rejected later by parsedDamage.
        String sanitized = value.replaceAll("[^0-9.]", "");
        if (!sanitized.equals(value)) {
            // Returns early because setting the value runs this responder again with the clean
            // text, which then stores it.
            field.setValue(sanitized);
            return;
        }
        if (melee) {
            meleeDamageText = sanitized;
        } else {
            rangedDamageText = sanitized;
        }
        // Runs after every stored change so the create button follows the damage text.
        updateCreateButtonState();
    }

    /** Formats with at most two decimals and drops trailing zeros and a trailing dot. */
    private static String trimNumber(float value) {
        // Locale.ROOT keeps the dot as the decimal separator. For example, 5.0 becomes "5.00",
        // then "5.", then "5", and 2.5 becomes "2.5".
        String text = String.format(Locale.ROOT, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /** Damage in [0, 1000], or -1 when the text is invalid or out of range. */
    private static float parsedDamage(String text) {
        try {
            float damage = Float.parseFloat(text);
            // NaN fails both comparisons and also returns -1.
            return damage >= 0.0F && damage <= 1000.0F ? damage : -1.0F;
        } catch (NumberFormatException invalidNumber) {
            return -1.0F;
        }
    }

    private void buildNavigationTab(int rightX) {
        // Two column x offsets that the wander controls share.
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        navigationTabWidgets.clear();

        pathfindingButton = Button.builder(pathfindingLabel(), button -> Minecraft.getInstance().setScreenAndShow(
                new PathfindingPickerScreen(this, pathfindingType, choice -> pathfindingType = choice)))
                .bounds(c1, 74, 156, 20).build();
        navigationTabWidgets.add(addRenderableWidget(pathfindingButton));

        wanderBehaviorButton = Button.builder(wanderBehaviorLabel(), button -> {
            // Cycles to the next behavior, wrapping at the end: with three entries, index 2 goes
            // to 0. An unknown current value has index -1 and goes to the first entry.
            int next = (NpcValidation.WANDER_BEHAVIORS.indexOf(wanderBehavior) + 1)
                    % NpcValidation.WANDER_BEHAVIORS.size();
            wanderBehavior = NpcValidation.WANDER_BEHAVIORS.get(next);
            updateWanderControls();
        }).bounds(c1, 150, 96, 20).build();
        navigationTabWidgets.add(addRenderableWidget(wanderBehaviorButton));
        wanderRadiusSlider = new LabeledSlider(c2, 150, 96, 20, Component.empty(),
                1.0F, 64.0F, wanderRadius, value -> Math.round(value.floatValue()) + " blocks", value -> {
            wanderRadius = Math.round(value.floatValue());
            // the minimum goal distance may never exceed the radius
            if (wanderMinGoalDistance > wanderRadius) {
                wanderMinGoalDistance = wanderRadius;
                wanderMinGoalSlider.setValue(wanderMinGoalDistance);
            }
        });
        navigationTabWidgets.add(addRenderableWidget(wanderRadiusSlider));

        wanderMinGoalSlider = new LabeledSlider(c1, 174, 96, 20, Component.empty(),
                0.0F, 64.0F, wanderMinGoalDistance, CreateNpcScreen::formatMinGoalDistance, value -> {
            // Capped at the current radius: with a radius of 10, dragging to 14 stores 10, and the
            // check below snaps the slider back to 10.
            wanderMinGoalDistance = Math.min(Math.round(value.floatValue()), wanderRadius);
            if (Math.round(value.floatValue()) != wanderMinGoalDistance) {
                wanderMinGoalSlider.setValue(wanderMinGoalDistance);
            }
        });
        wanderMinGoalSlider.setTooltip(Tooltip.create(MIN_GOAL_DISTANCE_TOOLTIP));
        navigationTabWidgets.add(addRenderableWidget(wanderMinGoalSlider));

        wanderIntervalSlider = new RangeSlider(rightX + 10, 212, 360, 14, LABEL_WANDER_INTERVAL,
                1, 120, wanderMinSeconds, wanderMaxSeconds, (min, max) -> {
            wanderMinSeconds = min;
            wanderMaxSeconds = max;
        });
        navigationTabWidgets.add(addRenderableWidget(wanderIntervalSlider));

        // The checkboxes write their state directly to the fields, and only the list keeps a
        // reference to them.
        navigationTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_WATER, font)
                .pos(rightX + 10, 238).selected(avoidWater)
                .onValueChange((box, value) -> avoidWater = value)
                .tooltip(Tooltip.create(AVOID_WATER_TOOLTIP)).build()));
        navigationTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_LAVA, font)
                .pos(rightX + 194, 238).selected(avoidLava)
                .onValueChange((box, value) -> avoidLava = value)
                .tooltip(Tooltip.create(AVOID_LAVA_TOOLTIP)).build()));

        // Called here as well as after each behavior change, so the new widgets start in step with
        // wanderBehavior.
        updateWanderControls();
    }

    private Component pathfindingLabel() {
        // The translation key is built from the stored type, so each pathfinding type needs a
        // matching key.
        return Component.translatable("gui.luna_npc.pathfinding." + pathfindingType);
    }

    private Component wanderBehaviorLabel() {
        return Component.translatable("gui.luna_npc.create_npc.wander." + wanderBehavior);
    }

    /*
     * Holds the draft state of an NPC being created and builds the widgets for its Faction, Sounds and
     * Inventory tabs. The draft state covers sound ids, alliances, equipment, XP and item drops, and
     * movement and wander choices. Each tab builder clears its per-tab widget list, registers the new
     * widgets with addRenderableWidget and wires their callbacks to write back into the fields.
     * Rebuilding a tab therefore shows the current values again. Sub-screens (sound picker, item
     * picker, slot actions) receive this screen and a consumer that updates the same fields. Widget
     * visibility follows activeTab and, on the Movement tab, movementType.
     */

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
                // A right click (button 3) clears the slot. A left click on an empty slot opens
                // the picker. A left click on a filled slot opens a screen offering to replace or
                // enchant the item.
                if (event.button() == 3) {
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
                if (event.button() == 3) {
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

    /*
     * Builds and drives the spawn tab of the NPC creation screen. buildSpawnTab first copies the
     * current spawnSettings record into plain mutable fields (seedSpawnState) and loads the biome and
     * structure choices (buildSpawnOptions). It then creates widgets whose initial values come from
     * those fields and whose callbacks write back to them and call rebuildSpawnSettings, which swaps
     * spawnSettings for a fresh immutable snapshot. Every tab widget is also recorded in
     * spawnTabWidgets so the tab can be handled as one group, and numeric text fields filter their
     * input through digitsOnly.
     */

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
                .withTooltip(value -> Tooltip.create(RESPAWN_TOOLTIP))
                .create(c1, 66, 96, 20, LABEL_RESPAWN,
                        (button, value) -> { respawnEnabled = value; rebuildSpawnSettings(); updateSpawnControls(); }));
        respawnAtDeathButton = addSpawnWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                        CommonComponents.GUI_NO, respawnAtDeath)
                .displayOnlyValue()
                .withTooltip(value -> Tooltip.create(RESPAWN_AT_DEATH_TOOLTIP))
                .create(c2, 66, 96, 20, LABEL_RESPAWN_AT_DEATH,
                        (button, value) -> { respawnAtDeath = value; rebuildSpawnSettings(); }));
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
                .withTooltip(value -> Tooltip.create(NATURAL_SPAWN_TOOLTIP))
                .create(c1, 124, 96, 20, LABEL_NATURAL_SPAWN,
                        (button, value) -> { naturalSpawnEnabled = value; rebuildSpawnSettings(); updateSpawnControls(); }));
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
                .withTooltip(value -> Tooltip.create(SPAWN_GLOBAL_TOOLTIP))
                .create(detailX, 206, detailWidth, 20, LABEL_SPAWN_GLOBAL,
                        (button, value) -> { useGlobalBiome = value; rebuildSpawnSettings(); updateSpawnControls(); }));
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

    /*
     * Drives the JOBS tab of the NPC editor by keeping an editable copy of the job settings in plain
     * fields. After every widget edit, those fields are folded back into a new settings record.
     * buildJobsTab first loads the fields from jobSettings, then creates widgets whose callbacks write
     * one field and call rebuildJobSettings, and finally lets updateJobControls decide which widgets
     * show for the active tab and job type. Trade, quest and farm sub-types are kept in three lists at
     * once, but only the list matching jobType is counted, weighted, shown and edited. Sub-type and
     * dialog graph editing happen on separate screens that report results back through callbacks.
     */

    /**
     * The NPC editor screen, organised in tabs. This part builds the JOBS tab with per-category sub-types and weighted
     * random selection; sub-type editors open as sub-screens.
     */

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
        patrolSubTypes.clear();
        patrolSubTypes.addAll(jobSettings.patrolSubTypes());
        bodyguard = jobSettings.bodyguard();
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
                List.copyOf(farmSubTypes), offerAllQuests, tradeSuccessSound, tradeFailSound, questCompleteSound, dialog,
                List.copyOf(patrolSubTypes), bodyguard);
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
                .displayOnlyValue().withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.create_npc.offer_all_quests.tooltip")))
                .create(c2, r0, 96, 20, Component.translatable("gui.luna_npc.create_npc.offer_all_quests"),
                        (button, value) -> { offerAllQuests = value; rebuildJobSettings(); }));

        // Row 1 — survival blocking.
        blockAnyHitButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, blockOnAnyHit)
                .displayOnlyValue().withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.create_npc.block_any_hit.tooltip")))
                .create(c1, 106, 96, 20, Component.translatable("gui.luna_npc.create_npc.block_any_hit"),
                        (button, value) -> { blockOnAnyHit = value; rebuildJobSettings(); updateJobControls(); }));
        blockAttackerButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, blockAttacker)
                .displayOnlyValue().withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.create_npc.block_attacker.tooltip")))
                .create(c2, 106, 96, 20, Component.translatable("gui.luna_npc.create_npc.block_attacker"),
                        (button, value) -> { blockAttacker = value; rebuildJobSettings(); updateJobControls(); }));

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
                        (button, value) -> { dialogSurvivesNpcDeath = value; updateDialogRecord(); }));
        dialogSurvivePlayerButton = addJobsWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES,
                CommonComponents.GUI_NO, dialogSurvivesPlayerDeath).displayOnlyValue()
                .create(c2, 166, 96, 20, Component.translatable("gui.luna_npc.create_npc.dialog_survive_player_death"),
                        (button, value) -> { dialogSurvivesPlayerDeath = value; updateDialogRecord(); }));
        // Full width at y 204, like the sub-type strip; this button shows only for DIALOG and the
        // strip only for other job types. The callback replaces the whole dialog record.
        dialogGraphButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.edit_dialog_graph"),
                button -> Minecraft.getInstance().setScreenAndShow(
                        new DialogGraphScreen(this, dialog, updated -> { dialog = updated; rebuildJobSettings(); })))
                .bounds(rightX + 10, 204, 360, 20).build());
        // Bodyguard jobs keep one settings record, edited on its own screen like the dialog graph.
        bodyguardButton = addJobsWidget(Button.builder(Component.translatable("gui.luna_npc.create_npc.edit_bodyguard"),
                button -> Minecraft.getInstance().setScreenAndShow(
                        new EditBodyguardScreen(this, bodyguard, updated -> { bodyguard = updated; rebuildJobSettings(); })))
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
        bodyguardButton.visible = jobs && jobType == NpcJobType.BODYGUARD;
        // Sub-type management applies to trades, quests and farming.
        boolean hasSubTypes = jobs && interactable && jobType != NpcJobType.DIALOG && jobType != NpcJobType.BODYGUARD;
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
            case PATROL -> patrolSubTypes.size();
            case DIALOG, NONE, BODYGUARD -> 0;
        };
    }

    /** The renderer view: the SELECTED category's sub-type percent. */
    private int liveSubTypeWeight(int index) {
        return switch (jobType) {
            // get throws if index is out of range; callers stay below liveSubTypeCount.
            case TRADING -> tradeSubTypes.get(index).weightPercent();
            case QUESTS -> questSubTypes.get(index).weightPercent();
            case FARMING -> farmSubTypes.get(index).weightPercent();
            case PATROL -> patrolSubTypes.get(index).weightPercent();
            case DIALOG, NONE, BODYGUARD -> 0;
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
            case PATROL -> Component.translatable("gui.luna_npc.create_npc.summary_patrol", patrolSubTypes.get(index).routeId());
            case DIALOG, NONE, BODYGUARD -> Component.empty();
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
            case PATROL -> Minecraft.getInstance().setScreenAndShow(new EditPatrolSubTypeScreen(this,
                    new NpcPatrolSubType(defaultWeight, "", NpcPatrolMode.LOOP, NpcPatrolSpeed.ROUTE),
                    subType -> { patrolSubTypes.add(subType); afterSubTypeChange(patrolSubTypes.size() - 1); }));
            case DIALOG, NONE, BODYGUARD -> {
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
            case PATROL -> Minecraft.getInstance().setScreenAndShow(new EditPatrolSubTypeScreen(this, patrolSubTypes.get(index),
                    subType -> { patrolSubTypes.set(index, subType); afterSubTypeChange(index); }));
            case DIALOG, NONE, BODYGUARD -> {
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
            case PATROL -> patrolSubTypes.add(index + 1, patrolSubTypes.get(index));
            case DIALOG, NONE, BODYGUARD -> {
            }
        }
        // Passes the copy's position, index + 1; with DIALOG or NONE the count guard has already
        // returned, so nothing is inserted.
        afterSubTypeChange(index + 1);
    }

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

    /**
     * Widget fields start null, and the helpers that touch them check a sentinel widget first, so they
     * can be called before the widgets are built.
     */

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
            case PATROL -> patrolSubTypes.remove(index);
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

    /*
     * Holds every editable setting of an NPC in this screen's fields and keeps the widgets, the
     * preview entity and those fields in step. Text inputs are cleaned as they change, and numeric
     * ones are parsed on demand into values where -1 means invalid. Each change re-evaluates whether
     * the create button is enabled. The inventory and boss bar helpers redraw slot contents, tooltips
     * and swatch layout from the fields, and the active tab decides which of them are visible. On
     * confirmation the fields are packed into immutable settings records and sent to the server, as a
     * create payload for a new NPC or as an update payload for the NPC being edited, and the screen
     * then closes.
     */

    /**
     * Rebuilds both slot grids from equipmentSettings and itemDrops; call it after either changes,
     * because the slots keep no state of their own.
     */
    private void refreshInventoryWidgets() {
        // When the model is not stretchable, every equipment slot still shows its item but is
        // disabled and shows the fixed no-equipment tooltip.
        boolean canWearEquipment = NpcModelCatalog.isStretchable(modelSettings.modelType());
        // The order must match equipmentSlots, because the loop pairs them by index.
        String[] equipmentIds = {
            equipmentSettings.helmetId(),
            equipmentSettings.chestplateId(),
            equipmentSettings.leggingsId(),
            equipmentSettings.bootsId(),
            equipmentSettings.mainHandId(),
            equipmentSettings.rangedWeaponId(),
            equipmentSettings.offHandId()
        };
        for (int index = 0; index < equipmentSlots.length; index++) {
            ItemStack stack = NpcEquipment.resolve(equipmentIds[index]);
            equipmentSlots[index].setStack(stack);
            equipmentSlots[index].active = canWearEquipment;
            // An empty slot shows only its slot name; a filled one shows the item name with the
            // slot name on a gray second line.
            equipmentSlots[index].setTooltip(canWearEquipment
                    ? (stack.isEmpty()
                            ? Tooltip.create(equipmentSlotName(index))
                            : Tooltip.create(stack.getHoverName()
                                    .copy()
                                    .append("\n")
                                    .append(equipmentSlotName(index).copy().withStyle(ChatFormatting.GRAY))))
                    // Modelli che non possono indossare equipaggiamento.
                    : Tooltip.create(NO_EQUIPMENT_TOOLTIP));
        }
        for (int index = 0; index < dropSlots.length; index++) {
            // A slot with no drop gets an empty stack, no overlay text and no tooltip.
            NpcDropSettings.NpcItemDrop drop = itemDrops.get(index);
            ItemStack stack =
                    drop == null ? ItemStack.EMPTY : NpcEquipment.resolve(drop.itemId());
            dropSlots[index].setStack(stack);
            // The overlay shows the rounded chance, so 12.5 shows "13", while the tooltip keeps up
            // to two decimals through formatChance.
            dropSlots[index].setOverlayText(drop == null ? null : shortChance(drop.chancePercent()));
            dropSlots[index].setSelected(index == selectedDropSlot);
            dropSlots[index].setTooltip(drop == null
                    ? null
                    : Tooltip.create(stack.getHoverName()
                            .copy()
                            .append(Component.literal(" - " + formatChance(drop.chancePercent()))
                                    .withStyle(ChatFormatting.GRAY))));
        }
        if (previewEntity != null) {
            previewEntity.applyEquipment(equipmentSettings);
        }
        // Done last so the slider reflects the selection and drops as they were just redrawn.
        updateChanceSlider();
    }

    /**
     * The slider is visible only on the inventory tab while the selected slot holds a drop; it
     * then loads that drop's chance.
     */
    private void updateChanceSlider() {
        NpcDropSettings.NpcItemDrop selected = itemDrops.get(selectedDropSlot);
        boolean show = activeTab == EditorTab.INVENTORY && selected != null;
        chanceSlider.visible = show;
        if (show) {
            chanceSlider.setChance(selected.chancePercent());
        }
    }

    /**
     * Math.round on a float gives an int, so 49.6 becomes "50" and 0.4 becomes "0".
     */
    private static String shortChance(float chancePercent) {
        return String.valueOf(Math.round(chancePercent));
    }

    private static String formatChance(float chancePercent) {
        // Locale.ROOT fixes the decimal separator as a dot, which the trimming below relies on.
        String text = String.format(Locale.ROOT, "%.2f", chancePercent);
        // Trailing zeros are stripped only after the point: "12.50" becomes "12.5", and "100.00"
        // stops at "100." because the loop ends once the text ends with the dot.
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        // A bare trailing dot is dropped, so "100." becomes "100" and the result is "100%".
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "%";
    }

    private void onNameChanged(String value) {
        // If any characters were removed, the field is rewritten with the cleaned text and the
        // method returns without storing it, so npcName only takes a value that came through
        // unchanged.
        String sanitized = sanitizeName(value);
        if (!sanitized.equals(value)) {
            nameField.setValue(sanitized);
            return;
        }
        npcName = sanitized;
        updateCreateButtonState();
    }

    private void onHealthChanged(String value) {
        // Only the digits 0 to 9 survive, so "-5" becomes "5" and "1.5" becomes "15". An empty
        // result stays empty and later parses to -1.
        String sanitized = value.replaceAll("[^0-9]", "");
        if (!sanitized.equals(value)) {
            healthField.setValue(sanitized);
            return;
        }
        healthText = sanitized;
        updateCreateButtonState();
    }

    /**
     * Keeps only the characters that NpcValidation accepts, checked one by one, and preserves
     * their order.
     */
    private static String sanitizeName(String value) {
        StringBuilder allowed = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            if (NpcValidation.isAllowedNameCharacter(character)) {
                allowed.append(character);
            }
        }
        return allowed.toString();
    }

    private static String colorName(ChatFormatting color) {
        return color.name().toLowerCase(Locale.ROOT);
    }

    /** Indice del colore del tag; l'ultimo della lista se il valore non è riconosciuto. */
    private int tagColorIndex() {
        // Matches on the lowercase enum name, so DARK_RED is compared as "dark_red".
        for (int i = 0; i < TAG_COLORS.size(); i++) {
            if (colorName(TAG_COLORS.get(i)).equals(tagColorId)) {
                return i;
            }
        }
        return TAG_COLORS.size() - 1;
    }

    private Component runLinkLabel() {
        // "=" means the run speed follows the walk speed; "≠" means it has its own value.
        return Component.literal(runSpeedEnabled ? "≠" : "=");
    }

    /**
     * Call this after runSpeedEnabled changes so the label, the tooltip and the slider's enabled
     * state agree.
     */
    private void updateRunSpeedControls() {
        runLinkButton.setMessage(runLinkLabel());
        runLinkButton.setTooltip(Tooltip.create(runSpeedEnabled ? RUN_CUSTOM_TOOLTIP : RUN_LINKED_TOOLTIP));
        runSpeedSlider.active = runSpeedEnabled;
    }

    /**
     * Works as a two-step picker. A click on the collapsed swatch opens the palette, and a click
     * on an opened swatch picks that colour and collapses it. Clicks do nothing while the boss bar
     * is disabled.
     */
    private void onBossBarSwatchClicked(String colorId) {
        if (!bossBarEnabled) {
            return;
        }
        if (bossBarColorExpanded) {
            bossBarColor = colorId;
            bossBarColorExpanded = false;
        } else {
            bossBarColorExpanded = true;
        }
        updateBossBarControls();
    }

    private void updateBossBarControls() {
        // Swatches start 86 px right of the panel's left edge.
        int controlX = rightPanelX() + 86;
        boolean general = activeTab == EditorTab.GENERAL;
        for (int index = 0; index < bossBarSwatches.length; index++) {
            String colorId = NpcValidation.BOSS_BAR_COLORS.get(index);
            boolean isCurrent = colorId.equals(bossBarColor);
            ColorSwatchButton swatch = bossBarSwatches[index];
            // Disabled swatches still show the palette but never appear selected.
            swatch.active = bossBarEnabled;
            swatch.setSelected(bossBarEnabled && isCurrent);
            if (bossBarColorExpanded) {
                // Laid out 20 px apart, so index 3 sits at controlX + 60.
                swatch.setX(controlX + index * 20);
                swatch.visible = general;
            } else {
                // Chiusa, si vede solo il colore scelto e apre la tavolozza col clic.
                swatch.setX(controlX);
                swatch.visible = general && isCurrent;
            }
        }
        // The name field is both inactive and non-editable while the boss bar is off, so its text
        // is kept but cannot be changed.
        bossBarNameField.active = bossBarEnabled;
        bossBarNameField.setEditable(bossBarEnabled);
    }

    private Component tagColorLabel() {
        // Goes through tagColorIndex, so an unrecognised tagColorId shows the last colour in the
        // list.
        ChatFormatting color = TAG_COLORS.get(tagColorIndex());
        // DARK_AQUA becomes "dark aqua", drawn in that colour.
        String prettyName = colorName(color).replace('_', ' ');
        return Component.literal(prettyName).withStyle(color);
    }

    private void updateCreateButtonState() {
        // Uses the same checks that confirm uses, plus the job settings' own validity.
        createButton.active = NpcValidation.isValidName(npcName)
                && parsedHealth() != -1
                && parsedAmbientInterval() != -1
                && NpcValidation.isValidCategory(categoryText)
                && parsedDamage(meleeDamageText) >= 0.0F
                && parsedDamage(rangedDamageText) >= 0.0F
                && jobSettings.isValid();
    }

    private int parsedHealth() {
        try {
            // An empty string and values too large for an int both throw here, and the catch turns
            // them into -1, the same sentinel used for out-of-range health.
            int health = Integer.parseInt(healthText);
            return NpcValidation.isValidHealth(health) ? health : -1;
        } catch (NumberFormatException invalidNumber) {
            return -1;
        }
    }

    private int parsedAmbientInterval() {
        try {
            // The same pattern as parsedHealth: unparsable or rejected seconds both give -1.
            int seconds = Integer.parseInt(ambientIntervalText);
            return NpcValidation.isValidAmbientInterval(seconds) ? seconds : -1;
        } catch (NumberFormatException invalidNumber) {
            return -1;
        }
    }

    private void confirm() {
        int health = parsedHealth();
        int ambientInterval = parsedAmbientInterval();
        float meleeDamage = parsedDamage(meleeDamageText);
        float rangedDamage = parsedDamage(rangedDamageText);
        // Everything is checked again before building, so an invalid name, number or damage never
        // reaches a payload even if confirm is called while invalid.
        if (!NpcValidation.isValidName(npcName)
                || health == -1
                || ambientInterval == -1
                || !NpcValidation.isValidCategory(categoryText)
                || meleeDamage < 0.0F
                || rangedDamage < 0.0F) {
            return;
        }
        // The ranged range is not edited in this method. It is carried over from the NPC being
        // edited, or taken from the default ranged settings for a new NPC.
        NpcAttackSettings storedRanged = editing == null ? NpcAttackSettings.defaultRanged() : editing.combat().ranged();
        // The saved mode follows whichever combat view is open when confirming.
        NpcCombatMode storedMode = combatAdvancedView ? NpcCombatMode.ADVANCED : NpcCombatMode.SIMPLE;
        NpcAdvancedCombat storedAdvanced = advancedCombat;
        // Every list goes through List.copyOf, so the payload holds unmodifiable snapshots that
        // later edits in the screen cannot change.
        NpcCombatSettings combat = new NpcCombatSettings(
                new NpcAttackSettings(
                        meleeEnabled,
                        meleeDamage,
                        meleeRange,
                        meleeIntervalSeconds,
                        List.copyOf(meleeEffects),
                        new NpcImpactSettings(
                                meleeImpactDestroy,
                                meleeImpactRadius,
                                meleeImpactParticleId,
                                meleeImpactParticleSeconds)),
                new NpcAttackSettings(
                        rangedEnabled,
                        rangedDamage,
                        storedRanged.range(),
                        rangedIntervalSeconds,
                        List.copyOf(rangedEffects),
                        new NpcImpactSettings(
                                rangedImpactDestroy,
                                rangedImpactRadius,
                                rangedImpactParticleId,
                                rangedImpactParticleSeconds)),
                new NpcProjectileSettings(
                        projectileItemId,
                        projectileSpeed,
                        homingEnabled,
                        curveEnabled,
                        curveMaxDistance,
                        dynamicAccuracy,
                        fixedAccuracy,
                        List.copyOf(accuracyAnchors)),
                distancePreference,
                aggroRange,
                requireLos,
                parsedGiveUpSeconds(),
                factionFriendlyFire,
                difficultyScaling,
                rangeSwitch,
                storedMode,
                storedAdvanced);
        NpcSoundSettings sounds = new NpcSoundSettings(
                hurtSoundId,
                dieSoundId,
                ambientSoundId,
                aggroSoundId,
                combatCloseSoundId,
                combatFarSoundId,
                closeImpactSoundId,
                farImpactSoundId,
                ambientInterval);
        // Drops go out in ascending slot order because itemDrops is a TreeMap; the slot indices
        // themselves are not sent.
        NpcDropSettings dropSettings =
                new NpcDropSettings(xpDropMin, xpDropMax, List.copyOf(itemDrops.values()));
        NpcWanderSettings wander = new NpcWanderSettings(
                wanderBehavior, wanderMinSeconds, wanderMaxSeconds, wanderRadius,
                Math.min(wanderMinGoalDistance, wanderRadius));
        NpcMovementSettings movement = new NpcMovementSettings(
                movementType,
                pathfindingType,
                walkSpeed,
                runSpeedEnabled,
                runSpeed,
                jumpHeight,
                List.copyOf(avoidedBlocks),
                hoverEnabled,
                hoverIntervalMs,
                hoverAmount,
                flightHeight,
                new NpcHeightPreference(flightHeightFixed, flightHeightRange),
                waterDepth,
                new NpcHeightPreference(waterDepthFixed, waterDepthRange),
                knockback,
                wander);
        NpcTraitsSettings traits = new NpcTraitsSettings(
                npcType,
                canDrown,
                canSwim,
                burnInDaylight,
                avoidWater,
                avoidLava,
                avoidLight,
                avoidLightLevel,
                avoidNight,
                avoidNightLevel,
                emergencySeek,
                canOpenDoors,
                canBreakDoors,
                takeFallDamage,
                projectileImmune,
                fireImmune,
                new NpcReactionSettings(reactionMode, parsedFleeSeconds(), fleeDistance),
                regenSettings,
                chunkLoader);
        // The boss bar colour and name are sent even when the bar is disabled.
        NpcBossBarSettings bossBar = new NpcBossBarSettings(bossBarEnabled, bossBarColor, bossBarName);
        // A null editing means a new NPC; otherwise the update is addressed by the edited NPC's
        // lunaId, and both payloads carry the same settings.
        if (editing == null) {
            ClientPlayNetworking.send(new CreateNpcPayload(
                    npcName,
                    nameTagShown,
                    health,
                    sounds,
                    modelSettings,
                    tagColorId,
                    categoryText,
                    equipmentSettings,
                    dropSettings,
                    movement,
                    bossBar,
                    traits,
                    combat,
                    List.copyOf(allianceIds),
                    spawnSettings,
                    jobSettings,
                    editAccess));
        } else {
            ClientPlayNetworking.send(new UpdateNpcPayload(
                    editing.lunaId(),
                    npcName,
                    nameTagShown,
                    health,
                    sounds,
                    modelSettings,
                    tagColorId,
                    categoryText,
                    equipmentSettings,
                    dropSettings,
                    movement,
                    bossBar,
                    traits,
                    combat,
                    List.copyOf(allianceIds),
                    spawnSettings,
                    jobSettings,
                    editAccess));
        }
        // The screen closes right after sending and does not wait for a server response.
        onClose();
    }

    /**
     * Draws only the panel frames: a left panel whose title reads equipment on the inventory tab
     * and preview elsewhere, and a fixed-size right panel.
     */
    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(
                graphics,
                leftPanelX(),
                52,
                150,
                260,
                (activeTab == EditorTab.INVENTORY ? LABEL_EQUIPMENT : LABEL_PREVIEW));
        int rightX = rightPanelX();
        panel(graphics, rightX, 52, 380, 260);
        if (activeTab == EditorTab.FACTION) {
            // On the faction tab, an outlined box marks the area inside the right panel.
            graphics.outline(rightX + 10, 76, 360, 150, 0xFF5A5A68);
        }
        // The spawn box is outlined only while natural spawning is on, and not when the biome
        // method relies on the global biome setting.
        if (activeTab == EditorTab.SPAWN && naturalSpawnEnabled) {
            if (spawnMethod != SpawnMethod.BIOMES || !useGlobalBiome) {
                graphics.outline(rightX + 10, 222, 226, 66, 0xFF5A5A68);
            }
        }
        // The job options box is outlined for every job type except NONE and DIALOG.
        if (activeTab == EditorTab.JOBS
                && jobType != NpcJobType.NONE
                && jobType != NpcJobType.DIALOG
                && jobType != NpcJobType.BODYGUARD) {
            graphics.outline(rightX + 10, 204, 360, 72, 0xFF5A5A68);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws first, so everything drawn below ends up on top of the parent's output.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        var left = leftPanelX();
        var right = rightPanelX();
        screenTitle(graphics);
        if (previewEntity != null) {
            // The preview box shifts right on the INVENTORY tab and ends higher on the GENERAL
            // tab; its right edge is always left + 142 and its top is always y 68.
            int previewLeft = activeTab == EditorTab.INVENTORY ? left + 30 : left + 8;
            int previewBottom = activeTab == EditorTab.GENERAL ? 278 : 304;
            // Scale 32 and the 0.0625f vertical offset go straight to the vanilla helper, which
            // also turns the model toward the mouse position passed in.
            InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, previewLeft, 68, left + 150 - 8, previewBottom, 32, 0.0625f, mouseX, mouseY,
                    previewEntity);
        }
        switch (activeTab) {
            case GENERAL -> {
                // Two label columns 184 px apart; colRowY(n) gives the y of row n in this shared
                // grid, and 72 is the width passed to each caption.
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_NAME, c0, colRowY(0), 72);
                columnLabel(graphics, LABEL_HEALTH, c1, colRowY(0), 72);
                columnLabel(graphics, LABEL_SHOW_TAG, c0, colRowY(1), 72);
                columnLabel(graphics, LABEL_TAG_COLOR, c1, colRowY(1), 72);
                columnLabel(graphics, LABEL_CATEGORY, c0, colRowY(2), 72);
                columnLabel(graphics, LABEL_BOSS_BAR, c1, colRowY(2), 72);
                columnLabel(graphics, LABEL_BOSS_BAR_COLOR, c0, colRowY(3), 72);
                columnLabel(graphics, LABEL_BOSS_BAR_NAME, c0, colRowY(4), 72);
            }
            case TRAITS -> {
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_NPC_TYPE, c0, colRowY(0), 72);
                columnLabel(graphics, LABEL_REACTION, c0, colRowY(6), 72);
                // The flee time and flee distance captions appear only when reactionMode is
                // exactly "fearful"; equals on the literal also covers a null mode.
                if ("fearful".equals(reactionMode)) {
                    columnLabel(graphics, LABEL_FLEE_TIME, c0, colRowY(7), 72);
                    columnLabel(graphics, LABEL_FLEE_DISTANCE, c1, colRowY(7), 72);
                }
            }
            case MOVEMENT -> {
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_MOVEMENT_TYPE, c0, colRowY(0), 72);
                // speedLabel(false) and speedLabel(true) give the two speed captions, placed side
                // by side on row 1.
                columnLabel(graphics, speedLabel(false), c0, colRowY(1), 72);
                columnLabel(graphics, speedLabel(true), c1, colRowY(1), 72);
                columnLabel(graphics, LABEL_KNOCKBACK, c0, colRowY(2), 72);
                // Only the ground movement type gets a jump height caption beside knockback.
                if ("ground".equals(movementType)) {
                    columnLabel(graphics, LABEL_JUMP_HEIGHT, c1, colRowY(2), 72);
                }
                if (NpcWarnings.negativeKnockback(knockback)) {
                    // Marks the slider span between the knob and zero under the knockback slider.
                    int trackLeft = right + 86 + 4, trackWidth = 88; float rangeSize = 12f;
                    // The mapping treats the slider as spanning -2 to 10 across 88 px. Zero
                    // therefore sits at round(2/12*88) = 15 px, i.e. right + 105. For knockback -1
                    // the knob is at round(1/12*88) = 7, i.e. right + 97, so the red bar covers x
                    // 97 to 105 relative to right.
                    int zeroX = trackLeft + Math.round(((0f + 2f) / rangeSize) * trackWidth);
                    int knobX = trackLeft + Math.round(((knockback + 2f) / rangeSize) * trackWidth);
                    // A 3 px tall red strip just under the knockback slider row. fill takes the
                    // two x values in either order, so it does not matter that knobX is left of
                    // zeroX.
                    graphics.fill(knobX, colRowY(2) + 16, zeroX, colRowY(2) + 19, 0xFFE33B3B);
                    graphics.text(font, KNOCKBACK_WARNING, c0, colRowY(3) + 2, 0xFFE33B3B);
                }
                // A switch on a String throws on null, so movementType has to be non-null by the
                // time this runs; types other than ground, water and air draw nothing in rows 4 to
                // 6.
                switch (movementType) {
                    case "ground" -> graphics.text(font, LABEL_AVOIDED_BLOCKS, c0, colRowY(4) + 2, 0xFFC8C8D0);
                    case "water" -> {
                        columnLabel(graphics, LABEL_WATER_DEPTH, c0, colRowY(4), 72);
                        columnLabel(graphics, LABEL_TOLERANCE, c1, colRowY(4), 72);
                    }
                    case "air" -> {
                        // The air layout uses three rows, and its tolerance caption sits on row 5,
                        // not row 4 as in the water layout.
                        columnLabel(graphics, LABEL_HOVER, c0, colRowY(4), 72);
                        columnLabel(graphics, LABEL_FLIGHT_HEIGHT, c1, colRowY(4), 72);
                        columnLabel(graphics, LABEL_HOVER_INTERVAL, c0, colRowY(5), 72);
                        columnLabel(graphics, LABEL_TOLERANCE, c1, colRowY(5), 72);
                        columnLabel(graphics, LABEL_HOVER_AMOUNT, c0, colRowY(6), 72);
                    }
                    default -> {
                    }
                }
            }
            case NAVIGATION -> {
                int c0 = right + 10, c1 = right + 194;
                sectionTitle(graphics, SECTION_PATHFINDING, c0, 60);
                columnLabel(graphics, LABEL_PATHFINDING, c0, 74, 72);
                // byId can return null for an unknown id; the quality and cost star rows are then
                // skipped, while the rest of the tab still draws.
                PathfindingType pathfinding = PathfindingType.byId(pathfindingType);
                if (pathfinding != null) {
                    graphics.text(font, LABEL_PATH_QUALITY, c0, 100, 0xFFC8C8D0);
                    // The star rows reuse PathfindingPickerScreen.stars so they look the same here
                    // as in the picker, with the stars starting at right + 106.
                    PathfindingPickerScreen.stars(graphics, font, pathfinding.qualityStars(), right + 106, 100);
                    graphics.text(font, LABEL_PATH_COST, c0, 114, 0xFFC8C8D0);
                    PathfindingPickerScreen.stars(graphics, font, pathfinding.costStars(), right + 106, 114);
                }
                // The NAVIGATION tab uses fixed y values, not colRowY, so its sections sit at 60,
                // 136 and the rows in between.
                sectionTitle(graphics, SECTION_WANDERING, c0, 136);
                columnLabel(graphics, LABEL_WANDER_BEHAVIOR, c0, 150, 72);
                columnLabel(graphics, LABEL_WANDER_RADIUS, c1, 150, 72);
                columnLabel(graphics, LABEL_MIN_GOAL_DISTANCE, c0, 174, 72);
                graphics.text(font, LABEL_WANDER_INTERVAL, c0, 200, 0xFFC8C8D0);
                var value = Component.literal(wanderMinSeconds + "s - " + wanderMaxSeconds + "s");
                // Right-aligned so the text ends at right + 370, 10 px inside the 380 px right
                // panel; the same formula is used for the other right-aligned values in this
                // method.
                graphics.text(font, value, right + 380 - 10 - font.width(value), 200, 0xFFC8C8D0);
            }
            case COMBAT -> {
                // In the advanced combat view only a centred hint is drawn; the break leaves the
                // switch at once, so none of the section captions or the scrollbar below are
                // drawn.
                if (combatAdvancedView) {
                    Component hint = Component.translatable("gui.luna_npc.create_npc.combat_advanced_hint");
                    graphics.centeredText(font, hint, right + 190, 86, 0xFFC8C8D0);
                    break;
                }
                int c0 = right + 10, c1 = right + 194;
                // Every combat y comes from the combatY map, keyed by row name, so captions follow
                // the scrolled and possibly collapsed layout instead of fixed positions.
                combatSection(graphics, SECTION_TARGETING, combatY.get("targeting_title"), right);
                combatColumnLabel(graphics, LABEL_AGGRO_RANGE, c0, combatY.get("aggro"));
                combatColumnLabel(graphics, LABEL_REQUIRE_LOS, c1, combatY.get("require_los"));
                combatColumnLabel(graphics, LABEL_GIVE_UP, c0, combatY.get("give_up"));
                combatColumnLabel(graphics, LABEL_DIFFICULTY_SCALING, c0, combatY.get("difficulty_scaling"));
                combatSection(graphics, SECTION_CLOSE_RANGE, combatY.get("close_title"), right);
                combatColumnLabel(graphics, LABEL_ATTACK_ENABLED, c0, combatY.get("close_enabled"));
                combatColumnLabel(graphics, LABEL_ATTACK_DAMAGE, c1, combatY.get("close_damage"));
                combatColumnLabel(graphics, LABEL_ATTACK_RANGE, c0, combatY.get("close_range"));
                combatColumnLabel(graphics, LABEL_ATTACK_SPEED, c1, combatY.get("close_speed"));
                combatColumnLabel(graphics, LABEL_ATTACK_EFFECTS, c0, combatY.get("close_effects"));
                combatSection(graphics, SECTION_CLOSE_IMPACT, combatY.get("close_impact_title"), right);
                // The optional variants take the key itself, not a looked-up y, so the row can be
                // missing from combatY when that setting is not part of the current layout.
                combatOptionalLabel(graphics, LABEL_IMPACT_RADIUS, c1, "close_radius");
                combatSection(graphics, SECTION_CLOSE_VISUALS, combatY.get("close_visuals_title"), right);
                combatColumnLabel(graphics, LABEL_IMPACT_PARTICLE, c0, combatY.get("close_particle"));
                combatOptionalLabel(graphics, LABEL_IMPACT_DURATION, c1, "close_duration");
                combatSection(graphics, SECTION_LONG_RANGE, combatY.get("long_title"), right);
                combatColumnLabel(graphics, LABEL_ATTACK_ENABLED, c0, combatY.get("long_enabled"));
                combatColumnLabel(graphics, LABEL_ATTACK_DAMAGE, c1, combatY.get("long_damage"));
                combatColumnLabel(graphics, LABEL_DISTANCE_PREFERENCE, c0, combatY.get("long_distance"));
                combatColumnLabel(graphics, LABEL_ATTACK_SPEED, c1, combatY.get("long_speed"));
                combatColumnLabel(graphics, LABEL_ATTACK_EFFECTS, c0, combatY.get("long_effects"));
                combatSection(graphics, SECTION_LONG_IMPACT, combatY.get("long_impact_title"), right);
                combatOptionalLabel(graphics, LABEL_IMPACT_RADIUS, c1, "long_radius");
                combatSection(graphics, SECTION_LONG_VISUALS, combatY.get("long_visuals_title"), right);
                combatColumnLabel(graphics, LABEL_IMPACT_PARTICLE, c0, combatY.get("long_particle"));
                combatOptionalLabel(graphics, LABEL_IMPACT_DURATION, c1, "long_duration");
                combatSection(graphics, SECTION_PROJECTILE, combatY.get("projectile_title"), right);
                combatColumnLabel(graphics, LABEL_PROJECTILE, c0, combatY.get("projectile_label"));
                combatColumnLabel(graphics, LABEL_FLY_SPEED, c1, combatY.get("projectile_speed"));
                // The homing and held-draw warnings are drawn only if the layout put their key
                // into combatY, so being absent from the map is what hides them.
                if (combatY.containsKey("homing_warning")) {
                    combatText(graphics, HOMING_WARNING, c0, combatY.get("homing_warning"), 0xFFE33B3B);
                }
                if (combatY.containsKey("draw_held_warning")) {
                    combatText(graphics, DRAW_HELD_WARNING, c0, combatY.get("draw_held_warning"), 0xFFE0C060);
                }
                combatOptionalLabel(graphics, LABEL_CURVE_DISTANCE, c0, "curve_distance");
                combatSection(graphics, SECTION_ACCURACY, combatY.get("accuracy_title"), right);
                // With dynamic accuracy, the card row shows the selected curve anchor's distance
                // and percent, or ANCHOR_HINT when no anchor is selected; it is drawn 5 px below
                // the stored row y.
                if (dynamicAccuracy) {
                    NpcAccuracyAnchor selected = accuracyCurve.selectedAnchor();
                    Component anchor = selected == null ? ANCHOR_HINT
                            : Component.translatable("gui.luna_npc.create_npc.anchor_card",
                                    selected.distanceBlocks(), selected.percent());
                    combatText(graphics, anchor, c0, combatY.get("accuracy_card") + 5, 0xFFC8C8D0);
                }
                combatSection(graphics, Component.translatable("gui.luna_npc.create_npc.range_switch_section"), combatY.get("range_switch_title"), right);
                // The scrollbar is drawn last, so it sits above every combat caption.
                extractCombatScrollbar(graphics, right);
            }
            case FACTION -> {
                sectionTitle(graphics, LABEL_FACTION, right + 10, 60);
                if (friendlyFireLocked) {
                    graphics.text(font, FRIENDLY_FIRE_LOCKED, right + 10, 252, 0xFFC8C8D0);
                }
                // primaryAlliance() is looked up in the client-side alliance cache; a null result,
                // for example when no alliance is chosen or it is not known to the client, shows
                // the hint text instead of relations.
                NpcAlliance selectedAlliance = ClientAlliances.byId(primaryAlliance());
                int factionTextWidth = 360;
                // Clips the relation text to the box x right+10 to right+370, y 266 to 310, so
                // long enemy or mate lists are cut off at 44 px, not drawn over other widgets. The
                // disableScissor call below must stay paired with this call on every path.
                graphics.enableScissor(right + 10, 266, right + 380 - 10, 310);
                if (selectedAlliance == null) {
                    graphics.textWithWordWrap(
                            font, FACTION_HINT, right + 10, 266, factionTextWidth, 0xFFC8C8D0);
                } else {
                    // copy() keeps the shared constant from being changed by append; each line
                    // reads "<label>: " followed by the alliance names.
                    Component enemies = LABEL_ENEMIES.copy().append(": ").append(allianceNames(selectedAlliance.enemies()));
                    Component mates = LABEL_MATES.copy().append(": ").append(allianceNames(selectedAlliance.mates()));
                    graphics.textWithWordWrap(font, enemies, right + 10, 266, factionTextWidth, 0xFFC8C8D0);
                    // Mates start 2 px below wherever the wrapped enemies text ends; for example,
                    // if enemies wraps to two 9 px lines, matesY is 266 + 18 + 2 = 286.
                    int matesY = 266 + font.wordWrapHeight(enemies, factionTextWidth) + 2;
                    graphics.textWithWordWrap(font, mates, right + 10, matesY, factionTextWidth, 0xFFC8C8D0);
                }
                graphics.disableScissor();
            }
            case SOUNDS -> {
                // The sound tab's second column and label width (196 and 76) differ from the 194
                // and 72 used elsewhere, and its rows come from the sound-specific soundRowY and
                // soundCombatRowY helpers.
                int c0 = right + 10, c1 = right + 196; int labelWidth = 76;
                columnLabel(graphics, LABEL_HURT_SOUND, c0, soundRowY(0), labelWidth);
                columnLabel(graphics, LABEL_DIE_SOUND, c1, soundRowY(0), labelWidth);
                columnLabel(graphics, LABEL_AMBIENT_SOUND, c0, soundRowY(1), labelWidth);
                columnLabel(graphics, LABEL_AGGRO_SOUND, c1, soundRowY(1), labelWidth);
                sectionTitle(graphics, SECTION_COMBAT_SOUNDS, c0, soundCombatTitleY());
                columnLabel(graphics, LABEL_COMBAT_CLOSE_SOUND, c0, soundCombatRowY(0), labelWidth);
                columnLabel(graphics, LABEL_COMBAT_FAR_SOUND, c1, soundCombatRowY(0), labelWidth);
                columnLabel(graphics, LABEL_CLOSE_IMPACT_SOUND, c0, soundCombatRowY(1), labelWidth);
                columnLabel(graphics, LABEL_FAR_IMPACT_SOUND, c1, soundCombatRowY(1), labelWidth);
                columnLabel(graphics, LABEL_AMBIENT_INTERVAL, c0, soundIntervalY(), labelWidth);
            }
            case INVENTORY -> {
                sectionTitle(graphics, LABEL_XP_DROP, right + 10, 60);
                graphics.text(font, Component.literal("min: " + xpDropMin), right + 10, 71, 0xFFC8C8D0);
                var xpMax = Component.literal("max: " + xpDropMax);
                graphics.text(font, xpMax, right + 380 - 10 - font.width(xpMax), 71, 0xFFC8C8D0);
                sectionTitle(graphics, LABEL_ITEM_DROP, right + 10, 104);
                // The drop-chance caption follows the slider's visible flag, so it shows only
                // while the chance slider itself is shown.
                if (chanceSlider.visible) {
                    graphics.text(font, LABEL_DROP_CHANCE, right + 10, 199, 0xFFC8C8D0);
                }
                if (NpcWarnings.gearOverridesCombat(equipmentSettings.gearAffectsStats())) {
                    // This warning goes in the left panel under the preview, wrapped to 136 px,
                    // not beside the inventory controls.
                    graphics.textWithWordWrap(font, GEAR_STATS_WARNING, left + 7, 254, 136, 0xFFE0C060);
                }
            }
            case SPAWN -> {
                int c0 = right + 10, c1 = right + 194;
                int detailX = right + 244 + 4;
                columnLabel(graphics, LABEL_RESPAWN, c0, 66, 72);
                // Warnings stack upward from the bottom of the left panel.
                int warningY = 306;
                if (NpcWarnings.spawnLoop(spawnSettings)) {
                    // Besides the text in the left panel, a red warning-sign glyph is drawn just
                    // after the respawn caption, 3 px past its measured width.
                    graphics.text(font, Component.literal("\u26A0"), c0 + font.width(LABEL_RESPAWN) + 3,
                            72, 0xFFE33B3B);
                    warningY -= font.wordWrapHeight(SPAWN_LOOP_WARNING, 136);
                    graphics.textWithWordWrap(font, SPAWN_LOOP_WARNING, left + 7, warningY,
                            136, 0xFFE33B3B);
                    warningY -= 4;
                }
                if (NpcWarnings.spawnPersistentPileup(spawnSettings)) {
                    // The persistent pile-up marker sits 3 px right of the naturalPersistentBox
                    // widget, so it follows that widget's position and width.
                    graphics.text(font, Component.literal("\u26A0"),
                            naturalPersistentBox.getX() + naturalPersistentBox.getWidth() + 3,
                            293, 0xFFE33B3B);
                    warningY -= font.wordWrapHeight(SPAWN_PERSISTENT_WARNING, 136);
                    graphics.textWithWordWrap(font, SPAWN_PERSISTENT_WARNING, left + 7, warningY,
                            136, 0xFFE33B3B);
                }
                // The respawn-at-death caption and the min to max respawn seconds appear only when
                // respawn is enabled; the respawn caption itself is always drawn.
                if (respawnEnabled) {
                    columnLabel(graphics, LABEL_RESPAWN_AT_DEATH, c1, 66, 72);
                    graphics.text(font, LABEL_RESPAWN_TIME, c0, 90, 0xFFC8C8D0);
                    var respawnValue = Component.literal(respawnMinSeconds + "s - " + respawnMaxSeconds + "s");
                    graphics.text(font, respawnValue, right + 380 - 10 - font.width(respawnValue), 90, 0xFFC8C8D0);
                }
                columnLabel(graphics, LABEL_NATURAL_SPAWN, c0, 124, 72);
                if (naturalSpawnEnabled) {
                    columnLabel(graphics, LABEL_MAX_NEARBY, c1, 124, 72);
                    graphics.text(font, LABEL_SPAWN_LIGHT, c0, 148, 0xFFC8C8D0);
                    var lightValue = Component.literal(minSpawnLight + " - " + maxSpawnLight);
                    // Right-aligned at right + 370, the same edge the other panel-wide values use,
                    // written as 10 + 360.
                    graphics.text(font, lightValue, right + 10 + 360 - font.width(lightValue), 148, 0xFFC8C8D0);
                    // The detail column runs from detailX = right + 248 for 118 px, so its values
                    // end at right + 366.
                    int detailWidth = 118;
                    // Each detail caption follows its widget's visible flag. The global-biome and
                    // zone-max captions share y 197, and placement, air height and water depth
                    // share y 259, so the layout is expected to show only one widget at each of
                    // those positions.
                    if (globalBiomeToggle.visible) {
                        graphics.text(font, LABEL_SPAWN_GLOBAL, detailX, 197, 0xFFC8C8D0);
                    }
                    if (zoneMaxField.visible) {
                        graphics.text(font, LABEL_ZONE_MAX, detailX, 197, 0xFFC8C8D0);
                    }
                    if (surfaceModeButton.visible) {
                        graphics.text(font, LABEL_PLACEMENT, detailX, 259, 0xFFC8C8D0);
                    }
                    if (airHeightSlider.visible) {
                        graphics.text(font, LABEL_AIR_HEIGHT, detailX, 259, 0xFFC8C8D0);
                        // Air spawn shows two ranges: absolute world height at y 259 and height
                        // above ground at y 286, each right-aligned in the detail column.
                        var airHeight = Component.literal(airSpawn.minWorldY() + " - " + airSpawn.maxWorldY());
                        graphics.text(font, airHeight, detailX + detailWidth - font.width(airHeight), 259, 0xFFC8C8D0);
                        graphics.text(font, LABEL_AIR_ABOVE_GROUND, detailX, 286, 0xFFC8C8D0);
                        var airGround = Component.literal(airSpawn.minAboveGround() + " - " + airSpawn.maxAboveGround());
                        graphics.text(font, airGround, detailX + detailWidth - font.width(airGround), 286, 0xFFC8C8D0);
                    }
                    if (waterDepthSpawnSlider.visible) {
                        graphics.text(font, LABEL_WATER_SPAWN_DEPTH, detailX, 259, 0xFFC8C8D0);
                        var waterDepth = Component.literal(waterSpawn.minDepth() + " - " + waterSpawn.maxDepth());
                        graphics.text(font, waterDepth, detailX + detailWidth - font.width(waterDepth), 259, 0xFFC8C8D0);
                    }
                    // With zone-based spawning and no zones known on the client, a note is wrapped
                    // into the list area at y 228.
                    if (spawnMethod == SpawnMethod.ZONES && ClientZones.all().isEmpty()) {
                        graphics.textWithWordWrap(font, SPAWN_NONE, c0 + 4, 228, 218, 0xFFC8C8D0);
                    }
                    // With biome-based spawning set to the global biome, a hint takes the same
                    // list area at y 228, in place of biome-specific text.
                    if (spawnMethod == SpawnMethod.BIOMES && useGlobalBiome) {
                        graphics.textWithWordWrap(font, SPAWN_GLOBAL_HINT, c0 + 4, 228, 218, 0xFFC8C8D0);
                    }
                } else {
                    // With natural spawning off, only the explanatory hint is drawn, spanning the
                    // full 360 px panel width.
                    graphics.textWithWordWrap(font, NATURAL_SPAWN_HINT, c0, 148, 360, 0xFFC8C8D0);
                }
            }
            // The jobs tab's text is drawn entirely by extractJobsTab, which gets both panel x
            // positions.
            case JOBS -> extractJobsTab(graphics, left, right);
        }
    }

    private void extractJobsTab(GuiGraphicsExtractor g, int leftX, int rightX) {
        int firstColumnX = rightX + 10;
        // The second column sits 184 px right of the first and is shared by the paired options on
        // each row.
        int secondColumnX = firstColumnX + 184;
        columnLabel(g, Component.translatable("gui.luna_npc.create_npc.job_type"), firstColumnX, colRowY(0), 72);

        // With no job only the hint is drawn, wrapped to 360 px, so no other job sections or
        // warnings appear.
        if (jobType == NpcJobType.NONE) {
            g.textWithWordWrap(font,
                    Component.translatable("gui.luna_npc.create_npc.job_type_hint"),
                    firstColumnX, colRowY(1) + 4, 360, 0xFFC8C8D0);
            return;
        }

        if (jobType == NpcJobType.QUESTS) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.offer_all_quests"), secondColumnX, colRowY(0), 72);
        }
        if (jobType == NpcJobType.DIALOG) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_name"), secondColumnX, colRowY(0), 72);
        }

        // Farming is the only job without the hit-blocking interaction options.
        if (jobType != NpcJobType.FARMING) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.interaction"), firstColumnX, 94);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.block_any_hit"), firstColumnX, 106, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.block_attacker"), secondColumnX, 106, 72);
        }

        if (jobType == NpcJobType.TRADING || jobType == NpcJobType.QUESTS) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.job_sounds"), firstColumnX, 154);
        }
        // Dialog returns after its story block, so the sub-type section and both warnings below
        // are never drawn for dialog NPCs.
        if (jobType == NpcJobType.DIALOG) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.dialog_story"), firstColumnX, 154);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_survive_npc_death"), firstColumnX, 166, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_survive_player_death"), secondColumnX, 166, 72);
            g.text(font, Component.translatable("gui.luna_npc.create_npc.dialog_nodes", dialog.nodes().size()), firstColumnX, 230, 0xFFC8C8D0);
            return;
        } else if (jobType == NpcJobType.TRADING) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.trade_success_sound"), firstColumnX, 166, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.trade_fail_sound"), secondColumnX, 166, 72);
        }
        if (jobType == NpcJobType.QUESTS) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.quest_complete_sound"), firstColumnX, 166, 72);
        }

        // Bodyguard jobs have no sub-types; their settings button takes the strip's place.
        if (jobType == NpcJobType.BODYGUARD) {
            return;
        }
        int liveCount = liveSubTypeCount();
        int liveSum = liveWeightSum();
        // Warns when at least one sub-type is live and the weights miss 100, except for quests;
        // e.g. two live types weighted 60 and 30 give 90 and trigger it.
        boolean sumWarn = liveCount > 0 && liveSum != 100 && jobType != NpcJobType.QUESTS;
        Component subTypes = Component.translatable("gui.luna_npc.create_npc.sub_types", liveCount, liveSum + "%");
        sectionTitle(g, subTypes, firstColumnX, 192);
        int warnWidth = 136;
        // Warnings stack upwards from the bottom of the left panel.
        int stackBottom = 306;

        if (sumWarn) {
            // The icon sits 4 px past the end of the section title text on the same row.
            int iconX = firstColumnX + font.width(subTypes) + 4;
            g.text(font, Component.literal("⚠"), iconX, 192, 0xFFE33B3B);
            Component warning = Component.translatable("gui.luna_npc.create_npc.weight_sum_warning");
            // Bottom-aligns the wrapped text on stackBottom; e.g. a warning 18 px tall lands at Y
            // 288 when stackBottom is 306.
            int warnY = stackBottom - font.wordWrapHeight(warning, warnWidth);
            g.textWithWordWrap(font, warning, leftX + 7, warnY, warnWidth, 0xFFE33B3B);
            // Leaves a 6 px gap so the farming warning stacks above this one instead of
            // overlapping it.
            stackBottom = warnY - 6;
        }

        // Drawn at the current stackBottom, so it sits directly at the bottom when no weight
        // warning is shown.
        boolean farmingWarn = NpcWarnings.farmingOnNaturalSpawn(jobSettings, spawnSettings);
        if (farmingWarn) {
            Component warning = Component.translatable("gui.luna_npc.create_npc.farming_natural_warning");
            int warnY = stackBottom - font.wordWrapHeight(warning, warnWidth);
            g.textWithWordWrap(font, warning, leftX + 7, warnY, warnWidth, 0xFFE0C060);
        }
    }

    // ── Scrollable combat tab ────────────────────────────────────────────────
    //
    // Combat rows keep fixed base Y values; every paint offsets them by
    // -combatScroll and skips rows outside the visible window
    // [combatClipTop() .. 310].

    private void combatText(GuiGraphicsExtractor g, Component text, int x, int baseY, int color) {
        // E.g. base Y 200 with combatScroll 40 paints at 160.
        int y = baseY - combatScroll;
        // The whole 10 px text row must fit inside the window, so partly scrolled rows are hidden,
        // not clipped.
        if (y >= combatClipTop() && y + 10 <= 310) {
            g.text(font, text, x, y, color);
        }
    }

    private void combatColumnLabel(GuiGraphicsExtractor g, Component text, int x, int baseY) {
        int rowTop = baseY - combatScroll;
        // The visibility test uses offsets 6 and 16 from the row top rather than 0 and 10, so
        // labels keep a different window than plain text.
        if (rowTop + 6 >= combatClipTop() && rowTop + 16 <= 310) {
            columnLabel(g, text, x, rowTop, 72);
        }
    }

    // Draws the label only when its row is currently laid out.
    private void combatOptionalLabel(GuiGraphicsExtractor g, Component text, int labelX, String key) {
        // Null when the row was not laid out, so the label for a hidden option is skipped.
        Integer base = combatY.get(key);
        if (base != null) {
            combatColumnLabel(g, text, labelX, base);
        }
    }

    private void combatSection(GuiGraphicsExtractor g, Component title, int baseY, int rightX) {
        int y = baseY - combatScroll;
        if (y >= combatClipTop() && y + 10 <= 310) {
            g.text(font, title, rightX + 10, y, 0xFFE0C060);
            // Draws a 1 px rule at y+3, running from 6 px after the title to 12 px short of the
            // 380 px panel's right edge.
            g.fill(rightX + 16 + font.width(title), y + 3, rightX + 380 - 12, y + 4, 0xFFE0C060);
        }
    }

    private void extractCombatScrollbar(GuiGraphicsExtractor g, int rightX) {
        int maxScroll = maxCombatScroll();
        // No scrollbar is drawn when the content fits and there is nothing to scroll.
        if (maxScroll <= 0) return;
        int trackTop = combatClipTop();
        int trackH = 228;
        // Thumb height is proportional to the visible share and never below 16 px; e.g. maxScroll
        // 114 gives 228*228/342 = 152.
        int thumbH = Math.max(16, trackH * trackH / (trackH + maxScroll));
        // Multiplies before dividing to keep integer precision; e.g. with thumb 152, scroll 57 of
        // 114 gives trackTop + 76*57/114 = trackTop + 38.
        int thumbY = trackTop + (trackH - thumbH) * combatScroll / maxScroll;
        // A 3 px wide bar placed 6 px inside the panel's right edge.
        int sbX = rightX + 380 - 6;
        g.fill(sbX, trackTop, sbX + 3, trackTop + trackH, 0xFF2A2A34);
        g.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF5A5A68);
    }

    /**
     * Groups the four controls of one impact configuration so they can be handled as a unit.
     */
    private record ImpactWidgets(Checkbox destroy, LabeledSlider radius, Button particle, LabeledSlider duration) {}

    // Slider representing drop chance from 0.01% to 100%.
    private class ChanceSlider extends AbstractSliderButton {
        ChanceSlider(int x, int y, int width, int height) {
            // Initial value 0.0 corresponds to the minimum chance of 0.01.
            super(x, y, width, height, Component.empty(), 0.0D);
        }

        void setChance(float chance) {
            // Inverse of chance(); e.g. chance 100 gives 1.0 and chance 50 gives about 0.49995.
            this.value = (chance - 0.01F) / 99.99F;
            this.updateMessage();
        }

        private float chance() {
            return 0.01F + (float) this.value * 99.99F;
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(formatChance(chance())));
        }

        @Override
        protected void applyValue() {
            // Only slots that already hold a drop are updated; moving the slider over an empty
            // selected slot changes nothing.
            NpcDropSettings.NpcItemDrop current = itemDrops.get(selectedDropSlot);
            if (current != null) {
                // Keeps the slot and item and swaps in a new record with the new chance, then
                // refreshes that slot button's short chance overlay.
                itemDrops.put(selectedDropSlot, new NpcDropSettings.NpcItemDrop(current.slot(), current.itemId(), chance()));
                dropSlots[selectedDropSlot].setOverlayText(shortChance(chance()));
            }
        }
    }
}
