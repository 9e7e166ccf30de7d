// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u 0, v 10: no hurt tint. */
    public static final int NO_OVERLAY = pack(0, 10);
    private OverlayTexture() {}
    public static int pack(int u, int v) { return u | v << 16; }
}
