/*
 * Client-side dispatcher and state holder: accept moves each incoming server message onto the
 * client thread and then acts on it by kind, updating the image catalogue, passing file data to
 * ClientImages, showing notices, opening screens or applying entity syncs. upload splits an image
 * into a queue of messages that tick drains two at a time while connected, with activeUpload
 * allowing only one upload at once. Notices tagged with the active upload's id end it,
 * cancelUpload can abort it, and clear resets all shared state on logout.
 */
package com.belsator.client;

import com.belsator.BelsaTor;
import com.belsator.core.ImageInfo;
import com.belsator.core.ImageProcessor;
import com.belsator.entity.CanvasEntity;
import com.belsator.network.Message;
import com.belsator.network.Network;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = BelsaTor.MOD_ID, value = Dist.CLIENT)
public final class ClientAccess {
    /**
     * LinkedHashMap keeps catalogue entries in arrival order; re-sent ids replace their value but
     * keep their place. images() exposes a read-only view that reflects later changes.
     */
    private static final Map<UUID, ImageInfo> IMAGES = new LinkedHashMap<>();
    /**
     * Outgoing upload messages waiting for tick; emptied on completion, error, cancel or logout.
     */
    private static final ArrayDeque<Message> UPLOAD = new ArrayDeque<>();
    private static long lastCatalogueRequest;
    /**
     * uploaded counts only chunk bytes already handed to the network; activeUpload is null when no
     * upload is running.
     */
    private static int uploaded, uploadTotal; private static UUID activeUpload;

