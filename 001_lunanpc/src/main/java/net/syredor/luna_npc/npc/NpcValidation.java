package net.syredor.luna_npc.npc;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.ChatFormatting;

public final class NpcValidation {
	/**
	 * Must equal the upper bound in NAME_PATTERN.
	 */
	public static final int MAX_NAME_LENGTH = 16;
	/**
	 * ASCII letters and digits only, 1 to 16 characters, the same set isAllowedNameCharacter
	 * accepts.
	 */
	public static final java.util.regex.Pattern NAME_PATTERN =
			java.util.regex.Pattern.compile("[a-zA-Z0-9]{1,16}");
	/**
	 * Zero health is rejected.
	 */
	public static final int MIN_HEALTH = 1;
	public static final int MAX_HEALTH = 100_000;
	public static final int MIN_AMBIENT_INTERVAL_SECONDS = 1;
	public static final int MAX_AMBIENT_INTERVAL_SECONDS = 999;
	/** Model size ratio limits. */
	public static final float MIN_MODEL_SIZE = 0.1f;
	public static final float MAX_MODEL_SIZE = 10.0f;
	/** Limb stretch multiplier limits. */
	public static final float MIN_LIMB_STRETCH = 0.5f;
	public static final float MAX_LIMB_STRETCH = 2.0f;
	/** Shape of a custom model id. */
	public static final java.util.regex.Pattern CUSTOM_MODEL_ID_PATTERN =
			java.util.regex.Pattern.compile("[a-z0-9][a-z0-9_.\\-]{0,63}");

	/** Length limits and shape of a custom model category. */
	public static final int MIN_MODEL_CATEGORY_LENGTH = 3;
	public static final int MAX_MODEL_CATEGORY_LENGTH = 32;
	/**
	 * One leading character plus 2 to 31 more gives 3 to 32 characters, matching the two length
	 * constants above. Unlike custom model ids, a dot is not allowed.
	 */
	public static final java.util.regex.Pattern MODEL_CATEGORY_PATTERN =
			java.util.regex.Pattern.compile("[a-z0-9][a-z0-9_\\-]{2,31}");

	/** Cap on custom model categories. */
	public static final int MAX_CUSTOM_MODEL_CATEGORIES = 64;

	/** Upper limit for experience dropped on death. */
	public static final int MAX_XP_DROP = 1_000;
	/** Slots in the drop grid (9 columns x 4 rows). */
	public static final int DROP_GRID_SLOTS = 36;
	/** Drop chance limits, in percent. */
	public static final float MIN_DROP_CHANCE_PERCENT = 0.01f;
	public static final float MAX_DROP_CHANCE_PERCENT = 100.0f;

	/** Movement speed limits. */
	public static final float MIN_MOVE_SPEED = 0.0f;
	public static final float MAX_MOVE_SPEED = 50.0f;

	/** Jump height limits. */
	public static final float MIN_JUMP_HEIGHT = 0.0f;
	public static final float MAX_JUMP_HEIGHT = 20.0f;

	/** Movement types an NPC can use. */
	public static final java.util.List<String> MOVEMENT_TYPES =
			java.util.List.of("ground", "water", "air");

	/** Cap on blocks the pathfinder avoids. */
	public static final int MAX_AVOIDED_BLOCKS = 18;

	/** Hover interval and amount limits. */
	public static final int MIN_HOVER_INTERVAL_MS = 100;
	public static final int MAX_HOVER_INTERVAL_MS = 10_000;
	public static final float MAX_HOVER_AMOUNT = 5.0f;

	/** Maximum flight height. */
	public static final int MAX_FLIGHT_HEIGHT = 64;

	/** Maximum water depth. */
	public static final int MAX_WATER_DEPTH = 64;

	/**
	 * Knockback may be negative.
	 */
	public static final float MIN_KNOCKBACK = -2.0f;

	public static final float MAX_KNOCKBACK = 10.0f;

	/** NPC types. */
	public static final java.util.List<String> NPC_TYPES =
			java.util.List.of("alive", "creature");

	/** Light level limits. */
	public static final int MIN_LIGHT_LEVEL = 0;
	public static final int MAX_LIGHT_LEVEL = 15;

	/** Maximum regen interval, in seconds. */
	public static final int MAX_REGEN_INTERVAL_SECONDS = 60;
	/** Maximum time without damage before regen, in seconds. */
	public static final int MAX_REGEN_NO_DAMAGE_SECONDS = 1_000;
	/** Maximum regen amount. */
	public static final int MAX_REGEN_AMOUNT = 1_000;
	/** Cap on regen conditions in the GUI. */
	public static final int MAX_REGEN_CONDITIONS_GUI = 10;

	/** Height range limits. */
	public static final int MIN_HEIGHT_RANGE = 0;
	public static final int MAX_HEIGHT_RANGE = 10;

