// Stand-in for the host's EnumProperty: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Unlike the real class, this stub accepts an empty value list without throwing.
 */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = values;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, List<T> values) {
        return new EnumProperty<>(name, type, List.copyOf(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
