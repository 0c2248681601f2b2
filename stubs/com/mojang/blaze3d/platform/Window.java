// Stand-in for the game window: a 1280×720 image at GUI scale 2, which GuiGraphics draws into.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class Window {
    private final int guiScale = 2;
    private final BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);

    public int getGuiScaledWidth() { return image.getWidth() / guiScale; }

    public int getGuiScaledHeight() { return image.getHeight() / guiScale; }

    public int getGuiScale() { return guiScale; }

    public BufferedImage getImage() { return image; }
}