	/** Wander behaviors. */
	public static final java.util.List<String> WANDER_BEHAVIORS =
			java.util.List.of("static", "stroll", "restless");

	/** Wander interval limits, in seconds. */
	public static final int MIN_WANDER_INTERVAL_SECONDS = 1;
	public static final int MAX_WANDER_INTERVAL_SECONDS = 120;
	/** Wander radius limits. */
	public static final int MIN_WANDER_RADIUS = 1;
	public static final int MAX_WANDER_RADIUS = 64;

	public static final float MIN_ATTACK_DAMAGE = 0.0f;
	public static final float MAX_ATTACK_DAMAGE = 1_000.0f;
	/** Maximum attack range. */
	public static final float MAX_ATTACK_RANGE = 32.0f;
	/** Attack interval limits, in seconds. */
	public static final float MIN_ATTACK_INTERVAL_SECONDS = 0.1f;
	public static final float MAX_ATTACK_INTERVAL_SECONDS = 120.0f;
	
	public static final float MAX_EFFECT_DURATION_SECONDS = 1_000.0f;
	public static final int MAX_EFFECT_AMPLIFIER = 10;
	/** Cap on attack effects. */
	public static final int MAX_ATTACK_EFFECTS = 20;
	
	public static final java.util.List<String> MELEE_ENCHANTS =
			java.util.List.of("sharpness", "knockback", "fire_aspect");
	public static final java.util.List<String> RANGED_ENCHANTS =
			java.util.List.of("power", "punch", "flame", "multishot", "piercing");

	/**
	 * The union of MELEE_ENCHANTS and RANGED_ENCHANTS, in the same order. Keep all three lists in
	 * step.
	 */
	public static final java.util.List<String> ENCHANT_EFFECTS =
			java.util.List.of("sharpness", "knockback", "fire_aspect",
					"power", "punch", "flame", "multishot", "piercing");

	/** Maximum distance preference. */
	public static final float MAX_DISTANCE_PREFERENCE = 50.0f;
	/** Maximum aggro range. */
	public static final float MAX_AGGRO_RANGE = 50.0f;
	/** Maximum give-up delay, in seconds. */
	public static final int MAX_GIVE_UP_SECONDS = 1_000;
	/** Range rule limits. */
	public static final int MAX_RANGE_RULES_GUI = 8;
	public static final float MAX_RANGE_RULE_DISTANCE = 64.0f;
	public static final int MAX_RANGE_RULE_RADIUS = 64;
	public static final int MAX_RANGE_ENEMY_COUNT = 999;
	/** Ticks between range switch evaluations. */
	public static final int RANGE_SWITCH_EVAL_INTERVAL_TICKS = 10;
	/** Draw time of a ranged attack, in ticks. */
	public static final int RANGED_DRAW_TICKS = 20;
	/** Maximum engagement radius. */
	public static final float MAX_ENGAGEMENT_RADIUS = 64.0f;
	/** Maximum placement distance. */
	public static final float MAX_PLACEMENT_DISTANCE = 64.0f;
	/** Cap on placement points. */
	public static final int MAX_PLACEMENT_POINTS = 32;
	/** Combat rule GUI limits. */
	public static final int MAX_COMBAT_RULES_GUI = 40;
	public static final int MAX_COMBAT_ATTACKS_GUI = 32;
	public static final int MAX_COMBAT_CONDITIONS_GUI = 12;
	public static final int MAX_COMBAT_ACTIONS_GUI = 16;
	/** Flee duration limits, in seconds. */
	public static final int MIN_FLEE_SECONDS = 1;
	public static final int MAX_FLEE_SECONDS = 1_000;
	/** Flee distance limits. */
	public static final int MIN_FLEE_DISTANCE = 1;
	public static final int MAX_FLEE_DISTANCE = 64;

	/** Maximum projectile speed. */
	public static final float MAX_PROJECTILE_SPEED = 100.0f;
	/** Curve distance limits. */
	public static final float MIN_CURVE_DISTANCE = 10.0f;
	public static final float MAX_CURVE_DISTANCE = 200.0f;
	/** Maximum accuracy distance. */
	public static final int MAX_ACCURACY_DISTANCE = 50;
	/** Impact radius limits. */
	public static final int MIN_IMPACT_RADIUS = 1;
	public static final int MAX_IMPACT_RADIUS = 32;
	/** Maximum impact particle duration, in seconds. */
	public static final float MAX_IMPACT_PARTICLE_SECONDS = 10.0f;

	/** Boss bar name length and colors. */
	public static final int MAX_BOSS_BAR_NAME_LENGTH = 32;
	/**
	 * Lowercase names. isValidBossBarColor is case-sensitive, so "Red" fails.
	 */
	public static final java.util.List<String> BOSS_BAR_COLORS =
			java.util.List.of("pink", "blue", "red", "green", "yellow", "purple", "white");
	
