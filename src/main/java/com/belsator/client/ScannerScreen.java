/*
 * Lets the player pick an image file, builds a scaled preview of it and sends the processed bytes
 * for the block at pos. Edits to the path or the resolution slider go through invalidate, which
 * bumps revision and schedules a preview, and tick starts prepare once the 250 ms delay has passed
 * and no other job is running. prepare runs ImageProcessor on the ClientImages executor, then hops
 * back to the game thread and keeps the result only if the revision it captured is still current,
 * so stale work is dropped. upload hands the prepared bytes to ClientAccess, notice reports
 * progress or completion, and removed cancels everything when the screen goes away.
 */
package com.belsator.client;

import com.belsator.core.ImageProcessor;
import com.belsator.core.ProcessedImage;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Screen for choosing an image file, previewing it at a chosen resolution and uploading it. */
public final class ScannerScreen extends WorldToolScreen {
    private final BlockPos pos;
    private EditBox path;
    private EditBox imageName;
    private Button importButton;
    private Button browseButton;
    private AbstractSliderButton resolution;
    /**
     * percent ranges from 1 to 100 and starts at full resolution. revision counts invalidations so
     * that asynchronous results can tell whether they are still wanted.
     */
    private int percent = 100, left, top, panelWidth, panelHeight, revision;
    private int originalWidth, originalHeight;
    /**
     * These flags gate each other: while a job is processing, browsing or uploading, tick starts
     * no preview and updateButtons disables the matching controls. closed is set in removed and
     * stops all later work.
     */
    private boolean processing, pendingPreview, browsing, uploading, closed;
    /**
     * previewAt is a System.nanoTime deadline, so it is compared on the monotonic clock rather
     * than wall time.
     */
    private long previewAt;
    private static final long PREVIEW_DELAY_NANOS = 250_000_000L;
    /**
     * prepared holds the processed bytes for the current revision only; null means nothing is
     * ready to upload.
     */
    private byte[] prepared;
    private UUID uploadId;
    /**
     * Remembers the last name filled in from a file path, so a name the player typed is not
     * overwritten.
     */
    private String lastSuggestedName = "";
    private Component status = Component.translatable("ui.belsator.scanner.hint");
    private ClientImages.Texture preview;

    public ScannerScreen(BlockPos pos) {
        super(Component.translatable("ui.belsator.scanner.title"));
        this.pos = pos;
    }

