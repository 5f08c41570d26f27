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
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAirSpawn;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.api.NpcWaterSpawn;
import net.syredor.luna_npc.api.NpcZoneSpawn;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.NpcSummary;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The draft fields belong to the screen instance, not to its widgets, so they keep their values
 * when init() runs again and the widgets are rebuilt, for example after a window resize.
 */
public class CreateNpcScreen extends LunaScreen {

    /** Where an NPC can spawn: biomes, structures or zones. */
    private enum SpawnMethod { BIOMES, STRUCTURES, ZONES }

    /**
     * One selectable spawn entry: the id stored in the weight maps, the label shown in the list,
     * and a separate search string kept alongside it.
     */
    private record SpawnOption(String id, Component label, String search) {
    }

    /** Defaults used while composing a new NPC. */
    private EditorTab activeTab = EditorTab.GENERAL;
    /**
     * Called once per screen instance when the field is initialised; in edit mode the constructor
     * replaces it with the summary's name.
     */
    private String npcName = NpcValidation.generatePlaceholderName();
    private boolean nameTagShown = true;
    /**
     * Held as text, like the other *Text fields, and shown as "20" for a new NPC.
     */
    private String healthText = String.valueOf(20);
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    private String ambientSoundId = "";
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    /**
     * Also held as text; a new NPC starts with "30" here.
     */
    private String ambientIntervalText = String.valueOf(30);
    private NpcModelSettings modelSettings = NpcModelSettings.defaults();
    private String tagColorId = "white";
    /**
     * A LinkedHashSet keeps insertion order and drops duplicate ids. A new NPC starts with the
     * single id "creatures"; edit mode clears the set before copying the summary's ids, so this
     * default never survives alongside them.
     */
    private final Set<String> allianceIds = new LinkedHashSet<>(List.of("creatures"));
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    /** Custom category label; blank = no category. */
    private String categoryText = "";
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /**
     * Together with xpDropMax this gives a new NPC an XP drop range of 0 to 20.
     */
    private int xpDropMin = 0;
    private int xpDropMax = 20;
    /** Item drops, keyed by inventory slot. */
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    /** Movement Editor state. */
    private float walkSpeed = 4.3F;
    private boolean runSpeedEnabled = false;
    private float runSpeed = 4.3F;
    private float jumpHeight = 1.25F;
    private String movementType = "ground";
    private final List<String> avoidedBlocks = new ArrayList<>();
    private boolean hoverEnabled = false;
    private int hoverIntervalMs = 2000;
    private float hoverAmount = 0.5F;
    private int flightHeight = 5;
    private int waterDepth = 5;
    private float knockback = 1.0F;
    private String pathfindingType = "vanilla";
    // Wander settings; the default behavior is the one recommended for ground movement.
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    private int wanderMinSeconds = 15;
    private int wanderMaxSeconds = 30;
    private int wanderRadius = 16;
    private int wanderMinGoalDistance = 0;
    private boolean flightHeightFixed = false;
    private int flightHeightRange = 3;
    private boolean waterDepthFixed = false;
    private int waterDepthRange = 3;
    /** Traits state. */
    private String npcType = "alive";
    private boolean avoidWater = false;
    private boolean avoidLava = true;
    private boolean canDrown = true;
    private boolean canSwim = true;
    private boolean burnInDaylight = false;
    private boolean avoidLight = false;
    private int avoidLightLevel = 5;
    private boolean avoidNight = false;
    private int avoidNightLevel = 5;
    private boolean emergencySeek = true;
    private boolean canOpenDoors = false;
    private boolean canBreakDoors = false;
    private boolean takeFallDamage = false;
    private boolean projectileImmune = false;
    private boolean fireImmune = false;
    // Reaction settings.
    private String reactionMode = "aggressive";
    private String fleeTimeText = String.valueOf(15);
    private int fleeDistance = 10;
    private NpcRegenSettings regenSettings = NpcRegenSettings.defaults();
    /** Combat Editor state. */
    private boolean meleeEnabled = true;
    /**
     * Damage is kept as text and formatted with trimNumber, the same helper the constructor uses
     * when it copies damage out of a summary.
     */
    private String meleeDamageText = CreateNpcScreen.trimNumber(5.0F);
    private float meleeRange = 3.0F;
    private float meleeIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> meleeEffects = new ArrayList<>();
    // Melee area impact.
    private boolean meleeImpactDestroy = false;
    private int meleeImpactRadius = 4;
    private String meleeImpactParticleId = "";
    private float meleeImpactParticleSeconds = 2.0F;
    private boolean rangedEnabled = false;
    /**
     * Uses the same 5.0 default and formatting as the melee damage text.
     */
    private String rangedDamageText = CreateNpcScreen.trimNumber(5.0F);
    private float rangedIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> rangedEffects = new ArrayList<>();
    // Ranged area impact.
    private boolean rangedImpactDestroy = false;
    private int rangedImpactRadius = 4;
    private String rangedImpactParticleId = "";
    private float rangedImpactParticleSeconds = 2.0F;
    private float aggroRange = 25.0F;
    private boolean requireLos = true;
    private boolean difficultyScaling = false;
    /** Give-up-after-seconds text; blank = disabled. */
    private String giveUpText = "";
    private float distancePreference = 10.0F;
    private boolean factionFriendlyFire = false;
    private String projectileItemId = "minecraft:arrow";
    private float projectileSpeed = 20.0F;
    private boolean homingEnabled = true;
    // Curving projectile flight.
    private boolean curveEnabled = false;
    private float curveMaxDistance = 100.0F;
    // Dynamic accuracy, on by default.
    private boolean dynamicAccuracy = true;
    /**
     * Starts empty for a new NPC; edit mode appends the summary's anchors.
     */
    private final List<NpcAccuracyAnchor> accuracyAnchors = new ArrayList<>();
    /** Boss bar state: colour and an optional display name. */
    private boolean bossBarEnabled = false;
    private String bossBarColor = "red";
    private String bossBarName = "";
    /** Ranged/melee switching by target distance. */
    private NpcRangeSwitch rangeSwitch = NpcRangeSwitch.defaults();
    /** Combat dashboard mode: {@code false} = Simple, {@code true} = Advanced. */
    private boolean combatAdvancedView = false;
    /** Advanced combat tuning, carried through the editor. */
    private NpcAdvancedCombat advancedCombat = NpcAdvancedCombat.defaults();
    private ChanceSlider chanceSlider;
    private EditBox ambientIntervalField;
    private final List<AbstractWidget> spawnTabWidgets = new ArrayList<>();
    /** Respawn state, seeded from the spawn settings. */
    private boolean respawnEnabled;
    private int respawnMinSeconds;
    private int respawnMaxSeconds;
    private boolean respawnAtDeath;
    private boolean naturalSpawnEnabled;
    private int globalBiomeWeight;
    private boolean useGlobalBiome;
    private NpcAirSpawn airSpawn = NpcAirSpawn.defaults();
    private NpcWaterSpawn waterSpawn = NpcWaterSpawn.defaults();
    private int maxNearby;
    /** Spawn light bounds. */
    private int minSpawnLight;
    private int maxSpawnLight;
    private boolean leaveArea;
    private boolean leaveAreaInCombat;
    /** Persistence: placed NPCs persist by default; natural spawns do not. */
    private boolean placedPersistent = true;
    /**
     * Also has no initialiser; like the respawn fields it is filled by seedSpawnState().
     */
    private boolean naturalPersistent;
    /** Selection membership (entry id → weight). */
    private final Map<String, Integer> biomeWeights = new HashMap<>();
    private final Map<String, Integer> structureWeights = new HashMap<>();
    /** Zones carry no weight, so they are kept as a separate list. */
    private final List<NpcZoneSpawn> zoneSpawns = new ArrayList<>();
    /**
     * The spawn tab starts on the biome list.
     */
    private SpawnMethod spawnMethod = SpawnMethod.BIOMES;
    private String spawnSelectedId = "";
    private String spawnQuery = "";
    /** True while spawn fields are being filled in. */
    private boolean populatingSpawnFields;
    private final List<SpawnOption> biomeOptions = new ArrayList<>();
    private final List<SpawnOption> structureOptions = new ArrayList<>();
    private CycleButton<Boolean> respawnButton;
    private CycleButton<Boolean> respawnAtDeathButton;
    private RangeSlider respawnTimeSlider;
    private CycleButton<Boolean> naturalSpawnButton;
    private RangeSlider spawnLightSlider;
    private EditBox maxNearbyField;
    private Button spawnBiomesButton;
    private Button spawnStructuresButton;
    private Button spawnZonesButton;
    private EditBox spawnSearchField;
    private SimpleSelectionList spawnList;
    private CycleButton<Boolean> globalBiomeToggle;
    private LabeledSlider globalWeightSlider;
    private LabeledSlider densitySlider;
    private EditBox zoneMaxField;
    private RangeSlider airHeightSlider;
    private RangeSlider airGroundSlider;
    private RangeSlider waterDepthSpawnSlider;
    private SurfaceMode spawnSurfaceMode = SurfaceMode.ANYWHERE;
    private Button surfaceModeButton;
    private Checkbox naturalPersistentBox;
    private Checkbox leaveAreaBox;
    private Checkbox leaveAreaCombatBox;
    /** Jobs editor state; the full job tree is kept in {@link #jobSettings}. */
    private final List<AbstractWidget> jobsTabWidgets = new ArrayList<>();
    private Button jobTypeButton;
    private CycleButton<Boolean> offerAllQuestsButton;
    private CycleButton<Boolean> blockAnyHitButton;
    private CycleButton<Boolean> blockAttackerButton;
    private LabeledSlider blockAllSecondsSlider;
    private LabeledSlider blockAttackerSecondsSlider;
    /** Trade sound rows. */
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
    /**
     * Created lazily in init() and kept across re-inits; it stays null while no client level is
     * loaded.
     */
    private NpcEntity previewEntity;
    /** The NPC being edited, or {@code null} when creating one. */
    private final NpcSummary editing;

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
    private final Map<String, Integer> combatY = new LinkedHashMap<>();
    /** Bottom of the last visible combat row. */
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
}
