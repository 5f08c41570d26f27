/*
 * Holds the state and the fixed layout of an NPC editor screen built on LunaScreen. Each NPC
 * setting is a plain field with a default value, grouped by the EditorTab it belongs to. Separate
 * fields hold the widgets that show those values, and per-tab widget lists let one tab's controls
 * be handled as a group. Layout uses absolute pixel constants: a tab row at the top, then content
 * from y 52 downward, with each tab's rows given as fixed Y values. Three nonlinear slider curves
 * turn slider travel into speed, jump height and attack interval, each defined as a forward and an
 * inverse function that must stay in step.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTradeSubType;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.client.widget.AccuracyCurveWidget;
import net.syredor.luna_npc.client.widget.ColorSwatchButton;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Every editor setting is an instance field, so each screen object carries its own independent set
 * of values, starting from the defaults below.
 */
public class CreateNpcScreen extends LunaScreen {

    /** Top-level tabs of the editor. */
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
    private static final Component RUN_LINKED_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_linked");
    private static final Component RUN_CUSTOM_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_custom");
    private static final Component LABEL_BOSS_BAR = Component.translatable("gui.luna_npc.create_npc.bossbar");
    private static final Component LABEL_BOSS_BAR_COLOR = Component.translatable("gui.luna_npc.create_npc.bossbar_color");
    private static final Component LABEL_BOSS_BAR_NAME = Component.translatable("gui.luna_npc.create_npc.bossbar_name");
    private static final Component BOSS_BAR_NAME_HINT = Component.translatable("gui.luna_npc.create_npc.bossbar_name_hint");
    // Boss bar colour swatches (ARGB).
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

    private EditorTab activeTab = EditorTab.GENERAL;

    /**
     * Starts from a generated placeholder, so a new NPC has a name before anything is typed.
     */
    private String npcName = NpcValidation.generatePlaceholderName();
    // Whether the NPC's nametag is shown.
    private boolean nameTagShown = true;

    /**
     * Health is held as the text "20" rather than as a number, like the other ...Text fields
     * (ambientIntervalText, fleeTimeText, giveUpText, categoryText).
     */
    private String healthText = String.valueOf(20);
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    private String ambientSoundId = "";
    // Combat sound cues.
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    private String ambientIntervalText = String.valueOf(30);
    private NpcModelSettings modelSettings = NpcModelSettings.defaults();

    private String tagColorId = "white";

    /**
     * The LinkedHashSet drops duplicate ids and keeps insertion order. It starts with the single
     * id "creatures", and because the field is final it is changed in place, never replaced.
     */
    private final Set<String> allianceIds = new LinkedHashSet<>(java.util.List.of("creatures"));
    // Spawn settings edited on the Spawn tab.
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    // Job definition edited on the Jobs tab.
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    /**
     * Starts as NONE while jobSettings holds its own defaults. The three sub-type lists start
     * empty and, being final, are only changed in place.
     */
    private NpcJobType jobType = NpcJobType.NONE;
    // Job interaction blocking settings.
    private boolean blockOnAnyHit;
    /**
     * Unset int fields default to 0 and booleans to false, so both blocking toggles start off with
     * zero-second durations.
     */
    private int blockAllSeconds;
    private boolean blockAttacker;
    private int blockAttackerSeconds;
    // Job sub-type entries.
    private final List<NpcTradeSubType> tradeSubTypes = new ArrayList<>();
    private final List<NpcQuestSubType> questSubTypes = new ArrayList<>();
    private final List<NpcFarmSubType> farmSubTypes = new ArrayList<>();
    private boolean offerAllQuests;
    // Job sound effects.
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
    private int jobSubTypeSelected = -1;
    private String categoryText = "";

    // Inventory: equipment, the XP-drop range and the item drops.
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /**
     * The XP drop range starts at 0 to 20.
     */
    private int xpDropMin = 0;
    private int xpDropMax = 20;
    // Drop slot index → item drop.
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    // Drops-grid slot currently selected (-1 = none).
    private int selectedDropSlot = -1;

    // Movement settings.
    private float walkSpeed = 4.3F;
    /**
     * Starts false. runSpeed starts at the same 4.3 as walkSpeed, so the two speeds start equal.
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
    private String movementType = "ground";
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
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    /**
     * The wander wait starts as a 15 to 30 second span, with a radius of 16 and a minimum goal
     * distance of 0.
     */
    private int wanderMinSeconds = 15;
    private int wanderMaxSeconds = 30;
    private int wanderRadius = 16;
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
    private int avoidLightLevel = 5;
    private boolean avoidNight;
    private int avoidNightLevel = 5;
    private boolean emergencySeek = true;
    private boolean canOpenDoors;
    private boolean canBreakDoors;
    private boolean takeFallDamage;
    private boolean projectileImmune;
    private boolean fireImmune;
    private String reactionMode = "aggressive";
    private String fleeTimeText = String.valueOf(15);
    private int fleeDistance = 10;
    private NpcRegenSettings regenSettings = NpcRegenSettings.defaults();