    /**
     * init runs again on every resize, so the current path and name are read from the old widgets
     * before they are replaced.
     */
    @Override protected void init() {
        panelWidth = Math.min(470, this.width - 16);
        panelHeight = Math.min(254, this.height - 12);
        left = (this.width - panelWidth) / 2;
        top = (this.height - panelHeight) / 2;
        String previousPath = this.path == null ? "" : this.path.getValue();
        String previousName = this.imageName == null ? "" : this.imageName.getValue();
        this.path = new EditBox(this.font, left + 12, top + 40, panelWidth - 94, 20, Component.translatable("ui.belsator.scanner.path"));
        this.path.setMaxLength(2048);
        this.path.setHint(Component.translatable("ui.belsator.scanner.path"));
        // The value is restored before the responder is attached, so rebuilding the widgets does
        // not invalidate the preview.
        this.path.setValue(previousPath);
        this.path.setResponder(value -> {
            invalidate();
            suggestName(value);
        });
        addRenderableWidget(this.path);
        this.browseButton = addRenderableWidget(Button.builder(Component.translatable("ui.belsator.scanner.browse"), b -> browse()).bounds(left + panelWidth - 76, top + 40, 64, 20).build());
        this.imageName = new EditBox(this.font, left + 70, top + 66, panelWidth - 82, 20, Component.translatable("ui.belsator.scanner.name"));
        this.imageName.setMaxLength(120);
        this.imageName.setHint(Component.translatable("ui.belsator.scanner.name"));
        this.imageName.setValue(previousName);
        this.imageName.setResponder(ignored -> updateButtons());
        addRenderableWidget(this.imageName);
        int controlsWidth = Math.max(140, panelWidth - 134);
        // The slider's 0 to 1 value maps onto 1 to 100 percent; the starting percent of 100 gives
        // (100 - 1) / 99 = 1.0.
        this.resolution = addRenderableWidget(new AbstractSliderButton(left + 12, top + 98, controlsWidth, 20, Component.empty(),
                (this.percent - 1) / 99.0) {
            { updateMessage(); }
            @Override protected void updateMessage() {
                setMessage(Component.translatable("ui.belsator.scanner.resolution", ScannerScreen.this.percent));
            }
            @Override protected void applyValue() {
                // Example: a value of 0.5 gives 1 + round(49.5) = 51, and a value of 0 gives 1, so
                // percent never reaches 0.
                int next = 1 + (int) Math.round(value * 99.0);
                // Only a real change of step invalidates, so dragging within the same percent does
                // not restart the delay.
                if (ScannerScreen.this.percent != next) {
                    ScannerScreen.this.percent = next;
                    updateMessage();
                    invalidate();
                }
            }
        });
        this.importButton = addRenderableWidget(Button.builder(Component.translatable("ui.belsator.scanner.import"), b -> upload())
                .bounds(left + 12, top + panelHeight - 32, (panelWidth - 32) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(left + panelWidth / 2 + 4, top + panelHeight - 32, (panelWidth - 32) / 2, 20).build());
        updateButtons();
    }

    private void suggestName(String selectedPath) {
        if (this.imageName == null) return;
        // A path of " /pics/cat.png " suggests "cat.png". An invalid path, or one with no file
        // name part, throws here and is swallowed, which leaves both the name box and
        // lastSuggestedName unchanged.
        try {
            String suggestion = selectedPath.isBlank() ? "" : Path.of(selectedPath.strip()).getFileName().toString();
            // The suggestion replaces the name only when the box is empty or still shows the
            // previous suggestion.
            if (this.imageName.getValue().isBlank() || this.imageName.getValue().equals(this.lastSuggestedName)) {
                this.imageName.setValue(suggestion);
            }
            this.lastSuggestedName = suggestion;
        } catch (RuntimeException ignored) {}
    }

    /**
     * Each call bumps revision, so a preview job already running is discarded when it reports
     * back. A blank path or a closed screen clears the preview instead of scheduling a new one.
     */
    private void invalidate() {
        revision++;
        prepared = null;
        pendingPreview = !closed && !this.path.getValue().isBlank();
        // Rapid edits keep pushing this deadline forward, so processing starts only 250 ms after
        // the last change.
        previewAt = System.nanoTime() + PREVIEW_DELAY_NANOS;
        status = Component.translatable(pendingPreview ? "ui.belsator.scanner.processing" : "ui.belsator.scanner.hint");
        if (!pendingPreview) releasePreview();
        updateButtons();
    }

    @Override public void tick() {
        super.tick();
        // The preview waits for the deadline and for any processing, browsing or upload to finish.
        if (pendingPreview && !processing && !browsing && !uploading && !closed && System.nanoTime() >= previewAt) prepare();
    }

    private void updateButtons() {
        // Makes calls that arrive before init has created the widgets do nothing.
        if (this.importButton == null) return;
        // Importing needs a finished preview for the current settings, no job in progress and a
        // non-blank name.
        this.importButton.active = prepared != null && !pendingPreview && !processing && !browsing && !uploading && !closed
                && this.imageName != null && !this.imageName.getValue().isBlank();
        this.browseButton.active = !browsing && !uploading && !closed;
        this.resolution.active = !uploading && !closed;
        this.path.setEditable(!uploading && !closed);
        if (this.imageName != null) this.imageName.setEditable(!uploading && !closed);
    }

    private void browse() {
        if (browsing || uploading || closed) return;
        browsing = true;
        updateButtons();
        try {
            // The native file dialogue blocks, so it runs on the ClientImages executor, and its
            // result is applied on the game thread.
            ClientImages.execute(() -> {
                String selected = null;
                try {
                    selected = TinyFileDialogs.tinyfd_openFileDialog("BelsaTor - PNG / JPEG / GIF", "", null, "PNG / JPEG / GIF", false);
                } catch (Throwable ignored) {
                    // Without a native dialogue, manual path entry remains available.
                }
                final String result = selected;
                Minecraft.getInstance().execute(() -> {
                    browsing = false;
                    // The chosen path is ignored if the screen was closed or replaced in the
                    // meantime. Setting it fires the path responder, which invalidates the preview
                    // and suggests a name.
                    if (this.minecraft.screen == this && !closed && result != null) this.path.setValue(result);
                    updateButtons();
                });
            });
        } catch (RejectedExecutionException closing) {
            // The executor refused the job, so the flag is reset at once and the player is told it
            // is busy.
            browsing = false;
            status = Component.translatable("ui.belsator.scanner.busy");
            updateButtons();
        }
    }

    private void prepare() {
        if (processing || browsing || uploading || closed || this.path.getValue().isBlank()) return;
        processing = true;
        pendingPreview = false;
        prepared = null;
        status = Component.translatable("ui.belsator.scanner.processing");
        updateButtons();
        // Revision, path and percent are captured here so the background job does not read fields
        // that the game thread keeps changing.
        int token = revision;
        String selectedPath = this.path.getValue().strip();
        int selectedPercent = percent;
        try {
            ClientImages.execute(() -> {
                try {
                    Path file = Path.of(selectedPath);
                    ProcessedImage image = ImageProcessor.process(file, selectedPercent);
                    byte[] bytes = image.bytes();
                    Minecraft.getInstance().execute(() -> {
                        // Results from an older revision or a closed screen are dropped without
                        // touching the current preview.
                        if (!isCurrent(token)) { finishPreparation(); return; }
                        ClientImages.preview(bytes, texture -> {
                            processing = false;
                            // The texture may arrive after another invalidation; a stale one is
                            // closed at once so it is not leaked.
                            if (!isCurrent(token)) {
                                if (texture != null) texture.close();
                                updateButtons();
                                return;
                            }
                            releasePreview();
                            preview = texture;
                            if (preview == null) status = Component.translatable("ui.belsator.scanner.preview_failed");
                            else {
                                prepared = bytes;
                                originalWidth = image.originalWidth();
                                originalHeight = image.originalHeight();
                                status = Component.translatable("ui.belsator.scanner.ready",
                                        image.width(), image.height(), Math.max(1, bytes.length / 1024));
                                if (image.format().equalsIgnoreCase("gif")) {
                                    status = status.copy().append(" · ").append(Component.translatable("ui.belsator.scanner.gif"));
                                }
                            }
                            updateButtons();
                        });
                    });
                } catch (Exception failure) {
                    Minecraft.getInstance().execute(() -> {
                        // A failure changes the status only when it belongs to the current
                        // revision. processing is cleared either way so tick can start the next
                        // preview.
                        if (isCurrent(token)) {
                            releasePreview();
                            status = Component.translatable("ui.belsator.scanner.failed",
                                    failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
                        }
                        finishPreparation();
                    });
                }
            });
        } catch (RejectedExecutionException closing) {
            processing = false;
            // Re-arming pendingPreview with a fresh deadline makes tick retry after another 250
            // ms.
            pendingPreview = true;
            previewAt = System.nanoTime() + PREVIEW_DELAY_NANOS;
            status = Component.translatable("ui.belsator.scanner.busy");
            updateButtons();
        }
    }

    private boolean isCurrent(int token) {
        // A token is current only while the screen is open, still shown and not invalidated since
        // the job began.
        return !closed && this.minecraft.screen == this && revision == token;
    }

    private void finishPreparation() {
        processing = false;
        updateButtons();
    }

    private void releasePreview() {
        if (preview != null) {
            preview.close();
            preview = null;
        }
    }

    private void upload() {
        // Repeats the import button's conditions, so an upload can start only from a finished,
        // current preview.
        if (prepared == null || processing || pendingPreview || uploading || closed || this.imageName.getValue().isBlank()) return;
        uploadId = ClientAccess.upload(pos, this.imageName.getValue().strip(), prepared,
                originalWidth, originalHeight);
        // ClientAccess.upload returns null when it cannot start. The screen then stays usable and
        // shows upload_busy.
        uploading = uploadId != null;
        status = uploading ? Component.translatable("ui.belsator.scanner.uploading", 0)
                : Component.translatable("ui.belsator.scanner.upload_busy");
        updateButtons();
    }

    /** Shows a status message; ends the upload on error or completion and closes the screen on success. */
    public void notice(Component message, boolean error, boolean uploadComplete) {
        if (closed) return;
        status = message;
        if (uploading && (error || uploadComplete)) {
            uploading = false;
            uploadId = null;
            // Only a successful completion closes the screen. An error ends the upload but keeps
            // the screen open so the player can retry.
            if (uploadComplete && !error) {
                onClose();
                return;
            }
        }
        updateButtons();
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g);
        g.fill(left, top, left + panelWidth, top + panelHeight, 0xEE171B22);
        g.drawCenteredString(this.font, this.title, this.width / 2, top + 10, 0xFFFFFF);
        g.drawString(this.font, Component.translatable("ui.belsator.scanner.formats"), left + 12, top + 27, 0xAAB7C9, false);
        g.drawString(this.font, Component.translatable("ui.belsator.scanner.name_label"), left + 12, top + 72, 0xFFFFFF, false);
        int px = left + panelWidth - 114, py = top + 94;
        g.fill(px, py, px + 102, py + 80, 0xFF282F3C);
        if (preview != null) preview.draw(g, px, py, 102, 80);
        g.drawWordWrap(this.font, Component.translatable("ui.belsator.scanner.once"), left + 12, top + 126, Math.max(140, panelWidth - 138), 0xAAB7C9);
        // While uploading, the status line shows live progress from ClientAccess instead of the
        // stored status.
        Component shown = uploading
                ? Component.translatable("ui.belsator.scanner.uploading", ClientAccess.uploadProgress()) : status;
        // The status is cut to the panel width; hovering over that line shows the full text,
        // wrapped, as a tooltip.
        g.drawString(this.font, this.font.plainSubstrByWidth(shown.getString(), panelWidth - 24), left + 12, top + panelHeight - 49, 0xFFFFFF, false);
        super.render(g, mouseX, mouseY, partialTick);
        if (mouseX >= left + 12 && mouseX <= left + panelWidth - 12 && mouseY >= top + panelHeight - 51 && mouseY <= top + panelHeight - 37) {
            g.renderTooltip(this.font, this.font.split(shown, panelWidth - 24), mouseX, mouseY);
        }
    }

    @Override public void removed() {
        closed = true;
        // Bumping revision makes every in-flight callback fail isCurrent, so nothing is applied
        // after the screen is gone.
        revision++;
        pendingPreview = false;
        prepared = null;
        if (uploadId != null) {
            // An upload still in progress is cancelled, so leaving the screen never leaves a
            // transfer running.
            ClientAccess.cancelUpload(uploadId);
            uploadId = null;
        }
        uploading = false;
        releasePreview();
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
