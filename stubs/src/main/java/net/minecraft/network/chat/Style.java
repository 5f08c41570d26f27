// Stand-in for the host's Style: written from luna_npc's calls, not the real class.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Colour and bold/italic/underline flags of a piece of text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
    }

    public Integer getColor() {
        // Plain RGB Integer or null; the real Style returns a TextColor.
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined);
    }

    public Style withColor(ChatFormatting format) {
        return format.isColor() ? withColor(format.getColor()) : this;
    }

    public Style withBold(Boolean value) {
        // Null becomes false; the real Style keeps null as unset.
        return new Style(color, Boolean.TRUE.equals(value), italic, underlined);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, Boolean.TRUE.equals(value), underlined);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(color, bold, italic, true);
            case RESET -> EMPTY;
            default -> format.isColor() ? withColor(format) : this;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined);
    }
}
