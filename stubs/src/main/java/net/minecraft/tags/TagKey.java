// Stand-in for the host's TagKey: written from luna_npc's calls, not the real class.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named group of registry values. The stand-in keeps the members in the key itself: whoever
 * defines the values may add them (no data packs are read).
 */
public final class TagKey<T> {
    private static final Map<Identifier, List<TagKey<?>>> BY_REGISTRY = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<T> members = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        TagKey<T> tag = new TagKey<>(registry, location);
        BY_REGISTRY.computeIfAbsent(registry.identifier(), k -> Collections.synchronizedList(new ArrayList<>())).add(tag);
        return tag;
    }

    /** Every tag created for the registry with this name. */
    @SuppressWarnings("unchecked")
    public static <T> List<TagKey<T>> allOf(Identifier registryName) {
        List<TagKey<?>> tags = BY_REGISTRY.getOrDefault(registryName, List.of());
        synchronized (tags) {
            return new ArrayList<>((List<TagKey<T>>) (List<?>) tags);
        }
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Collections.addAll(members, values);
        return this;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && registry.equals(other.registry) && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
