package net.syredor.luna_npc.npc;

/**
 * Fallback values for a new NPC's settings. The class holds only constants.
 */
public final class NpcDefaults {
    /**
     * 20 health points, which is 10 hearts.
     */
    public static final int HEALTH = 20;
    public static final boolean NAME_TAG_SHOWN = true;
    public static final String TAG_COLOR = "white";
    public static final String CATEGORY = "";

    /** Sound id of the sound an NPC emits when it takes damage. */
    public static final String HURT_SOUND_ID = "minecraft:entity.player.hurt";
    /** Sound id of the death sound an NPC emits when it dies. */
    public static final String DIE_SOUND_ID = "minecraft:entity.player.death";
    /** Ambient idle sound. */
    public static final String AMBIENT_SOUND_ID = "";
    /** Sound played when the NPC becomes aggressive. */
    public static final String AGGRO_SOUND_ID = "";
    /** Sound played on a melee attack. */
    public static final String COMBAT_CLOSE_SOUND_ID = "";
    /** Sound played when launching a projectile. */
    public static final String COMBAT_FAR_SOUND_ID = "minecraft:entity.arrow.shoot";
    /**
     * Impact sounds for close and far combat. The far default pairs with the arrow shoot sound in
     * COMBAT_FAR_SOUND_ID.
     */
    public static final String CLOSE_IMPACT_SOUND_ID = "";
    public static final String FAR_IMPACT_SOUND_ID = "minecraft:entity.arrow.hit";
    /** Interval, in seconds, between ambient sounds. */
    public static final int AMBIENT_INTERVAL_SECONDS = 30;

    public static final String MODEL_TYPE = "player";
    /** Default model id. */
    public static final String MODEL_ID = "steve";
    /** Overall scale of the displayed model. */
    public static final float MODEL_SIZE = 1.0F;
    /** Scale of each body part relative to its default size. */
    public static final float PART_SCALE = 1.0F;

    /** XP range released when the NPC dies. */
    public static final int XP_DROP_MIN = 0;
    /**
     * Keep XP_DROP_MIN no greater than XP_DROP_MAX so the range stays non-empty.
     */
    public static final int XP_DROP_MAX = 20;
    /** Chance, in percent, that each drop entry is released. */
    public static final float DROP_CHANCE_PERCENT = 10.0F;

    /**
     * Close to a vanilla player's walking speed of about 4.3 blocks per second and jump height of
     * about 1.25 blocks.
     */
    public static final float WALK_SPEED = 4.3F;
    public static final float JUMP_HEIGHT = 1.25F;
    /** Locomotion mode. */
    public static final String MOVEMENT_TYPE = "ground";
    /** How a ground NPC navigates; "vanilla" uses the vanilla pathfinder. */
    public static final String PATHFINDING_TYPE = "vanilla";
    /** Random roaming: how often the NPC picks a new wander destination, in seconds. */
    public static final int WANDER_MIN_SECONDS = 15;
    /**
     * Keep WANDER_MIN_SECONDS no greater than WANDER_MAX_SECONDS. With WANDER_MIN_GOAL_DISTANCE at
     * 0, any goal inside WANDER_RADIUS qualifies.
     */
    public static final int WANDER_MAX_SECONDS = 30;
    /** Maximum distance from the spawn point at which a wander goal may be chosen. */
    public static final int WANDER_RADIUS = 16;
    /** Minimum distance a new wander goal must be from the NPC itself. */
    public static final int WANDER_MIN_GOAL_DISTANCE = 0;
    /** Flying locomotion: hover cycle period in milliseconds and hover amplitude in blocks. */
    public static final int HOVER_INTERVAL_MS = 2000;
    /**
     * A 2000 ms cycle is 2 seconds, or 40 ticks at 20 ticks per second, with a 0.5-block swing.
     */
    public static final float HOVER_AMOUNT = 0.5F;
    /** Flying locomotion: how high above the ground the NPC tries to stay. */
    public static final int FLIGHT_HEIGHT = 5;
    /** Water locomotion: how far below the water surface, in blocks, the NPC swims. */
    public static final int WATER_DEPTH = 5;

    /** Knockback the NPC applies to a target it hits. */
    public static final float KNOCKBACK = 1.0F;
    /** Vertical range limit, in blocks, for target acquisition. */
    public static final int HEIGHT_RANGE = 3;

    public static final String NPC_TYPE = "alive";

    /** Alliance an NPC belongs to by default. */
    public static final String ALLIANCE = "creatures";

    /** Light level threshold used for light avoidance. */
    public static final int AVOID_LIGHT_LEVEL = 5;

    /** Reaction to other NPCs and players. */
    public static final String REACTION = "aggressive";

    /** How long, in seconds, a fleeing NPC keeps fleeing. */
    public static final int FLEE_SECONDS = 15;
    public static final int FLEE_DISTANCE = 10;

    /** Boss bar color; one of BossEvent.BossBarColor's names (e.g. "red", "blue"). */
    public static final String BOSS_BAR_COLOR = "red";

    /** Damage dealt per melee attack. */
    public static final float ATTACK_DAMAGE = 5.0F;
    /** Distance at which the NPC closes to melee. */
    public static final float MELEE_RANGE = 3.0F;
    /** Distance at which the NPC shoots. */
    public static final float RANGED_RANGE = 16.0F;
    /**
     * 2 seconds is 40 ticks at 20 ticks per second. The default distances keep melee 3 below
     * preference 10, below ranged 16, below aggro 25.
     */
    public static final float ATTACK_INTERVAL_SECONDS = 2.0F;
    /** Duration, in seconds, of an effect applied by an attack. */
    public static final float EFFECT_DURATION_SECONDS = 5.0F;
    /** Distance a ranged NPC tries to keep between itself and its target. */
    public static final float DISTANCE_PREFERENCE = 10.0F;
    /** Maximum range at which an NPC notices a target. */
    public static final float AGGRO_RANGE = 25.0F;
    /** Whether a target must be in line of sight to be noticed. */
    public static final boolean REQUIRE_LINE_OF_SIGHT = true;
    /** Whether an NPC's attacks may harm its own alliance. */
    public static final boolean FRIENDLY_FIRE = false;
    /** Whether NPC damage scales with the world difficulty. */
    public static final boolean DIFFICULTY_SCALING = false;
    /** Seconds after which an NPC gives up chasing its target. */
    public static final int GIVE_UP_SECONDS = 0;
    public static final boolean EMERGENCY_SEEK = true;

    /** Default projectile item for a far-combat attack. */
    public static final String PROJECTILE_ITEM = "minecraft:arrow";

    /** Radius, in blocks, of a projectile impact. */
    public static final int IMPACT_RADIUS = 4;

    /** Particle effect id spawned at a landing point. */
    public static final String IMPACT_PARTICLE = "";
    /** Lifetime, in seconds, of a landing-point particle. */
    public static final float IMPACT_PARTICLE_SECONDS = 2.0F;

    /** Projectile speed. */
    public static final float PROJECTILE_SPEED = 20.0F;

    /** Maximum distance used by curve pathfinding. */
    public static final float CURVE_MAX_DISTANCE = 100.0F;

    /**
     * Not meant to be instantiated. Only the constants are used.
     */
    private NpcDefaults() {}
}
