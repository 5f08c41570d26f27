/*
 * Shows a list of text rows in which a click selects a row and dragging moves the selected row to
 * another place. setRows replaces the content and resets drag state; onClick sets the selection
 * and the row being dragged; onDrag moves that row step by step and reports each move through the
 * Reorder callback; onRelease ends the drag. The selection follows the dragged row, so selected
 * and dragIndex stay equal during a drag. The list keeps its own copy of the labels and changes it
 * to match each reported move.
 */
package net.syredor.luna_npc.client.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Simple list widget: a click selects a row, click-and-drag reorders rows.
 */
public class ReorderableList extends AbstractWidget {
  public static final int ROW_HEIGHT = 15;
  private static final int SELECTED_FILL = 0x66E0C060;
  private static final int HOVER_FILL = 0x22FFFFFF;
  private static final int DRAG_FILL = 0x99E0C060;
  private static final int HANDLE_COLOR = 0xFF8A8A96;
  private static final int TEXT_COLOR = 0xFFFFFFFF;

  public interface Reorder {
    void moved(int from, int to);
  }

  private final List<Component> rows = new ArrayList<>();
  private final IntConsumer onSelect;
  private final Reorder onReorder;
  /**
   * -1 means no selection; setRows and onClick keep it either -1 or a valid row index.
   */
  private int selected = -1;
  private int dragIndex = -1;
  /**
   * Set only once the pointer has moved, so a plain click never shows the drag highlight.
   */
  private boolean dragging;

  public ReorderableList(final int x, final int y, final int width, final int height,
      final IntConsumer onSelect, final Reorder onReorder) {
    super(x, y, width, height, Component.empty());
    this.onSelect = onSelect;
    this.onReorder = onReorder;
  }

  public void setRows(final List<Component> labels, final int selected) {
    rows.clear();
    rows.addAll(labels);
    // An out-of-range selection index becomes -1.
    this.selected = selected >= 0 && selected < rows.size() ? selected : -1;
    dragIndex = -1;
    dragging = false;
  }

  public int selectedIndex() {
    return selected;
  }

  private int rowAt(final double mouseY) {
    final int row = (int) ((mouseY - getY()) / ROW_HEIGHT);
    // The explicit check above the top is needed because the int cast rounds toward zero, which
    // would map positions just above the list to row 0.
    return mouseY < getY() || row < 0 || row >= rows.size() ? -1 : row;
  }

  @Override
  public void onClick(final MouseButtonEvent click, final boolean doubleClick) {
    // Clicking below the last row clears the selection, and onSelect then receives -1.
    selected = rowAt(click.y());
    dragIndex = selected;
    dragging = false;
    onSelect.accept(selected);
  }

  @Override
  protected void onDrag(final MouseButtonEvent click, final double dragX, final double dragY) {
    if (dragIndex < 0) {
      return;
    }
    dragging = true;
    // Positions above or below the list clamp to the first or last row, so dragging past an end
    // moves the row to that end.
    final int target = Math.clamp((int) ((click.y() - getY()) / ROW_HEIGHT), 0, rows.size() - 1);
    if (target != dragIndex) {
      // Remove and then insert moves one row and shifts the rows between; e.g. dragging row 0 to 2
      // turns A,B,C into B,C,A.
      rows.add(target, rows.remove(dragIndex));
      // Reports the move before dragIndex is updated, so the callback receives the old and new
      // index.
      onReorder.moved(dragIndex, target);
      dragIndex = target;
      selected = target;
      onSelect.accept(target); // selection follows the dragged row
    }
  }

  @Override
  public void onRelease(final MouseButtonEvent click) {
    dragIndex = -1;
    dragging = false;
  }

  @Override
  protected void extractWidgetRenderState(
      final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
    final Font font = Minecraft.getInstance().font;
    // A pointer to the left or right of the widget highlights no row, since rowAt checks only the
    // vertical position.
    final int hovered = mouseX < getX() || mouseX >= getX() + getWidth() ? -1 : rowAt(mouseY);
    for (int i = 0; i < rows.size(); i++) {
      final int rowTop = getY() + i * ROW_HEIGHT;
      // Fill order: the dragged row wins over the selection, and the selection wins over hover.
      final int fill = dragging && i == dragIndex ? DRAG_FILL
          : i == selected ? SELECTED_FILL : i == hovered ? HOVER_FILL : 0;
      if (fill != 0) {
        graphics.fill(getX(), rowTop, getX() + getWidth(), rowTop + ROW_HEIGHT, fill);
      }
      // drag handle: three little lines
      for (int line = 0; line < 3; line++) {
        // Each line is 6 pixels wide and 1 pixel high, placed 4, 7 and 10 pixels below the row
        // top.
        graphics.fill(getX() + 4, rowTop + 4 + line * 3, getX() + 10, rowTop + 5 + line * 3, HANDLE_COLOR);
      }
      // Text starts at 15 pixels, clear of the handle, and gets the widget width minus 20.
      graphics.text(font, clip(font, rows.get(i), getWidth() - 20), getX() + 15, rowTop + 3, TEXT_COLOR);
    }
  }

  private static Component clip(final Font font, final Component text, final int maxWidth) {
    if (maxWidth <= 0 || font.width(text) <= maxWidth) {
      return text;
    }
    String value = text.getString();
    while (!value.isEmpty() && font.width(value + "…") > maxWidth) {
      value = value.substring(0, value.length() - 1);
    }
    return Component.literal(value + "…");
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }

  @Override
  public void playDownSound(final SoundManager soundManager) {
    // no click sound
  }
}
