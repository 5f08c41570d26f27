// Stand-in for brigadier's CommandContext: written from luna_npc's calls, not the real class.
package com.mojang.brigadier.context;

import com.google.common.primitives.Primitives;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The source and the parsed argument values of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * Holds bare values by name, whereas brigadier keeps parsed arguments that also carry their
     * input range.
     */
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<V> boxed = Primitives.wrap(type);
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + type);
        }
        return boxed.cast(value);
    }
}
