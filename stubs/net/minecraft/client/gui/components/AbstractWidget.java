// Stand-in for the game's AbstractWidget: a clickable box at a position, drawn with its text.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    protected int x;
    protected int y;
    protected final int width;
    protected final int height;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    /**
     * The game's widget also requires it to be active; this stub has no active flag, so a visible
     * widget always takes the pointer.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public abstract void onClick(double mouseX, double mouseY);

    public boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char c, int modifiers) { return false; }

    /** What the box shows: its label, or its value. */
    protected String text() { return message.getString(); }

    /**
     * Unlike the game, which hands drawing to each subclass, this stub draws every widget as one
     * flat box.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF303030);
        g.drawCenteredString(Minecraft.getInstance().font, text(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }
}
