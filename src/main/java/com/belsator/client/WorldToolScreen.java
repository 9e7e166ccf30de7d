package com.belsator.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Screen that draws no background, leaving the world visible behind it. */
abstract class WorldToolScreen extends Screen {
    protected WorldToolScreen(Component title) { super(title); }

    /**
     * Both overloads are final empty methods, so subclasses cannot bring back the default
     * background.
     */
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                       float partialTick) {}
    protected final void renderBackground(GuiGraphics graphics) {}
}
