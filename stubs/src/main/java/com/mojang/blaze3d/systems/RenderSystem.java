// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package com.mojang.blaze3d.systems;

/** Blend state, which GuiGraphics.blit reads. */
public final class RenderSystem {
    private static boolean blend, alphaBlendFunc;
    private RenderSystem() {}
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    /** Source alpha over the destination. */
    public static void defaultBlendFunc() { alphaBlendFunc = true; }
    public static boolean isAlphaBlending() { return blend && alphaBlendFunc; }
}
