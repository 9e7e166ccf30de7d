// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;

/** Holds a NativeImage; what is drawn is the copy made by the last upload(). */
public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private BufferedImage uploaded;
    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }
    public NativeImage getPixels() { return pixels; }

    /** Copies the ABGR pixels into the ARGB image that is drawn. */
    public void upload() {
        if (pixels == null) return;
        int[] abgr = pixels.copyPixels();
        uploaded = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < abgr.length; i++) {
            int p = abgr[i];
            uploaded.setRGB(i % pixels.getWidth(), i / pixels.getWidth(), p & 0xFF00FF00 | (p & 0xFF) << 16 | p >>> 16 & 0xFF);
        }
    }

    /** The uploaded pixels, or null before the first upload. */
    public BufferedImage uploadedImage() { return uploaded; }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; uploaded = null; }
}
