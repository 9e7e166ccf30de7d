/*
 * Snapshots the entity's position as a fixed base and its rotation, scale and glow as reset
 * values, then lets the player edit working copies of them. Seven sliders are drawn and hit-tested
 * by hand. getSliderNormalized and setSliderNormalized map each working field to and from a 0..1
 * track position, and mouseClicked, mouseDragged and mouseReleased use the shared draggingSlider
 * index to route drags. Glow is edited through vanilla widgets that refreshGlowControls keeps in
 * step with the fields. sendSettings pushes every edit out, and authoritative takes
 * server-confirmed values back in without sending anything.
 */
package com.belsator.client;

import com.belsator.core.CanvasScale;
import com.belsator.entity.CanvasEntity;
import com.belsator.network.Message;
import com.belsator.network.Network;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Edits the position, rotation, scale and glow of one CanvasEntity. Every change is applied to the
 * client copy right away and also sent to the server as a TRANSFORM message. Closing the screen
 * sends END_EDIT.
 */
public final class CanvasTransformScreen extends WorldToolScreen {
    /**
     * SLIDER_X, SLIDER_WIDTH and SLIDER_HEIGHT are shared by drawSlider and mouseClicked, so the
     * drawn track and its clickable area only line up while both use these constants.
     */
    private static final int PANEL_WIDTH = 190, PANEL_HEIGHT = 240, SLIDER_X = 42, SLIDER_WIDTH = 90, SLIDER_HEIGHT = 10;
    /**
     * Slider ids double as loop indexes 0..SLIDER_COUNT-1 in mouseClicked, so a new slider needs
     * the next id, a larger SLIDER_COUNT and cases in the three switch methods.
     */
    private static final int SLIDER_OFFSET_X = 0;
    private static final int SLIDER_OFFSET_Y = 1;
    private static final int SLIDER_OFFSET_Z = 2;
    private static final int SLIDER_YAW = 3;
    private static final int SLIDER_PITCH = 4;
    private static final int SLIDER_ROLL = 5;
    private static final int SLIDER_SCALE = 6;
    private static final int SLIDER_COUNT = 7;
    private final CanvasEntity entity;
    /**
     * Captured once in the constructor and never changed, so the ±2 offset range is always
     * measured from where the entity stood when the screen opened.
     */
    private final double baseX, baseY, baseZ;
    /**
     * Values that reset restores; offsets need no saved copy because resetting them to zero
     * returns the entity to the base position.
     */
    private final float initialYaw, initialPitch, initialRoll, initialScale, initialEmissionStrength;
    private final boolean initialEmissive;
    private float offsetX, offsetY, offsetZ, yaw, pitch, roll, scale;
    private boolean emissive;
    private float emissionStrength;
    /**
     * draggingSlider is -1 when no hand-drawn slider is held, otherwise the id of the one being
     * dragged.
     */
    private int panelLeft, panelTop, draggingSlider = -1;
    private int glowPanelLeft, glowPanelTop, glowPanelWidth;
    private Button glowButton;
    private EmissionSlider emissionSlider;

    public CanvasTransformScreen(CanvasEntity entity) {
        super(Component.translatable("ui.belsator.decoration_transform.title"));
        this.entity = entity;
        baseX = entity.getX();
        baseY = entity.getY();
        baseZ = entity.getZ();
        // Brought into [0, 360) because the yaw slider spans 0..360; for example, a yaw of -90 is
        // stored as 270.
        initialYaw = normalizeYaw(entity.getYRot());
        // Pitch is clamped and roll wrapped so each starts inside its slider's range, -90..90 and
        // -180..180 respectively.
        initialPitch = Mth.clamp(entity.getXRot(), -90, 90);
        initialRoll = Mth.wrapDegrees(entity.getTransformRoll());
        initialScale = CanvasScale.clamp(entity.getTransformScale());
        initialEmissive = entity.isEmissive();
        initialEmissionStrength = entity.getEmissionStrength();
        yaw = initialYaw;
        pitch = initialPitch;
        roll = initialRoll;
        scale = initialScale;
        emissive = initialEmissive;
        emissionStrength = initialEmissionStrength;
    }

