// Stand-in for the game's NativeImage: a block of ARGB pixels.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void fillRect(int x, int y, int w, int h, int color) {
        for (int row = y; row < y + h; row++)
            for (int col = x; col < x + w; col++) pixels[row * width + col] = color;
    }
}
