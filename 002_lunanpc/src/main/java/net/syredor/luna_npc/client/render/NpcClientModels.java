/*
 * Maps an NPC model key, a string such as "cow/cow_warm" or "player/alex", to the texture and the
 * entity model used to draw it. Texture lookup tries three sources in turn: a fixed table of
 * vanilla entity textures, skins supplied by NpcCustomSkins, and a per-key cache of textures
 * bundled under the luna_npc namespace that falls back to a caller-supplied identifier. The model
 * table is built separately from a renderer context. Humanoid layers are wrapped in
 * StretchableHumanoidModel, and every other vanilla model is baked into an AdaptedEntityModel that
 * pairs it with a render-state factory, an optional state initializer and an optional animator fed
 * from NpcRenderState. All members are static, and the only mutable shared state is the concurrent
 * texture cache.
 */
package net.syredor.luna_npc.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.ambient.BatModel;
import net.minecraft.client.model.animal.allay.AllayModel;
import net.minecraft.client.model.animal.armadillo.AdultArmadilloModel;
import net.minecraft.client.model.animal.axolotl.AdultAxolotlModel;
import net.minecraft.client.model.animal.chicken.AdultChickenModel;
import net.minecraft.client.model.animal.cow.CowModel;
import net.minecraft.client.model.animal.feline.AdultCatModel;
import net.minecraft.client.model.animal.fox.AdultFoxModel;
import net.minecraft.client.model.animal.frog.FrogModel;
import net.minecraft.client.model.animal.goat.GoatModel;
import net.minecraft.client.model.animal.golem.IronGolemModel;
import net.minecraft.client.model.animal.golem.SnowGolemModel;
import net.minecraft.client.model.animal.panda.PandaModel;
import net.minecraft.client.model.animal.pig.PigModel;
import net.minecraft.client.model.animal.polarbear.PolarBearModel;
import net.minecraft.client.model.animal.rabbit.AdultRabbitModel;
import net.minecraft.client.model.animal.sheep.SheepModel;
import net.minecraft.client.model.animal.wolf.AdultWolfModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.blaze.BlazeModel;
import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.model.monster.slime.MagmaCubeModel;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.model.monster.spider.SpiderModel;
import net.minecraft.client.model.monster.vex.VexModel;
import net.minecraft.client.model.monster.warden.WardenModel;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AllayRenderState;
import net.minecraft.client.renderer.entity.state.ArmadilloRenderState;
import net.minecraft.client.renderer.entity.state.AxolotlRenderState;
import net.minecraft.client.renderer.entity.state.BatRenderState;
import net.minecraft.client.renderer.entity.state.CatRenderState;
import net.minecraft.client.renderer.entity.state.ChickenRenderState;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FoxRenderState;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.client.renderer.entity.state.GoatRenderState;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.PandaRenderState;
import net.minecraft.client.renderer.entity.state.PolarBearRenderState;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;
import net.minecraft.client.renderer.entity.state.SheepRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.entity.state.WardenRenderState;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.illager.AbstractIllager;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class NpcClientModels {
    /**
     * Immutable table of vanilla textures keyed by model key. The variant part of a key does not
     * always match the file path: "cow/cow" resolves to cow/cow_temperate, "polar_bear/polar_bear"
     * to bear/polarbear, "vex/vex" to illager/vex, and player skins go through a wide or slim
     * subfolder. Map.ofEntries rejects duplicate keys, so an entry that repeats a key fails when
     * the class initializes, and its get throws on a null key.
     */
    private static final Map<String, Identifier> TEXTURES = Map.ofEntries(
            Map.entry("player/steve", entityTexture("player/wide/steve")),
            Map.entry("player/alex", entityTexture("player/slim/alex")),
            Map.entry("player/ari", entityTexture("player/slim/ari")),
            Map.entry("player/efe", entityTexture("player/slim/efe")),
            Map.entry("player/kai", entityTexture("player/wide/kai")),
            Map.entry("player/makena", entityTexture("player/slim/makena")),
            Map.entry("player/noor", entityTexture("player/slim/noor")),
            Map.entry("player/sunny", entityTexture("player/wide/sunny")),
            Map.entry("player/zuri", entityTexture("player/wide/zuri")),
            Map.entry("zombie/zombie", entityTexture("zombie/zombie")),
            Map.entry("zombie/husk", entityTexture("zombie/husk")),
            Map.entry("zombie/drowned", entityTexture("zombie/drowned")),
            Map.entry("skeleton/skeleton", entityTexture("skeleton/skeleton")),
            Map.entry("skeleton/stray", entityTexture("skeleton/stray")),
            Map.entry("skeleton/wither_skeleton", entityTexture("skeleton/wither_skeleton")),
            Map.entry("skeleton/bogged", entityTexture("skeleton/bogged")),
            Map.entry("skeleton/parched", entityTexture("skeleton/parched")),
            Map.entry("enderman/enderman", entityTexture("enderman/enderman")),
            Map.entry("piglin/piglin", entityTexture("piglin/piglin")),
            Map.entry("piglin/zombified_piglin", entityTexture("piglin/zombified_piglin")),
            Map.entry("piglin/piglin_brute", entityTexture("piglin/piglin_brute")),
            Map.entry("villager/villager", entityTexture("villager/villager")),
            Map.entry("villager/wandering_trader", entityTexture("wandering_trader/wandering_trader")),
            Map.entry("witch/witch", entityTexture("witch/witch")),
            Map.entry("illager/pillager", entityTexture("illager/pillager")),
            Map.entry("illager/vindicator", entityTexture("illager/vindicator")),
            Map.entry("illager/evoker", entityTexture("illager/evoker")),
            Map.entry("illager/illusioner", entityTexture("illager/illusioner")),
            Map.entry("iron_golem/iron_golem", entityTexture("iron_golem/iron_golem")),
            Map.entry("snow_golem/snow_golem", entityTexture("snow_golem/snow_golem")),
            Map.entry("cow/cow", entityTexture("cow/cow_temperate")),
            Map.entry("cow/cow_warm", entityTexture("cow/cow_warm")),
            Map.entry("cow/cow_cold", entityTexture("cow/cow_cold")),
            Map.entry("cow/mooshroom_red", entityTexture("cow/mooshroom_red")),
            Map.entry("cow/mooshroom_brown", entityTexture("cow/mooshroom_brown")),
            Map.entry("pig/pig", entityTexture("pig/pig_temperate")),
            Map.entry("pig/pig_warm", entityTexture("pig/pig_warm")),
            Map.entry("pig/pig_cold", entityTexture("pig/pig_cold")),
            Map.entry("sheep/sheep", entityTexture("sheep/sheep")),
            Map.entry("chicken/chicken", entityTexture("chicken/chicken_temperate")),
            Map.entry("chicken/chicken_warm", entityTexture("chicken/chicken_warm")),
            Map.entry("chicken/chicken_cold", entityTexture("chicken/chicken_cold")),
            Map.entry("wolf/wolf", entityTexture("wolf/wolf")),
            Map.entry("wolf/wolf_ashen", entityTexture("wolf/wolf_ashen")),
            Map.entry("wolf/wolf_black", entityTexture("wolf/wolf_black")),
            Map.entry("wolf/wolf_chestnut", entityTexture("wolf/wolf_chestnut")),
            Map.entry("wolf/wolf_rusty", entityTexture("wolf/wolf_rusty")),
            Map.entry("wolf/wolf_snowy", entityTexture("wolf/wolf_snowy")),
            Map.entry("wolf/wolf_spotted", entityTexture("wolf/wolf_spotted")),
            Map.entry("wolf/wolf_striped", entityTexture("wolf/wolf_striped")),
            Map.entry("wolf/wolf_woods", entityTexture("wolf/wolf_woods")),
            Map.entry("cat/cat", entityTexture("cat/cat_tabby")),
            Map.entry("cat/cat_black", entityTexture("cat/cat_black")),
            Map.entry("cat/cat_red", entityTexture("cat/cat_red")),
            Map.entry("cat/cat_siamese", entityTexture("cat/cat_siamese")),
            Map.entry("cat/cat_british_shorthair", entityTexture("cat/cat_british_shorthair")),
            Map.entry("cat/cat_calico", entityTexture("cat/cat_calico")),
            Map.entry("cat/cat_persian", entityTexture("cat/cat_persian")),
            Map.entry("cat/cat_ragdoll", entityTexture("cat/cat_ragdoll")),
            Map.entry("cat/cat_white", entityTexture("cat/cat_white")),
            Map.entry("cat/cat_jellie", entityTexture("cat/cat_jellie")),
            Map.entry("cat/cat_all_black", entityTexture("cat/cat_all_black")),
            Map.entry("cat/ocelot", entityTexture("cat/ocelot")),
            Map.entry("fox/fox", entityTexture("fox/fox")),
            Map.entry("fox/fox_snow", entityTexture("fox/fox_snow")),
            Map.entry("fox/fox_sleep", entityTexture("fox/fox_sleep")),
            Map.entry("fox/fox_snow_sleep", entityTexture("fox/fox_snow_sleep")),
            Map.entry("rabbit/rabbit", entityTexture("rabbit/rabbit_brown")),
            Map.entry("rabbit/rabbit_white", entityTexture("rabbit/rabbit_white")),
            Map.entry("rabbit/rabbit_black", entityTexture("rabbit/rabbit_black")),
            Map.entry("rabbit/rabbit_white_splotched", entityTexture("rabbit/rabbit_white_splotched")),
            Map.entry("rabbit/rabbit_gold", entityTexture("rabbit/rabbit_gold")),
            Map.entry("rabbit/rabbit_salt", entityTexture("rabbit/rabbit_salt")),
            Map.entry("rabbit/rabbit_caerbannog", entityTexture("rabbit/rabbit_caerbannog")),
            Map.entry("rabbit/rabbit_toast", entityTexture("rabbit/rabbit_toast")),
            Map.entry("goat/goat", entityTexture("goat/goat")),
            Map.entry("panda/panda", entityTexture("panda/panda")),
            Map.entry("panda/panda_brown", entityTexture("panda/panda_brown")),
            Map.entry("panda/panda_aggressive", entityTexture("panda/panda_aggressive")),
            Map.entry("panda/panda_lazy", entityTexture("panda/panda_lazy")),
            Map.entry("panda/panda_playful", entityTexture("panda/panda_playful")),
            Map.entry("panda/panda_weak", entityTexture("panda/panda_weak")),
            Map.entry("panda/panda_worried", entityTexture("panda/panda_worried")),
            Map.entry("polar_bear/polar_bear", entityTexture("bear/polarbear")),
            Map.entry("armadillo/armadillo", entityTexture("armadillo/armadillo")),
            Map.entry("axolotl/axolotl", entityTexture("axolotl/axolotl_lucy")),
            Map.entry("axolotl/axolotl_wild", entityTexture("axolotl/axolotl_wild")),
            Map.entry("axolotl/axolotl_gold", entityTexture("axolotl/axolotl_gold")),
            Map.entry("axolotl/axolotl_cyan", entityTexture("axolotl/axolotl_cyan")),
            Map.entry("axolotl/axolotl_blue", entityTexture("axolotl/axolotl_blue")),
            Map.entry("frog/frog", entityTexture("frog/frog_temperate")),
            Map.entry("frog/frog_warm", entityTexture("frog/frog_warm")),
            Map.entry("frog/frog_cold", entityTexture("frog/frog_cold")),
            Map.entry("allay/allay", entityTexture("allay/allay")),
            Map.entry("vex/vex", entityTexture("illager/vex")),
            Map.entry("vex/vex_charging", entityTexture("illager/vex_charging")),
            Map.entry("bat/bat", entityTexture("bat/bat")),
            Map.entry("creeper/creeper", entityTexture("creeper/creeper")),
            Map.entry("spider/spider", entityTexture("spider/spider")),
            Map.entry("spider/cave_spider", entityTexture("spider/cave_spider")),
            Map.entry("slime/slime", entityTexture("slime/slime")),
            Map.entry("slime/magma_cube", entityTexture("slime/magmacube")),
            Map.entry("blaze/blaze", entityTexture("blaze/blaze")),
            Map.entry("warden/warden", entityTexture("warden/warden"))
    );
    /**
     * Filled only by the last step of textureFor. It keeps whichever result was computed first for
     * a key, bundled texture or fallback, and nothing in this class clears it. computeIfAbsent on
     * a ConcurrentHashMap runs the resource check at most once per key while the stored value is
     * non-null, even with concurrent callers.
     */
    private static final Map<String, Identifier> CUSTOM_TEXTURES = new ConcurrentHashMap<>();

    private NpcClientModels() {
    }

    /**
     * Resolves a texture for modelKey by trying the vanilla table, then an imported skin, then the
     * bundled resource. fallback is used only when the bundled resource is missing. Because that
     * result is cached, a later call for the same key returns the first fallback given, not the
     * new one. modelKey must not be null, since both maps reject null keys.
     */
    public static Identifier textureFor(final String modelKey, final Identifier fallback) {
        final Identifier known = TEXTURES.get(modelKey);
        if (known != null) {
            return known;
        }
        // Splits at the first slash only: "player/my/skin" gives family "player" and name
        // "my/skin". A slash at index 0, or no slash at all, skips the imported-skin lookup and
        // goes straight to the bundled texture step.
        final int slash = modelKey.indexOf('/');
        if (slash > 0) {
            // Imported skins are queried on every call and never stored in CUSTOM_TEXTURES, so a
            // non-null answer here takes precedence over any result already cached for the same
            // key.
            final Identifier imported = NpcCustomSkins.textureFor(
                    modelKey.substring(0, slash),
                    modelKey.substring(slash + 1)
            );
            // A null result means no imported skin for this family and name, and control falls
            // through to the bundled check.
            if (imported != null) {
                return imported;
            }
        }
        // Use the mod's bundled texture if the resource exists, otherwise the fallback; the result is cached per key
        return CUSTOM_TEXTURES.computeIfAbsent(modelKey, key -> {
            // Example: key "villager/farmer" becomes
            // luna_npc:textures/entity/npc/villager/farmer.png; the key is used as the path
            // exactly as given, slashes included.
            final Identifier id = Identifier.fromNamespaceAndPath("luna_npc", "textures/entity/npc/" + key + ".png");
            // The resource manager is consulted only on the first lookup of a key. If the file
            // shows up afterwards, the fallback cached here stays in place.
            final boolean present = Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
            // If fallback is null, the mapping yields null, ConcurrentHashMap stores nothing, and
            // the check repeats on the next call for that key.
            return present ? id : fallback;
        });
    }

    /**
     * Builds a fresh map from model key to model for one renderer context. Keys are either full
     * keys ("player/alex", "spider/cave_spider") or bare family names ("cow", "zombie") that match
     * the part before the slash in the texture keys. Each call bakes every layer again, so no
     * model instance is shared between two returned maps.
     */
    public static Map<String, EntityModel<NpcRenderState>> buildModels(final EntityRendererProvider.Context context) {
        final Map<String, EntityModel<NpcRenderState>> models = new HashMap<>();
        // The wide and slim player layers are baked once each, and one instance goes under several
        // keys. "player" and the wide skins (steve, kai, sunny, zuri) share one object, and the
        // slim skins (alex, ari, efe, makena, noor) share the other, matching the wide and slim
        // folders used in TEXTURES.
        final StretchableHumanoidModel playerWide = new StretchableHumanoidModel(context.bakeLayer(ModelLayers.PLAYER));
        final StretchableHumanoidModel playerSlim = new StretchableHumanoidModel(context.bakeLayer(ModelLayers.PLAYER_SLIM));
        models.put("player", playerWide);
        models.put("player/steve", playerWide);
        models.put("player/kai", playerWide);
        models.put("player/sunny", playerWide);
        models.put("player/zuri", playerWide);
        models.put("player/alex", playerSlim);
        models.put("player/ari", playerSlim);
        models.put("player/efe", playerSlim);
        models.put("player/makena", playerSlim);
        models.put("player/noor", playerSlim);
        // Only the zombie entry passes the extra true argument to StretchableHumanoidModel. The
        // husk and drowned textures get no separate model key here, only the family key "zombie".
        models.put("zombie", new StretchableHumanoidModel(context.bakeLayer(ModelLayers.ZOMBIE), true));
        models.put("skeleton", new StretchableHumanoidModel(context.bakeLayer(ModelLayers.SKELETON)));
        // Wither skeletons get their own baked layer. Stray, bogged and parched have only the
        // family key "skeleton".
        models.put("skeleton/wither_skeleton", new StretchableHumanoidModel(context.bakeLayer(ModelLayers.WITHER_SKELETON)));
        models.put("enderman", new StretchableHumanoidModel(context.bakeLayer(ModelLayers.ENDERMAN)));
        models.put("piglin", new StretchableHumanoidModel(context.bakeLayer(ModelLayers.PIGLIN)));
        // Shared by all four illager entries: it sets a neutral arm pose and a right main arm on
        // the illager render state.
        final Consumer<IllagerRenderState> illagerInit = state -> {
            state.armPose = AbstractIllager.IllagerArmPose.NEUTRAL;
            state.mainArm = HumanoidArm.RIGHT;
        };

        // The last argument is the state initializer, and null passes none for that model. Each
        // add call bakes its own layer from the context.
        add(models, context, "villager", ModelLayers.VILLAGER, VillagerModel::new, VillagerRenderState::new, null);
        add(models, context, "witch", ModelLayers.WITCH, WitchModel::new, WitchRenderState::new, null);
        add(models, context, "illager/pillager", ModelLayers.PILLAGER, IllagerModel::new, IllagerRenderState::new, illagerInit);
        add(models, context, "illager/vindicator", ModelLayers.VINDICATOR, IllagerModel::new, IllagerRenderState::new, illagerInit);
        add(models, context, "illager/evoker", ModelLayers.EVOKER, IllagerModel::new, IllagerRenderState::new, illagerInit);
        add(models, context, "illager/illusioner", ModelLayers.ILLUSIONER, IllagerModel::new, IllagerRenderState::new, illagerInit);
        // Iron golem is the only entry with an animator. It copies attackTicksRemaining from the
        // NPC state into the golem state, so the golem's attack counter follows the NPC's.
        add(models, context, "iron_golem", ModelLayers.IRON_GOLEM, IronGolemModel::new, IronGolemRenderState::new, null, (npc, golem) -> golem.attackTicksRemaining = npc.attackTicksRemaining);
        // Snow golem, cow, pig, spiders and blaze use the plain LivingEntityRenderState. Their
        // models accept it through the EntityModel<? super S> bound on add's model factory.
        add(models, context, "snow_golem", ModelLayers.SNOW_GOLEM, SnowGolemModel::new, LivingEntityRenderState::new, null);
        add(models, context, "cow", ModelLayers.COW, CowModel::new, LivingEntityRenderState::new, null);
        add(models, context, "pig", ModelLayers.PIG, PigModel::new, LivingEntityRenderState::new, null);
        add(models, context, "sheep", ModelLayers.SHEEP, SheepModel::new, SheepRenderState::new, null);
        // Animals that have adult and baby model classes are registered with the Adult classes
        // only; no baby model is put in the map.
        add(models, context, "chicken", ModelLayers.CHICKEN, AdultChickenModel::new, ChickenRenderState::new, null);
        add(models, context, "wolf", ModelLayers.WOLF, AdultWolfModel::new, WolfRenderState::new, null);
        add(models, context, "cat", ModelLayers.CAT, AdultCatModel::new, CatRenderState::new, null);
        add(models, context, "fox", ModelLayers.FOX, AdultFoxModel::new, FoxRenderState::new, null);
        add(models, context, "rabbit", ModelLayers.RABBIT, AdultRabbitModel::new, RabbitRenderState::new, null);
        add(models, context, "goat", ModelLayers.GOAT, GoatModel::new, GoatRenderState::new, null);
        add(models, context, "panda", ModelLayers.PANDA, PandaModel::new, PandaRenderState::new, null);
        add(models, context, "polar_bear", ModelLayers.POLAR_BEAR, PolarBearModel::new, PolarBearRenderState::new, null);
        add(models, context, "armadillo", ModelLayers.ARMADILLO, AdultArmadilloModel::new, ArmadilloRenderState::new, null);
        add(models, context, "axolotl", ModelLayers.AXOLOTL, AdultAxolotlModel::new, AxolotlRenderState::new, null);
        add(models, context, "frog", ModelLayers.FROG, FrogModel::new, FrogRenderState::new, null);
        add(models, context, "allay", ModelLayers.ALLAY, AllayModel::new, AllayRenderState::new, null);
        add(models, context, "vex", ModelLayers.VEX, VexModel::new, VexRenderState::new, null);
        add(models, context, "bat", ModelLayers.BAT, BatModel::new, BatRenderState::new, null);
        add(models, context, "creeper", ModelLayers.CREEPER, CreeperModel::new, CreeperRenderState::new, null);
        // Spider and cave spider use the same model class with different baked layers, so each
        // needs its own full key. The slime and magma cube entries use different model classes but
        // share SlimeRenderState.
        add(models, context, "spider/spider", ModelLayers.SPIDER, SpiderModel::new, LivingEntityRenderState::new, null);
        add(models, context, "spider/cave_spider", ModelLayers.CAVE_SPIDER, SpiderModel::new, LivingEntityRenderState::new, null);
        add(models, context, "slime/slime", ModelLayers.SLIME, SlimeModel::new, SlimeRenderState::new, null);
        add(models, context, "slime/magma_cube", ModelLayers.MAGMA_CUBE, MagmaCubeModel::new, SlimeRenderState::new, null);
        add(models, context, "blaze", ModelLayers.BLAZE, BlazeModel::new, LivingEntityRenderState::new, null);
        add(models, context, "warden", ModelLayers.WARDEN, WardenModel::new, WardenRenderState::new, null);
        return models;
    }

    /**
     * Overload for models without an animator; it forwards null as the animator and leaves
     * everything else unchanged.
     */
    private static <S extends EntityRenderState> void add(
            final Map<String, EntityModel<NpcRenderState>> models,
            final EntityRendererProvider.Context context,
            final String key,
            final ModelLayerLocation layer,
            final Function<ModelPart, EntityModel<? super S>> modelFactory,
            final Supplier<S> stateFactory,
            final Consumer<S> stateInitializer
    ) {
        add(models, context, key, layer, modelFactory, stateFactory, stateInitializer, null);
    }

    /**
     * Generic over the render-state type S, so the state supplier, initializer and animator all
     * agree on one type while the model may accept any supertype of it. Example: for "sheep", S is
     * SheepRenderState and SheepModel takes it directly; for "cow", S is LivingEntityRenderState
     * and CowModel accepts it through the wildcard bound.
     */
    private static <S extends EntityRenderState> void add(
            final Map<String, EntityModel<NpcRenderState>> models,
            final EntityRendererProvider.Context context,
            final String key,
            final ModelLayerLocation layer,
            final Function<ModelPart, EntityModel<? super S>> modelFactory,
            final Supplier<S> stateFactory,
            final Consumer<S> stateInitializer,
            final BiConsumer<NpcRenderState, S> animator
    ) {
        // bakeLayer runs once per call, so each key gets its own ModelPart tree. A later put with
        // the same key replaces the earlier model.
        models.put(key, new AdaptedEntityModel<>(
                context.bakeLayer(layer),
                modelFactory,
                stateFactory,
                stateInitializer,
                animator
        ));
    }

    /**
     * Builds a texture identifier in the default minecraft namespace; for example, "cow/cow_warm"
     * becomes minecraft:textures/entity/cow/cow_warm.png.
     */
    private static Identifier entityTexture(final String path) {
        return Identifier.withDefaultNamespace("textures/entity/" + path + ".png");
    }
}
