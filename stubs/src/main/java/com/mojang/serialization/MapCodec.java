// Stand-in for DataFixerUpper's MapCodec: written from luna_npc's calls, not the real class.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** Reads some fields of a JSON object and writes them into one. */
public abstract class MapCodec<A> {
    /**
     * Reads only a gson JsonObject and throws on failure, unlike DataFixerUpper's MapCodec, which
     * decodes from any DynamicOps through a MapLike and returns a DataResult.
     */
    public abstract A read(JsonObject object);

    public abstract void write(A value, JsonObject object);

    public static <A> MapCodec<A> of(BiConsumer<? super A, JsonObject> writer, Function<JsonObject, ? extends A> reader) {
        return new MapCodec<>() {
            @Override
            public A read(JsonObject object) {
                return reader.apply(object);
            }

            @Override
            public void write(A value, JsonObject object) {
                writer.accept(value, object);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.ofJson(value -> {
            JsonObject object = new JsonObject();
            self.write(value, object);
            return object;
        }, json -> {
            if (json == null || !json.isJsonObject()) {
                throw new IllegalStateException("Not a map: " + json);
            }
            return self.read(json.getAsJsonObject());
        });
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return of((value, object) -> self.write(from.apply(value), object), object -> to.apply(self.read(object)));
    }
}
