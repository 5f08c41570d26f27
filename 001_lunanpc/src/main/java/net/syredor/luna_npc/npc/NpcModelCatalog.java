/*
 * Describes each built-in NPC model category with its accepted model ids and whether it is
 * stretchable. It also decides which gear slots a category renders and computes limb geometry from
 * that category. The query methods all resolve a category through byId, so the order and contents
 * of TYPES drive every answer. Custom categories and model ids that are not built in are checked
 * against the shape patterns in NpcValidation.
 */
package net.syredor.luna_npc.npc;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Built-in NPC model categories and their model ids, plus the gear and limb
 * helpers that depend on the category.
 */
public final class NpcModelCatalog {

    /**
     * The stretchable flag is read only through isStretchable. A stretchable category also renders
     * every gear slot in showsGear, with no MOB_GEAR entry needed.
     */
    public record NpcModelType(String id, List<String> modelIds, boolean stretchable) {}

    /**
     * ARMOR appears in no MOB_GEAR set, so showsGear returns true for it only on stretchable
     * categories.
     */
    public enum GearSlot { HEAD, ARMOR, MAIN_HAND, OFF_HAND }

    /**
     * Keys must match TYPES ids exactly. A non-stretchable category that has no entry here, such
     * as "cow", falls back to an empty set and shows no gear at all.
     */
    private static final Map<String, Set<GearSlot>> MOB_GEAR = Map.of(
        "illager", EnumSet.of(GearSlot.HEAD, GearSlot.MAIN_HAND, GearSlot.OFF_HAND),
            "villager", EnumSet.of(GearSlot.HEAD, GearSlot.MAIN_HAND),
            "vex", EnumSet.of(GearSlot.MAIN_HAND, GearSlot.OFF_HAND),
            "allay", EnumSet.of(GearSlot.MAIN_HAND),
            "witch", EnumSet.of(GearSlot.MAIN_HAND),
            "fox", EnumSet.of(GearSlot.MAIN_HAND)
            );

