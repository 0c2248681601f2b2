// Stand-in for the game's EditBox: a one-line text box. Typing adds at the end and Backspace takes
// the last character away; an edit is kept only when the whole new value passes the filter and
// the maximum length.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setValue(String text) {
        if (filter.test(text)) value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() { return value; }

    /** A click only focuses the box, which the screen does. */
    @Override
    public void onClick(double mouseX, double mouseY) {}

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) edit(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        edit(value + c);
        return true;
    }

    @Override
    protected String text() { return value; }

    private void edit(String newValue) {
        if (newValue.length() <= maxLength && filter.test(newValue)) value = newValue;
    }
}