	/** Alliance limits. */
	public static final int MAX_ALLIANCE_NAME_LENGTH = 24;
	public static final int MAX_ALLIANCES = 50;

	/** Zone limits. */
	public static final int MAX_ZONE_NAME_LENGTH = 24;
	public static final int MAX_ZONES = 50;

	/** Category limits: lowercase letters and digits, reasonable length. */
	public static final int MIN_CATEGORY_LENGTH = 4;
	public static final int MAX_CATEGORY_LENGTH = 30;
	public static final int MAX_CATEGORIES = 25;
	/**
	 * The bounds {4,30} must match MIN_CATEGORY_LENGTH and MAX_CATEGORY_LENGTH.
	 */
	public static final Pattern CATEGORY_PATTERN =
			Pattern.compile("[a-z0-9]{4,30}");

	public static boolean isValidCustomModelId(String modelId) {
		// Null gives false. matches() requires the whole string, so a partial match fails.
		return modelId != null && CUSTOM_MODEL_ID_PATTERN.matcher(modelId).matches();
	}

	public static boolean isValidModelCategory(String category) {
		return category != null && MODEL_CATEGORY_PATTERN.matcher(category).matches();
	}

	/** {@code true} for the empty string or a valid category id. */
	public static boolean isValidCategory(String category) {
		// The empty string passes even though CATEGORY_PATTERN needs at least 4 characters.
		return category != null
				&& (category.isEmpty() || CATEGORY_PATTERN.matcher(category).matches());
	}

	/** Cap on job sub types. */
	public static final int MAX_JOB_SUB_TYPES = 25;
	/** Job weights add up to this percent. */
	public static final int JOB_WEIGHT_TOTAL_PERCENT = 100;
	/** Cap on trades per sub type. */
	public static final int MAX_TRADES_PER_SUB_TYPE = 10;
	/** Cap on trade slots. */
	public static final int MAX_TRADE_SLOTS = 4;
	/** Maximum item count per trade slot. */
	public static final int MAX_TRADE_SLOT_COUNT = 64;
	/** Maximum job experience. */
	public static final int MAX_JOB_XP = 1_000;
	/** Cap on quest reward slots. */
	public static final int MAX_QUEST_REWARD_SLOTS = 27;
	/** Trade stock and restock limits. */
	public static final int MAX_TRADE_STOCK = 10_000;
	/**
	 * 360_000 seconds is 100 hours.
	 */
	public static final int MAX_RESTOCK_SECONDS = 360_000;
	/** Maximum quest time limit, in seconds. */
	public static final int MAX_QUEST_TIME_LIMIT_SECONDS = 360_000;
	/** Maximum interaction block time, in seconds. */
	public static final int MAX_INTERACTION_BLOCK_SECONDS = 1_000;
	public static final int MAX_FARM_CHEST_RADIUS = 32;
	/** Maximum farm capacity. */
	public static final int MAX_FARM_CAPACITY = 1_000;
	public static final int MAX_FARM_IDLE_SECONDS = 1_000;

	/** Dialog limits. */
	public static final int MAX_DIALOG_LINE_LENGTH = 512;
	public static final int MAX_DIALOG_CHOICE_LENGTH = 128;
	public static final int MAX_DIALOG_NAME_LENGTH = 32;
	public static final int MAX_DIALOG_FLAG_LENGTH = 64;
	public static final int MAX_DIALOG_COMMAND_LENGTH = 256;
	public static final int MAX_DIALOG_ACTION_ITEMS = 27;
	public static final int MAX_DIALOG_ANCHOR_RADIUS = 64;

	public static final int MAX_ROUTE_NAME_LENGTH = 24;
	public static final int MAX_ROUTES = 100;
	/** A route needs at least two points. */
	public static final int MIN_ROUTE_POINTS = 2;
	/** Cap on route points in the GUI. */
	public static final int MAX_ROUTE_POINTS_GUI = 50;
	/**
	 * A higher cap than MAX_ROUTE_POINTS_GUI (50), so routes may hold more points than that GUI
	 * cap.
	 */
	public static final int MAX_ROUTE_POINTS = 500;
	/** Maximum route anchor distance. */
	public static final double MAX_ROUTE_ANCHOR_DISTANCE = 300.0;
	/** Route point spacing limits. */
	public static final double MIN_ROUTE_POINT_SPACING = 1.0;
	public static final double MAX_ROUTE_POINT_SPACING = 50.0;
	/** Maximum wait at a route point, in seconds. */
	public static final int MAX_ROUTE_WAIT_SECONDS = 3_600;