    private ClientAccess() {}
    public static Map<UUID, ImageInfo> images() { return Collections.unmodifiableMap(IMAGES); }
    public static void accept(Message message) {
        Minecraft mc = Minecraft.getInstance();
        // Messages can arrive off the client thread; re-running on it keeps every static field
        // here touched by a single thread.
        if (!mc.isSameThread()) { mc.execute(() -> accept(message)); return; }
        CompoundTag data = message.data();
        switch (message.kind()) {
            case Network.CATALOG -> {
                // Without the reset flag, entries are merged into the existing catalogue,
                // replacing any with the same id.
                if (data.getBoolean("reset")) IMAGES.clear();
                for (var tag : data.getList("entries", CompoundTag.TAG_COMPOUND)) {
                    CompoundTag value = (CompoundTag) tag;
                    // UUID.fromString throws IllegalArgumentException on a malformed id or owner;
                    // the catch drops just that entry and keeps reading the rest.
                    try {
                        UUID id = UUID.fromString(value.getString("id"));
                        String hash = value.getString("hash");
                        // Entries whose hash is not exactly 64 lowercase hex characters are
                        // skipped.
                        if (!hash.matches("[0-9a-f]{64}")) continue;
                        IMAGES.put(id, new ImageInfo(id, UUID.fromString(value.getString("owner")),
                                value.getString("name"), value.getLong("date"), value.getString("format"),
                                value.getInt("width"), value.getInt("height"), value.getLong("bytes"), hash,
                                value.getInt("originalWidth"), value.getInt("originalHeight")));
                    } catch (IllegalArgumentException ignored) {}
                }
                if (mc.screen instanceof LibraryScreen library) library.refresh();
            }
            case Network.FILE_BEGIN -> ClientImages.begin(data);
            case Network.FILE_CHUNK -> ClientImages.chunk(data);
            case Network.NOTICE -> {
                // The notice text is a translation key; details are appended verbatim.
                Component notice = Component.translatable(data.getString("text"));
                if (data.contains("details")) notice = notice.copy().append(": " + data.getString("details"));
                // Completion is recognised by the notice's translation key.
                boolean uploadFinished = data.getString("text").equals("message.belsator.upload_complete");
                // Tagged notices for any upload but the active one never reach the scanner screen;
                // an error or completion for the active one empties the queue and frees the slot
                // for a new upload.
                if (data.hasUUID("upload")) {
                    if (data.getUUID("upload").equals(activeUpload)) {
                        if (data.getBoolean("error") || uploadFinished) { UPLOAD.clear(); activeUpload = null; }
                        if (mc.screen instanceof ScannerScreen scanner) scanner.notice(notice, data.getBoolean("error"), uploadFinished);
                    }
                } else if (activeUpload == null && mc.screen instanceof ScannerScreen scanner) scanner.notice(notice, data.getBoolean("error"), false);
                // Mirror the notice to the player's chat.
                if (mc.player != null) mc.player.displayClientMessage(notice, false);
            }
            case Network.OPEN -> {
                // Every branch returns, and unknown screen names are ignored; the transform screen
                // opens only when the id resolves to a CanvasEntity in the client level.
                switch (data.getString("screen")) {
                    case "scanner" -> { openScanner(BlockPos.of(data.getLong("pos"))); return; }
                    case "library" -> { openLibrary(); return; }
                    case "transform" -> {
                        if (mc.level != null && mc.level.getEntity(data.getInt("entity")) instanceof CanvasEntity entity) openTransform(entity);
                        return;
                    }
                    default -> { return; }
                }
            }
            case Network.SYNC -> {
                // Server state is applied to the entity first, then fed to an open transform
                // screen only if it edits this same entity; ids not loaded on the client are
                // ignored.
                if (mc.level != null && mc.level.getEntity(data.getInt("entity")) instanceof CanvasEntity entity) {
                    double x = data.getDouble("x"), y = data.getDouble("y"), z = data.getDouble("z");
                    float yaw = data.getFloat("yaw"), pitch = data.getFloat("pitch"),
                            roll = data.getFloat("roll"), scale = data.getFloat("scale");
                    boolean emissive = data.getBoolean("emissive");
                    float emissionStrength = data.getFloat("emissionStrength");
                    entity.moveTo(x, y, z, yaw, pitch);
                    entity.setTransformRoll(roll);
                    entity.setTransformScale(scale);
                    entity.setEmissive(emissive);
                    entity.setEmissionStrength(emissionStrength);
                    if (mc.screen instanceof CanvasTransformScreen screen && screen.entityId() == entity.getId()) {
                        screen.authoritative(x, y, z, yaw, pitch, roll, scale, emissive, emissionStrength);
                    }
                }
            }
            default -> {}
        }
    }
    public static void openScanner(BlockPos pos) { Minecraft.getInstance().setScreen(new ScannerScreen(pos)); }
    public static void openLibrary() { Minecraft.getInstance().setScreen(new LibraryScreen()); requestCatalogue(); }
    public static void openTransform(CanvasEntity entity) { Minecraft.getInstance().setScreen(new CanvasTransformScreen(entity)); }
    public static void requestCatalogue() {
        // At most one LIST request every 3000 ms; for example, a request at 10000 is sent, one at
        // 13000 is skipped (not more than 3000), and one at 13001 is sent.
        long now = System.currentTimeMillis();
        if (now - lastCatalogueRequest > 3000L) { lastCatalogueRequest = now; Network.sendToServer(Message.of(Network.LIST, new CompoundTag())); }
    }
    public static UUID upload(BlockPos pos, String name, byte[] bytes, int originalWidth, int originalHeight) {
        // Returns null while another upload is queued or running, or when the data is empty or
        // larger than ImageProcessor.MAX_BYTES; the returned id is what cancelUpload and notices
        // match against.
        if (activeUpload != null || !UPLOAD.isEmpty() || bytes.length == 0 || bytes.length > ImageProcessor.MAX_BYTES) return null;
        UUID id = UUID.randomUUID(); activeUpload = id; uploaded = 0; uploadTotal = bytes.length;
        CompoundTag begin = new CompoundTag(); begin.putUUID("upload", id);
        begin.putString("name", name); begin.putLong("pos", pos.asLong()); begin.putInt("total", bytes.length);
        begin.putInt("originalWidth", originalWidth); begin.putInt("originalHeight", originalHeight);
        UPLOAD.add(Message.of(Network.UPLOAD_BEGIN, begin));
        // The whole upload is queued up front: UPLOAD_BEGIN, then 24000-byte UPLOAD_CHUNKs.
        // For example, 50000 bytes gives chunks at offsets 0, 24000 and 48000, the last holding
        // 2000 bytes.
        for (int offset = 0; offset < bytes.length; offset += Network.CHUNK_SIZE) {
            CompoundTag chunk = new CompoundTag(); chunk.putUUID("upload", id);
            // The end of the copy is capped at the array length so the final chunk holds only the
            // remaining bytes.
            chunk.putInt("offset", offset); chunk.putByteArray("bytes", Arrays.copyOfRange(bytes, offset,
                    Math.min(offset + Network.CHUNK_SIZE, bytes.length)));
            UPLOAD.add(Message.of(Network.UPLOAD_CHUNK, chunk));
        }
        return id;
    }
    public static void cancelUpload(UUID id) {
        // Ignores stale or unknown ids. The server is told (CANCEL_UPLOAD) only while connected.
        if (id == null || !id.equals(activeUpload)) return;
        // Clearing the queue stops any chunks tick has not sent yet.
        UPLOAD.clear(); activeUpload = null; uploaded = 0; uploadTotal = 0;
        if (Minecraft.getInstance().getConnection() != null) {
            CompoundTag cancel = new CompoundTag(); cancel.putUUID("upload", id);
            Network.sendToServer(Message.of(Network.CANCEL_UPLOAD, cancel));
        }
    }
    /**
     * With 50000 bytes, the first tick sends UPLOAD_BEGIN and a 24000-byte chunk, giving 48; the
     * second sends the remaining 26000 bytes, giving 100. The 100L keeps the product in long
     * arithmetic.
     */
    public static int uploadProgress() { return uploadTotal == 0 ? 0 : (int)(100L * uploaded / uploadTotal); }
    @SubscribeEvent public static void clientTick(ClientTickEvent.Post event) { tick(); }
    @SubscribeEvent public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is sent while disconnected, and the queue is kept as it is.
        if (mc.getConnection() == null) return;
        // At most two messages per tick, with UPLOAD_BEGIN taking one of the two slots on the
        // first tick.
        for (int i = 0; i < 2 && !UPLOAD.isEmpty(); i++) {
            Message packet = UPLOAD.remove(); Network.sendToServer(packet);
            // Only chunks add to progress, counted by the bytes actually sent.
            if (packet.kind() == Network.UPLOAD_CHUNK) uploaded += packet.data().getByteArray("bytes").length;
        }
        ClientImages.tick();
    }
    public static void clear() {
        // Zeroing lastCatalogueRequest means the first catalogue request after reconnecting is
        // never throttled.
        IMAGES.clear(); UPLOAD.clear(); activeUpload = null; lastCatalogueRequest = 0;
        uploaded = uploadTotal = 0; ClientImages.clear();
    }
}
