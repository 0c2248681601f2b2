// Stand-in for the game's CycleButton: shows one of its values; a click moves on to the next.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component message,
                        List<T> values, Function<T, Component> valueStringifier, T value) {
        super(x, y, width, height, message);
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.value = value;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }

    public T getValue() { return value; }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward, where the game's button steps back when Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
    }

    /**
     * Shows the value alone; the game's button shows its caption, a colon and the value unless
     * told otherwise.
     */
    @Override
    protected String text() { return valueStringifier.apply(value).getString(); }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values;
        private T initialValue;

        private Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message) {
            return new CycleButton<>(x, y, width, height, message, values, valueStringifier, initialValue);
        }
    }
}
