// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package com.mojang.blaze3d.platform;

/** Pixels as ABGR ints. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; pixels = new int[width * height]; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    public int[] copyPixels() { return pixels.clone(); }
    /** Frees the pixels, as the game frees native memory. */
    @Override public void close() { pixels = null; }
}
