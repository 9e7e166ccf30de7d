// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing goes in at the end while it is focused and editable. */
public class EditBox extends AbstractWidget {
    public static final int KEY_BACKSPACE = 259;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) { super(x, y, width, height, narration); this.font = font; }

    public String getValue() { return value; }
    /** Sets the text (cut to the maximum length) and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) setValue(value); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }

    /**
     * The game's box inserts at a cursor, refuses the section sign and returns true even when
     * full; this one appends and returns false when full.
     */
    @Override public boolean charTyped(char character, int modifiers) {
        if (!editable || !isFocused() || value.length() >= maxLength || Character.isISOControl(character)) return false;
        setValue(value + character);
        return true;
    }

    /**
     * Only Backspace at the end works here; the game's box also edits around a cursor.
     */
    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key != KEY_BACKSPACE || !editable || !isFocused() || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        String text = font.plainSubstrByWidth(showHint ? hint.getString() : value + (isFocused() ? "_" : ""), width - 8);
        graphics.drawString(font, text, getX() + 4, getY() + (height - 8) / 2, showHint ? 0x707070 : editable ? 0xE0E0E0 : 0x707070, true);
    }
}
