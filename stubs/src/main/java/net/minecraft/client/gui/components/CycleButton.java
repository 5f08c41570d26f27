// Stand-in for the host's CycleButton: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values, one per click, wrapping at the end. */
public class CycleButton<T> extends AbstractWidget {
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    private final Component label;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final boolean onlyValue;
    private final TooltipSupplier<T> tooltips;
    private final OnValueChange<T> onValueChange;
    private T value;

    CycleButton(int x, int y, int width, int height, Component label, List<T> values, T value,
            Function<T, Component> valueText, boolean onlyValue, TooltipSupplier<T> tooltips,
            OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = values;
        this.valueText = valueText;
        this.onlyValue = onlyValue;
        this.tooltips = tooltips;
        this.onValueChange = onValueChange;
        show(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initialValue) {
        return new Builder<>(valueText, initialValue);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initialValue) {
        return new Builder<Boolean>(value -> value ? on : off, initialValue).withValues(true, false);
    }

    public T getValue() {
        return value;
    }

    /** Shows the value without telling the listener. */
    public void setValue(T value) {
        show(value);
    }

    private void show(T value) {
        this.value = value;
        Component text = valueText.apply(value);
        setMessage(onlyValue ? text : label.copy().append(Component.literal(": ")).append(text));
        if (tooltips != null) {
            setTooltip(tooltips.apply(value));
        }
    }

    /**
     * Always steps forward, while the game's button steps back when shift is held and also cycles
     * on the mouse wheel. That case is left here to AbstractWidget's mouseScrolled, which returns
     * false.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int index = values.indexOf(value);
        if (!values.isEmpty()) {
            show(values.get((index + 1) % values.size()));
        }
        if (onValueChange != null) {
            onValueChange.onValueChange(this, value);
        }
    }

    /**
     * Records nothing, so the shown value never reaches GuiGraphicsExtractor.textLines(), while
     * the game's button draws its message.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initialValue;
        private List<T> values = List.of();
        private boolean onlyValue;
        private TooltipSupplier<T> tooltips;

        Builder(Function<T, Component> valueText, T initialValue) {
            this.valueText = valueText;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = new ArrayList<>(Arrays.asList(values));
            return this;
        }

        public Builder<T> withValues(Collection<? extends T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public Builder<T> withTooltip(TooltipSupplier<T> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label,
                OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, values, initialValue, valueText, onlyValue,
                    tooltips, onValueChange);
        }
    }
}