    protected void init() {
        panelLeft = 10;
        // The main panel is pinned 10 px from the left edge and centred vertically.
        panelTop = (height - PANEL_HEIGHT) / 2;
        addRenderableWidget(Button.builder(Component.translatable("ui.belsator.decoration_transform.reset"), button -> reset())
                .bounds(panelLeft + 12, panelTop + PANEL_HEIGHT - 29, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.belsator.decoration_transform.done"), button -> onClose())
                .bounds(panelLeft + PANEL_WIDTH - 84, panelTop + PANEL_HEIGHT - 29, 72, 20).build());
        glowPanelLeft = panelLeft + PANEL_WIDTH + 4;
        glowPanelTop = panelTop + PANEL_HEIGHT - 91;
        // The glow panel sits just right of the main panel and is capped at 174 px wide, but it
        // narrows when the window leaves less room.
        glowPanelWidth = Math.min(174, width - glowPanelLeft - 10);
        Tooltip glowTooltip = Tooltip.create(Component.translatable("ui.belsator.decoration_transform.glow_hint"));
        // Toggling glow updates the button label and the enabled state of the strength slider,
        // then sends the new state at once.
        glowButton = addRenderableWidget(Button.builder(glowButtonLabel(), button -> {
            emissive = !emissive;
            refreshGlowControls();
            sendSettings();
        }).bounds(glowPanelLeft + 8, glowPanelTop + 24, glowPanelWidth - 16, 20).tooltip(glowTooltip).build());
        emissionSlider = addRenderableWidget(new EmissionSlider(
                glowPanelLeft + 8, glowPanelTop + 61, glowPanelWidth - 16));
        emissionSlider.setTooltip(glowTooltip);
        // Runs after both glow widgets exist so their label, value and enabled state match the
        // current fields.
        refreshGlowControls();
    }

    /**
     * Restores the values captured at construction and sends them right away, so the entity itself
     * snaps back, not just the screen.
     */
    private void reset() {
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        yaw = initialYaw;
        pitch = initialPitch;
        roll = initialRoll;
        scale = initialScale;
        emissive = initialEmissive;
        emissionStrength = initialEmissionStrength;
        refreshGlowControls();
        sendSettings();
    }

    /**
     * Returns each row's top edge; rows are grouped under the position, rotation and size headings
     * drawn in render. Unknown ids get 0.
     */
    private int getSliderY(int id) {
        return switch (id) {
            case SLIDER_OFFSET_X -> panelTop + 52;
            case SLIDER_OFFSET_Y -> panelTop + 69;
            case SLIDER_OFFSET_Z -> panelTop + 86;
            case SLIDER_YAW -> panelTop + 121;
            case SLIDER_PITCH -> panelTop + 138;
            case SLIDER_ROLL -> panelTop + 155;
            case SLIDER_SCALE -> panelTop + 189;
            default -> 0;
        };
    }

    /**
     * For example, an offsetX of 1 gives (1 + 2) / 4 = 0.75 and a pitch of 45 gives 135 / 180 =
     * 0.75. The scale slider is nonlinear, so it defers to CanvasScale.
     */
    private float getSliderNormalized(int id) {
        float limit = 2;
        return switch (id) {
            case SLIDER_OFFSET_X -> (offsetX + limit) / (limit * 2);
            case SLIDER_OFFSET_Y -> (offsetY + limit) / (limit * 2);
            case SLIDER_OFFSET_Z -> (offsetZ + limit) / (limit * 2);
            case SLIDER_YAW -> yaw / 360;
            case SLIDER_PITCH -> (pitch + 90) / 180;
            case SLIDER_ROLL -> (roll + 180) / 360;
            case SLIDER_SCALE -> CanvasScale.toSlider(scale);
            default -> 0;
        };
    }

    /**
     * Inverse of getSliderNormalized. Clamping first pins a drag beyond either end of the track to
     * that end; for example, 0.25 on the yaw slider gives 90 and 0.5 on roll gives 0.
     */
    private void setSliderNormalized(int id, float normalized) {
        normalized = Mth.clamp(normalized, 0, 1);
        float limit = 2;
        switch (id) {
            case SLIDER_OFFSET_X -> offsetX = -limit + normalized * limit * 2;
            case SLIDER_OFFSET_Y -> offsetY = -limit + normalized * limit * 2;
            case SLIDER_OFFSET_Z -> offsetZ = -limit + normalized * limit * 2;
            case SLIDER_YAW -> yaw = normalized * 360;
            case SLIDER_PITCH -> pitch = -90 + normalized * 180;
            case SLIDER_ROLL -> roll = -180 + normalized * 360;
            case SLIDER_SCALE -> scale = CanvasScale.fromSlider(normalized);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag. A hit includes the track edges, and the click itself
        // moves the value to the cursor before any drag happens.
        if (button == 0) {
            int left = panelLeft + SLIDER_X;
            for (int id = 0; id < SLIDER_COUNT; id++) {
                int y = getSliderY(id);
                if (mouseX >= left && mouseX <= left + SLIDER_WIDTH && mouseY >= y && mouseY <= y + SLIDER_HEIGHT) {
                    draggingSlider = id;
                    // For example, a click 45 px into the 90 px track gives 0.5.
                    setSliderNormalized(id, (float) (mouseX - left) / SLIDER_WIDTH);
                    sendSettings();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the horizontal position matters once dragging, so the drag keeps working after the
        // cursor leaves the row.
        if (draggingSlider >= 0) {
            int left = panelLeft + SLIDER_X;
            setSliderNormalized(draggingSlider, (float) (mouseX - left) / SLIDER_WIDTH);
            sendSettings();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing ends a hand-drawn drag and consumes the event; any other release goes to super
        // so vanilla widgets such as the emission slider get it.
        if (draggingSlider >= 0) {
            draggingSlider = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void sendSettings() {
        // Absolute position is base plus offset; it is still sent when the entity has been
        // removed, and only the local update is skipped.
        double x = baseX + offsetX, y = baseY + offsetY, z = baseZ + offsetZ;
        if (!entity.isRemoved()) {
            // The entity gets yaw wrapped to [-180, 180) while the message carries the raw 0..360
            // value; for example, 270 is applied as -90 but sent as 270.
            entity.moveTo(x, y, z, Mth.wrapDegrees(yaw), pitch);
            entity.setTransformRoll(roll);
            entity.setTransformScale(scale);
            entity.setEmissive(emissive);
            entity.setEmissionStrength(emissionStrength);
        }
        CompoundTag data = new CompoundTag();
        data.putInt("entity", entity.getId());
        // Both the base and the absolute position travel in the message, so the receiver gets the
        // offset as well as the target.
        data.putDouble("baseX", baseX);
        data.putDouble("baseY", baseY);
        data.putDouble("baseZ", baseZ);
        data.putDouble("x", x);
        data.putDouble("y", y);
        data.putDouble("z", z);
        data.putFloat("yaw", yaw);
        data.putFloat("pitch", pitch);
        data.putFloat("roll", roll);
        data.putFloat("scale", scale);
        data.putBoolean("emissive", emissive);
        data.putFloat("emissionStrength", emissionStrength);
        Network.sendToServer(Message.of(Network.TRANSFORM, data));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The hand-drawn parts are painted first, super.render then draws the vanilla buttons and
        // slider over them, and the tooltip comes last so nothing covers it.
        renderBackground(graphics);
        graphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xE0101010);
        graphics.drawCenteredString(font, title, panelLeft + PANEL_WIDTH / 2, panelTop + 8, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("ui.belsator.decoration_transform.hint"),
                panelLeft + PANEL_WIDTH / 2, panelTop + 23, 0x999999);
        graphics.drawString(font, Component.translatable("ui.belsator.text_display.position"),
                panelLeft + 10, panelTop + 39, 0xFFCC66, false);
        drawSlider(graphics, SLIDER_OFFSET_X, "X", String.format("%.2f", offsetX), 0xFFAAAAFF);
        drawSlider(graphics, SLIDER_OFFSET_Y, "Y", String.format("%.2f", offsetY), 0xFFAAAAFF);
        drawSlider(graphics, SLIDER_OFFSET_Z, "Z", String.format("%.2f", offsetZ), 0xFFAAAAFF);
        graphics.drawString(font, Component.translatable("ui.belsator.text_display.rotation"),
                panelLeft + 10, panelTop + 106, 0xFFCC66, false);
        drawSlider(graphics, SLIDER_YAW, Component.translatable("ui.belsator.text_display.horizontal").getString(),
                String.format("%.1f\u00b0", yaw), 0xFFFFAA66);
        drawSlider(graphics, SLIDER_PITCH, Component.translatable("ui.belsator.text_display.vertical").getString(),
                String.format("%.1f\u00b0", pitch), 0xFFFFAA66);
        drawSlider(graphics, SLIDER_ROLL, Component.translatable("ui.belsator.text_display.tilt").getString(),
                String.format("%.1f\u00b0", roll), 0xFFFFAA66);
        graphics.drawString(font, Component.translatable("ui.belsator.text_display.size"),
                panelLeft + 10, panelTop + 174, 0xFFCC66, false);
        // Scales above CanvasScale.FINE_MAX are shown as whole numbers, smaller ones with two
        // decimals.
        drawSlider(graphics, SLIDER_SCALE, Component.translatable("ui.belsator.text_display.size").getString(),
                scale > CanvasScale.FINE_MAX ? String.format("%.0fx", scale) : String.format("%.2fx", scale), 0xFF66DD88);
        graphics.fill(glowPanelLeft, glowPanelTop, glowPanelLeft + glowPanelWidth,
                glowPanelTop + 91, 0xE0101010);
        graphics.drawString(font, Component.translatable("ui.belsator.decoration_transform.glow_title"),
                glowPanelLeft + 8, glowPanelTop + 9, 0xFFCC66, false);
        graphics.drawString(font, Component.translatable("ui.belsator.decoration_transform.glow_strength"),
                glowPanelLeft + 8, glowPanelTop + 49, emissive ? 0xCCCCCC : 0x777777, false);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Hovering the size section, y 174 to 210, shows the scale hint, except while the scale
        // slider is being dragged.
        if (draggingSlider != SLIDER_SCALE && mouseX >= panelLeft + 10 && mouseX <= panelLeft + PANEL_WIDTH - 10
                && mouseY >= panelTop + 174 && mouseY <= panelTop + 210) {
            graphics.renderTooltip(font, font.split(Component.translatable("ui.belsator.decoration_transform.scale_hint"), 220), mouseX, mouseY);
        }
    }

    private void drawSlider(GuiGraphics graphics, int id, String label, String value, int color) {
        int left = panelLeft + SLIDER_X, y = getSliderY(id);
        // The clamp keeps the filled part inside the track.
        float normalized = Mth.clamp(getSliderNormalized(id), 0, 1);
        graphics.drawString(font, label, panelLeft + 10, y + 1, 0xCCCCCC, false);
        graphics.fill(left, y + 3, left + SLIDER_WIDTH, y + 7, 0xFF444444);
        // Width of the filled part; for example, 0.5 on the 90 px track gives 45 px.
        int fill = Math.round(SLIDER_WIDTH * normalized);
        graphics.fill(left, y + 3, left + fill, y + 7, color);
        if (id == SLIDER_SCALE) {
            // The 3x mark sits at the middle of the scale slider
            int fineEnd = left + Math.round(SLIDER_WIDTH * CanvasScale.FINE_PORTION);
            graphics.fill(fineEnd, y - 2, fineEnd + 1, y + SLIDER_HEIGHT, 0xFFDDDDDD);
            // Small ticks mark each whole scale from 4 up to CanvasScale.MAX, placed through the
            // same nonlinear mapping the slider uses.
            for (int step = 4; step <= CanvasScale.MAX; step++) {
                int tick = left + Math.round(SLIDER_WIDTH * CanvasScale.toSlider(step));
                graphics.fill(tick, y + SLIDER_HEIGHT - 2, tick + 1, y + SLIDER_HEIGHT, 0xFF88AA88);
            }
            graphics.drawString(font, "0.5x", left, y + 11, 0x999999, false);
            graphics.drawString(font, "3x", fineEnd - font.width("3x") / 2, y + 11, 0xCCCCCC, false);
            graphics.drawString(font, "20x", left + SLIDER_WIDTH - font.width("20x"), y + 11, 0x999999, false);
        }
        // The 5 px thumb starts 2 px before the end of the fill, so it is centred on the current
        // value.
        int thumbX = left + fill - 2;
        graphics.fill(thumbX, y, thumbX + 5, y + SLIDER_HEIGHT, 0xFFFFFFFF);
        graphics.fill(thumbX + 1, y + 1, thumbX + 4, y + SLIDER_HEIGHT - 1, color);
        graphics.drawString(font, value, left + SLIDER_WIDTH + 6, y + 1, 0xCCCCCC, false);
    }

    private static float normalizeYaw(float value) {
        // The second modulo handles negatives; for example, -30 % 360 is -30, plus 360 is 330, and
        // 330 % 360 is 330. 720 becomes 0.
        return ((value % 360) + 360) % 360;
    }

    /**
     * Lets ClientAccess check whether a SYNC targets the entity this screen edits.
     */
    public int entityId() {
        return entity.getId();
    }

    /**
     * Overwrites the working values with server-confirmed ones without calling sendSettings, so a
     * confirmation never triggers another TRANSFORM. Each value is forced into its slider's range;
     * a server position more than 2 blocks from this screen's base shows pinned at ±2, and roll is
     * clamped here instead of wrapped.
     */
    public void authoritative(double x, double y, double z, float yaw, float pitch, float roll, float scale,
                              boolean emissive, float emissionStrength) {
        offsetX = Mth.clamp((float) (x - baseX), -2, 2);
        offsetY = Mth.clamp((float) (y - baseY), -2, 2);
        offsetZ = Mth.clamp((float) (z - baseZ), -2, 2);
        this.yaw = normalizeYaw(yaw);
        this.pitch = Mth.clamp(pitch, -90, 90);
        this.roll = Mth.clamp(roll, -180, 180);
        this.scale = CanvasScale.clamp(scale);
        this.emissive = emissive;
        this.emissionStrength = Mth.clamp(emissionStrength, 0, 1);
        refreshGlowControls();
    }

    private Component glowButtonLabel() {
        return Component.translatable(emissive ? "ui.belsator.decoration_transform.glow_on"
                : "ui.belsator.decoration_transform.glow_off");
    }

    /**
     * The null checks let this run before init has created the widgets.
     */
    private void refreshGlowControls() {
        if (glowButton != null) glowButton.setMessage(glowButtonLabel());
        if (emissionSlider != null) emissionSlider.refresh();
    }

    /**
     * Vanilla slider whose 0..1 value is emissionStrength itself; as an inner class it reads and
     * writes the screen's fields directly.
     */
    private final class EmissionSlider extends AbstractSliderButton {
        private EmissionSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.empty(), emissionStrength);
            refresh();
        }

        private void refresh() {
            // Assigning the value field directly, rather than through the slider's setter, leaves
            // applyValue uncalled, so a refresh never sends a message. The slider is greyed out
            // while glow is off.
            value = emissionStrength;
            active = emissive;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shown as a rounded percentage; for example, 0.375 displays as 38.
            setMessage(Component.translatable("ui.belsator.decoration_transform.glow_percent", Math.round(value * 100)));
        }

        @Override
        protected void applyValue() {
            // Called when the player moves the slider, so every step sends a TRANSFORM.
            emissionStrength = (float) value;
            sendSettings();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // END_EDIT carries only the entity id and goes out on every close, whether or not anything
        // changed, before super closes the screen.
        CompoundTag data = new CompoundTag();
        data.putInt("entity", entity.getId());
        Network.sendToServer(Message.of(Network.END_EDIT, data));
        super.onClose();
    }
}
