/*
 * Holds the translatable text for the NPC creation screen, a subclass of LunaScreen: tab titles,
 * field labels, section headings, hover tooltips, hints and warnings. Each constant is built once,
 * when the class is initialised, from a key under gui.luna_npc, and every instance of the screen
 * shares it. Component.translatable stores only the key, and the language file entry is looked up
 * when the text is drawn, so changing the game language updates the shown text without rebuilding
 * these objects. A key with no entry in the active language file is drawn as the raw key string.
 * GIVE_UP_HINT is the only literal and is never translated.
 */
package net.syredor.luna_npc.client.screen;

import net.minecraft.network.chat.Component;

// Static text components used for the screen's tab titles, labels, tooltips and warnings.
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
    private static final Component LABEL_FRIENDLY_FIRE = Component.translatable("gui.luna_npc.create_npc.friendly_fire");
    /**
     * FRIENDLY_FIRE_LOCKED has its own key, friendly_fire_locked, so its text is translated apart
     * from LABEL_FRIENDLY_FIRE rather than derived from it.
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
    private static final Component LABEL_HURT_SOUND = Component.translatable("gui.luna_npc.create_npc.hurt_sound");
    private static final Component LABEL_DIE_SOUND = Component.translatable("gui.luna_npc.create_npc.die_sound");
    private static final Component LABEL_AMBIENT_SOUND = Component.translatable("gui.luna_npc.create_npc.ambient_sound");
    private static final Component LABEL_AGGRO_SOUND = Component.translatable("gui.luna_npc.create_npc.aggro_sound");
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

}
