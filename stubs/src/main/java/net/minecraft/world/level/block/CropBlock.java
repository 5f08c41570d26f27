// Stand-in for the host's CropBlock: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A crop growing through ages 0..7. */
public class CropBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public CropBlock(Properties properties) {
        super(properties.noCollision());
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(AGE);
    }

    /** A crop stands only on farmland. */
    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    public int getMaxAge() {
        return 7;
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(AGE, Math.clamp(age, 0, getMaxAge()));
    }

    public boolean isMaxAge(BlockState state) {
        return state.getValue(AGE) >= getMaxAge();
    }
}
