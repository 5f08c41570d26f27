/*
 * Wraps the game's selection list for single-line rows that act as buttons, with no background or
 * separators. fill replaces every entry, gives each one the text width from the current row width,
 * and marks a starting selection without firing callbacks. After that, each selection made through
 * setSelected calls the chosen entry's callback with its id. An Entry draws an optional icon and a
 * label clipped to the space left; a toggle entry reads its state at each draw, shows a check mark
 * or a bullet, and changes its color to match.
 */
package net.syredor.luna_npc.client.widget;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

/** One-line no-frills selection list; rows double as buttons, with optional icons and toggles. */
public class SimpleSelectionList extends ObjectSelectionList<SimpleSelectionList.Entry> {
  /** Default row height. */
  public static final int ROW_HEIGHT = 14;
  /**
   * Text offset used when an icon is drawn, leaving room for the icon at the row's left edge.
   */
  private static final int ICON_TEXT_INSET = 20;
  /** Toggle rows: check mark plus a highlight color while on. */
  private static final int TOGGLE_ON_COLOR = 0xFFE0C060;
  private static final int TOGGLE_OFF_COLOR = 0xFFFFFFFF;

  public SimpleSelectionList(final int width, final int height, final int y) {
    this(width, height, y, ROW_HEIGHT);
  }

  public SimpleSelectionList(final int width, final int height, final int y, final int rowHeight) {
    super(Minecraft.getInstance(), width, height, y, rowHeight);
  }

  public void fill(final List<Entry> entries, final Entry selected) {
    clearEntries();
    // Taken from the current row width, so fill must be called again if the list is resized.
    final int textWidth = getRowWidth() - 4;
    for (final Entry entry : entries) {
      entry.maxTextWidth = textWidth;
      addEntry(entry);
    }
    // Calls the parent method so the preselection does not fire the entry's onSelect, unlike the
    // override below.
    super.setSelected(selected);
    if (selected != null) {
      // Bring the preselected entry into view.
      centerScrollOn(selected);
    }
  }

  private static Component clip(final Component text, final int maxWidth) {
    final Font font = Minecraft.getInstance().font;
    // A non-positive width leaves the text unchanged, which is the case for an entry whose width
    // was never set by fill.
    if (maxWidth <= 0 || font.width(text) <= maxWidth) {
      return text;
    }
    String clipped = text.getString();
    while (!clipped.isEmpty() && font.width(clipped + "…") > maxWidth) {
      clipped = clipped.substring(0, clipped.length() - 1);
    }
    return Component.literal(clipped + "…");
  }

  @Override
  public void setSelected(final Entry entry) {
    super.setSelected(entry);
    if (entry != null) {
      // Each selection passed through this method notifies the selected entry with its own id;
      // clearing the selection with null fires nothing.
      entry.onSelect.accept(entry.id);
    }
  }

  @Override
  public int getRowWidth() {
    // Leaves 16 pixels for the scrollbar drawn at width minus 8.
    return getWidth() - 16;
  }

  @Override
  protected int scrollBarX() {
    return getX() + getWidth() - 8;
  }

  @Override
  protected void extractListBackground(final GuiGraphicsExtractor graphics) {
    // No background at all.
  }

  @Override
  protected void extractListSeparators(final GuiGraphicsExtractor graphics) {
    // No separators at all.
  }

  /** Draws a row icon at the given position. */
  public interface IconRenderer {
    void render(GuiGraphicsExtractor graphics, int x, int y);
  }

  public static class Entry extends ObjectSelectionList.Entry<Entry> {
    public final String id;
    private final Component label;
    private final Consumer<String> onSelect;
    private final IconRenderer icon;
    private final int textColor;
    private final BooleanSupplier toggleState;
    /**
     * Set by fill, not by a constructor; stays 0 for an entry added any other way.
     */
    private int maxTextWidth;

    public Entry(final String id, final Component label, final Consumer<String> onSelect) {
      this(id, label, onSelect, null, TOGGLE_OFF_COLOR);
    }

    public Entry(final String id, final Component label, final Consumer<String> onSelect,
        final IconRenderer icon, final int textColor) {
      this(id, label, onSelect, icon, textColor, null);
    }

    /**
     * A toggle row: the check mark and color follow {@link #toggleState}, which is
     * polled on every render.
     */
    public Entry(final String id, final Component label, final Consumer<String> onSelect,
        final IconRenderer icon, final BooleanSupplier toggleState) {
      // TOGGLE_OFF_COLOR only fills the base color field; while toggleState is set, the on and off
      // colors are chosen at each draw instead.
      this(id, label, onSelect, icon, TOGGLE_OFF_COLOR, toggleState);
    }

    private Entry(final String id, final Component label, final Consumer<String> onSelect,
        final IconRenderer icon, final int textColor, final BooleanSupplier toggleState) {
      this.id = id;
      this.label = label;
      this.onSelect = onSelect;
      this.icon = icon;
      this.textColor = textColor;
      this.toggleState = toggleState;
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
        final boolean hovered, final float partialTick) {
      int textX = getContentX() + 2;
      if (icon != null) {
        icon.render(graphics, getContentX() + 1, getContentYMiddle());
        // With an icon the text moves right; e.g. a list 200 wide gives a 184 row width and 180
        // for text, leaving 160 after the 20-pixel inset.
        textX = getContentX() + ICON_TEXT_INSET;
      }
      final Component shown;
      final int color;
      if (toggleState != null) {
        final boolean on = toggleState.getAsBoolean();
        color = on ? TOGGLE_ON_COLOR : TOGGLE_OFF_COLOR;
        // The mark is added before clipping, so a long label loses characters from its end, never
        // the mark.
        shown = Component.literal(on ? "✔ " : "• ").append(label);
      } else {
        shown = label;
        color = textColor;
      }
      final int available = maxTextWidth - (textX - getContentX());
      graphics.text(
          Minecraft.getInstance().font,
          SimpleSelectionList.clip(shown, available),
          textX,
          getContentYMiddle() - 4,
          color);
    }

    @Override
    public Component getNarration() {
      // Narration reads only the label, without the toggle mark or its state.
      return label;
    }
  }
}
