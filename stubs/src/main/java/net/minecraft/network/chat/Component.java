// Stand-in for the host's Component: written from luna_npc's calls, not the real class.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of chat text: literal or translatable contents, a style and appended siblings. */
public interface Component {
    /** The plain text, translations applied where the stand-in has them (see Translations). */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
