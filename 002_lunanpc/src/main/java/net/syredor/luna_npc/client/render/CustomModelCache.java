package net.syredor.luna_npc.client.render;

import java.util.HashMap;
import java.util.Map;

import net.syredor.luna_npc.client.render.model.BakedCustomModel;
import net.syredor.luna_npc.client.render.model.CustomModel;
import net.syredor.luna_npc.client.render.model.CustomModelBaker;

/** Caches {@link BakedCustomModel}s by category, re-baking when the file changes. */
public final class CustomModelCache {
    /**
     * fileTime is the model file's modification time when it was baked. Any other time forces a
     * re-bake.
     */
    private record Cached(BakedCustomModel model, long fileTime) {}

    private static final Map<String, Cached> CACHE = new HashMap<>();

    private CustomModelCache() {}

    /** The baked model for a category, or null when it can't be loaded. */
    public static BakedCustomModel get(String category) {
        long fileTime = CustomModelStore.geometryFileTime(category);
        Cached cached = CACHE.get(category);
        if (cached != null && cached.fileTime() == fileTime) return cached.model();
        CustomModel model = CustomModelStore.loadModel(category);
        // Failed loads are not cached, so a broken file is re-read on every call.
        if (model == null) return null;
        BakedCustomModel baked = CustomModelBaker.bake(model);
        CACHE.put(category, new Cached(baked, fileTime));
        return baked;
    }
}
