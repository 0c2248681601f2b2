// Stand-in for the game's DynamicTexture: a texture whose pixels the code fills itself.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) { this.pixels = pixels; }
}
