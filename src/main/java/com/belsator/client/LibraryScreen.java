/*
 * Shows the client's image catalogue as a searchable, sortable, paged list of row buttons, with a
 * preview and metadata for the selected entry, and sends a SELECT message carrying its id. init()
 * builds the layout and widgets, and on rebuild keeps the typed query, the sort order, the page
 * and the selection. refresh() recomputes the filtered list, clamps the page and relabels the
 * rows, and every control that changes the search, order, page or selection calls it. render()
 * asks ClientImages for the preview each frame, and that request also starts loading the image.
 */
package com.belsator.client;

import com.belsator.core.ImageInfo;
import com.belsator.network.Message;
import com.belsator.network.Network;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class LibraryScreen extends WorldToolScreen {
    /**
     * Dates are shown in the system's time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneId.systemDefault());
    private EditBox search;
    private final List<Button> rows = new ArrayList<>();
    /**
     * The current search result in display order. Row indices refer into this list.
     */
    private List<ImageInfo> filtered = List.of();
    /**
     * Persists across refreshes and rebuilds. It may point at an id that has since left the
     * catalogue.
     */
    private UUID selected;
    private int page;
    private int pageSize;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int listWidth;
    private boolean newest = true;
    private Button previous;
    private Button next;
    private Button select;

    public LibraryScreen() {
        super(Component.translatable("ui.belsator.library.title"));
    }

    @Override
    protected void init() {
        // The panel is capped at 520×320 and keeps a margin on small windows.
        panelWidth = Math.min(520, width - 16);
        panelHeight = Math.min(320, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // The list leaves 148 pixels for the preview column but is never narrower than 140.
        listWidth = Math.max(140, panelWidth - 148);
        // init() recreates the widgets, so the previous query is carried over into the new box.
        String query = search == null ? "" : search.getValue();
        search = new EditBox(font, left + 12, top + 30, listWidth, 20,
                Component.translatable("ui.belsator.library.search"));
        search.setMaxLength(128);
        search.setHint(Component.translatable("ui.belsator.library.search"));
        search.setValue(query);
        // The responder is set after setValue, so restoring the query does not reset the page.
        // Typing returns to the first page.
        search.setResponder(value -> {
            page = 0;
            refresh();
        });
        addRenderableWidget(search);
        addRenderableWidget(Button.builder(Component.translatable(
                newest ? "ui.belsator.library.newest"
                        : "ui.belsator.library.oldest"), button -> {
            newest = !newest;
            button.setMessage(Component.translatable(newest
                    ? "ui.belsator.library.newest"
                    : "ui.belsator.library.oldest"));
            page = 0;
            refresh();
        }).bounds(left + listWidth + 20, top + 30, panelWidth - listWidth - 32,
                20).build());
        // Each row takes 28 pixels after 122 reserved for the header and footer, with at least two
        // rows. For example, a panel height of 320 gives (320-122)/28 = 7 rows.
        pageSize = Math.max(2, (panelHeight - 122) / 28);
        rows.clear();
        for (int i = 0; i < pageSize; i++) {
            final int index = i;
            rows.add(addRenderableWidget(Button.builder(Component.empty(), button -> {
                // The entry index is computed at click time from the current page, so a row button
                // stays valid across page changes.
                int offset = page * pageSize + index;
                if (offset < filtered.size()) {
                    selected = filtered.get(offset).id();
                    refresh();
                }
            }).bounds(left + 12, top + 60 + 28 * i, listWidth, 24).build()));
        }
        previous = addRenderableWidget(Button.builder(Component.literal("<"),
                button -> {
                    // The page may briefly go out of range, but refresh() clamps it and disables
                    // the arrows at either end.
                    page--;
                    refresh();
                }).bounds(left + 12, top + panelHeight - 57, 30, 18).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"),
                button -> {
                    page++;
                    refresh();
                }).bounds(left + listWidth - 18, top + panelHeight - 57, 30, 18).build());
        select = addRenderableWidget(Button.builder(Component.translatable(
                "ui.belsator.library.select"), button -> {
            if (selected != null) {
                CompoundTag data = new CompoundTag();
                data.putString("image", selected.toString());
                Network.sendToServer(Message.of(Network.SELECT, data));
                onClose();
            }
        }).bounds(left + 12, top + panelHeight - 30, (panelWidth - 32) / 2, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                button -> onClose()).bounds(left + panelWidth / 2 + 4,
                top + panelHeight - 30, (panelWidth - 32) / 2, 20).build());
        refresh();
    }

    /**
     * Returns early if called before init() has built the search box and rows.
     */
    public void refresh() {
        if (search == null || rows.isEmpty()) {
            return;
        }
        // The match is a case-insensitive substring test using the root locale.
        String query = search.getValue().toLowerCase(Locale.ROOT);
        Comparator<ImageInfo> ordering = Comparator
                .comparingLong(ImageInfo::createdAt);
        if (newest) {
            ordering = ordering.reversed();
        }
        // Ties on creation time are broken by name and then id, so the order is stable between
        // refreshes.
        filtered = ClientAccess.images().values().stream()
                .filter(image -> image.name().toLowerCase(Locale.ROOT)
                        .contains(query))
                .sorted(ordering.thenComparing(ImageInfo::name)
                        .thenComparing(ImageInfo::id))
                .toList();
        // Clamps the page to the last page. For example, 15 matches at 7 per page allow pages 0 to
        // 2, and an empty list gives 0 because -1/7 truncates to zero.
        page = Math.max(0, Math.min(page,
                Math.max(0, (filtered.size() - 1) / pageSize)));
        for (int i = 0; i < rows.size(); i++) {
            int offset = page * pageSize + i;
            Button row = rows.get(i);
            row.visible = offset < filtered.size();
            if (row.visible) {
                ImageInfo info = filtered.get(offset);
                // The selected entry gets a marker, and names are trimmed to fit the row.
                row.setMessage(Component.literal((info.id().equals(selected)
                        ? "▸ " : "") + font.plainSubstrByWidth(info.name(),
                        listWidth - 18)));
            }
        }
        // The navigation buttons are checked separately because they are created after the rows.
        if (previous != null) {
            previous.active = page > 0;
            next.active = (page + 1) * pageSize < filtered.size();
            // Select is enabled only while the selected id is still in the catalogue.
            select.active = selected != null
                    && ClientAccess.images().containsKey(selected);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xEE171B22);
        graphics.drawCenteredString(font, title, width / 2, top + 10, 0xFFFFFF);
        int previewX = left + listWidth + 20;
        int previewWidth = panelWidth - listWidth - 32;
        ImageInfo info = selected == null ? null
                : ClientAccess.images().get(selected);
        if (info != null) {
            // ClientImages returns null while the image loads, so a loading message is shown until
            // a later frame finds it ready.
            ClientImages.Texture texture = ClientImages.get(selected);
            if (texture != null) {
                // The preview height is capped at 110 and shrinks on short panels.
                texture.draw(graphics, previewX, top + 60, previewWidth,
                        Math.min(110, panelHeight - 146));
            } else {
                graphics.drawWordWrap(font, Component.translatable(
                        "ui.belsator.library.loading"), previewX, top + 80,
                        previewWidth, 0xAAB7C9);
            }
            int metaY = top + Math.min(178, panelHeight - 83);
            graphics.drawString(font, info.width() + " × " + info.height() + " "
                    + info.format().toUpperCase(Locale.ROOT), previewX, metaY,
                    0xFFFFFF, false);
            graphics.drawWordWrap(font, Component.literal(DATE.format(
                    Instant.ofEpochMilli(info.createdAt()))), previewX,
                    metaY + 13, previewWidth, 0xAAB7C9);
        } else {
            graphics.drawWordWrap(font, Component.translatable(
                    "ui.belsator.library.hint"), previewX, top + 66,
                    previewWidth, 0xAAB7C9);
        }
        if (filtered.isEmpty()) {
            graphics.drawWordWrap(font, Component.translatable(
                    "ui.belsator.library.empty"), left + 12, top + 70, listWidth,
                    0xAAB7C9);
        }
        // The page count is the ceiling of matches over page size, shown as at least 1.
        graphics.drawCenteredString(font, (page + 1) + " / "
                + Math.max(1, (filtered.size() + pageSize - 1) / pageSize),
                left + 12 + listWidth / 2, top + panelHeight - 51, 0xAAB7C9);
        // Widgets are drawn last, on top of the panel and text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
