/*
 * Decodes PNG skins sent by the server into native images and registers each as a dynamic texture
 * under a luna_npc path built from the skin id. The skin data and its texture are kept in an
 * insertion-ordered map keyed by id. put replaces an earlier entry through remove, which also
 * releases the old texture, and clear removes each entry the same way. Player-model lookups return
 * the texture or the slim-arm flag, and skin result payloads go to one optional listener.
 */
package net.syredor.luna_npc.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.network.SkinPayload;
import net.syredor.luna_npc.network.SkinResultPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side skin registry. Skins received from the server are decoded and
 * registered as dynamic textures.
 */
public final class ClientSkins {
    private static final Logger LOGGER = LoggerFactory.getLogger("luna_npc");

    private record Loaded(NpcSkin skin, Identifier texture) {
    }

    private static final Map<String, Loaded> SKINS = new LinkedHashMap<>();

    /** Receiver for skin result payloads, if one is set. */
    private static Consumer<SkinResultPayload> resultListener;

    private ClientSkins() {
    }

    public static void put(SkinPayload payload) {
        // The texture already held for this id is released first, so a replaced skin does not stay
        // registered. This happens even when decoding the new PNG then fails.
        remove(payload.id());
        NativeImage image;
        try {
            image = NativeImage.read(payload.png());
        } catch (IOException exception) {
            LOGGER.warn("Could not read downloaded skin {}", payload.id(), exception);
            return;
        }
        Identifier texture = Identifier.fromNamespaceAndPath("luna_npc", "downloaded_skins/" + payload.id());
        Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(texture::toString, image));
        SKINS.put(payload.id(), new Loaded(new NpcSkin(payload.id(), payload.name(), payload.arms(), ""), texture));
    }

    public static void remove(String id) {
        Loaded old = SKINS.remove(id);
        if (old != null) {
            Minecraft.getInstance().getTextureManager().release(old.texture());
        }
    }

    public static void clear() {
        // Loops over a copy of the keys because remove changes SKINS during the loop, and
        // iterating the live key set would fail.
        List.copyOf(SKINS.keySet()).forEach(ClientSkins::remove);
    }

    public static List<NpcSkin> all() {
        List<NpcSkin> skins = new ArrayList<>();
        SKINS.values().forEach(loaded -> skins.add(loaded.skin()));
        return skins;
    }

    public static NpcSkin byId(String id) {
        Loaded loaded = SKINS.get(id);
        return loaded == null ? null : loaded.skin();
    }

    /** Downloaded texture for a player-model NPC, or null when none is registered. */
    public static Identifier textureFor(String modelType, String modelId) {
        // Only the player model type uses downloaded skins, so any other type or an unknown id
        // yields null.
        Loaded loaded = "player".equals(modelType) ? SKINS.get(modelId) : null;
        return loaded == null ? null : loaded.texture();
    }

    public static boolean isSlim(String modelType, String modelId) {
        Loaded loaded = "player".equals(modelType) ? SKINS.get(modelId) : null;
        return loaded != null && loaded.skin().arms() == NpcSkinArms.SLIM;
    }

    public static void setResultListener(Consumer<SkinResultPayload> listener) {
        resultListener = listener;
    }

    public static void onResult(SkinResultPayload payload) {
        // Payloads that arrive while no listener is set are dropped.
        if (resultListener != null) {
            resultListener.accept(payload);
        }
    }
}
