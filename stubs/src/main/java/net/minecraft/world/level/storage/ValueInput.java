// Stand-in for the host's ValueInput: written from luna_npc's calls, not the real interface.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Named values an entity reads when loaded; a missing or unreadable value gives the fallback. */
public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    /** Empty when the key is missing or the value does not decode. */
    <T> Optional<T> read(String key, Codec<T> codec);

    /** Stand-in only: an input reading from the given JSON object. */
    static ValueInput ofJson(JsonObject object) {
        return new ValueInput() {
            private JsonElement primitive(String key) {
                JsonElement value = object.get(key);
                return value != null && value.isJsonPrimitive() ? value : null;
            }

            @Override
            public boolean getBooleanOr(String key, boolean fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : fallback;
            }

            @Override
            public int getIntOr(String key, int fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isNumber() ? v.getAsInt() : fallback;
            }

            @Override
            public long getLongOr(String key, long fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isNumber() ? v.getAsLong() : fallback;
            }

            @Override
            public float getFloatOr(String key, float fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isNumber() ? v.getAsFloat() : fallback;
            }

            @Override
            public double getDoubleOr(String key, double fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isNumber() ? v.getAsDouble() : fallback;
            }

            @Override
            public String getStringOr(String key, String fallback) {
                JsonElement v = primitive(key);
                return v != null && v.getAsJsonPrimitive().isString() ? v.getAsString() : fallback;
            }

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
