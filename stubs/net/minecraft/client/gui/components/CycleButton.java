// Stand-in for Minecraft's CycleButton (the game is not available here): shows "label: value" (or
// the value alone), and a press moves to the next value and reports it.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onValueChange;
    private final Component label;
    private final boolean displayOnlyValue;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values, T value, boolean displayOnlyValue,
                        Function<T, Component> valueText, Function<T, Tooltip> tooltips, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.displayOnlyValue = displayOnlyValue;
        this.values = values;
        this.valueText = valueText;
        this.tooltips = tooltips;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initial) {
        return new Builder<Boolean>(value -> value ? on : off, initial).withValues(List.of(true, false));
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public void setValue(T value) {
        this.value = value;
        Component text = valueText.apply(value);
        setMessage(displayOnlyValue ? text : Component.literal(label.getString() + ": " + text.getString()));
        setTooltip(tooltips != null ? tooltips.apply(value) : null);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always moves to the next value; the game's button steps back one value when Shift is
        // held, and it also cycles on mouse scroll.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values;
        private Function<T, Tooltip> tooltips;
        private boolean displayOnlyValue;

        private Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = values;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            displayOnlyValue = true;
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        /**
         * Unlike the game's builder, create makes no check that values were given.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, values, initial, displayOnlyValue, valueText, tooltips, onValueChange);
        }
    }
}
