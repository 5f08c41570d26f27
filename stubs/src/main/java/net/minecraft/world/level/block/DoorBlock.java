// Stand-in for the host's DoorBlock: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A two-block-high door; closed it blocks, open it lets through. */
public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    private final BlockSetType type;

    public DoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(FACING, OPEN, HALF);
    }

    public BlockSetType type() {
        return type;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        // This stub's door is a full block when closed and has no shape when open, whereas in
        // Minecraft a door is a thin panel in both states, its side set by facing, hinge and open.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    /** Opens or closes both halves. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlockAndUpdate(pos, state.setValue(OPEN, open));
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) {
            level.setBlockAndUpdate(other, otherState.setValue(OPEN, open));
        }
    }
}
