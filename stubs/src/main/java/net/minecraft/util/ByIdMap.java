// Stand-in for the host's ByIdMap: written from luna_npc's calls, not the real class.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/** Id-to-value lookups for enums numbered 0..n-1. */
public final class ByIdMap {
    private ByIdMap() {
    }

    public enum OutOfBoundsStrategy {
        ZERO, WRAP, CLAMP
    }

    public static <T> IntFunction<T> continuous(ToIntFunction<T> idGetter, T[] values, OutOfBoundsStrategy strategy) {
        // Unlike the game's version, no check rejects empty, gapped or duplicate ids; a duplicate
        // leaves a null slot.
        Object[] byId = new Object[values.length];
        for (T value : values) {
            byId[idGetter.applyAsInt(value)] = value;
        }
        int size = byId.length;
        return id -> {
            int index = switch (strategy) {
                case ZERO -> id >= 0 && id < size ? id : 0;
                case WRAP -> Math.floorMod(id, size);
                case CLAMP -> Math.min(Math.max(id, 0), size - 1);
            };
            @SuppressWarnings("unchecked")
            T value = (T) byId[index];
            return value;
        };
    }
}
