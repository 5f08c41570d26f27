/*
 * Manages the PNG textures for custom-model NPCs, kept under the game directory in
 * LunaNPC/assets/npc_models with one subfolder per category id. scan lists the usable ids by file
 * stem. textureFor reads a file through readValidImage, registers it as a DynamicTexture and
 * caches its identifier with the file's modification time, so an edited file is read again on the
 * next lookup. importFile checks a chosen file, for example a path from openPngFileDialog, and
 * copies it in under a sanitized name. removeSkin deletes the file and releases any cached
 * texture, and all these static methods share the LOADED map.
 */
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
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resolves, validates, stores and imports the PNG texture files for custom-model NPCs. */
public final class NpcCustomSkins {
    private static final Logger LOGGER = LoggerFactory.getLogger("luna_npc");
    /**
     * 5 MiB, or 5,242,880 bytes; larger files are rejected before any decoding.
     */
    private static final long MAX_FILE_BYTES = 5L * 1024 * 1024;
    /**
     * Upper bound per side in pixels; the lower bound of 8 is checked in readValidImage.
     */
    private static final int MAX_TEXTURE_SIZE = 2048;

    /**
     * fileTime is the file's last-modified time in milliseconds when the texture was registered,
     * compared on each lookup to spot edits.
     */
    private record LoadedSkin(Identifier texture, long fileTime) {
    }

    /**
     * Keyed by "typeId/modelId"; an entry is replaced when the file time changes and dropped by
     * removeSkin.
     */
    private static final Map<String, LoadedSkin> LOADED = new HashMap<>();

    private NpcCustomSkins() {
    }

