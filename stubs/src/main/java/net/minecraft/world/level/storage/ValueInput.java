// Stand-in for the host's ValueInput: written from luna_npc's calls, not the real interface.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Named values an entity reads when loaded; a missing or unreadable value gives the fallback. */
public interface ValueInput {
    /** Empty when the key is missing or the value does not decode. */
    <T> Optional<T> read(String key, Codec<T> codec);

    default boolean getBooleanOr(String key, boolean fallback) {
        return read(key, Codec.BOOL).orElse(fallback);
    }

    default int getIntOr(String key, int fallback) {
        return read(key, Codec.INT).orElse(fallback);
    }

    default long getLongOr(String key, long fallback) {
        return read(key, Codec.LONG).orElse(fallback);
    }

    default float getFloatOr(String key, float fallback) {
        return read(key, Codec.FLOAT).orElse(fallback);
    }

    default double getDoubleOr(String key, double fallback) {
        return read(key, Codec.DOUBLE).orElse(fallback);
    }

    default String getStringOr(String key, String fallback) {
        return read(key, Codec.STRING).orElse(fallback);
    }

    /** Stand-in only: an input reading from the given JSON object. */
    static ValueInput ofJson(JsonObject object) {
        return new ValueInput() {
            @Override
            public <T> Optional<T> read(String key, Codec<T> codec) {
                JsonElement value = object.get(key);
                if (value == null || value.isJsonNull()) {
                    return Optional.empty();
                }
                try {
                    return Optional.ofNullable(codec.fromJson(value));
                } catch (RuntimeException e) {
                    return Optional.empty();
                }
            }
        };
    }
}