    // Combat tab settings — the melee and ranged attacks, the aggro radius and targeting rules.
    private boolean meleeEnabled = true;
    /**
     * Both damage texts start as 5.0 passed through trimNumber. The matching edit fields are
     * meleeDamageField and rangedDamageField.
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
    private boolean meleeImpactDestroy;
    private int meleeImpactRadius = 4;
    private String meleeImpactParticleId = "";
    private float meleeImpactParticleSeconds = 2.0F;
    /**
     * Only melee starts enabled. The ranged settings still carry their own defaults.
     */
    private boolean rangedEnabled;
    private String rangedDamageText = trimNumber(5.0F);
    private float rangedIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> rangedEffects = new ArrayList<>();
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
    private String giveUpText = "";
    private float distancePreference = 10.0F;
    // Whether projectiles may damage same-faction NPCs.
    private boolean factionFriendlyFire = false;
    // Ranged-attack projectile, speed, homing/curve and accuracy settings.
    private String projectileItemId = "minecraft:arrow";
    /**
     * The projectile starts as minecraft:arrow at speed 20, with homing on and curving off.
     */
    private float projectileSpeed = 20.0F;
    private boolean homingEnabled = true;
    private boolean curveEnabled;
    private float curveMaxDistance = 100.0F;
    private boolean dynamicAccuracy = true;
    /**
     * Starts empty. Being final, it is filled and cleared in place.
     */
    private final List<NpcAccuracyAnchor> accuracyAnchors = new ArrayList<>();
    // Boss bar settings; the colour swatches can be collapsed.
    private boolean bossBarEnabled;
    private boolean bossBarColorExpanded;
    /**
     * The boss bar starts disabled with the colour id "red", and its swatches start collapsed
     * because bossBarColorExpanded defaults to false.
     */
    private String bossBarColor = "red";
    private String bossBarName = "";

    // ── Tab plumbing ─────────────────────────

    private final Button[] tabButtons = new Button[EditorTab.values().length];
    private Button tabLeftArrow;
    private Button tabRightArrow;
    /**
     * Defaults to 0, so the tab row starts at the first tab.
     */
    private int firstVisibleTab;

    /** Combat-tab widgets with their base Y positions, for show/hide and scrolling. */
    private final List<AbstractWidget> combatTabWidgets = new ArrayList<>();
    /**
     * The LinkedHashMap keeps entries in the order widgets were added.
     */
    private final Map<AbstractWidget, Integer> combatWidgetBaseY = new LinkedHashMap<>();
    /**
     * Defaults to 0, so the combat tab starts unscrolled.
     */
    private int combatScroll;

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
    private NpcRangeSwitch rangeSwitch = NpcRangeSwitch.defaults();

    private Button rangeSwitchButton;
    // Normal/Advanced combat view state.
    private boolean combatAdvancedView;
    /**
     * Advanced settings start from NpcAdvancedCombat.defaults(), and combatAdvancedView starts
     * false, so the normal view is the first one shown.
     */
    private NpcAdvancedCombat advancedCombat = NpcAdvancedCombat.defaults();
    private static final int NAV_HOLD_TICKS = 72_000;
    private Button combatNormalButton;
    private Button combatAdvancedButton;
    private Button combatRulesButton;
    private Checkbox gearStatsBox;

    // ── Create/Save button ─────────────────

    private Button createButton;

    // ── General-tab controls ───────────

    private EditBox nameField;
    private EditBox healthField;
    private CycleButton<Boolean> showTagButton;
    private Button tagColorButton;
    private EditBox categoryField;
    private Checkbox placedPersistentBox;

    private LabeledSlider walkSpeedSlider;
    private Button runLinkButton;
    private LabeledSlider runSpeedSlider;
    /** Movement-tab widgets, for show/hide on tab switches. */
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
    private final List<AbstractWidget> traitsTabWidgets = new ArrayList<>();

    private Button npcTypeButton;

    private Checkbox canSwimBox;
    private LabeledSlider avoidLightLevelSlider;
    private LabeledSlider avoidNightLevelSlider;
    private Checkbox emergencySeekBox;
    private Button reactionButton;
    private EditBox fleeTimeField;
    private LabeledSlider fleeDistanceSlider;

    private final List<AbstractWidget> navigationTabWidgets = new ArrayList<>();

    private Button pathfindingButton;
    private Button wanderBehaviorButton;
    private LabeledSlider wanderRadiusSlider;
    private LabeledSlider wanderMinGoalSlider;
    private RangeSlider wanderIntervalSlider;

    private CycleButton<Boolean> bossBarButton;
    /**
     * Sized from BOSS_BAR_SWATCHES, so adding or removing a colour there changes the number of
     * swatch buttons with no edit here.
     */
    private final ColorSwatchButton[] bossBarSwatches =
            new ColorSwatchButton[BOSS_BAR_SWATCHES.length];
    private EditBox bossBarNameField;
    private Button changeModelButton;

    private final List<AbstractWidget> soundTabWidgets = new ArrayList<>();

    /** Faction-tab widgets. */
    private final List<AbstractWidget> factionTabWidgets = new ArrayList<>();
    private SimpleSelectionList factionList;
    /**
     * factionFriendlyFire starts false.
     */
    private Checkbox friendlyFireBox;
    /** Whether the friendly-fire toggle is locked. */
    private boolean friendlyFireLocked;

    /** Inventory-tab widgets — the equipment slots, the drops grid and the XP-drop range. */
    private final List<AbstractWidget> inventoryTabWidgets = new ArrayList<>();
    /**
     * Seven equipment slots. The equipment settings themselves start from
     * NpcEquipmentSettings.empty().
     */
    private final ItemSlotButton[] equipmentSlots =
            new ItemSlotButton[7];
    /** The drops grid; the drop data lives in {@link #itemDrops}. */
    private final ItemSlotButton[] dropSlots =
            new ItemSlotButton[DROP_GRID_COLUMNS * DROP_GRID_ROWS];
}
