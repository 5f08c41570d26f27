package net.syredor.luna_npc.api;

import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcManager;
import net.syredor.luna_npc.permission.PermissionsAccess;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/** Entry point of the public developer API. {@link #apiVersion()} lets consumers guard against
 *  older installs. */
public final class LunaNpcApi {
    /** The API version: the mod's own version, or "0.1.0" if it cannot be read. */
    public static final String API_VERSION = FabricLoader.getInstance().getModContainer("luna_npc")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("0.1.0");

    private LunaNpcApi() {}

    public static String apiVersion() {
        return API_VERSION;
    }

    /** Runs an action on the server thread. */
    public static void runOnServerThread(MinecraftServer server, Runnable action) {
        server.execute(action);
    }

    /** Requests that a Luna NPC attacks a target through the NPC's normal combat path.
     *  Sources that are not built-in NPC entities receive UNSUPPORTED. */
    public static AttackIntentResult requestAttack(NpcInstance source, LivingEntity target) {
        // The source is checked before the target, so if both are gone the result is
        // SOURCE_REMOVED.
        if (source == null || !source.isAlive()) return AttackIntentResult.SOURCE_REMOVED;
        if (target == null || target.isRemoved() || target.isDeadOrDying()) {
            return AttackIntentResult.TARGET_REMOVED;
        }
        // Identity comparison: it catches an NPC told to attack itself.
        if (target == source) return AttackIntentResult.INVALID_TARGET;
        // UNSUPPORTED covers two cases: a source that is not an NpcEntity, and forceAttack
        // returning false.
        return source instanceof NpcEntity npc && npc.forceAttack(target)
                ? AttackIntentResult.ACCEPTED
                : AttackIntentResult.UNSUPPORTED;
    }

    public static NpcRegistry npcs(MinecraftServer server) {
        return NpcManager.get(server);
    }

    public static AllianceRegistry alliances(MinecraftServer server) {
        return NpcAllianceManager.get(server);
    }

    public static ZoneRegistry zones(MinecraftServer server) {
        return ZoneManager.get(server);
    }

    public static StickPermissions permissions(MinecraftServer server) {
        return new PermissionsAccess(server);
    }

    /** Summons an NPC instance from a definition at the given position (server thread). */
    public static NpcInstance spawn(ServerLevel level, NpcDefinition definition, BlockPos pos) {
        // Adding 0.5 centres the NPC on the block in X and Z. Y stays at the block's floor, and
        // the yaw is 0.
        return NpcEntity.spawn(level, definition, EntitySpawnReason.MOB_SUMMONED,
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, pos);
    }

    /** Spawns up to {@code count} copies of a definition at random positions inside the
     *  zone. Fewer are spawned if the zone never yields a valid position within the retry budget
     *  (server thread). Never spawns in another dimension. */
    public static java.util.List<NpcInstance> spawnCopiesInZone(
            ServerLevel level, NpcDefinition definition, NpcZone zone, int count) {
        java.util.List<NpcInstance> spawned = new java.util.ArrayList<>();
        String dimension = level.dimension().identifier().toString();
        // The zone dimension is compared as a string with the level's identifier. With no valid
        // count or a wrong dimension, the result is an empty list, not null.
        if (count <= 0 || !zone.dimension().equals(dimension)) return spawned;
        net.minecraft.world.phys.AABB b = zone.shape().bounds();
        net.minecraft.util.RandomSource random = level.getRandom();
        // The retry budget is 50 tries per requested copy, e.g. count 4 gives 200 tries. A count
        // above Integer.MAX_VALUE / 50 overflows to a negative budget and spawns nothing.
        int attempts = count * 50;
        for (int i = 0; i < attempts && spawned.size() < count; i++) {
            // Samples inside the shape's bounding box, not the shape itself, so points can still
            // fall outside the zone and are filtered below.
            int x = net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(random.nextDouble(), b.minX, b.maxX));
            int z = net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(random.nextDouble(), b.minZ, b.maxZ));
            // Y of the first free block above the surface, ignoring leaves.
            int groundY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Prefer the surface; fall back to a random Y when the surface lies outside the zone.
            int y = zone.contains(dimension, new BlockPos(x, groundY, z))
                    ? groundY
                    : net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(random.nextDouble(), b.minY, b.maxY));
            BlockPos pos = new BlockPos(x, y, z);
            // The fallback Y is random within the box, so for shapes that are not boxes the point
            // may still lie outside.
            if (!zone.contains(dimension, pos)) continue;
            // Uses the NPC's spawn box at the block centre, the same point spawn() uses.
            if (!level.noCollision(net.syredor.luna_npc.entity.LunaNpcEntities.NPC.getSpawnAABB(x + 0.5, y, z + 0.5))) continue;
            NpcInstance spawn = spawn(level, definition, pos);
            // A null spawn still uses up an attempt from the budget.
            if (spawn != null) spawned.add(spawn);
        }
        return spawned;
    }
}
