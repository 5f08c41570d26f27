// Stand-in for the host's BlockState: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block together with the values of its properties. Equal block + values means equal state. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(value);
    }

    /**
     * Builds a new state each time and accepts any value; the real one returns its shared instance
     * and rejects a value the property does not allow.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.getCollisionShape(this);
    }

    /** True when the block's collision fills the whole cell. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        // Ignores the face and needs a full-block collision box; the real check tests only the
        // given face, so a slab's bottom face counts as sturdy there.
        VoxelShape shape = getCollisionShape(level, pos);
        return !shape.isEmpty() && shape.bounds().getXsize() >= 1 && shape.bounds().getYsize() >= 1
                && shape.bounds().getZsize() >= 1;
    }

    public boolean canSurvive(Level level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.getDestroyTime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
