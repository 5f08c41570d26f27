package net.syredor.luna_npc.spawn;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.syredor.luna_npc.LunaNpcConfig;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcAirSpawn;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcRegistry;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcWaterSpawn;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.NpcZoneSpawn;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Serverside natural spawning and respawning of NPCs.
 *
 * Natural spawning runs every {@link #NATURAL_SPAWN_INTERVAL_TICKS} ticks (and only while a
 * player is in the level): a fixed budget of random columns around the current players is
 * sampled each pass. Per NPC the column yields candidate spots — a ground spot on the surface
 * and/or a cave floor below it, a spot in the air above ground, or a spot in the water or lava
 * below the surface. Spots must pass the light, placement and collision gates and have a positive
 * eligibility weight; among the candidates sharing a spot one is picked weighted by that weight,
 * and it only spawns when no player can see the spot.
 *
 * Density is capped: once an NPC has {@code maxNearby} live instances within {@link #CAP_RADIUS}
 * blocks (or, with {@code maxNearby} 0, an auto cap scaled from its eligibility weight), natural
 * spawning of it stops there.
 *
 * Respawning re-places pending NPCs that are due, retrying later if their chunk is not loaded.
 */
public final class NpcSpawner {

    /** Natural spawn passes run once per second. */
    private static final int NATURAL_SPAWN_INTERVAL_TICKS = 20;
    /** Random columns sampled per pass. */
    private static final int SPAWN_ATTEMPTS_PER_PASS = 40;
    /** No natural spawns within this distance (blocks squared) of any player. */
    private static final double MIN_SPAWN_DISTANCE_SQUARED = 24.0 * 24.0;
    /** Spots farther than this (blocks squared) from a player do not count as visible to them. */
    private static final double VISIBLE_RANGE_SQUARED = 96.0 * 96.0;
    /** Minimum cosine between a player's look direction and a spot for the spot to be in view. */
    private static final double FRONT_CONE_DOT = 0.2;

    private static final double MAX_NEARBY_RADIUS = 128;
    /** Retry delay after a failed respawn (column not loaded). */
    private static final int RESPAWN_RETRY_TICKS = 20 * 2;

    /** Fraction of an NPC's eligibility weight granted as its auto density cap, before the medium multiplier. */
    private static final double CAP_SCALE = 0.125;
    /** Auto cap multiplier for ground NPCs. */
    private static final double GROUND_CAP_MULT = 2.0;
    /** Auto cap multiplier for air NPCs. */
    private static final double AIR_CAP_MULT = 4.0;
    /** Auto cap multiplier for water NPCs. */
    private static final double WATER_CAP_MULT = 2.0;
    /** Radius counted for nearby existing NPCs against an NPC's density cap. */
    private static final double CAP_RADIUS = 128;

    private NpcSpawner() {
    }

    public static void register() {
        // Natural passes are per level; respawns are handled once per server tick across all
        // dimensions.
        ServerTickEvents.END_LEVEL_TICK.register(NpcSpawner::tickNaturalSpawns);
        ServerTickEvents.END_SERVER_TICK.register(NpcSpawner::tickRespawns);
    }

    /**
     * Spawn-debug measurement mode (enabled by {@link LunaNpcConfig#spawnDebug()}): per medium,
     * counts of candidate spots resolved, spots passing the gates, and spawns placed, accumulated
     * over {@link #SPAWN_DEBUG_LOG_INTERVAL} spawn passes, then one INFO line per medium and a reset.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int SPAWN_DEBUG_LOG_INTERVAL = 150;
    /** medium -> long[]{resolved, eligible, spawned} since the last summary line. */
    private static final Map<String, long[]> SPAWN_STATS = new HashMap<>();
    private static int spawnDebugPasses = 0;

    private static void tickNaturalSpawns(ServerLevel level) {
        // This runs once per level tick. Each dimension makes its own pass every 20 ticks, and
        // only while it has players, which players.get below relies on.
        if (level.getGameTime() % NATURAL_SPAWN_INTERVAL_TICKS != 0 || level.players().isEmpty()) {
            return;
        }
        MinecraftServer server = level.getServer();
        List<NpcDefinition> naturalNpcs = collectNaturalNpcs(server);
        if (naturalNpcs.isEmpty()) {
            return;
        }
        runNaturalSpawnPass(level, server, naturalNpcs);
        // The counter only advances while debug is on. It is shared by every level, so the 150
        // passes add up across all dimensions.
        if (LunaNpcConfig.spawnDebug() && ++spawnDebugPasses >= SPAWN_DEBUG_LOG_INTERVAL) {
            logSpawnStats();
            spawnDebugPasses = 0;
        }
    }

    /** Bump a per-medium debug counter (stage 0 resolved, 1 eligible, 2 spawned); no-op when off. */
    private static void stat(String medium, int stage) {
        if (LunaNpcConfig.spawnDebug()) {
            // Counters are created lazily per medium as {resolved, eligible, spawned}.
            SPAWN_STATS.computeIfAbsent(medium, k -> new long[3])[stage]++;
        }
    }

    /** Flush the accumulated spawn stats as one INFO line per medium, then reset the counters. */
    private static void logSpawnStats() {
        for (var entry : SPAWN_STATS.entrySet()) {
            long[] c = entry.getValue();
            LOGGER.info("[spawn-debug] {}: spots-resolved={} passed-gates={} spawned={}",
                    entry.getKey(), c[0], c[1], c[2]);
        }
        SPAWN_STATS.clear();
    }

    private static List<NpcDefinition> collectNaturalNpcs(MinecraftServer server) {
        List<NpcDefinition> natural = new ArrayList<>();
        // The list is rebuilt on every pass, so registry changes take effect at the next pass.
        for (NpcDefinition npc : LunaNpcApi.npcs(server).all()) {
            if (npc.spawn().naturalSpawnEnabled()) {
                natural.add(npc);
            }
        }
        return natural;
    }

    private static void runNaturalSpawnPass(ServerLevel level, MinecraftServer server,
                                            List<NpcDefinition> naturalNpcs) {
        RandomSource random = level.getRandom();
        List<ServerPlayer> players = level.players();
        String dimensionId = level.dimension().identifier().toString();
        // Offsets of -8..8 chunks give a 17x17-chunk square centred on the anchor player's chunk.
        int horizontalRangeChunks = 8;

        for (int attempt = 0; attempt < SPAWN_ATTEMPTS_PER_PASS; attempt++) {
            // The anchor is chosen at random on each attempt, so more players share the same 40
            // attempts rather than adding more.
            ServerPlayer anchor = players.get(random.nextInt(players.size()));
            int chunkX = (anchor.getBlockX() >> 4) + random.nextInt(horizontalRangeChunks * 2 + 1)
                - horizontalRangeChunks;
            int chunkZ = (anchor.getBlockZ() >> 4) + random.nextInt(horizontalRangeChunks * 2 + 1)
                - horizontalRangeChunks;
            // Columns in unloaded chunks are skipped rather than loaded, which uses up that
            // attempt.
            if (!level.hasChunk(chunkX, chunkZ)) {
                continue;
            }
            int x = (chunkX << 4) + random.nextInt(16);
            int z = (chunkZ << 4) + random.nextInt(16);
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            int minY = level.getMinY();
            // This guards the nextInt bound below, since surface - minY + 1 must be at least 1.
            if (surface < minY) {
                continue;
            }
            // A single random height in [minY, surface] serves as the cave probe and also, through
            // floorMod, as the height pick for air and water spots, so every NPC tested in this
            // column draws from the same value.
            int caveHintY = minY + random.nextInt(surface - minY + 1);
            trySpawnColumn(level, server, naturalNpcs, x, z, surface, caveHintY, dimensionId, random);
        }
    }

    private static boolean tooCloseToPlayers(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            // Distance is measured from the player's position to the spot's centre at foot height,
            // and exactly 24 blocks still counts as too close.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) <= MIN_SPAWN_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }

    private record SpawnCandidate(NpcDefinition npc, int weight, BlockPos placePos) {}

    private static void trySpawnColumn(ServerLevel level, MinecraftServer server,
                                       List<NpcDefinition> naturalNpcs, int x, int z,
                                       int surface, int caveHintY, String dimensionId,
                                       RandomSource random) {
        // Candidates are grouped by block coordinates, so different NPCs that resolve to the same
        // spot compete for one spawn.
        Map<BlockPos, List<SpawnCandidate>> bySpot = new HashMap<>();
        for (NpcDefinition npc : naturalNpcs) {
            String medium = npc.movement().movementType();
            for (BlockPos spot : resolveSpawnSpots(level, npc, x, z, surface, caveHintY)) {
                stat(medium, 0);
                if (tooCloseToPlayers(level, spot)
                    || !passesSpotGates(level, server, npc, spot, dimensionId)) {
                    continue;
                }
                int weight = eligibilityWeight(level, server, npc, spot,
                    level.getBiome(spot).unwrapKey()
                        .map(k -> k.identifier().toString()).orElse(""), dimensionId);
                if (weight <= 0 || densityCapReached(level, npc, spot, weight, medium)) {
                    continue;
                }
                stat(medium, 1);
                bySpot.computeIfAbsent(spot, k -> new ArrayList<>())
                    .add(new SpawnCandidate(npc, weight, spot));
            }
        }
        // One weighted pick per spot; nothing spawns where a player could see it appear.
        for (List<SpawnCandidate> atSpot : bySpot.values()) {
            SpawnCandidate chosen = weightedPick(atSpot, random);
            if (chosen != null && !visibleToAnyPlayer(level, chosen.placePos())) {
                stat(chosen.npc().movement().movementType(), 2);
                spawnNpc(level, chosen.npc(), chosen.placePos(), random.nextFloat() * 360.0F,
                    EntitySpawnReason.NATURAL);
            }
        }
    }

    /** True once an NPC's cap (explicit maxNearby, else the eligibility-scaled auto cap) is full nearby. */
    private static boolean densityCapReached(ServerLevel level, NpcDefinition npc, BlockPos spot,
                                             int weight, String medium) {
        int explicit = npc.spawn().maxNearby();
        int cap = explicit > 0 ? explicit : autoCap(weight, medium);
        if (cap <= 0) {
            return false;
        }
        long lunaId = npc.lunaId();
        // The count is taken for each spot from a 257-block cube around that spot, so columns
        // near different players are capped by their own surroundings.
        int count = level.getEntitiesOfClass(NpcEntity.class, new AABB(spot).inflate(CAP_RADIUS),
            entity -> entity.lunaId() == lunaId).size();
        return count >= cap;
    }

    /** Auto density cap from eligibility weight: weight x CAP_SCALE x the medium's multiplier, at least 1. */
    private static int autoCap(int weight, String medium) {
        double mult = switch (medium) {
            case "water" -> WATER_CAP_MULT;
            case "air" -> AIR_CAP_MULT;
            default -> GROUND_CAP_MULT;
        };
        // Example: weight 10 on ground gives 10 x 0.125 x 2 = 2.5, which rounds to 3; in air it
        // gives 5. Weight 1 gives 0.25, which rounds to 0, and the floor of 1 then applies. The
        // cap is therefore always at least 1.
        return Math.max(1, (int) Math.round(weight * CAP_SCALE * mult));
    }

    /** Spawn light window, surface-mode rules for ground NPCs, then a collision-free spawn box. */
    private static boolean passesSpotGates(ServerLevel level, MinecraftServer server, NpcDefinition npc,
                                           BlockPos spot, String dimensionId) {
        NpcSpawnSettings spawn = npc.spawn();
        int brightness = level.getMaxLocalRawBrightness(spot);
        // Both light bounds are inclusive.
        if (brightness < spawn.minSpawnLight() || brightness > spawn.maxSpawnLight()) {
            return false;
        }
        // Surface-mode rules apply only to ground NPCs; air and water spots skip them.
        if ("ground".equals(npc.movement().movementType())
            && !passesPlacementRules(level, spot,
            applicableSurfaceMode(server, npc, spot, dimensionId))) {
            return false;
        }
        return level.noCollision(LunaNpcEntities.NPC.getSpawnAABB(spot.getX() + 0.5,
            spot.getY(), spot.getZ() + 0.5));
    }

    /** True when any player is in range, facing the spot, and has a clear line of sight to it. */
    private static boolean visibleToAnyPlayer(ServerLevel level, BlockPos pos) {
        // The target is the block centre one block above the feet, which is body height rather
        // than the floor.
        Vec3 target = new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        for (ServerPlayer player : level.players()) {
            Vec3 eye = player.getEyePosition();
            Vec3 toTarget = target.subtract(eye);
            if (toTarget.lengthSqr() > VISIBLE_RANGE_SQUARED
                || player.getLookAngle().dot(toTarget.normalize()) < FRONT_CONE_DOT) {
                continue;
            }
            // Fluids are ignored and only collision shapes block the ray, so a spot behind water
            // still counts as seen.
            BlockHitResult hit = level.clip(new ClipContext(eye, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zone weight plus the open-world weight (structure chances the spot is inside of, plus the
     * biome chance, absence counting as 0); the open-world part drops to 0 once an explicit
     * maxNearby is reached.
     */
    private static int eligibilityWeight(ServerLevel level, MinecraftServer server,
                                         NpcDefinition npc, BlockPos pos, String biomeId,
                                         String dimensionId) {
        NpcSpawnSettings spawn = npc.spawn();
        int zoneWeight = zoneWeight(level, server, npc, spawn, pos, dimensionId);
        // A negative biome chance counts as 0. Structure entries of 0 or less are skipped in
        // structureWeight.
        int openWeight = structureWeight(level, server, spawn, pos) + Math.max(0, spawn.biomeChance(biomeId));
        // Only the open-world part is zeroed. Zone weight still counts here, because zone spawns
        // are limited by their own maxCount instead.
        if (openWeight > 0 && maxNearbyReached(level, npc, pos)) {
            openWeight = 0;
        }
        return zoneWeight + openWeight;
    }

    /**
     * Summed chances of the zone spawns whose zone contains pos; a zone spawn with a positive max
     * count contributes nothing once live plus pending NPCs of the definition inside the zone reach it.
     */
    private static int zoneWeight(ServerLevel level, MinecraftServer server, NpcDefinition npc,
                                  NpcSpawnSettings spawn, BlockPos pos, String dimensionId) {
        if (spawn.zoneSpawns().isEmpty()) {
            return 0;
        }
        ZoneManager cubes = ZoneManager.get(server);
        int total = 0;
        for (NpcZoneSpawn zoneSpawn : spawn.zoneSpawns()) {
            NpcZone cube = cubes.byId(zoneSpawn.zoneId());
            if (cube == null || !cube.contains(dimensionId, pos)) {
                continue;
            }
            // A maxCount of 0 or less means the zone spawn is unlimited.
            if (zoneSpawn.maxCount() <= 0
                || liveAndPendingInZone(level, server, npc.lunaId(), cube) < zoneSpawn.maxCount()) {
                total += Math.max(0, zoneSpawn.chance());
            }
        }
        return total;
    }

    /** Live instances of the NPC standing in the zone plus its pending respawns positioned inside it. */
    private static int liveAndPendingInZone(ServerLevel level, MinecraftServer server, long lunaId, NpcZone cube) {
        int count = 0;
        for (NpcEntity entity : level.getEntities(LunaNpcEntities.NPC, spawned -> spawned.lunaId() == lunaId)) {
            if (cube.contains(level.dimension().identifier().toString(), entity.blockPosition())) {
                count++;
            }
        }
        // Pending respawns inside the zone count toward maxCount, so the zone does not fill up
        // past its limit once they return.
        for (NpcRespawnManager.Pending pending : NpcRespawnManager.get(server).pending()) {
            if (pending.lunaId() == lunaId && cube.contains(pending.dimension(), pending.pos())) {
                count++;
            }
        }
        return count;
    }

    /** Summed weight of structure-spawn entries whose structure the column is inside of. */
    private static int structureWeight(ServerLevel level, MinecraftServer server,
                                       NpcSpawnSettings spawn, BlockPos pos) {
        if (spawn.structureChances().isEmpty()) {
            return 0;
        }
        int total = 0;
        for (Map.Entry<String, Integer> entry : spawn.structureChances().entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            Structure structure = resolveStructure(server, entry.getKey());
            // This matches only when pos lies inside one of the structure's pieces.
            if (structure != null && level.structureManager().getStructureWithPieceAt(pos, structure).isValid()) {
                total += entry.getValue();
            }
        }
        return total;
    }

    private static Structure resolveStructure(MinecraftServer server, String id) {
        // Malformed or unregistered structure ids contribute no weight.
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            return null;
        }
        return server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
            .get(ResourceKey.create(Registries.STRUCTURE, parsed))
            .map(Holder.Reference::value).orElse(null);
    }

    /**
     * True when a positive explicit maxNearby is already met within the cap radius; 0 (auto) never
     * counts as reached here.
     */
    private static boolean maxNearbyReached(ServerLevel level, NpcDefinition npc, BlockPos pos) {
        int max = npc.spawn().maxNearby();
        if (max <= 0) {
            return false;
        }
        long lunaId = npc.lunaId();
        AABB box = new AABB(pos).inflate(CAP_RADIUS);
        return level.getEntitiesOfClass(NpcEntity.class, box, entity -> entity.lunaId() == lunaId)
            .size() >= max;
    }

    /**
     * Resolves where the definition could stand in this column. Ground kinds: a surface spot and/or
     * a cave spot below the surface, per the surface mode. Air kinds: a spot between the configured
     * heights above ground and world Y bounds. Water kinds: a spot in the fluid column below the
     * surface between minDepth and maxDepth.
     */
    private static List<BlockPos> resolveSpawnSpots(ServerLevel level, NpcDefinition npc,
                                                    int x, int z, int surface, int caveHintY) {
        // There are at most two spots: the ground surface spot and a cave spot.
        List<BlockPos> spots = new ArrayList<>(2);
        switch (npc.movement().movementType()) {
            case "water" -> addIfPresent(spots,
                resolveWaterSpot(level, x, z, surface, npc.spawn().waterSpawn(), caveHintY));
            case "air" -> addIfPresent(spots,
                resolveAirSpot(level, x, z, surface, npc.spawn().airSpawn(), caveHintY));
            default -> {
                SurfaceMode mode = npc.spawn().surfaceMode();
                if (mode != SurfaceMode.CAVES_ONLY) {
                    // The no-leaves heightmap puts the surface spot under tree canopies instead of
                    // on top of leaves.
                    int groundTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    addIfPresent(spots, resolveGroundSpot(level, x, groundTop, z));
                }
                if (mode != SurfaceMode.SURFACE_ONLY) {
                    BlockPos cave = resolveGroundSpot(level, x, caveHintY, z);
                    // The cave spot must be at least two blocks under the surface height. With
                    // surface 70 it must be at y 68 or lower, so it cannot also count as the
                    // surface spot.
                    if (cave != null && cave.getY() < surface - 1) {
                        spots.add(cave);
                    }
                }
            }
        }
        return spots;
    }

    private static void addIfPresent(List<BlockPos> spots, BlockPos spot) {
        if (spot != null) {
            spots.add(spot);
        }
    }

    private static BlockPos resolveGroundSpot(ServerLevel level, int x, int y, int z) {
        BlockPos ground = SpawnPlacementTypes.ON_GROUND.adjustSpawnPosition(level, new BlockPos(x, y, z));
        return SpawnPlacementTypes.ON_GROUND.isSpawnPositionOk(level, ground, LunaNpcEntities.NPC)
            ? ground : null;
    }

    private static BlockPos resolveAirSpot(ServerLevel level, int x, int z, int surface,
                                           NpcAirSpawn air, int hintY) {
        // The lower bound is the highest of the world floor, the configured minimum Y and the
        // minimum height above ground. The upper bound below is clamped the same way.
        int lo = Math.max(Math.max(air.minWorldY(), surface + air.minAboveGround()), level.getMinY());
        int hi = Math.min(Math.min(air.maxWorldY(), surface + air.maxAboveGround()), level.getMaxY());
        if (lo > hi) {
            return null;
        }
        // floorMod keeps the offset non-negative even when the hint is below zero, which happens
        // in worlds with a negative minY. Example: lo 80, hi 99, hint 65 gives 65 mod 20 = 5, so y
        // = 85.
        int y = lo + Math.floorMod(hintY, hi - lo + 1);
        BlockPos pos = new BlockPos(x, y, z);
        return SpawnPlacementTypes.NO_RESTRICTIONS.isSpawnPositionOk(level, pos, LunaNpcEntities.NPC)
            ? pos : null;
    }

    private static BlockPos resolveWaterSpot(ServerLevel level, int x, int z, int surface,
                                             NpcWaterSpawn water, int hintY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, surface, z);
        // The scan starts at the motion-blocking height and walks down to the first water or lava
        // block. It stops at minY if it finds none.
        while (cursor.getY() > level.getMinY()
            && !isSwimFluid(level, cursor, true) && !isSwimFluid(level, cursor, false)) {
            cursor.move(0, -1, 0);
        }
        boolean isWater = isSwimFluid(level, cursor, true);
        if (!isWater && !isSwimFluid(level, cursor, false)) {
            return null; // no water or lava column at all
        }
        int top = cursor.getY();
        int bottom = top;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos(x, top - 1, z);
        // This extends downward over contiguous blocks of the same fluid only, so the depth range
        // never crosses into a different fluid or into solid ground.
        while (probe.getY() > level.getMinY() && isSwimFluid(level, probe, isWater)) {
            bottom = probe.getY();
            probe.move(0, -1, 0);
        }
        // The topmost fluid block is never used, since the depth is at least 1. Example: top 62,
        // minDepth 0, maxDepth 10, bottom 60 gives hi 61 and lo max(60, 52) = 60, so y is 60 or
        // 61.
        int hi = top - Math.max(1, water.minDepth());
        int lo = Math.max(bottom, top - water.maxDepth());
        if (lo > hi) {
            return null;
        }
        int y = lo + Math.floorMod(hintY, hi - lo + 1);
        BlockPos spot = new BlockPos(x, y, z);
        // The spot and the block above it must both hold the same fluid, so a two-block-tall body
        // starts fully submerged.
        if (!isSwimFluid(level, spot, isWater) || !isSwimFluid(level, spot.above(), isWater)) {
            return null;
        }
        return (isWater ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.IN_LAVA)
            .isSpawnPositionOk(level, spot, LunaNpcEntities.NPC) ? spot : null;
    }

    private static boolean isSwimFluid(ServerLevel level, BlockPos pos, boolean water) {
        FluidState fluid = level.getFluidState(pos);
        return water ? fluid.is(FluidTags.WATER) : fluid.is(FluidTags.LAVA);
    }

    /**
     * The surface mode governing placement at pos: the mode of the first listed zone spawn whose
     * zone contains pos, else the definition's own mode.
     */
    private static SurfaceMode applicableSurfaceMode(MinecraftServer server, NpcDefinition npc,
                                                     BlockPos pos, String dimensionId) {
        NpcSpawnSettings spawn = npc.spawn();
        // Only the first listed zone spawn whose zone contains pos decides the mode, even where
        // zones overlap.
        if (!spawn.zoneSpawns().isEmpty()) {
            ZoneManager zones = ZoneManager.get(server);
            for (NpcZoneSpawn zoneSpawn : spawn.zoneSpawns()) {
                NpcZone zone = zones.byId(zoneSpawn.zoneId());
                if (zone != null && zone.contains(dimensionId, pos)) {
                    return zone.surfaceMode();
                }
            }
        }
        return spawn.surfaceMode();
    }

    /** Surface = sees sky; cave = no sky and a floor of natural terrain; anywhere = either. */
    private static boolean passesPlacementRules(ServerLevel level, BlockPos pos, SurfaceMode mode) {
        boolean sky = level.canSeeSky(pos);
        return switch (mode) {
            case SURFACE_ONLY -> sky;
            case CAVES_ONLY -> !sky && floorIsNatural(level, pos);
            // Without sky, a spot in ANYWHERE mode still needs a natural floor, so roofed spots on
            // built floors are rejected.
            case ANYWHERE -> sky || floorIsNatural(level, pos);
        };
    }

    private static boolean floorIsNatural(ServerLevel level, BlockPos pos) {
        BlockState floor = level.getBlockState(pos.below());
        return floor.is(BlockTags.BASE_STONE_OVERWORLD) || floor.is(BlockTags.DIRT)
            || floor.is(BlockTags.SAND) || floor.is(Blocks.GRAVEL)
            || floor.is(BlockTags.BASE_STONE_NETHER) || floor.is(Blocks.END_STONE)
            || floor.is(Blocks.MOSS_BLOCK);
    }

    /** Weighted-random selection among candidates sharing a spawn spot. */
    private static SpawnCandidate weightedPick(List<SpawnCandidate> candidates, RandomSource random) {
        int total = 0;
        for (SpawnCandidate candidate : candidates) {
            total += candidate.weight();
        }
        if (total <= 0) {
            return null;
        }
        // The roll falls in [0, total). Example: with weights 3 and 1, rolls 0-2 pick the first
        // candidate and roll 3 picks the second.
        int roll = random.nextInt(total);
        for (SpawnCandidate candidate : candidates) {
            roll -= candidate.weight();
            if (roll < 0) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    private static void tickRespawns(MinecraftServer server) {
        NpcRespawnManager respawns = NpcRespawnManager.get(server);
        // The overworld game time is the single clock for pending respawns in every dimension.
        long now = server.overworld().getGameTime();
        List<NpcRespawnManager.Pending> due = respawns.pollDue(now);
        if (due.isEmpty()) {
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(server);
        for (NpcRespawnManager.Pending pending : due) {
            if (!tryRespawn(server, registry, pending)) {
                respawns.schedule(pending.lunaId(), pending.dimension(), pending.pos(),
                    now + RESPAWN_RETRY_TICKS, pending.suppressed());
            }
        }
    }

    private static boolean tryRespawn(MinecraftServer server, NpcRegistry registry,
                                      NpcRespawnManager.Pending pending) {
        ServerLevel level = levelByDimension(server, pending.dimension());
        // An unloaded chunk is never loaded here; the entry is rescheduled RESPAWN_RETRY_TICKS
        // (40) ticks later with the same suppressed flag.
        if (level == null || !level.hasChunk(pending.pos().getX() >> 4, pending.pos().getZ() >> 4)) {
            return false; // retried later
        }
        NpcDefinition definition = registry.byLunaId(pending.lunaId()).orElse(null);
        if (definition == null) {
            // Returning true drops the entry for good instead of retrying it.
            return true; // definition gone, nothing to respawn
        }
        NpcEntity respawned = spawnNpc(level, definition, pending.pos(),
            level.getRandom().nextFloat() * 360.0F, EntitySpawnReason.MOB_SUMMONED);
        // The entry counts as handled even when spawning returned no entity, so it is not
        // scheduled again. Suppression is carried over only onto an entity that was actually
        // created.
        if (pending.suppressed() && respawned != null) {
            respawned.suppressJob();
        }
        return true;
    }

    private static ServerLevel levelByDimension(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    private static NpcEntity spawnNpc(ServerLevel level, NpcDefinition definition, BlockPos pos, float yaw,
                                      EntitySpawnReason reason) {
        return NpcEntity.spawn(level, definition, reason, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, pos);
    }
}
