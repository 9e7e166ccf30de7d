// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Holds a NativeImage; what is drawn is the copy made by the last upload(). */
public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private int[] uploaded;
    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }
    public NativeImage getPixels() { return pixels; }
    public void upload() { if (pixels != null) uploaded = pixels.copyPixels(); }
    /** The uploaded ABGR pixels, or null before the first upload. */
    public int[] uploadedPixels() { return uploaded; }
    public int width() { return pixels == null ? 0 : pixels.getWidth(); }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; uploaded = null; }
}
