// Stand-in for the host's Block: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kind of block: collision, hardness, fluid and the properties its states carry. A block's
 * default state takes the first possible value of each property.
 */
public class Block implements ItemLike {
    private final Properties properties;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
    }

    /** The properties this block's states carry; subclasses list theirs. */
    protected List<Property<?>> stateProperties() {
        return List.of();
    }

    public BlockState defaultBlockState() {
        if (defaultState == null) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> property : stateProperties()) {
                values.put(property, property.getPossibleValues().getFirst());
            }
            defaultState = new BlockState(this, values);
        }
        return defaultState;
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    public float getDestroyTime() {
        return properties.destroyTime;
    }

    public FluidState getFluidState(BlockState state) {
        return properties.fluid.defaultFluidState();
    }

    /** Whether the state may stand at pos; a plain block stands anywhere. */
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return true;
    }

    /** The block entity a newly placed state of this block gets, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public Identifier getId() {
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        Identifier id = getId();
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The item with the same id as this block, or air. */
    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.getOptional(getId()).orElse(Items.AIR);
    }

    /** What breaking the block gives: its own item, when it has one. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void popResource(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
    }

    @Override
    public String toString() {
        return String.valueOf(getId());
    }

    public static class Properties {
        private boolean hasCollision = true;
        private float destroyTime = 1.0F;
        private net.minecraft.world.level.material.Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties liquid(net.minecraft.world.level.material.Fluid fluid) {
            this.fluid = fluid;
            return noCollision();
        }
    }
}
