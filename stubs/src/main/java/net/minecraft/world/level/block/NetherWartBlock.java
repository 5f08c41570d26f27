// Stand-in for the host's NetherWartBlock: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Nether wart, growing through ages 0..3. */
public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public NetherWartBlock(Properties properties) {
        super(properties.noCollision());
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(AGE);
    }
}
