package net.syredor.luna_npc.npc;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.ChatFormatting;

/**
 * Central input validation for NPC data: the limits below and the checks that
 * apply them.
 */
public final class NpcValidation {

    /**
     * Holds only static limits and checks, so it cannot be instantiated.
     */
    private NpcValidation() {
    }

    public static final int MAX_NAME_LENGTH = 16;
    /**
     * Accepts 1-16 ASCII letters or digits, matching MAX_NAME_LENGTH; keep both in step. An empty
     * name fails.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9]{1,16}");
    public static final int MIN_HEALTH = 1;
    public static final int MAX_HEALTH = 100_000;
    public static final int MIN_AMBIENT_INTERVAL_SECONDS = 1;
    public static final int MAX_AMBIENT_INTERVAL_SECONDS = 999;
    public static final float MIN_MODEL_SIZE = 0.1F;
    public static final float MAX_MODEL_SIZE = 10.0F;
    public static final float MIN_LIMB_STRETCH = 0.5F;
    public static final float MAX_LIMB_STRETCH = 2.0F;
    /**
     * Custom-model ids: lowercase letters, digits and [_.-], starting with a letter or
     * digit, at most 64 characters.
     */
    public static final Pattern CUSTOM_MODEL_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_.\\-]{0,63}");
    /** Model category length bounds. */
    public static final int MIN_MODEL_CATEGORY_LENGTH = 3;
    /**
     * Must agree with MODEL_CATEGORY_PATTERN: one leading character plus {2,31} more gives 3-32.
     */
    public static final int MAX_MODEL_CATEGORY_LENGTH = 32;
    /** Model category ids: 3-32 characters, starting with a lowercase letter or digit. */
    public static final Pattern MODEL_CATEGORY_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_\\-]{2,31}");
    /** Hard cap on the number of custom model categories. */
    public static final int MAX_CUSTOM_MODEL_CATEGORIES = 64;
    public static final int MAX_XP_DROP = 1000;
    public static final int DROP_GRID_SLOTS = 36;
    /**
     * A chance of zero falls below this minimum, so isValidDropChance rejects it.
     */
    public static final float MIN_DROP_CHANCE_PERCENT = 0.01F;
    public static final float MAX_DROP_CHANCE_PERCENT = 100.0F;
    public static final float MIN_MOVE_SPEED = 0.0F;
    public static final float MAX_MOVE_SPEED = 50.0F;
    public static final float MIN_JUMP_HEIGHT = 0.0F;
    public static final float MAX_JUMP_HEIGHT = 20.0F;
    public static final List<String> MOVEMENT_TYPES = List.of("ground", "water", "air");
    public static final int MAX_AVOIDED_BLOCKS = 18;
    public static final int MIN_HOVER_INTERVAL_MS = 100;
    public static final int MAX_HOVER_INTERVAL_MS = 10_000;
    public static final float MAX_HOVER_AMOUNT = 5.0F;
    public static final int MAX_FLIGHT_HEIGHT = 64;
    public static final int MAX_WATER_DEPTH = 64;
    /**
     * Knockback may be negative, down to -2.
     */
    public static final float MIN_KNOCKBACK = -2.0F;
    public static final float MAX_KNOCKBACK = 10.0F;
    public static final List<String> NPC_TYPES = List.of("alive", "creature");
    public static final int MIN_LIGHT_LEVEL = 0;
    public static final int MAX_LIGHT_LEVEL = 15;
    public static final int MAX_REGEN_INTERVAL_SECONDS = 60;
    public static final int MAX_REGEN_NO_DAMAGE_SECONDS = 1_000;
    public static final int MAX_REGEN_AMOUNT = 1_000;
    public static final int MAX_REGEN_CONDITIONS_GUI = 10;
    public static final int MIN_HEIGHT_RANGE = 0;
    public static final int MAX_HEIGHT_RANGE = 10;
    public static final List<String> WANDER_BEHAVIORS = List.of("static", "stroll", "restless");
    public static final int MIN_WANDER_INTERVAL_SECONDS = 1;
    public static final int MAX_WANDER_INTERVAL_SECONDS = 120;
    public static final int MIN_WANDER_RADIUS = 1;
    public static final int MAX_WANDER_RADIUS = 64;
    public static final float MIN_ATTACK_DAMAGE = 0.0F;
    public static final float MAX_ATTACK_DAMAGE = 1_000.0F;
    public static final float MAX_ATTACK_RANGE = 32.0F;
    public static final float MIN_ATTACK_INTERVAL_SECONDS = 0.1F;
    public static final float MAX_ATTACK_INTERVAL_SECONDS = 120.0F;
    public static final float MAX_EFFECT_DURATION_SECONDS = 1_000.0F;
    public static final int MAX_EFFECT_AMPLIFIER = 10;
    public static final int MAX_ATTACK_EFFECTS = 20;
    public static final List<String> MELEE_ENCHANTS = List.of("sharpness", "knockback", "fire_aspect");
    public static final List<String> RANGED_ENCHANTS = List.of("power", "punch", "flame", "multishot", "piercing");
    /**
     * The union of MELEE_ENCHANTS and RANGED_ENCHANTS; update it whenever either list changes.
     */
    public static final List<String> ENCHANT_EFFECTS = List.of("sharpness", "knockback", "fire_aspect",
            "power", "punch", "flame", "multishot", "piercing");
    public static final float MAX_DISTANCE_PREFERENCE = 50.0F;
    public static final float MAX_AGGRO_RANGE = 50.0F;
    public static final int MAX_GIVE_UP_SECONDS = 1_000;
    /** Range-switching rule limits. */
    public static final int MAX_RANGE_RULES_GUI = 8;
    public static final float MAX_RANGE_RULE_DISTANCE = 64.0F;
    public static final int MAX_RANGE_RULE_RADIUS = 64;
    public static final int MAX_RANGE_ENEMY_COUNT = 999;
    /** How often (ticks) range switching re-evaluates. */
    public static final int RANGE_SWITCH_EVAL_INTERVAL_TICKS = 10;
    /** How long (ticks) a ranged draw runs before its shot. */
    public static final int RANGED_DRAW_TICKS = 20;

    /** Engagement radius bound. */
    public static final float MAX_ENGAGEMENT_RADIUS = 64.0F;

    /** Max distance a single ordered placement point may be from the NPC's anchor position. */
    public static final float MAX_PLACEMENT_DISTANCE = 64.0F;
    /** Cap on ordered placement points per NPC. */
    public static final int MAX_PLACEMENT_POINTS = 32;

    /** Combat decision rules: GUI/sync caps for the lists involved. */
    public static final int MAX_COMBAT_RULES_GUI = 40;
    public static final int MAX_COMBAT_ATTACKS_GUI = 32;
    public static final int MAX_COMBAT_CONDITIONS_GUI = 12;
    public static final int MAX_COMBAT_ACTIONS_GUI = 16;
    public static final int MIN_FLEE_SECONDS = 1;
    public static final int MAX_FLEE_SECONDS = 1_000;
    public static final int MIN_FLEE_DISTANCE = 1;
    public static final int MAX_FLEE_DISTANCE = 64;

    /** Projectile tuning. */
    public static final float MAX_PROJECTILE_SPEED = 100.0F;
    public static final float MIN_CURVE_DISTANCE = 10.0F;
    public static final float MAX_CURVE_DISTANCE = 200.0F;
    public static final int MAX_ACCURACY_DISTANCE = 50;
    /** Impact bounds. */
    public static final int MIN_IMPACT_RADIUS = 1;
    public static final int MAX_IMPACT_RADIUS = 32;
    public static final float MAX_IMPACT_PARTICLE_SECONDS = 10.0F;

    /** Boss bar limits. */
    public static final int MAX_BOSS_BAR_NAME_LENGTH = 32;
    public static final List<String> BOSS_BAR_COLORS =
            List.of("pink", "blue", "red", "green", "yellow", "purple", "white");

    /** Alliance limits. */
    public static final int MAX_ALLIANCE_NAME_LENGTH = 24;
    public static final int MAX_ALLIANCES = 50;

    /** Zone limits. */
    public static final int MAX_ZONE_NAME_LENGTH = 24;
    public static final int MAX_ZONES = 50;

    /** Category limits. */
    public static final int MIN_CATEGORY_LENGTH = 4;
    public static final int MAX_CATEGORY_LENGTH = 30;
    public static final int MAX_CATEGORIES = 25;
    /** Category ids: 4-30 lowercase letters or digits. */
    public static final Pattern CATEGORY_PATTERN = Pattern.compile("[a-z0-9]{4,30}");

    /** Jobs: sub-types are capped per job and weights total 100%. */
    public static final int MAX_JOB_SUB_TYPES = 25;
    public static final int JOB_WEIGHT_TOTAL_PERCENT = 100;
    /** Cap on configured trades per job sub-type. */
    public static final int MAX_TRADES_PER_SUB_TYPE = 10;
    /** Slots per trade in the job-trade editor GUI. */
    public static final int MAX_TRADE_SLOTS = 4;
    /** Largest amount usable in any trade slot (stackable range). */
    public static final int MAX_TRADE_SLOT_COUNT = 64;
    /** Hard ceiling for per-trade XP. */
    public static final int MAX_JOB_XP = 1_000;
    /** Slots in the quest-reward chest editor / stored reward list (single-chest grid). */
    public static final int MAX_QUEST_REWARD_SLOTS = 27;
    /** Trade stock cap. */
    public static final int MAX_TRADE_STOCK = 10_000;
    /** Trade restock cooldown ceiling, seconds (100 hours). */
    public static final int MAX_RESTOCK_SECONDS = 360_000;
    /** Quest time limit ceiling, seconds. */
    public static final int MAX_QUEST_TIME_LIMIT_SECONDS = 360_000;
    /** Cap on how long an interaction may block other interactions. */
    public static final int MAX_INTERACTION_BLOCK_SECONDS = 1_000;

    /** Farm behavior: chest search radius and crop capacity bounds. */
    public static final int MAX_FARM_CHEST_RADIUS = 32;
    public static final int MAX_FARM_CAPACITY = 1_000;
    public static final int MAX_FARM_IDLE_SECONDS = 1_000;
    /** Dialog text length caps. */
    public static final int MAX_DIALOG_LINE_LENGTH = 512;
    public static final int MAX_DIALOG_CHOICE_LENGTH = 128;
    public static final int MAX_DIALOG_NAME_LENGTH = 32;
    public static final int MAX_DIALOG_FLAG_LENGTH = 64;
    public static final int MAX_DIALOG_COMMAND_LENGTH = 256;
    /** Slots in the dialog action item-reward editor (single-chest grid). */
    public static final int MAX_DIALOG_ACTION_ITEMS = 27;
    public static final int MAX_DIALOG_ANCHOR_RADIUS = 64;

    /**
     * One shared generator, used only by generatePlaceholderName.
     */
    private static final Random RANDOM = new Random();

    /** Model ids must match {@link #CUSTOM_MODEL_ID_PATTERN}. */
    public static boolean isValidCustomModelId(String modelId) {
        // Null is rejected. matches() must consume the whole string, so the id is never longer
        // than 64 characters.
        return modelId != null && CUSTOM_MODEL_ID_PATTERN.matcher(modelId).matches();
    }

    /** Category ids: lowercase letters, digits, underscore or dash; 3-32 characters. */
    public static boolean isValidModelCategory(String category) {
        return category != null && MODEL_CATEGORY_PATTERN.matcher(category).matches();
    }

    /** Empty category is allowed (uncategorized); otherwise must match the category pattern. */
    public static boolean isValidCategory(String category) {
        // Unlike the other checks, the empty string passes here. Null still fails.
        return category != null && (category.isEmpty() || CATEGORY_PATTERN.matcher(category).matches());
    }

    /** The 16 colors a tag may use. */
    public static final List<ChatFormatting> TAG_COLORS = List.of(
            ChatFormatting.BLACK, ChatFormatting.DARK_BLUE, ChatFormatting.DARK_GREEN, ChatFormatting.DARK_AQUA,
            ChatFormatting.DARK_RED, ChatFormatting.DARK_PURPLE, ChatFormatting.GOLD, ChatFormatting.GRAY,
            ChatFormatting.DARK_GRAY, ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.AQUA,
            ChatFormatting.RED, ChatFormatting.LIGHT_PURPLE, ChatFormatting.YELLOW, ChatFormatting.WHITE);

    /** The color by its lowercase name ({@link ChatFormatting#name()} lowercased), or null when unknown. */
    public static ChatFormatting tagColorByName(String name) {
        // A null name returns null instead of throwing.
        if (name == null) {
            return null;
        }
        for (ChatFormatting color : TAG_COLORS) {
            // The input is not lowercased, so "Red" finds nothing and only "red" matches.
            // Locale.ROOT keeps the lowercasing of enum names independent of the default locale.
            if (color.name().toLowerCase(Locale.ROOT).equals(name)) {
                return color;
            }
        }
        return null;
    }

    public static boolean isValidTagColor(String name) {
        return tagColorByName(name) != null;
    }

    /**
     * NaN fails both comparisons, so NaN is rejected here and in the other float range checks.
     */
    public static boolean isValidDropChance(float chancePercent) {
        return chancePercent >= MIN_DROP_CHANCE_PERCENT && chancePercent <= MAX_DROP_CHANCE_PERCENT;
    }

    public static boolean isValidMoveSpeed(float moveSpeed) {
        return moveSpeed >= MIN_MOVE_SPEED && moveSpeed <= MAX_MOVE_SPEED;
    }

    /** True for any id {@link PathfindingType} resolves. */
    public static boolean isValidPathfindingType(String id) {
        return PathfindingType.byId(id) != null;
    }

    public static boolean isValidBossBarColor(String color) {
        // The lookup is case-sensitive and needs the exact lowercase name.
        return color != null && BOSS_BAR_COLORS.contains(color);
    }

    public static boolean isValidName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    public static boolean isValidHealth(int health) {
        return health >= MIN_HEALTH && health <= MAX_HEALTH;
    }

    public static boolean isValidAmbientInterval(int seconds) {
        return seconds >= MIN_AMBIENT_INTERVAL_SECONDS && seconds <= MAX_AMBIENT_INTERVAL_SECONDS;
    }

    public static boolean isValidModelSize(float scale) {
        return scale >= MIN_MODEL_SIZE && scale <= MAX_MODEL_SIZE;
    }

    public static boolean isValidLimbStretch(float scale) {
        return scale >= MIN_LIMB_STRETCH && scale <= MAX_LIMB_STRETCH;
    }

    /**
     * Allows the same ASCII set as NAME_PATTERN. This check covers single characters only and does
     * not apply the length limit.
     */
    public static boolean isAllowedNameCharacter(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= 'A' && character <= 'Z')
                || (character >= '0' && character <= '9');
    }

    public static String generatePlaceholderName() {
        // nextInt(900_000) gives 0..899_999, so the result is npc100000..npc999999: always nine
        // characters, which passes isValidName. The names are random, so two can collide.
        return "npc" + (100_000 + RANDOM.nextInt(900_000));
    }
}
