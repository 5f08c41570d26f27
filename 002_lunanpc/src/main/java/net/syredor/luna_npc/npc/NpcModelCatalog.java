/*
 * Lists the built-in NPC model types, each with its allowed model ids and a flag for whether its
 * limbs may be stretched. Callers look up types by id and validate a type and model pair. A model
 * is accepted if the type's list names it or NpcValidation accepts it as a custom id. Type ids
 * outside the list can still be used when NpcValidation accepts them as custom categories. Two
 * geometry helpers give leg length and arm overhang in model pixels, which limb scaling uses to
 * keep a stretched model above the ground.
 */
package net.syredor.luna_npc.npc;

import java.util.List;
import java.util.Optional;

public final class NpcModelCatalog {
    /**
     * modelIds are the built-in variants offered for the type; stretchable gates limb scaling
     * through isStretchable.
     */
    public record NpcModelType(String id, List<String> modelIds, boolean stretchable) {
    }

    /**
     * The list is immutable and scanned in order by byId, which returns the first matching id.
     * Only the first five types (player, zombie, skeleton, enderman, piglin) are stretchable.
     */
    public static final List<NpcModelType> TYPES = List.of(
        new NpcModelType("player", List.of("steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri", "corbin", "arcade"), true),
        new NpcModelType("zombie", List.of("zombie", "husk", "drowned", "zombie_wushuangcb", "zombie_herobrine"), true),
        new NpcModelType("skeleton", List.of("skeleton", "stray", "wither_skeleton", "bogged", "parched"), true),
        new NpcModelType("enderman", List.of("enderman", "inverted", "newtex", "white", "enderman_moose", "enderman_reforged"), true),
        new NpcModelType("piglin", List.of("piglin", "zombified_piglin", "piglin_brute", "piglin_cuter"), true),
        new NpcModelType("villager", List.of("villager", "wandering_trader", "villager_noseless"), false),
        new NpcModelType("witch", List.of("witch", "dray", "noseless", "witch_moose", "witch_reforged"), false),
        new NpcModelType("illager", List.of("pillager", "vindicator", "evoker", "illusioner", "pillager_paraider", "vindicator_paraider", "evoker_paraider", "pillager_french", "pillager_realistic"), false),
        new NpcModelType("iron_golem", List.of("iron_golem", "iron_golem_cherry_blossom", "iron_golem_flowerier", "iron_golem_stronk", "iron_golem_movie"), false),
        new NpcModelType("snow_golem", List.of("snow_golem"), false),
        new NpcModelType("cow", List.of("cow", "cow_warm", "cow_cold", "mooshroom_red", "mooshroom_brown"), false),
        new NpcModelType("pig",
            List.of("pig", "pig_warm", "pig_cold", "alignment_pigs", "cursed-mobs_cold",
                "cursed-mobs_warm", "mizunos-pig-variants-x-fa", "mizunos-pig-variants-x-fa_cold",
                "mizunos-pig-variants-x-fa_warm", "mizunos-pig-variants",
                "mizunos-pig-variants_cold", "mizunos-pig-variants_warm",
                "technoblade-pig-crown"),
            false),
        new NpcModelType("sheep",
            List.of("sheep", "bare-bones-x-fresh-animations", "bta-pack", "fantasy-tools",
                "fresh-animations-_-minecraft-earth", "goofymobs", "mineshield-3", "papyrux"),
            false),
        new NpcModelType("chicken",
            List.of("chicken", "chicken_warm", "chicken_cold", "cursed-mobs",
                "hermit-chickens", "hermit-chickens_cold", "hermit-chickens_warm",
                "renewed-animals_4", "renewed-animals_cold_2", "renewed-animals_warm_2"),
            false),
        new NpcModelType("wolf", List.of("wolf", "wolf_ashen", "wolf_black", "wolf_chestnut", "wolf_rusty", "wolf_snowy", "wolf_spotted", "wolf_striped", "wolf_woods"), false),
        new NpcModelType("cat", List.of("cat", "cat_black", "cat_red", "cat_siamese", "cat_british_shorthair", "cat_calico", "cat_persian", "cat_ragdoll", "cat_white", "cat_jellie", "cat_all_black", "ocelot"), false),
        new NpcModelType("fox",
            List.of("fox", "fox_snow", "fox_sleep", "fox_snow_sleep",
                "all-foxes-need-thigh-highs", "bare-bones-x-fresh-animations_3", "better-vanilla-animals_3",
                "bta-pack_4", "fox-thigh-highs", "goofymobs_4", "mineshield-3_4",
                "mizunos-fox-variants", "mizunos-fox-variants_snow",
                "programmer-art-plus", "renewed-animals_5", "renewed-animals_snow",
                "robin-hood", "smart-foxes", "tombino-mobs_2"),
            false),
        new NpcModelType("rabbit", List.of("rabbit", "rabbit_white", "rabbit_black", "rabbit_white_splotched", "rabbit_gold", "rabbit_salt", "rabbit_caerbannog", "rabbit_toast"), false),
        new NpcModelType("goat", List.of("goat", "bare-bones-x-fresh-animations_2", "better-vanilla-animals", "bta-pack_2", "fantasy-tools_2", "goofymobs_2", "mineshield-3_2", "renewed-animals"), false),
        new NpcModelType("panda", List.of("panda", "panda_brown", "panda_aggressive", "panda_lazy", "panda_playful", "panda_weak", "panda_worried"), false),
        new NpcModelType("polar_bear", List.of("polar_bear", "better-vanilla-animals_2", "bta-pack_3", "fantasy-tools_3", "goofymobs_3", "renewed-animals_2", "the-ck-pack", "tombino-mobs"), false),
        new NpcModelType("armadillo", List.of("armadillo", "mud-and-dirt-armadillos"), false),
        new NpcModelType("axolotl", List.of("axolotl", "axolotl_wild", "axolotl_gold", "axolotl_cyan", "axolotl_blue"), false),
        new NpcModelType("frog", List.of("frog", "frog_warm", "frog_cold", "renewed-animals_6", "renewed-animals_cold_3", "renewed-animals_warm_3"), false),
        new NpcModelType("allay", List.of("allay", "mizuno", "fae", "golden", "allay_moose"), false),
        new NpcModelType("vex", List.of("vex", "vex_charging", "moose_charging", "vex_moose"), false),
        new NpcModelType("bat", List.of("bat", "barebones"), false),
        new NpcModelType("creeper", List.of("creeper", "moose", "balrog", "creepingly", "creeper_reforged"), false),
        new NpcModelType("spider", List.of("spider", "cave_spider"), false),
        new NpcModelType("slime", List.of("slime", "magma_cube"), false),
        new NpcModelType("blaze", List.of("blaze", "reforged", "refreshed", "blaze_moose"), false),
        new NpcModelType("warden", List.of("warden", "conquest", "caseoh", "warden_moose"), false)
    );

