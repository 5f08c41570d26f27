// Stand-in for DataFixerUpper's Codec: written from luna_npc's calls, not the real class.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * A two-way mapping between A and gson's JsonElement. toJson/fromJson throw on bad data;
 * parse is the safe entry point that turns any failure into a DataResult error.
 */
public interface Codec<A> {
    /**
     * Throws on bad data instead of returning a DataResult, unlike DataFixerUpper's Codec, which
     * encodes and decodes through DynamicOps; this stub only handles gson's JsonElement.
     */
    JsonElement toJson(A value);

    A fromJson(JsonElement json);

    /**
     * The ops argument is ignored here, whereas DataFixerUpper's parse decodes through whatever
     * DynamicOps it is given.
     */
    default DataResult<A> parse(JsonOps ops, JsonElement json) {
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    /** Builds a codec from two plain functions (either may throw on bad input). */
    static <A> Codec<A> ofJson(Function<? super A, ? extends JsonElement> to, Function<? super JsonElement, ? extends A> from) {
        return new Codec<>() {
            @Override
            public JsonElement toJson(A value) {
                return to.apply(value);
            }

            @Override
            public A fromJson(JsonElement json) {
                return from.apply(json);
            }
        };
    }

    private static JsonPrimitive primitive(JsonElement json, String what) {
        if (json == null || !json.isJsonPrimitive()) {
            throw new IllegalStateException("Not a " + what + ": " + json);
        }
        return json.getAsJsonPrimitive();
    }

    private static Number number(JsonElement json) {
        JsonPrimitive p = primitive(json, "number");
        if (p.isNumber()) {
            return p.getAsNumber();
        }
        if (p.isBoolean()) {
            return p.getAsBoolean() ? 1 : 0;
        }
        try {
            return new java.math.BigDecimal(p.getAsString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Not a number: " + json);
        }
    }

    Codec<Boolean> BOOL = ofJson(JsonPrimitive::new, json -> {
        JsonPrimitive p = primitive(json, "boolean");
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsNumber().intValue() != 0;
        }
        if (p.getAsString().equals("true") || p.getAsString().equals("false")) {
            return Boolean.parseBoolean(p.getAsString());
        }
        throw new IllegalStateException("Not a boolean: " + json);
    });
    Codec<Integer> INT = ofJson(JsonPrimitive::new, json -> number(json).intValue());
    Codec<Long> LONG = ofJson(JsonPrimitive::new, json -> number(json).longValue());
    Codec<Float> FLOAT = ofJson(JsonPrimitive::new, json -> number(json).floatValue());
    Codec<Double> DOUBLE = ofJson(JsonPrimitive::new, json -> number(json).doubleValue());
    Codec<String> STRING = ofJson(JsonPrimitive::new, json -> primitive(json, "string").getAsString());

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, object) -> object.add(name, self.toJson(value)), object -> {
            JsonElement json = object.get(name);
            if (json == null) {
                throw new IllegalStateException("No key " + name + " in " + object);
            }
            try {
                return self.fromJson(json);
            } catch (RuntimeException e) {
                throw new IllegalStateException(name + ": " + e.getMessage(), e);
            }
        });
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, object) -> value.ifPresent(v -> object.add(name, self.toJson(v))), object -> {
            JsonElement json = object.get(name);
            if (json == null || json.isJsonNull()) {
                return Optional.empty();
            }
            try {
                return Optional.of(self.fromJson(json));
            } catch (RuntimeException e) {
                throw new IllegalStateException(name + ": " + e.getMessage(), e);
            }
        });
    }

    /** A missing field decodes to the default; a value equal to the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return ofJson(list -> {
            JsonArray array = new JsonArray();
            for (A value : list) {
                array.add(self.toJson(value));
            }
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) {
                throw new IllegalStateException("Not a list: " + json);
            }
            List<A> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(self.fromJson(element));
            }
            return Collections.unmodifiableList(list);
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return ofJson(value -> self.toJson(from.apply(value)), json -> to.apply(self.fromJson(json)));
    }

    /** Writes {"type": key, ...fields of the key's map codec}. */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return ofJson(value -> {
            A key = type.apply(value);
            JsonObject object = new JsonObject();
            object.add("type", self.toJson(key));
            @SuppressWarnings("unchecked")
            MapCodec<E> mapCodec = (MapCodec<E>) codec.apply(key);
            mapCodec.write(value, object);
            return object;
        }, json -> {
            if (json == null || !json.isJsonObject()) {
                throw new IllegalStateException("Not a map: " + json);
            }
            JsonElement key = json.getAsJsonObject().get("type");
            if (key == null) {
                throw new IllegalStateException("No key type in " + json);
            }
            return codec.apply(self.fromJson(key)).read(json.getAsJsonObject());
        });
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return ofJson(value -> value.map(first::toJson, second::toJson), json -> {
            try {
                return Either.left(first.fromJson(json));
            } catch (RuntimeException firstError) {
                try {
                    return Either.right(second.fromJson(json));
                } catch (RuntimeException secondError) {
                    throw new IllegalStateException("Failed to parse either. First: " + firstError.getMessage()
                            + "; Second: " + secondError.getMessage());
                }
            }
        });
    }

    /** Both halves read from and write into the same JSON object. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return MapCodec.of((value, object) -> {
            first.write(value.getFirst(), object);
            second.write(value.getSecond(), object);
        }, object -> Pair.of(first.read(object), second.read(object)));
    }

    /** A JSON object; each key goes through the key codec as a JSON string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return ofJson(map -> {
            JsonObject object = new JsonObject();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                JsonElement key = keyCodec.toJson(entry.getKey());
                if (!key.isJsonPrimitive()) {
                    throw new IllegalStateException("Map key is not a string: " + key);
                }
                object.add(key.getAsString(), valueCodec.toJson(entry.getValue()));
            }
            return object;
        }, json -> {
            if (json == null || !json.isJsonObject()) {
                throw new IllegalStateException("Not a map: " + json);
            }
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                if (entry.getValue() instanceof JsonNull) {
                    continue;
                }
                map.put(keyCodec.fromJson(new JsonPrimitive(entry.getKey())), valueCodec.fromJson(entry.getValue()));
            }
            return Collections.unmodifiableMap(map);
        });
    }
}