    /** The user-facing skin root: {@code <gameDir>/LunaNPC/assets/npc_models/}. */
    public static Path root() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("LunaNPC").resolve("assets").resolve("npc_models");
    }

    /** Creates an (empty) subfolder for every model category. */
    public static void createFolders() {
        // A failure is logged per category and the loop goes on, so one bad folder does not stop
        // the rest.
        for (NpcModelCatalog.NpcModelType type : NpcModelCatalog.TYPES) {
            try {
                Files.createDirectories(root().resolve(type.id()));
            } catch (IOException exception) {
                LOGGER.warn("Could not create custom skin folder for {}", type.id(), exception);
            }
        }
    }

    /** The valid custom-skin ids found for a category, sorted. */
    public static List<String> scan(String typeId) {
        Path folder = root().resolve(typeId);
        // A missing folder yields an immutable empty list.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // Only the name is checked here, not the image. The suffix match is case-sensitive, so
            // "Knight.PNG" is skipped, while "knight.png" gives the id "knight".
            files.filter(file -> file.getFileName().toString().endsWith(".png"))
                    .map(file -> stem(file.getFileName().toString()))
                    .filter(NpcValidation::isValidCustomModelId)
                    .sorted()
                    .forEach(ids::add);
        } catch (IOException exception) {
            // When Files.list fails, nothing was added and the empty list is returned.
            LOGGER.warn("Could not scan custom skin folder for {}", typeId, exception);
        }
        return ids;
    }

    /** The texture for a custom skin, or null when the file is missing/invalid. */
    public static Identifier textureFor(String typeId, String modelId) {
        Path file = root().resolve(typeId).resolve(modelId + ".png");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String key = typeId + "/" + modelId;
        long fileTime;
        try {
            // The modification time acts as the cache version.
            fileTime = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException exception) {
            return null;
        }
        LoadedSkin loaded = LOADED.get(key);
        // A hit needs an exact time match: if the cache holds 1000 and the file now reads 2000,
        // the image is read again and registered anew.
        if (loaded != null && loaded.fileTime() == fileTime) {
            return loaded.texture();
        }
        // An oversized, undecodable or wrongly sized image gives null and leaves any older cache
        // entry as it was.
        NativeImage image = readValidImage(file);
        if (image == null) {
            return null;
        }
        // The same identifier "luna_npc:npc_models/<type>/<model>" is used on every reload of a
        // given skin.
        Identifier textureId = Identifier.fromNamespaceAndPath("luna_npc", "npc_models/" + key);
        Minecraft.getInstance().getTextureManager()
                .register(textureId, new DynamicTexture(textureId::toString, image));
        LOADED.put(key, new LoadedSkin(textureId, fileTime));
        return textureId;
    }

    /** Imports a PNG file into the skin folder; returns the stored model id, or empty. */
    public static Optional<String> importFile(String typeId, Path source) {
        // Example: "My Knight.png" gives the stem "My Knight", which sanitizes to "my_knight".
        String id = sanitize(stem(source.getFileName().toString()));
        if (!NpcValidation.isValidCustomModelId(id)) {
            return Optional.empty();
        }
        NativeImage image = readValidImage(source);
        if (image == null) {
            return Optional.empty();
        }
        // Only needed for validation; the file itself is copied.
        image.close();
        try {
            Path target = root().resolve(typeId).resolve(id + ".png");
            Files.createDirectories(target.getParent());
            // Replaces a skin with the same id. Its new modification time makes textureFor reload
            // it on the next call.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return Optional.of(id);
        } catch (IOException exception) {
            LOGGER.warn("Could not import custom skin {}", source, exception);
            return Optional.empty();
        }
    }

    /**
     * Checks only that the file exists, not that it would pass readValidImage.
     */
    public static boolean isImportedSkin(String typeId, String modelId) {
        return Files.isRegularFile(root().resolve(typeId).resolve(modelId + ".png"));
    }

    public static void removeSkin(String typeId, String modelId) {
        try {
            // A missing file is not an error. If deletion throws, the catch skips the cache
            // removal below.
            Files.deleteIfExists(root().resolve(typeId).resolve(modelId + ".png"));
            LoadedSkin removed = LOADED.remove(typeId + "/" + modelId);
            if (removed != null) {
                // After release, textureFor returns null because the file is gone.
                Minecraft.getInstance().getTextureManager().release(removed.texture());
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not remove imported skin {}/{}", typeId, modelId, exception);
        }
    }

    /** Opens the native file picker; returns the chosen path or null when cancelled. */
    public static String openPngFileDialog() {
        // The filter string lives on the LWJGL stack and is valid only until this block ends,
        // which covers the blocking dialog call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.png"));
            // flip sets the limit to 1, so the dialog gets exactly one filter pattern.
            filters.flip();
            return TinyFileDialogs.tinyfd_openFileDialog(
                    "Import NPC Texture", "", filters, "PNG texture (*.png)", false);
        }
    }

    private static NativeImage readValidImage(Path file) {
        try {
            // The size is checked first, so large files are never read into memory.
            if (Files.size(file) > MAX_FILE_BYTES) {
                return null;
            }
            try (InputStream stream = Files.newInputStream(file)) {
                NativeImage image = NativeImage.read(stream);
                // Example: 64x64 passes, while 4x4 and 4096x2048 fail. A rejected image is closed
                // to free its native memory.
                if (image.getWidth() < 8 || image.getHeight() < 8
                        || image.getWidth() > MAX_TEXTURE_SIZE || image.getHeight() > MAX_TEXTURE_SIZE) {
                    image.close();
                    return null;
                }
                // The caller now owns the image and must close it or hand it on.
                return image;
            }
        } catch (IOException exception) {
            // Read and decode failures both end here, without being logged.
            return null;
        }
    }

    private static String stem(String fileName) {
        // Only the last dot counts: "a.b.png" gives "a.b", and a name without a dot is kept whole.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    private static String sanitize(String stem) {
        // The name is lowercased with the root locale, then each character outside a-z, 0-9, '_',
        // '.' and '-' becomes '_', and the result is cut to 64 characters.
        String cleaned = stem.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.\\-]", "_");
        return cleaned.length() > 64 ? cleaned.substring(0, 64) : cleaned;
    }
}