    private NpcModelCatalog() {
    }

    public static Optional<NpcModelType> byId(String typeId) {
        // Does a linear scan; an unknown id, including null, yields an empty Optional.
        return TYPES.stream().filter(type -> type.id().equals(typeId)).findFirst();
    }

    /**
     * A built-in type accepts its listed ids plus any valid custom model id. An unknown type
     * passes only if it qualifies as a custom category and the model id is a valid custom one.
     */
    public static boolean isValidModel(String typeId, String modelId) {
        Optional<NpcModelType> type = byId(typeId);
        if (type.isPresent()) {
            return type.get().modelIds().contains(modelId) || NpcValidation.isValidCustomModelId(modelId);
        }
        return isCustomCategory(typeId) && NpcValidation.isValidCustomModelId(modelId);
    }

    public static boolean isCustomCategory(String typeId) {
        // A built-in type id is never a custom category, even if it would pass the category name
        // check.
        return byId(typeId).isEmpty() && NpcValidation.isValidModelCategory(typeId);
    }

    public static boolean isStretchable(String typeId) {
        // Returns false for custom categories and unknown ids, not just for built-in types flagged
        // false.
        return byId(typeId).map(NpcModelType::stretchable).orElse(false);
    }

    public static float legPixels(String typeId) {
        // Enderman legs count as 29 pixels; every other type id, built-in or not, uses 12.
        return "enderman".equals(typeId) ? 29.0F : 12.0F;
    }

    // How far, in model pixels, scaled arms reach below the ground line after leg scaling lifts the body.
    public static float armOverhangPixels(String typeId, float maxArmScale, float maxLegScale) {
        // Worked examples: a player with arm scale 3 and leg scale 1 gives 2 + 30 - 0 - 24 = 8.
        // With leg scale 1.5 the lift is 6, giving 2. At arm scale 2 the result would be -2, which
        // clamps to 0.
        boolean enderman = "enderman".equals(typeId);
        float armPivot = enderman ? -12.0F : 2.0F;
        float armDrop = enderman ? 28.0F : 10.0F;
        // A leg scale below 1 makes this negative, which lowers the body and increases the
        // overhang.
        float legLift = (maxLegScale - 1.0F) * legPixels(typeId);
        // For an enderman with arm scale 2 and leg scale 1.5: -12 + 56 - 14.5 - 24 = 5.5.
        return Math.max(0.0F, armPivot + armDrop * maxArmScale - legLift - 24.0F);
    }
}
