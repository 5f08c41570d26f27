package net.syredor.luna_npc.client.widget;

import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** Slider with a fixed label and a value readout ({@code label: text}), or just the value when the label is empty. */
public class LabeledSlider extends AbstractSliderButton {
  /** Maps the slider's 0..1 position to the real value and back. */
  public record Curve(DoubleUnaryOperator positionToValue, DoubleUnaryOperator valueToPosition) {
    /**
     * Position t maps to min + t·(max − min); with min 0 and max 10, t 0.25 gives 2.5, and the
     * inverse maps 2.5 back to 0.25.
     */
    public static Curve linear(final float min, final float max) {
      return new Curve(
          t -> min + t * (max - min),
          v -> (v - min) / (max - min));
    }

    /** The lower 80% of the track covers the first 10% of the range, the rest covers the remaining 90%. */
    public static Curve lowBiased(final float min, final float max) {
      // Worked example with min 0 and max 100: t 0.4 gives 5 (0.4 / 8 of the span), t 0.9 gives 55
      // (0.1 + 0.1 · 4.5), and t 1 gives 100.
      final double span = max - min;
      return new Curve(
          t -> min + span * (t <= 0.8 ? t / 8.0 : 0.1 + (t - 0.8) * 4.5),
          v -> {
            // When min equals max, every value maps to position 0 instead of dividing by zero.
            final double fraction = span == 0.0 ? 0.0 : (v - min) / span;
            // 0.2222… is 0.2 / 0.9, the inverse of the 4.5 slope above, so a value of 55 in 0..100
            // maps back to position 0.9.
            return fraction <= 0.1 ? fraction * 8.0 : 0.8 + (fraction - 0.1) * 0.22222222222222224;
          });
    }
  }

  private final Component label;
  private final Curve curve;
  private final Function<Float, String> formatter;
  private final Consumer<Float> onChange;

  public LabeledSlider(
      final int x, final int y, final int width, final int height,
      final Component label, final float min, final float max, final float value,
      final Function<Float, String> formatter, final Consumer<Float> onChange) {
    this(x, y, width, height, label, Curve.linear(min, max), value, formatter, onChange);
  }

  public LabeledSlider(
      final int x, final int y, final int width, final int height,
      final Component label, final Curve curve, final float value,
      final Function<Float, String> formatter, final Consumer<Float> onChange) {
    // The message starts empty and is filled in only after label, curve and formatter are
    // assigned, because updateMessage reads all three.
    super(x, y, width, height, Component.empty(), curve.valueToPosition().applyAsDouble(value));
    this.label = label;
    this.curve = curve;
    this.formatter = formatter;
    this.onChange = onChange;
    updateMessage();
  }

  public float currentValue() {
    // The inherited value field always holds the 0..1 track position, never the real value.
    return (float) curve.positionToValue().applyAsDouble(value);
  }

  /** Programmatic update; does not fire the change callback. */
  public void setValue(final float newValue) {
    // Writes the position field directly, so onChange does not fire and the position is not
    // clamped to 0..1 here.
    value = curve.valueToPosition().applyAsDouble(newValue);
    updateMessage();
  }

  @Override
  protected void updateMessage() {
    final String text = formatter.apply(currentValue());
    setMessage(label.getString().isEmpty() ? Component.literal(text) : label.copy().append(": " + text));
  }

  @Override
  protected void applyValue() {
    // The base slider calls this on user movement, so only user changes reach onChange.
    onChange.accept(currentValue());
  }
}
