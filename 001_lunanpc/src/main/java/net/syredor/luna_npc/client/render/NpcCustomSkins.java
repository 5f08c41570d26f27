package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.client.util.NativeFileDialog;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imported skin textures. PNG files in {@code LunaNPC/assets/npc_models/<type>/} under the game
 * directory are offered as selectable model ids, and their textures are registered with the
 * client {@code TextureManager}.
 */
public final class NpcCustomSkins {

    private static final Logger LOGGER = LoggerFactory.getLogger("luna_npc");
    /**
     * Files larger than 5 MiB (5,242,880 bytes) are rejected before any decoding is attempted.
     */
    private static final long MAX_FILE_BYTES = 5L * 1024 * 1024;
    /**
     * Upper bound per side in pixels; readValidImage also requires at least 8 on each side.
     */
    private static final int MAX_TEXTURE_SIZE = 2048;

    /**
     * The file's modification time in milliseconds when the texture was registered; any other time
     * on disk triggers a re-read.
     */
    private record LoadedSkin(Identifier texture, long fileTime) {}

    /**
     * Keyed by "<type>/<model>". Entries are replaced on reload and dropped only by removeSkin.
     */
    private static final Map<String, LoadedSkin> LOADED = new HashMap<>();

    private NpcCustomSkins() {}

    /** Root of imported skins, {@code LunaNPC/assets/npc_models} in the game directory. */
    public static Path root() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("LunaNPC").resolve("assets").resolve("npc_models");
    }

    /** Creates one folder per model type. */
    public static void createFolders() {
        for (NpcModelCatalog.NpcModelType type : NpcModelCatalog.TYPES) {
            // Each type has its own try block, so one failed folder does not stop the others from
            // being created.
            try {
                Files.createDirectories(root().resolve(type.id()));
            } catch (IOException exception) {
                LOGGER.warn("Could not create custom skin folder for {}", type.id(), exception);
            }
        }
    }

    /** The imported model ids in one type's folder, in a stable order. */
    public static List<String> scan(String typeId) {
        Path folder = root().resolve(typeId);
        // A missing folder yields an empty list rather than an error.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // The suffix match is case-sensitive, so "SKIN.PNG" is not listed. Natural String
            // order keeps the list stable between scans.
            files
                    .filter(file -> file.getFileName().toString().endsWith(".png"))
                    .map(file -> stem(file.getFileName().toString()))
                    .filter(NpcValidation::isValidCustomModelId)
                    .sorted()
                    .forEach(ids::add);
        } catch (IOException exception) {
            // Files.list fails before any id is added, so the result is empty here.
            LOGGER.warn("Could not scan custom skin folder for {}", typeId, exception);
        }
        return ids;
    }

    /**
     * The texture id for an imported skin, registering it on first use. Re-reads when the file
     * changes on disk; {@code null} if missing, oversized, or invalid.
     */
    public static Identifier textureFor(String typeId, String modelId) {
        Path file = root().resolve(typeId).resolve(modelId + ".png");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The same key names both the cache entry and the texture path.
        String key = typeId + "/" + modelId;
        long fileTime;
        try {
            fileTime = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException exception) {
            return null;
        }
        LoadedSkin loaded = LOADED.get(key);
        // Only a changed timestamp causes a reload; an unchanged file is never read again.
        if (loaded != null && loaded.fileTime() == fileTime) {
            return loaded.texture();
        }
        NativeImage image = readValidImage(file);
        if (image == null) {
            return null;
        }
        // For example, type "villager" and model "bob" give luna_npc:npc_models/villager/bob. A
        // reload registers under the same id again.
        Identifier textureId =
                Identifier.fromNamespaceAndPath("luna_npc", "npc_models/" + key);
        // The image is handed to the DynamicTexture and is not closed here.
        Minecraft.getInstance().getTextureManager()
                .register(textureId, new DynamicTexture(textureId::toString, image));
        LOADED.put(key, new LoadedSkin(textureId, fileTime));
        return textureId;
    }

    /**
     * Copies a PNG into the type's folder under its sanitized name. Returns the resulting model
     * id, or empty if the file isn't a usable PNG.
     */
    public static Optional<String> importFile(String typeId, Path source) {
        // For example, "My Skin.PNG" becomes stem "My Skin" and id "my_skin". The target is always
        // written with a lowercase ".png".
        String id = sanitize(stem(source.getFileName().toString()));
        // The source's extension is not checked; it only has to decode within the size limits.
        NativeImage image = NpcValidation.isValidCustomModelId(id) ? readValidImage(source) : null;
        if (image == null) {
            return Optional.empty();
        }
        image.close();
        try {
            Path target = root().resolve(typeId).resolve(id + ".png");
            Files.createDirectories(target.getParent());
            // An existing skin with the same sanitized id is overwritten. Its new modification
            // time makes textureFor reload it.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return Optional.of(id);
        } catch (IOException exception) {
            LOGGER.warn("Could not import custom skin {}", source, exception);
            return Optional.empty();
        }
    }

    /** Whether an id is an imported skin rather than a built-in player model. */
    public static boolean isImportedSkin(String typeId, String modelId) {
        // Only checks that the file exists; it does not decode it.
        return Files.isRegularFile(root().resolve(typeId).resolve(modelId + ".png"));
    }

    /** Deletes an imported skin file and drops it from the cache. */
    public static void removeSkin(String typeId, String modelId) {
        try {
            // A file that is already gone is not an error. The cache entry is dropped only when
            // the delete does not throw.
            Files.deleteIfExists(root().resolve(typeId).resolve(modelId + ".png"));
            LoadedSkin removed = LOADED.remove(typeId + "/" + modelId);
            if (removed != null) {
                Minecraft.getInstance().getTextureManager().release(removed.texture());
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not remove imported skin {}/{}", typeId, modelId, exception);
        }
    }

    /** Opens a native PNG file picker. */
    public static CompletableFuture<String> openPngFileDialog() {
        return NativeFileDialog.open("Import NPC Texture", "PNG texture (*.png)", "png");
    }

    private static NativeImage readValidImage(Path file) {
        try {
            // Checking the size first avoids decoding oversized files.
            if (Files.size(file) > MAX_FILE_BYTES) {
                return null;
            }
            try (InputStream stream = Files.newInputStream(file)) {
                NativeImage image = NativeImage.read(stream);
                // Both sides must lie within 8..2048 inclusive.
                if (image.getWidth() < 8 || image.getHeight() < 8
                        || image.getWidth() > MAX_TEXTURE_SIZE
                        || image.getHeight() > MAX_TEXTURE_SIZE) {
                    // Rejected images are closed here because the caller never receives them.
                    image.close();
                    return null;
                }
                return image;
            }
        } catch (IOException exception) {
            // Any read or decode failure is reported as null.
            return null;
        }
    }

    private static String stem(String fileName) {
        // The last dot is used, so "a.b.png" gives "a.b". A name with no dot is returned whole.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** Lowercases and replaces anything outside {@code [a-z0-9_.-]}; clamps to 64 chars. */
    private static String sanitize(String stem) {
        // Locale.ROOT keeps lowercasing independent of the user's locale. For example, "Cool
        // Skin!" becomes "cool_skin_".
        String cleaned = stem.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.\\-]", "_");
        if (cleaned.length() > 64) {
            cleaned = cleaned.substring(0, 64);
        }
        return cleaned;
    }
}
