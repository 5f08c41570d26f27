// Stand-in for the host's ValueOutput: written from luna_npc's calls, not the real interface.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Named values an entity writes when saved. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    /** Like store, but writes nothing for null. */
    default <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    default void putBoolean(String key, boolean value) {
        store(key, Codec.BOOL, value);
    }

    default void putInt(String key, int value) {
        store(key, Codec.INT, value);
    }

    default void putLong(String key, long value) {
        store(key, Codec.LONG, value);
    }

    default void putFloat(String key, float value) {
        store(key, Codec.FLOAT, value);
    }

    default void putDouble(String key, double value) {
        store(key, Codec.DOUBLE, value);
    }

    default void putString(String key, String value) {
        store(key, Codec.STRING, value);
    }

    /** Stand-in only: an output writing into the given JSON object. */
    static ValueOutput ofJson(JsonObject object) {
        return new ValueOutput() {
            @Override
            public <T> void store(String key, Codec<T> codec, T value) {
                object.add(key, codec.toJson(value));
            }
        };
    }
}
