// Stand-in for the game's GuiGraphics: draws the GUI into the stand-in window's image with Java 2D,
// in GUI units scaled by the GUI scale and the pose.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** What stands behind the GUI: the game draws the world there. */
    private static final int WORLD_COLOR = 0xFF6A8CAF;
    private static final int ITEM_PLACEHOLDER = 0xFF8B8B8B;

    private final Graphics2D g2;
    private final int guiScale;
    private final PoseStack pose = new PoseStack();

    /** The game makes one each frame, after drawing the world. */
    public GuiGraphics(Minecraft mc) {
        Window window = mc.getWindow();
        guiScale = window.getGuiScale();
        g2 = window.getImage().createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setColor(new Color(WORLD_COLOR));
        g2.fillRect(0, 0, window.getImage().getWidth(), window.getImage().getHeight());
    }

    public PoseStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        paint(rect(x0, y0, x1, y1), new Color(color, true));
    }

    /** Fades from colorFrom at the top to colorTo at the bottom. */
    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        paint(rect(x0, y0, x1, y1), new GradientPaint(0, y0, new Color(colorFrom, true), 0, y1, new Color(colorTo, true)));
    }

    /** Clips all drawing to the rectangle, in GUI units, until disableScissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        g2.setTransform(new AffineTransform());
        g2.setClip(x0 * guiScale, y0 * guiScale, (x1 - x0) * guiScale, (y1 - y0) * guiScale);
    }

    public void disableScissor() { g2.setClip(null); }

    /** Draws text with its top left at x, y; no caller asks for a drop shadow. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // A colour with no alpha bits is opaque, as the game's font treats it.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g2.setTransform(transform());
        g2.setFont(font.awt);
        g2.setColor(new Color(color, true));
        g2.drawString(Font.plain(text), (float) x, y + font.ascent);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /** A plain grey 16×16 placeholder for the item art, which the stand-in does not have. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) fill(x, y, x + 16, y + 16, ITEM_PLACEHOLDER);
    }

    private static Shape rect(int x0, int y0, int x1, int y1) {
        return new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    private void paint(Shape shape, Paint paint) {
        g2.setTransform(transform());
        g2.setPaint(paint);
        g2.fill(shape);
    }

    private AffineTransform transform() {
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(pose.last());
        return t;
    }
}
