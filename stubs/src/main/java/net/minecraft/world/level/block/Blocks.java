// Stand-in for the host's Blocks: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/**
 * The blocks the mod names (plus air, water and lava, and the crop, farmland, chest and door the
 * mod's jobs act on); registered when this class loads.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().noCollision().strength(0.0F));
    public static final Block WATER = register("water", Block.Properties.of().liquid(Fluids.WATER).strength(100.0F));
    public static final Block LAVA = register("lava", Block.Properties.of().liquid(Fluids.LAVA).strength(100.0F));
    public static final Block DIRT = register("dirt", Block.Properties.of().strength(0.5F));
    public static final Block GRAVEL = register("gravel", Block.Properties.of().strength(0.6F));
    public static final Block END_STONE = register("end_stone", Block.Properties.of().strength(3.0F));
    public static final Block MOSS_BLOCK = register("moss_block", Block.Properties.of().strength(0.1F));
    public static final Block MELON = register("melon", Block.Properties.of().strength(1.0F));
    public static final Block WHEAT = register("wheat", new CropBlock(Block.Properties.of().strength(0.0F)));
    public static final Block FARMLAND = register("farmland", new FarmlandBlock(Block.Properties.of().strength(0.6F)));
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of().strength(2.5F)));
    public static final Block OAK_DOOR = register("oak_door",
            new DoorBlock(new BlockSetType("oak", true), Block.Properties.of().strength(3.0F)));

    static {
        // This stub's dirt tag holds only dirt and moss block, whereas Minecraft fills block tags
        // from data packs and its dirt tag also lists grass block, podzol and others.
        BlockTags.DIRT.add(DIRT, MOSS_BLOCK);
    }

    private Blocks() {
    }

    private static Block register(String path, Block.Properties properties) {
        return register(path, new Block(properties));
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
    }
}
