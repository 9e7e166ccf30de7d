// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Draws onto a Java2D image: fills, text at 6 pixels a character, tooltips and registered textures. */
public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    /** Every string drawn, in order, which the console prints. */
    public final List<String> drawn = new java.util.ArrayList<>();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Text colours without alpha are opaque, as in the game. Returns the x after the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        g.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        int cx = x;
        for (int cp : text.codePoints().toArray()) { g.drawString(new String(Character.toChars(cp)), cx, y + 7); cx += 6; }
        return cx;
    }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) { drawString(font, line.text(), x, y, color, false); y += font.lineHeight; }
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int width = lines.stream().mapToInt(l -> font.width(l.text())).max().orElse(0);
        int x = Math.min(mouseX + 12, image.getWidth() - width - 4), y = Math.max(4, mouseY - 12);
        fill(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, 0xF0100010);
        for (FormattedCharSequence line : lines) { drawString(font, line.text(), x, y, 0xFFFFFF, true); y += 10; }
    }

    /** Draws the region (u, v, uWidth, vHeight) of a registered texture's last uploaded pixels into the rectangle. */
    public void blit(ResourceLocation location, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        DynamicTexture texture = Minecraft.getInstance().getTextureManager().getTexture(location);
        BufferedImage source = texture == null ? null : texture.uploadedImage();
        if (source == null || width <= 0 || height <= 0) return;
        g.setComposite(RenderSystem.isAlphaBlending() ? AlphaComposite.SrcOver : AlphaComposite.Src);
        g.drawImage(source, x, y, x + width, y + height, (int) u, (int) v, (int) u + uWidth, (int) v + vHeight, null);
        g.setComposite(AlphaComposite.SrcOver);
    }
}
