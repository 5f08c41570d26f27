// Stand-in for the host's Level: written from luna_npc's calls, not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One dimension: blocks in a map (absent = air), block entities in a map, entities in a list,
 * and a clock. No physics, lighting or chunks; every position counts as loaded.
 * {@link #tickEntities()} ticks each entity and drops the removed ones.
 */
public class Level {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final StructureManager structureManager = new StructureManager();
    private DamageSources damageSources;
    private long gameTime;
    private long dayTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server running this level; a plain level has none. */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.standIn();
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    /** Stand-in: advances the clock by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Stand-in: resumes the clocks saved with the world. */
    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public boolean isBrightOutside() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12000L;
    }

    /** It never rains in the stand-in. */
    public boolean isRainingAt(BlockPos pos) {
        return false;
    }

    /** True when no non-air block stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= MAX_Y; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return canSeeSky(pos) && isBrightOutside() ? 15 : 0;
    }

    // ---- blocks ----

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MAX_Y;
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Puts the state at the position (air removes it); a block with a block entity gets a new one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            BlockEntity created = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (created != null) blockEntities.put(key, created);
        } else {
            BlockEntity existing = blockEntities.get(key);
            if (existing != null) existing.setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block to air, dropping its items when asked (on a server level). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof ServerLevel server) {
            for (ItemStack drop : Block.getDrops(state, server, pos, getBlockEntity(pos))) {
                Block.popResource(server, pos, drop);
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Shows breaking cracks; the stand-in draws nothing. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** The y just above the highest non-air block of the column, or the bottom of the level. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y; y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return MIN_Y;
    }

    /** Every position counts as plains (registered in the biome registry on first use). */
    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceKey<Biome> plains = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));
        var biomes = registryAccess().lookupOrThrow(Registries.BIOME);
        synchronized (Level.class) {
            if (biomes.get(plains).isEmpty()) {
                net.minecraft.core.Registry.register(biomes, plains, new Biome());
            }
        }
        return biomes.getOrThrow(plains);
    }

    /** True when no block collision box meets the area. */
    public boolean noCollision(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
                    if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        return noCollision(box);
    }

    /** Follows the line cell by cell; the first block with a collision box that the line meets is hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        Vec3 dir = to.subtract(from);
        double length = dir.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, (double) i / steps);
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            last = pos;
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            var hit = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).clip(from, to);
            if (hit.isPresent()) {
                return new BlockHitResult(hit.get(), faceOf(dir), pos, false);
            }
        }
        return BlockHitResult.miss(to, faceOf(dir), BlockPos.containing(to));
    }

    private static Direction faceOf(Vec3 dir) {
        double ax = Math.abs(dir.x), ay = Math.abs(dir.y), az = Math.abs(dir.z);
        if (ay >= ax && ay >= az) return dir.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return dir.x > 0 ? Direction.WEST : Direction.EAST;
        return dir.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    // ---- sound (none in the stand-in) ----

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category,
                          float volume, float pitch) {
    }

    // ---- entities ----

    /** Adds the entity to this level's list (once); it ticks from the next level tick on. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Stand-in: takes the entity out of the list without marking it removed (changing level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Stand-in: every entity in the level, removed ones included until the next tick. */
    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Stand-in: ticks every entity not removed, then drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid) && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getType() == type && !entity.isRemoved() && filter.test((T) entity)) {
                out.add((T) entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) out.add(cast);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !entity.isRemoved()) out.add(player);
        }
        return out;
    }

    /** The closest player within the distance (a negative distance means any distance). */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = player;
                bestSq = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, null);
    }
}
