// Stand-in for the game's Font: a small AWT font, used both to measure and to draw text.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontRenderContext context = new FontRenderContext(null, true, true);
    final float ascent = awt.getLineMetrics("A", context).getAscent();

    public int width(String text) {
        return (int) Math.ceil(awt.getStringBounds(plain(text), context).getWidth());
    }

    /** The text without its § formatting codes, which take no room. */
    static String plain(String text) { return text.replaceAll("§.", ""); }
}
