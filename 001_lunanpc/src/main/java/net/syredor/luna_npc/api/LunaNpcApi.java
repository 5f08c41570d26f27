package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcManager;
import net.syredor.luna_npc.permission.PermissionsAccess;
import net.syredor.luna_npc.route.RouteManager;
import net.syredor.luna_npc.skin.SkinManager;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The Luna NPCs API: the public entry point integration mods use to read the NPC, alliance,
 * zone, route, skin and permission registries, and to spawn NPCs or request attacks.
 *
 * <p>Use {@link #runOnServerThread} to run calls on the server's main thread.
 */
public final class LunaNpcApi {

    /** The mod's version from its metadata, or {@code "0.2.0"} when the mod container is missing. */
    public static final String API_VERSION = FabricLoader.getInstance()
        .getModContainer("luna_npc")
        .map(m -> m.getMetadata().getVersion().getFriendlyString())
        .orElse("0.2.0");
    private LunaNpcApi() {}

    public static String apiVersion() { return API_VERSION; }

    /** Runs an operation on the server's main thread. */
    public static void runOnServerThread(MinecraftServer server, Runnable action) {
        server.execute(action);
    }

    /**
     * Asks {@code source} to attack {@code target}.
     *
     * @return {@link AttackIntentResult#ACCEPTED} when the live NPC accepted the attack,
     *     {@link AttackIntentResult#UNSUPPORTED} when it did not.
     */
    public static AttackIntentResult requestAttack(NpcInstance source, LivingEntity target) {
        // Checks run in this order, so a dead source reports SOURCE_REMOVED even when the target
        // is also gone.
        if (source == null || !source.isAlive()) return AttackIntentResult.SOURCE_REMOVED;
        if (target == null || target.isRemoved() || target.isDeadOrDying()) return AttackIntentResult.TARGET_REMOVED;
        // Reference comparison: an NPC asked to attack itself.
        if (target == source) return AttackIntentResult.INVALID_TARGET;
        // Only an NpcEntity can accept; any other NpcInstance, or forceAttack returning false,
        // gives UNSUPPORTED.
        return source instanceof NpcEntity npc && npc.forceAttack(target)
            ? AttackIntentResult.ACCEPTED : AttackIntentResult.UNSUPPORTED;
    }

    /** The server's registry of NPC definitions. */
    public static NpcRegistry npcs(MinecraftServer server) {
        return NpcManager.get(server);
    }

    /** The server's registry of alliance definitions. */
    public static AllianceRegistry alliances(MinecraftServer server) {
        return NpcAllianceManager.get(server);
    }

    /** The server's zone registry. */
    public static ZoneRegistry zones(MinecraftServer server) {
        return ZoneManager.get(server);
    }

    /** The server's waypoint-route registry. */
    public static RouteRegistry routes(MinecraftServer server) {
        return RouteManager.get(server);
    }

    /** The server's NPC skin registry. */
    public static SkinRegistry skins(MinecraftServer server) {
        return SkinManager.get(server);
    }

    /** Access to the players' stick permissions. */
    public static StickPermissions permissions(MinecraftServer server) {
        // Unlike the other registries, this builds a new PermissionsAccess on every call.
        return new PermissionsAccess(server);
    }

    /**
     * Spawns an NPC running {@code defn} at {@code pos}. Returns the live actor handle, or
     * {@code null} when the entity could not be spawned.
     */
    public static NpcInstance spawn(ServerLevel level, NpcDefinition defn, BlockPos pos) {
        // Centres the NPC on the block with its feet at the block's Y and yaw 0: pos (10, 64, -3)
        // spawns at (10.5, 64, -2.5).
        return NpcEntity.spawn(level, defn, EntitySpawnReason.MOB_SUMMONED,
            pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, pos);
    }

    /**
     * Spawns up to {@code count} instances of {@code defn} scattered through {@code zone},
     * skipping any attempt that would land outside it or on colliding blocks. Returns those that were placed.
     */
    public static List<NpcInstance> spawnCopiesInZone(ServerLevel level, NpcDefinition defn, NpcZone zone,
                                                         int count) {
        List<NpcInstance> placed = new ArrayList<>();
        // The level's dimension id, compared as a string with the zone's dimension.
        String dim = level.dimension().identifier().toString();
        // A count of zero or less, or a zone in another dimension, gives an empty list without
        // spawning.
        if (count <= 0 || !zone.dimension().equals(dim)) return placed;

        AABB bounds = zone.shape().bounds();
        RandomSource random = level.getRandom();
        // Attempts are capped at count * 50, so 4 copies get at most 200 tries and the result may
        // hold fewer than count.
        for (int attempt = 0; attempt < count * 50 && placed.size() < count; attempt++) {
            // A random block column inside the zone's bounding box.
            int x = Mth.floor(Mth.lerp(random.nextDouble(), bounds.minX, bounds.maxX));
            int z = Mth.floor(Mth.lerp(random.nextDouble(), bounds.minZ, bounds.maxZ));
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The surface is used when it lies inside the zone; otherwise a random Y within the
            // bounds is tried, which lets zones above or below ground still be filled.
            int y = zone.contains(dim, new BlockPos(x, surface, z))
                ? surface
                : Mth.floor(Mth.lerp(random.nextDouble(), bounds.minY, bounds.maxY));
            BlockPos pos = new BlockPos(x, y, z);
            // The bounding box can exceed the zone's shape, so containment is rechecked; the NPC
            // hitbox is tested at the same centred spot spawn uses.
            if (!zone.contains(dim, pos) || !level.noCollision(LunaNpcEntities.NPC
                .getSpawnAABB(x + 0.5, y, z + 0.5))) continue;
            NpcInstance npc = spawn(level, defn, pos);
            // A failed spawn still uses up an attempt.
            if (npc != null) placed.add(npc);
        }
        return placed;
    }
}
