// Stand-in for the host's ValueOutput: written from luna_npc's calls, not the real interface.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Named values an entity writes when saved. */
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    <T> void store(String key, Codec<T> codec, T value);

    /** Like store, but writes nothing for null. */
    default <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    /** Stand-in only: an output writing into the given JSON object. */
    static ValueOutput ofJson(JsonObject object) {
        return new ValueOutput() {
            @Override
            public void putBoolean(String key, boolean value) {
                object.addProperty(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                object.addProperty(key, value);
            }

            @Override
            public void putLong(String key, long value) {
                object.addProperty(key, value);
            }

            @Override
            public void putFloat(String key, float value) {
                object.addProperty(key, value);
            }

            @Override
            public void putDouble(String key, double value) {
                object.addProperty(key, value);
            }

            @Override
            public void putString(String key, String value) {
                object.addProperty(key, value);
            }

            @Override
            public <T> void store(String key, Codec<T> codec, T value) {
                object.add(key, codec.toJson(value));
            }
        };
    }
}
