/*
 * Lets the user choose a minimum and a maximum within a fixed int range with two handles on one
 * track. A click picks a handle and moves it, dragging keeps moving the same handle, and each move
 * reports both values through the callback. The two handles never cross: the minimum is kept at or
 * below the maximum. valueToX and xToValue convert between values and screen x; the track leaves
 * half a handle's width free at each end.
 */
package net.syredor.luna_npc.client.widget;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Two-handle range slider over an int range; a click grabs the nearer handle and drags it. */
public class RangeSlider extends AbstractWidget {
  private static final int HANDLE_WIDTH = 6;
  private static final int TRACK_COLOR = 0xFF2B2B2B;
  private static final int RANGE_COLOR = 0xFF5A8A3C;
  private static final int HANDLE_COLOR = 0xFFD0D0D0;
  private static final int OUTLINE_COLOR = 0xFF000000;

  private final int minBound;
  private final int maxBound;
  private final BiConsumer<Integer, Integer> onChange;

  private int minValue;
  private int maxValue;
  /**
   * Set on each click and reused by later drag events, so a drag always moves the handle picked by
   * the click.
   */
  private boolean draggingMax;

  public RangeSlider(
      final int x, final int y, final int width, final int height, final Component message,
      final int minBound, final int maxBound, final int minValue, final int maxValue,
      final BiConsumer<Integer, Integer> onChange) {
    super(x, y, width, height, message);
    this.minBound = minBound;
    this.maxBound = maxBound;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.onChange = onChange;
  }

  public int valueMin() {
    return minValue;
  }

  public int valueMax() {
    return maxValue;
  }

  private int valueToX(final int value) {
    final float fraction = (float) (value - minBound) / (maxBound - minBound);
    // With bounds 0..100 and width 106, value 50 maps to x + 3 + 50, centering the handle inside
    // the padded track.
    return getX() + HANDLE_WIDTH / 2 + Math.round(fraction * (getWidth() - HANDLE_WIDTH));
  }

  private int xToValue(final double mouseX) {
    // Inverse of valueToX; positions outside the track give fractions below 0 or above 1, and the
    // clamp then pins them to the bounds.
    final float fraction = (float) ((mouseX - getX() - HANDLE_WIDTH / 2.0) / (getWidth() - HANDLE_WIDTH));
    final int value = minBound + Math.round(fraction * (maxBound - minBound));
    return Math.clamp(value, minBound, maxBound);
  }

  @Override
  public void onClick(final MouseButtonEvent click, final boolean doubleClick) {
    final int value = xToValue(click.x());
    // A click grabs whichever handle is closer; clicks past the max handle take the max handle.
    draggingMax = Math.abs(value - maxValue) < Math.abs(value - minValue) || value > maxValue;
    moveDraggedHandle(value);
  }

  @Override
  protected void onDrag(final MouseButtonEvent click, final double dragX, final double dragY) {
    // Uses the absolute pointer position, not the drag delta, so the handle follows the cursor.
    moveDraggedHandle(xToValue(click.x()));
  }

  private void moveDraggedHandle(final int value) {
    if (draggingMax) {
      // The max handle stops at the min handle instead of passing it, and the min handle below
      // does the same in reverse.
      maxValue = Math.max(value, minValue);
    } else {
      minValue = Math.min(value, maxValue);
    }
    // Fires on every click and drag step, even when the value did not change.
    onChange.accept(minValue, maxValue);
  }

  @Override
  protected void extractWidgetRenderState(
      final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
    final int trackY = getY() + getHeight() / 2 - 2;
    graphics.fill(getX(), trackY, getX() + getWidth(), trackY + 4, TRACK_COLOR);
    // The colored span between the handles is drawn before the handles so the handles sit on top
    // of it.
    graphics.fill(valueToX(minValue), trackY, valueToX(maxValue), trackY + 4, RANGE_COLOR);
    drawHandle(graphics, valueToX(minValue));
    drawHandle(graphics, valueToX(maxValue));
  }

  private void drawHandle(final GuiGraphicsExtractor graphics, final int centerX) {
    final int left = centerX - HANDLE_WIDTH / 2;
    graphics.fill(left, getY(), left + HANDLE_WIDTH, getY() + getHeight(), HANDLE_COLOR);
    graphics.outline(left, getY(), HANDLE_WIDTH, getHeight(), OUTLINE_COLOR);
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}
