// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A rectangle with a message; inactive or invisible widgets take no clicks. */
public abstract class AbstractWidget {
    private int x, y;
    protected int width, height;
    protected Component message;
    public boolean active = true, visible = true;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isActive() { return active && visible; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) { return isActive() && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { if (visible) renderWidget(graphics, mouseX, mouseY, partialTick); }

    /** A plain button face with the message centred. */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The game leaves renderWidget abstract; this flat face is the stub's own.
        graphics.fill(x, y, x + width, y + height, active ? 0xFF000000 : 0xFF202020);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF404040 : isMouseOver(mouseX, mouseY) || focused ? 0xFF8090B0 : 0xFF6F6F6F);
        graphics.drawCenteredString(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    /**
     * The game's version also plays the button click sound before onClick; this stub plays none.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }
    /**
     * The game calls onRelease here for the left button; this stub has no such hook and only
     * reports the button.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return button == 0; }
    public boolean charTyped(char character, int modifiers) { return false; }
    public boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    /** What a click does; a plain widget does nothing with it. */
    public void onClick(double mouseX, double mouseY) {}
    /** What a drag does; a plain widget does nothing with it. */
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}
}
