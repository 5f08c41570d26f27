// Stand-in for the host's DataComponentType: written from luna_npc's calls, not the real class.
package net.minecraft.core.component;

/** The key of one typed item component. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
