/*
 * Manages per-category model folders under the game directory: it lists categories and texture
 * variants, reads metadata, and loads a model, where a bbmodel wins over a geo file and only a geo
 * gets the separate animation file merged in. Imports run a fixed sequence of checks; each failure
 * appends a translation key to the caller's StringBuilder and stops the import. Variant textures
 * are registered once per "category/variant" key in the static TEXTURES map and reused until the
 * PNG's modification time changes. The removal methods drop their keys from that map.
 */
package net.syredor.luna_npc.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.client.render.model.CustomModel;
import net.syredor.luna_npc.client.render.model.CustomModelBaker;
import net.syredor.luna_npc.client.render.model.CustomModelParsers;
import net.syredor.luna_npc.client.util.NativeFileDialog;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-disk custom-model library.
 *
 * <p>Layout under {@code <game>/LunaNPC/custom_models/<category>/}:
 * {@code geometry.geo.json} or {@code model.bbmodel} (the bbmodel is preferred),
 * optional {@code animations.animation.json}, {@code <variant>.png}
 * textures, and a {@code category.json} metadata file. One category holds
 * one model and any number of texture variants.
 *
 * <p>Imports are checked against size, texture dimension, bone and cube limits.
 */
public final class CustomModelStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("luna_npc");

    /**
     * Import limits: model files up to 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes), texture files up
     * to 5 MiB, texture sides from 8 to 2048 pixels, and at most 512 bones and 4096 cubes counted
     * over the whole bone tree.
     */
    private static final long MAX_MODEL_BYTES = 8L * 1024 * 1024;
    private static final long MAX_TEXTURE_BYTES = 5L * 1024 * 1024;
    private static final int MAX_TEXTURE_SIZE = 2048;
    private static final int MAX_BONES = 512;
    private static final int MAX_CUBES = 4096;

    /**
     * Fixed names inside a category folder; imported geometry is copied under one of the first two
     * names whatever the source file was called.
     */
    private static final String GEO_FILE = "geometry.geo.json";
    private static final String BBMODEL_FILE = "model.bbmodel";
    private static final String ANIM_FILE = "animations.animation.json";
    private static final String META_FILE = "category.json";

    /** Category metadata; {@code display_name}, {@code width}, {@code height}, {@code eye_height}. */
    public record CategoryMeta(String category, String displayName,
                               float width, float height, float eyeHeight) {}

    /**
     * fileTime is the PNG's modification time in milliseconds when it was registered; a different
     * time on the next lookup triggers a reload.
     */
    private record LoadedTexture(Identifier texture, long fileTime) {}

    /**
     * Keyed by "category/variant", e.g. "knight/red"; read and written by textureFor and the
     * removal methods.
     */
    private static final Map<String, LoadedTexture> TEXTURES = new HashMap<>();

    private CustomModelStore() {}

    public static Path root() {
        return FabricLoader.getInstance().getGameDir().resolve("LunaNPC")
                .resolve("custom_models");
    }

    /**
     * No checking happens here; within this file only importModel validates the category name
     * before it is turned into a path.
     */
    private static Path categoryDir(String category) {
        return root().resolve(category);
    }

    public static List<String> listCategories() {
        Path root = root();
        if (!Files.isDirectory(root)) return List.of();
        List<String> categories = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(root)) {
            // A folder counts as a category only when it holds one of the two geometry files and
            // its name passes isValidModelCategory; names are sorted in natural String order.
            dirs.filter(Files::isDirectory)
                    .filter(dir -> Files.isRegularFile(dir.resolve(GEO_FILE))
                            || Files.isRegularFile(dir.resolve(BBMODEL_FILE)))
                    .map(dir -> dir.getFileName().toString())
                    .filter(NpcValidation::isValidModelCategory)
                    .sorted()
                    .forEach(categories::add);
        } catch (IOException exception) {
            // An error opening the root folder returns the still-empty list.
            LOGGER.warn("Could not list custom model categories", exception);
        }
        return categories;
    }

    /** Variant (texture) names for a category, alphabetically. */
    public static List<String> variantsOf(String category) {
        Path dir = categoryDir(category);
        if (!Files.isDirectory(dir)) return List.of();
        List<String> variants = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Each .png whose stem passes isValidCustomModelId is a variant, e.g. "red.png" gives
            // "red"; the ".png" match is case-sensitive, so "red.PNG" is not listed.
            files.filter(file -> file.getFileName().toString().endsWith(".png"))
                    .map(file -> stem(file.getFileName().toString()))
                    .filter(NpcValidation::isValidCustomModelId)
                    .sorted()
                    .forEach(variants::add);
        } catch (IOException exception) {
            LOGGER.warn("Could not list variants for {}", category, exception);
        }
        return variants;
    }

    public static Optional<CategoryMeta> meta(String category) {
        Path file = categoryDir(category).resolve(META_FILE);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            // Missing keys fall back: the display name to the category id and the three sizes to
            // 0, e.g. {"width":0.8} gives width 0.8, height 0 and eye height 0.
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return Optional.of(new CategoryMeta(category,
                    json.has("display_name") ? json.get("display_name").getAsString() : category,
                    json.has("width") ? json.get("width").getAsFloat() : 0f,
                    json.has("height") ? json.get("height").getAsFloat() : 0f,
                    json.has("eye_height") ? json.get("eye_height").getAsFloat() : 0f));
        } catch (RuntimeException | IOException exception) {
            // RuntimeException covers malformed JSON and values of the wrong type, so a bad file
            // gives the same empty result as a missing one.
            LOGGER.warn("Could not read category meta for {}", category, exception);
            return Optional.empty();
        }
    }

    /** Display name or the id when no metadata exists. */
    public static String displayName(String category) {
        return meta(category).map(CategoryMeta::displayName).orElse(category);
    }

    /**
     * Loads the category's model, merging the separate animation file into
     * Bedrock geos. Null when unloadable.
     */
    public static CustomModel loadModel(String category) {
        Path dir = categoryDir(category);
        try {
            // This branch returns at once, so the separate animation file is never merged into a
            // bbmodel.
            if (Files.isRegularFile(dir.resolve(BBMODEL_FILE))) {
                JsonObject json = JsonParser.parseString(
                        Files.readString(dir.resolve(BBMODEL_FILE))).getAsJsonObject();
                return CustomModelParsers.parseBbmodel(json);
            }
            if (!Files.isRegularFile(dir.resolve(GEO_FILE))) return null;
            JsonObject geo = JsonParser.parseString(
                    Files.readString(dir.resolve(GEO_FILE))).getAsJsonObject();
            CustomModel model = CustomModelParsers.parseGeo(geo);
            if (Files.isRegularFile(dir.resolve(ANIM_FILE))) {
                JsonObject animJson = JsonParser.parseString(
                        Files.readString(dir.resolve(ANIM_FILE))).getAsJsonObject();
                // The record is rebuilt with the parsed animations replacing the geo's own,
                // keeping texture size, bones and embedded texture.
                model = new CustomModel(model.textureWidth(), model.textureHeight(), model.roots(),
                        CustomModelParsers.parseGeoAnimations(animJson),
                        model.embeddedTexturePng());
            }
            return model;
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not load custom model {}", category, exception);
            // Any read, parse or type failure gives null, which CustomModelCache passes on as a
            // model that can't be loaded.
            return null;
        }
    }

    /** Modification time of the model file, for cache invalidation. */
    public static long geometryFileTime(String category) {
        Path dir = categoryDir(category);
        // Picks the same file loadModel reads, so the time matches what was parsed; 0 means
        // neither file exists or its time couldn't be read.
        Path geo = Files.isRegularFile(dir.resolve(BBMODEL_FILE))
                ? dir.resolve(BBMODEL_FILE) : dir.resolve(GEO_FILE);
        try {
            return Files.isRegularFile(geo) ? Files.getLastModifiedTime(geo).toMillis() : 0L;
        } catch (IOException exception) {
            return 0L;
        }
    }

    /**
     * On failure returns empty and appends exactly one translation key to failureKey, which the
     * caller reads afterwards; the folder is created only after the name, model and texture checks
     * all pass.
     */
    public static Optional<CategoryMeta> importModel(Path geometrySource, Path textureSource,
                                                     String category, String displayName,
                                                     StringBuilder failureKey) {
        if (!NpcValidation.isValidModelCategory(category)) {
            failureKey.append("gui.luna_npc.model_picker.bad_category");
            return Optional.empty();
        }
        // A new category may reuse neither an existing category folder nor an id that
        // NpcModelCatalog already knows.
        if (listCategories().contains(category) || NpcModelCatalog.byId(category).isPresent()) {
            failureKey.append("gui.luna_npc.model_picker.category_exists");
            return Optional.empty();
        }
        // The folders are listed again here; the cap of 64 counts only folders that listCategories
        // accepts, so empty or invalidly named folders don't count.
        if (listCategories().size() >= 64) {
            failureKey.append("gui.luna_npc.model_picker.too_many_categories");
            return Optional.empty();
        }

        CustomModel model = readModelFile(geometrySource, failureKey);
        if (model == null) return Optional.empty();

        // The texture becomes the first variant: the chosen file when one is
        // given, otherwise the model's embedded texture.
        byte[] textureBytes = textureBytes(textureSource, model, failureKey);
        if (textureBytes == null) return Optional.empty();

        // The array is read as width, height and eye height, the same order writeMeta stores and
        // CategoryMeta returns.
        float[] box = CustomModelBaker.measure(model);
        // The variant name comes from the texture file, e.g. "My Skin.PNG" gives stem "My Skin"
        // and then "my_skin"; an embedded texture is saved as "default".
        String variant = textureSource != null
                ? sanitize(stem(textureSource.getFileName().toString())) : "default";
        try {
            Path dir = categoryDir(category);
            Files.createDirectories(dir);
            String name = geometrySource.getFileName().toString().toLowerCase(Locale.ROOT);
            // The destination is picked by the same case-insensitive extension test readModelFile
            // used to choose its parser.
            Files.copy(geometrySource, dir.resolve(
                            name.endsWith(".bbmodel") ? BBMODEL_FILE : GEO_FILE),
                    StandardCopyOption.REPLACE_EXISTING);
            // Writes the bytes already read and validated, so the stored texture is exactly the
            // one that passed the checks.
            Files.write(dir.resolve(variant + ".png"), textureBytes);
            // Stores the measured box so later meta() calls return the same values as the record
            // returned here.
            writeMeta(dir, displayName, box);
            return Optional.of(new CategoryMeta(category, displayName,
                    box[0], box[1], box[2]));
        } catch (IOException exception) {
            LOGGER.warn("Could not import custom model {}", category, exception);
            failureKey.append("gui.luna_npc.model_picker.import_failed");
            return Optional.empty();
        }
    }

    /** Adds or replaces a texture variant; returns the variant name. */
    public static Optional<String> importVariant(String category, Path textureSource) {
        // Uses the same naming rule as importModel, and an existing variant with that name is
        // replaced; the category folder must already exist, or the copy fails and empty is
        // returned.
        String variant = sanitize(stem(textureSource.getFileName().toString()));
        if (!NpcValidation.isValidCustomModelId(variant) || !isValidImage(textureSource)) {
            return Optional.empty();
        }
        try {
            Files.copy(textureSource, categoryDir(category).resolve(variant + ".png"),
                    StandardCopyOption.REPLACE_EXISTING);
            return Optional.of(variant);
        } catch (IOException exception) {
            LOGGER.warn("Could not import variant into {}", category, exception);
            return Optional.empty();
        }
    }

    /** Adds or replaces the category's Bedrock animation file. */
    public static boolean importAnimations(String category, Path animationSource) {
        try {
            JsonObject json = JsonParser.parseString(
                    Files.readString(animationSource)).getAsJsonObject();
            // Accepts only a JSON object with a top-level "animations" key; the file is then
            // copied as-is rather than re-serialized, and loadModel merges it only for geo
            // categories.
            if (!json.has("animations")) return false;
            Files.copy(animationSource, categoryDir(category).resolve(ANIM_FILE),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not import animations into {}", category, exception);
            return false;
        }
    }

    /** Dynamic texture for a variant, or null when missing/invalid. */
    public static Identifier textureFor(String category, String variant) {
        Path file = categoryDir(category).resolve(variant + ".png");
        if (!Files.isRegularFile(file)) return null;
        String key = category + "/" + variant;
        long fileTime;
        try {
            fileTime = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException exception) {
            return null;
        }
        LoadedTexture loaded = TEXTURES.get(key);
        // A hit needs the same key and modification time; saving the PNG again changes the time
        // and forces a fresh read and registration.
        if (loaded != null && loaded.fileTime() == fileTime) return loaded.texture();

        NativeImage image = readValidImage(file);
        if (image == null) return null;
        // The id depends only on category and variant, so a reload registers again under the same
        // id.
        Identifier textureId = Identifier.fromNamespaceAndPath(
                "luna_npc", "custom_models/" + key);
        // The image is handed to the DynamicTexture here rather than closed.
        Minecraft.getInstance().getTextureManager().register(textureId,
                new DynamicTexture(textureId::toString, image));
        TEXTURES.put(key, new LoadedTexture(textureId, fileTime));
        return textureId;
    }

    public static void removeVariant(String category, String variant) {
        Path dir = categoryDir(category);
        try {
            Files.deleteIfExists(dir.resolve(variant + ".png"));
            TEXTURES.remove(category + "/" + variant);
            // Deleting the last PNG also deletes the whole folder, geometry and metadata included.
            if (variantsOf(category).isEmpty()) {
                removeCategory(category);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not remove variant {}/{}", category, variant, exception);
        }
    }

    public static void removeCategory(String category) {
        Path dir = categoryDir(category);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each path after everything below it, so files go before the
            // folders holding them; a single failed deletion is skipped and the rest continue.
            files.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException exception) {
            LOGGER.warn("Could not remove category {}", category, exception);
        }
        // The trailing slash keeps the match to this category, e.g. removing "knight" drops
        // "knight/red" but not "knight2/red".
        TEXTURES.keySet().removeIf(key -> key.startsWith(category + "/"));
    }

    /** True when the file is a bbmodel with its texture embedded as a data URI. */
    public static boolean hasEmbeddedTexture(Path source) {
        try {
            if (!source.getFileName().toString().toLowerCase(Locale.ROOT)
                    .endsWith(".bbmodel")) return false;
            JsonObject json = JsonParser.parseString(Files.readString(source)).getAsJsonObject();
            // Only the first texture entry is looked at, and only for a "data:" prefix; the data
            // itself is not decoded or checked here.
            if (!json.has("textures") || json.getAsJsonArray("textures").isEmpty()) return false;
            JsonObject texture = json.getAsJsonArray("textures").get(0).getAsJsonObject();
            return texture.has("source")
                    && texture.get("source").getAsString().startsWith("data:");
        } catch (RuntimeException | IOException exception) {
            return false;
        }
    }

    /** Opens a native model file picker; the future completes with the chosen path, or null. */
    public static CompletableFuture<String> openGeometryFileDialog() {
        // SDL's patterns are extensions without the dot, so "json" also takes *.geo.json.
        return NativeFileDialog.open("Import Model (Bedrock .geo.json or .bbmodel)",
                "Model (*.geo.json, *.bbmodel)", "json;bbmodel");
    }

    // --- Internals ------------------------------------------------------------

    private static CustomModel readModelFile(Path source, StringBuilder failureKey) {
        try {
            // Size is checked before reading, so an oversized file is never read into a string.
            if (Files.size(source) > MAX_MODEL_BYTES) {
                failureKey.append("gui.luna_npc.model_picker.model_too_big");
                return null;
            }
            JsonObject json = JsonParser.parseString(Files.readString(source)).getAsJsonObject();
            CustomModel model;
            // The extension test ignores case; any other file is treated as a Bedrock geo and must
            // also pass the format-version check.
            if (source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
                model = CustomModelParsers.parseBbmodel(json);
            } else {
                if (CustomModelParsers.rejectedFormatVersion(json)) {
                    failureKey.append("gui.luna_npc.model_picker.old_format");
                    return null;
                }
                model = CustomModelParsers.parseGeo(json);
            }
            // An empty bone list is rejected along with models over the limits; counts include
            // every nested bone, e.g. two roots with one child each count as 4 bones.
            if (model.roots().isEmpty()
                    || countBones(model) > MAX_BONES || countCubes(model) > MAX_CUBES) {
                failureKey.append("gui.luna_npc.model_picker.model_invalid");
                return null;
            }
            return model;
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not parse model file {}", source, exception);
            failureKey.append("gui.luna_npc.model_picker.model_invalid");
            return null;
        }
    }

    private static byte[] textureBytes(Path textureSource, CustomModel model,
                                       StringBuilder failureKey) {
        // A given texture file must pass readValidImage's size and dimension checks; without one,
        // the model's embedded bytes are returned as they are, and a null result always comes with
        // a key appended.
        if (textureSource != null) {
            if (!isValidImage(textureSource)) {
                failureKey.append("gui.luna_npc.model_picker.bad_texture");
                return null;
            }
            try {
                return Files.readAllBytes(textureSource);
            } catch (IOException exception) {
                failureKey.append("gui.luna_npc.model_picker.bad_texture");
                return null;
            }
        }
        if (model.embeddedTexturePng() != null) {
            return model.embeddedTexturePng();
        }
        failureKey.append("gui.luna_npc.model_picker.needs_texture");
        return null;
    }

    private static void writeMeta(Path dir, String displayName, float[] box) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("display_name", displayName);
        json.addProperty("width", box[0]);
        json.addProperty("height", box[1]);
        json.addProperty("eye_height", box[2]);
        Files.writeString(dir.resolve(META_FILE), json.toString());
    }

    private static int countBones(CustomModel model) {
        return model.roots().stream().mapToInt(CustomModelStore::countBones).sum();
    }

    private static int countBones(CustomModel.Bone bone) {
        // Counts the bone itself plus all descendants, e.g. a bone with two leaf children gives 3.
        return 1 + bone.children().stream().mapToInt(CustomModelStore::countBones).sum();
    }

    private static int countCubes(CustomModel model) {
        return model.roots().stream().mapToInt(CustomModelStore::countCubes).sum();
    }

    private static int countCubes(CustomModel.Bone bone) {
        return bone.cubes().size()
                + bone.children().stream().mapToInt(CustomModelStore::countCubes).sum();
    }

    /**
     * Returns an open image that the caller must close or hand on; rejected images are closed
     * here. Sides of 8 to 2048 pixels pass, e.g. 64x32 passes while 4x4 and 4096x4096 fail.
     */
    private static NativeImage readValidImage(Path file) {
        try {
            if (Files.size(file) > MAX_TEXTURE_BYTES) return null;
            try (InputStream stream = Files.newInputStream(file)) {
                NativeImage image = NativeImage.read(stream);
                if (image.getWidth() < 8 || image.getHeight() < 8
                        || image.getWidth() > MAX_TEXTURE_SIZE || image.getHeight() > MAX_TEXTURE_SIZE) {
                    image.close();
                    return null;
                }
                return image;
            }
        } catch (IOException exception) {
            // Read failures give null, the same as a rejected size.
            return null;
        }
    }

    private static boolean isValidImage(Path file) {
        NativeImage image = readValidImage(file);
        if (image == null) return false;
        image.close();
        return true;
    }

    /**
     * ".geo.json" is stripped as one unit, so "knight.geo.json" gives "knight", not "knight.geo";
     * otherwise only the last extension goes ("a.b.png" gives "a.b"), and a name without a dot
     * stays unchanged.
     */
    private static String stem(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".geo.json")) return fileName.substring(0, fileName.length() - ".geo.json".length());
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    private static String sanitize(String stem) {
        // Lowercases, replaces each character outside a-z, 0-9, underscore, dot and hyphen with an
        // underscore, and caps the result at 64 characters; a file named ".png" has an empty stem
        // and becomes "default".
        String cleaned = stem.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.\\-]", "_");
        if (cleaned.isEmpty()) return "default";
        return cleaned.length() > 64 ? cleaned.substring(0, 64) : cleaned;
    }
}