    /**
     * byId scans this list in order and takes the first match, so category ids must stay distinct.
     * The first five entries are the only stretchable ones.
     */
    public static final List<NpcModelType> TYPES = List.of(
        new NpcModelType("player", List.of(
            "steve", "alex", "ari", "efe", "kai", "makena", "noor",
            "sunny", "zuri", "corbin", "arcade"
        ), true),
        new NpcModelType("zombie", List.of(
            "zombie", "husk", "drowned", "zombie_wushuangcb", "zombie_herobrine"
        ), true),
        new NpcModelType("skeleton", List.of(
            "skeleton", "stray", "wither_skeleton", "bogged", "parched"
        ), true),
        new NpcModelType("enderman", List.of(
            "enderman", "inverted", "newtex", "white", "enderman_moose", "enderman_reforged"
        ), true),
        new NpcModelType("piglin", List.of(
            "piglin", "zombified_piglin", "piglin_brute", "piglin_cuter"
        ), true),

        new NpcModelType("villager", List.of(
            "villager", "wandering_trader", "villager_noseless"
        ), false),
        new NpcModelType("witch", List.of(
            "witch", "dray", "noseless", "witch_moose", "witch_reforged"
        ), false),
        new NpcModelType("illager", List.of(
            "pillager", "vindicator", "evoker", "illusioner",
                "pillager_paraider", "vindicator_paraider", "evoker_paraider",
                "pillager_french", "pillager_realistic"
                ), false),
        new NpcModelType("iron_golem", List.of(
            "iron_golem", "iron_golem_cherry_blossom", "iron_golem_flowerier",
                "iron_golem_stronk", "iron_golem_movie"
                ), false),
        new NpcModelType("snow_golem", List.of(
            "snow_golem"
        ), false),

        /* ── Passive mobs ─────────────────────────────────────────────── */
        new NpcModelType("cow", List.of(
            "cow", "cow_warm", "cow_cold", "mooshroom_red", "mooshroom_brown"
        ), false),
        new NpcModelType("pig", List.of(
            "pig", "pig_warm", "pig_cold",
                "alignment_pigs", "cursed-mobs_cold", "cursed-mobs_warm",
                "mizunos-pig-variants-x-fa", "mizunos-pig-variants-x-fa_cold",
                "mizunos-pig-variants-x-fa_warm", "mizunos-pig-variants", "mizunos-pig-variants_cold",
                "mizunos-pig-variants_warm", "technoblade-pig-crown"
                ), false),
        new NpcModelType("sheep", List.of(
            "sheep",
                "bare-bones-x-fresh-animations", "bta-pack",
                "fantasy-tools", "fresh-animations-_-minecraft-earth",
                "goofymobs", "mineshield-3", "papyrux"
                ), false),
        new NpcModelType("chicken", List.of(
            "chicken", "chicken_warm", "chicken_cold",
                "cursed-mobs", "hermit-chickens", "hermit-chickens_cold", "hermit-chickens_warm",
                "renewed-animals_4", "renewed-animals_cold_2", "renewed-animals_warm_2"
                ), false),
        new NpcModelType("wolf", List.of(
            "wolf", "wolf_ashen", "wolf_black", "wolf_chestnut",
                "wolf_rusty", "wolf_snowy", "wolf_spotted", "wolf_striped", "wolf_woods"
                ), false),
        new NpcModelType("cat", List.of(
            "cat", "cat_black", "cat_red", "cat_siamese",
                "cat_british_shorthair", "cat_calico", "cat_persian", "cat_ragdoll",
                "cat_white", "cat_jellie", "cat_all_black", "ocelot"
                ), false),
        new NpcModelType("fox", List.of(
            "fox", "fox_snow", "fox_sleep", "fox_snow_sleep",
                "all-foxes-need-thigh-highs",
                "bare-bones-x-fresh-animations_3",
                "better-vanilla-animals_3",
                "bta-pack_4",
                "fox-thigh-highs",
                "goofymobs_4",
                "mineshield-3_4",
                "mizunos-fox-variants",
                "mizunos-fox-variants_snow",
                "programmer-art-plus",
                "renewed-animals_5",
                "renewed-animals_snow",
                "robin-hood",
                "smart-foxes",
                "tombino-mobs_2"
                ), false),
        new NpcModelType("rabbit", List.of(
            "rabbit", "rabbit_white", "rabbit_black",
                "rabbit_white_splotched", "rabbit_gold", "rabbit_salt",
                "rabbit_caerbannog", "rabbit_toast"
                ), false),

        new NpcModelType("goat", List.of(
            "goat",
                "bare-bones-x-fresh-animations_2",
                "better-vanilla-animals",
                "bta-pack_2",
                "fantasy-tools_2",
                "goofymobs_2",
                "mineshield-3_2",
                "renewed-animals"
                ), false),
        new NpcModelType("panda", List.of(
            "panda", "panda_brown", "panda_aggressive",
                "panda_lazy", "panda_playful", "panda_weak", "panda_worried"
                ), false),
        new NpcModelType("polar_bear", List.of(
            "polar_bear",
                "better-vanilla-animals_2",
                "bta-pack_3",
                "fantasy-tools_3",
                "goofymobs_3",
                "renewed-animals_2",
                "the-ck-pack",
                "tombino-mobs"
                ), false),
        new NpcModelType("armadillo", List.of(
            "armadillo",
                "mud-and-dirt-armadillos"
                ), false),
        new NpcModelType("axolotl", List.of(
            "axolotl", "axolotl_wild", "axolotl_gold",
                "axolotl_cyan", "axolotl_blue"
                ), false),
        new NpcModelType("frog", List.of(
            "frog", "frog_warm", "frog_cold",
                "renewed-animals_6", "renewed-animals_cold_3", "renewed-animals_warm_3"
                ), false),

        new NpcModelType("allay", List.of(
            "allay", "mizuno", "fae", "golden", "allay_moose"
        ), false),
        new NpcModelType("vex", List.of(
            "vex", "vex_charging", "moose_charging", "vex_moose"
        ), false),
        new NpcModelType("bat", List.of(
            "bat", "barebones"
        ), false),
        new NpcModelType("creeper", List.of(
            "creeper", "moose", "balrog", "creepingly", "creeper_reforged"
        ), false),
        new NpcModelType("spider", List.of(
            "spider", "cave_spider"
        ), false),
        new NpcModelType("slime", List.of(
            "slime", "magma_cube"
        ), false),
        new NpcModelType("blaze", List.of(
            "blaze", "reforged", "refreshed", "blaze_moose"
        ), false),
        new NpcModelType("warden", List.of(
            "warden", "conquest", "caseoh", "warden_moose"
        ), false)
        );