	/** Bodyguard limits. */
	public static final int MAX_BODYGUARD_RANGE = 128;
	public static final int MAX_BODYGUARD_STAY_RADIUS = 16;
	public static final int MAX_BODYGUARD_WALK_WITHIN = 25;
	public static final int MAX_BODYGUARD_DEFENSE_SECONDS = 60;
	public static final int MAX_BODYGUARD_RETREAT_DISTANCE = 128;
	public static final int MAX_BODYGUARD_TELEPORT_DISTANCE = 256;
	public static final int MAX_BODYGUARD_HIRE_SECONDS = 360_000;
	public static final int MAX_BODYGUARD_PROTECTED = 50;
	/** Radius a teleporting bodyguard lands within. */
	public static final int BODYGUARD_TELEPORT_LANDING_RADIUS = 3;

	public static final int MAX_DOWNLOADED_SKINS = 500;

	private static final Random RANDOM = new Random();

	private NpcValidation() {
	}

	/** Chat colors an NPC tag may use. */
	public static final List<ChatFormatting> TAG_COLORS = List.of(
			ChatFormatting.BLACK, ChatFormatting.DARK_BLUE, ChatFormatting.DARK_GREEN,
			ChatFormatting.DARK_AQUA, ChatFormatting.DARK_RED, ChatFormatting.DARK_PURPLE,
			ChatFormatting.GOLD, ChatFormatting.GRAY, ChatFormatting.DARK_GRAY,
			ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.AQUA,
			ChatFormatting.RED, ChatFormatting.LIGHT_PURPLE, ChatFormatting.YELLOW,
			ChatFormatting.WHITE
			);

	/** Looks up a tag color by its lowercase name; {@code null} when unknown. */
	public static ChatFormatting tagColorByName(String tagColor) {
		// Null gives null rather than failing inside the loop.
		if (tagColor == null) {
			return null;
		}
		for (ChatFormatting color : TAG_COLORS) {
			// Case-sensitive against the lowercased enum name: "dark_blue" finds DARK_BLUE, but
			// "DARK_BLUE" finds nothing. Locale.ROOT keeps the lowercasing independent of the
			// server locale.
			if (color.name().toLowerCase(Locale.ROOT).equals(tagColor)) {
				return color;
			}
		}
		return null;
	}

	public static boolean isValidTagColor(String tagColor) {
		return tagColorByName(tagColor) != null;
	}

	/** A random 6-digit placeholder, e.g. {@code npc852249}. */
	public static String generatePlaceholderName() {
		// 100000 + [0, 899999] always gives six digits, e.g. "npc100000" to "npc999999". That is 9
		// characters, within NAME_PATTERN. Nothing prevents two calls returning the same name.
		return "npc" + (100000 + RANDOM.nextInt(900000));
	}

	public static boolean isValidDropChance(float chancePercent) {
		// A chance of 0 is rejected, since the minimum is 0.01. NaN fails both comparisons and is
		// rejected.
		return chancePercent >= MIN_DROP_CHANCE_PERCENT
				&& chancePercent <= MAX_DROP_CHANCE_PERCENT;
	}

	public static boolean isValidMoveSpeed(float speed) {
		// Zero speed is allowed. NaN is rejected.
		return speed >= MIN_MOVE_SPEED && speed <= MAX_MOVE_SPEED;
	}

	/** Delegates to {@link PathfindingType#byId}. */
	public static boolean isValidPathfindingType(String pathfindingType) {
		return PathfindingType.byId(pathfindingType) != null;
	}

	public static boolean isValidBossBarColor(String color) {
		return color != null && BOSS_BAR_COLORS.contains(color);
	}

	public static boolean isValidName(String name) {
		return name != null && NAME_PATTERN.matcher(name).matches();
	}

	public static boolean isValidHealth(int health) {
		// Both bounds are inclusive: 1 and 100_000 pass.
		return health >= MIN_HEALTH && health <= MAX_HEALTH;
	}

	public static boolean isValidAmbientInterval(int seconds) {
		return seconds >= MIN_AMBIENT_INTERVAL_SECONDS
				&& seconds <= MAX_AMBIENT_INTERVAL_SECONDS;
	}

	public static boolean isValidModelSize(float size) {
		// NaN fails both comparisons and is rejected.
		return size >= MIN_MODEL_SIZE && size <= MAX_MODEL_SIZE;
	}

	/** Whether {@code stretch} lies within {@link #MIN_LIMB_STRETCH} to {@link #MAX_LIMB_STRETCH}. */
	public static boolean isValidLimbStretch(float stretch) {
		return stretch >= MIN_LIMB_STRETCH && stretch <= MAX_LIMB_STRETCH;
	}

	public static boolean isAllowedNameCharacter(char character) {
		// The same ASCII-only set as NAME_PATTERN; accented or other non-ASCII letters are
		// rejected.
		return (character >= 'a' && character <= 'z')
				|| (character >= 'A' && character <= 'Z')
				|| (character >= '0' && character <= '9');
	}


}
