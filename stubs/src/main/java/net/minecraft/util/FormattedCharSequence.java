// Stand-in for the host's FormattedCharSequence: written from luna_npc's calls, not the real class.
package net.minecraft.util;

/** One line of already formatted text (the stand-in keeps its plain string). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String getString();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
