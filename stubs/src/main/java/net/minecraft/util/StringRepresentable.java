// Stand-in for the host's StringRepresentable: written from luna_npc's calls, not the real class.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

/** A value with a stable name, used as its JSON form. */
public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Writes an enum constant as its serialized name; an unknown name fails to decode. */
    final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new HashMap<>();

        EnumCodec(E[] values) {
            for (E value : values) {
                byName.put(value.getSerializedName(), value);
            }
        }

        public E byName(String name) {
            return byName.get(name);
        }

        @Override
        public JsonElement toJson(E value) {
            return new JsonPrimitive(value.getSerializedName());
        }

        @Override
        public E fromJson(JsonElement json) {
            E value = json != null && json.isJsonPrimitive() ? byName.get(json.getAsString()) : null;
            if (value == null) {
                throw new IllegalStateException("Unknown element name: " + json);
            }
            return value;
        }
    }
}