    /**
     * All members are static, so the class is never instantiated.
     */
    private NpcModelCatalog() {}

    /**
     * Runs a linear scan on every call. A null or unknown typeId gives an empty Optional, because
     * equals never matches null.
     */
    public static Optional<NpcModelType> byId(String typeId) {
        return TYPES.stream().filter(type -> type.id().equals(typeId)).findFirst();
    }

    /**
     * A model id is valid when it is a built-in entry of its category, or matches
     * the custom model id pattern; in a custom category only the latter applies.
     */
    public static boolean isValidModel(String typeId, String modelId) {
        // For a built-in category, a model id passes if it appears in the category's own list or
        // if it has the custom id shape.
        Optional<NpcModelType> type = byId(typeId);
        if (type.isPresent()) {
            // For example, ("zombie", "husk") passes through the list, ("zombie", "my_skin.v2")
            // passes through the pattern, and ("zombie", "Husk") fails both because the pattern
            // allows no uppercase letters.
            return type.get().modelIds().contains(modelId)
                    || NpcValidation.isValidCustomModelId(modelId);
        }
        // For a category that is not built in, the category name must itself have a valid shape.
        // That means 3 to 32 characters, starting with a lowercase letter or digit. So ("dragon",
        // "x1") passes, while ("ab", "x1") fails because the category is too short.
        return isCustomCategory(typeId) && NpcValidation.isValidCustomModelId(modelId);
    }

    /**
     * {@code true} for a model category that is not a built-in {@link #TYPES} id
     * but is shaped like a valid model category.
     */
    public static boolean isCustomCategory(String typeId) {
        // Built-in ids such as "cow" or "bat" also match the category shape, so the byId check is
        // what keeps them from being counted as custom.
        return byId(typeId).isEmpty() && NpcValidation.isValidModelCategory(typeId);
    }

    public static boolean isStretchable(String typeId) {
        // Custom and unknown categories default to false, so they show gear only through MOB_GEAR,
        // and they never have an entry there.
        return byId(typeId).map(NpcModelType::stretchable).orElse(false);
    }

    /** Whether a model type shows gear in {@code slot}; stretchable types always do. */
    public static boolean showsGear(String typeId, GearSlot slot) {
        // For example, ("zombie", OFF_HAND) is true because zombie is stretchable, ("villager",
        // OFF_HAND) is false because the villager set lacks that slot, and ("cow", MAIN_HAND) is
        // false through the empty default.
        return isStretchable(typeId) || MOB_GEAR.getOrDefault(typeId, Set.of()).contains(slot);
    }

    /** Length of the model's leg in pixels: 29 for the enderman, 12 for everything else. */
    public static float legPixels(String typeId) {
        // This value also scales legLift in armOverhangPixels, so changing it shifts the arm
        // overhang for the same leg scale.
        return "enderman".equals(typeId) ? 29.0f : 12.0f;
    }

    /**
     * How far, in pixels, the arm reaches below the ground line at the given largest
     * arm and leg scales; zero when it stays above it.
     */
    public static float armOverhangPixels(String typeId, float maxArmScale, float maxLegScale) {
        // The enderman gets its own arm pivot and drop. Every other id uses the default geometry.
        boolean enderman = "enderman".equals(typeId);
        float armPivot = enderman ? -12.0f : 2.0f;
        float armDrop  = enderman ? 28.0f : 10.0f;
        // Legs scaled above 1 raise the body and reduce the overhang, and legs scaled below 1
        // lower it. For a non-enderman with a leg scale of 0.5, legLift is -6.
        float legLift  = (maxLegScale - 1.0f) * legPixels(typeId);
        // Subtracting 24 compares the arm tip to the ground line. For a non-enderman with arm
        // scale 2 and leg scale 0.5, the result is 2 + 20 + 6 - 24 = 4. For an enderman with arm
        // scale 2 and leg scale 2, the result is -12 + 56 - 29 - 24 = -9, which clamps to 0.
        return Math.max(0.0f, armPivot + armDrop * maxArmScale - legLift - 24.0f);
    }
}
