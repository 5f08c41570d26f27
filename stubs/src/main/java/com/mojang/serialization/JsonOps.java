// Stand-in for DataFixerUpper's JsonOps: written from luna_npc's calls, not the real class.
package com.mojang.serialization;

/** Marker for the one format the stand-in's codecs speak: gson's JsonElement. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
