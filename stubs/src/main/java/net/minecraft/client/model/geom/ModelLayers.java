// Stand-in for the host's ModelLayers: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/**
 * Holds fixed model layer locations, each a default-namespace identifier paired with the layer
 * name main, except the player armor layer.
 */
public final class ModelLayers {
    public static final ModelLayerLocation ALLAY = main("allay");
    public static final ModelLayerLocation ARMADILLO = main("armadillo");
    public static final ModelLayerLocation AXOLOTL = main("axolotl");
    public static final ModelLayerLocation BAT = main("bat");
    public static final ModelLayerLocation BLAZE = main("blaze");
    public static final ModelLayerLocation CAT = main("cat");
    public static final ModelLayerLocation CAVE_SPIDER = main("cave_spider");
    public static final ModelLayerLocation CHICKEN = main("chicken");
    public static final ModelLayerLocation COW = main("cow");
    public static final ModelLayerLocation CREEPER = main("creeper");
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation EVOKER = main("evoker");
    public static final ModelLayerLocation FOX = main("fox");
    public static final ModelLayerLocation FROG = main("frog");
    public static final ModelLayerLocation GOAT = main("goat");
    public static final ModelLayerLocation ILLUSIONER = main("illusioner");
    public static final ModelLayerLocation IRON_GOLEM = main("iron_golem");
    public static final ModelLayerLocation MAGMA_CUBE = main("magma_cube");
    public static final ModelLayerLocation PANDA = main("panda");
    public static final ModelLayerLocation PIG = main("pig");
    public static final ModelLayerLocation PIGLIN = main("piglin");
    public static final ModelLayerLocation PILLAGER = main("pillager");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation POLAR_BEAR = main("polar_bear");
    public static final ModelLayerLocation RABBIT = main("rabbit");
    public static final ModelLayerLocation SHEEP = main("sheep");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation SLIME = main("slime");
    public static final ModelLayerLocation SNOW_GOLEM = main("snow_golem");
    public static final ModelLayerLocation SPIDER = main("spider");
    public static final ModelLayerLocation VEX = main("vex");
    public static final ModelLayerLocation VILLAGER = main("villager");
    public static final ModelLayerLocation VINDICATOR = main("vindicator");
    public static final ModelLayerLocation WARDEN = main("warden");
    public static final ModelLayerLocation WITCH = main("witch");
    public static final ModelLayerLocation WITHER_SKELETON = main("wither_skeleton");
    public static final ModelLayerLocation WOLF = main("wolf");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ModelLayerLocation PLAYER_ARMOR = layer("player", "armor");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    /**
     * Unlike the game's ModelLayers, which adds each location to a set of all layers and throws on
     * a duplicate, this stub records nothing, so a repeated name passes.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }
}
