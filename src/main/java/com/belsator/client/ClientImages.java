/*
 * Keeps a per-session cache of image textures keyed by image UUID. get() first looks for a local
 * file named after the catalogue SHA-256; if that is missing or does not match, it asks the server
 * for the image. begin() and chunk() then assemble the reply, check its hash, write it to the
 * cache directory and decode it. Hashing, file access and decoding run on the worker pool, and
 * results are posted back to the Minecraft thread under a generation token, so work started before
 * clear() is dropped. tick() expires stalled requests, idle textures and failure backoffs, and
 * decoding evicts least recently used textures to stay within a memory budget.
 */
package com.belsator.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.belsator.core.DecodedImage;
import com.belsator.core.ImageInfo;
import com.belsator.core.ImageProcessor;
import com.belsator.network.Message;
import com.belsator.network.Network;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Downloads, caches, decodes and animates image textures on the client.
 * Hashing, file access and decoding run on a small worker pool.
 */
public final class ClientImages {
    /**
     * Budget for estimated decoded pixel memory (128 MiB). decode() rejects a single image above
     * it and evicts old textures until a new one fits.
     */
    private static final long MAX_DECODED_BYTES = 128L * 1024 * 1024;
    /**
     * Loaded textures. decodedBytes is the sum of their cost fields.
     */
    private static final Map<UUID, Texture> TEXTURES = new HashMap<>();
    /**
     * Ids with a request in flight, mapped to the time of the request or of the last received
     * chunk. tick() uses that time to expire stalled requests.
     */
    private static final Map<UUID, Long> PENDING = new HashMap<>();
    /**
     * Transfers the server has announced through begin() that are still receiving chunks.
     */
    private static final Map<UUID, Download> DOWNLOADS = new HashMap<>();
    /**
     * Backed-off ids, mapped to the time until which get() will not retry them.
     */
    private static final Map<UUID, Long> FAILED = new HashMap<>();
    /**
     * At most two threads and eight queued tasks. With AbortPolicy a full pool throws
     * RejectedExecutionException, and every caller here catches it and treats the job as failed.
     */
    private static final ExecutorService WORKER = new ThreadPoolExecutor(1, 2,
            30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), task -> {
        Thread thread = new Thread(task, "BelsaTor images");
        // As a daemon thread it does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Incremented by clear(). Tasks capture it as a token and discard their result if it has
     * changed.
     */
    private static int generation;
    private static long decodedBytes;
    /**
     * Per-server cache directory, computed lazily by cacheDirectory() and reset by clear().
     */
    private static Path cache;

    private ClientImages() {
    }

    /**
     * Throws RejectedExecutionException when the pool and its queue are full.
     */
    public static void execute(Runnable job) {
        WORKER.execute(job);
    }

    /**
     * An id string that is not a valid UUID yields null rather than an exception.
     */
    public static Texture get(String id) {
        try {
            return get(UUID.fromString(id));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Returns null until the texture is ready, so callers poll this each frame. Each call also
     * starts loading if nothing blocks it, and a hit refreshes lastUsed for eviction.
     */
    public static Texture get(UUID id) {
        Texture texture = TEXTURES.get(id);
        if (texture != null) {
            texture.lastUsed = System.currentTimeMillis();
            return texture;
        }
        long now = System.currentTimeMillis();
        // No new load starts if one is already pending, if four loads are already in flight, or if
        // the id is still inside its failure backoff.
        if (PENDING.containsKey(id) || PENDING.size() >= 4
                || FAILED.getOrDefault(id, 0L) > now) {
            return null;
        }
        ImageInfo info = ClientAccess.images().get(id);
        // An id missing from the catalogue triggers a catalogue request, and a later call retries
        // the load.
        if (info == null) {
            ClientAccess.requestCatalogue();
            return null;
        }
        PENDING.put(id, now);
        int token = generation;
        // The cache file is named after the content hash, so changed image content maps to a new
        // file.
        Path file = cacheDirectory().resolve(info.sha256() + ".bin");
        try {
            execute(() -> {
                try {
                    // The size check comes before reading, and the hash check rejects a corrupted
                    // or stale file, so only a verified file is decoded.
                    if (Files.isRegularFile(file)
                            && Files.size(file) <= ImageProcessor.MAX_BYTES) {
                        byte[] bytes = Files.readAllBytes(file);
                        if (hash(bytes).equals(info.sha256())) {
                            decode(id, bytes, token, null);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                    // Fall back to requesting the image from the server.
                }
                // The server request is posted to the Minecraft thread and skipped if clear() ran
                // since the load began.
                Minecraft.getInstance().execute(() -> {
                    if (token == generation) {
                        CompoundTag data = new CompoundTag();
                        data.putString("image", id.toString());
                        Network.sendToServer(Message.of(Network.FETCH, data));
                    }
                });
            });
        } catch (RejectedExecutionException exception) {
            // A full pool is treated as a failure, which puts the id into the 30-second backoff.
            fail(id);
        }
        return null;
    }

    /**
     * Accepts a transfer only for a pending id, with at most four downloads at once, and only if
     * the announced size and hash match the catalogue. Rejected or malformed announcements are
     * silently ignored, so the pending entry is left to time out in tick().
     */
    public static void begin(CompoundTag data) {
        try {
            UUID id = UUID.fromString(data.getString("image"));
            ImageInfo info = ClientAccess.images().get(id);
            int total = data.getInt("total");
            if (!PENDING.containsKey(id) || info == null
                    || DOWNLOADS.size() >= 4
                    || total < 1 || total > ImageProcessor.MAX_BYTES
                    || total != info.byteSize()
                    || !info.sha256().equals(data.getString("hash"))) {
                return;
            }
            // The whole buffer is allocated up front at the announced size.
            DOWNLOADS.put(id, new Download(new byte[total],
                    info.sha256()));
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static void chunk(CompoundTag data) {
        try {
            UUID id = UUID.fromString(data.getString("image"));
            Download download = DOWNLOADS.get(id);
            if (download == null) {
                return;
            }
            byte[] part = data.getByteArray("bytes");
            // Chunks must arrive in order: the offset must equal the bytes received so far, and a
            // part must be non-empty, within CHUNK_SIZE and no larger than the space left. Any
            // mismatch aborts the download through fail().
            if (data.getInt("offset") != download.offset
                    || part.length == 0 || part.length > Network.CHUNK_SIZE
                    || part.length > download.bytes.length - download.offset) {
                fail(id);
                return;
            }
            System.arraycopy(part, 0, download.bytes, download.offset,
                    part.length);
            download.offset += part.length;
            // Refreshing the pending time keeps a slow but progressing transfer from being expired
            // by tick().
            PENDING.put(id, System.currentTimeMillis());
            // For a 10-byte image sent as 6 then 4 bytes, the offsets must be 0 and then 6, and
            // the second chunk brings offset to 10, which completes the transfer.
            if (download.offset == download.bytes.length) {
                // The id leaves DOWNLOADS now but stays in PENDING until decode succeeds or fail()
                // runs.
                DOWNLOADS.remove(id);
                int token = generation;
                Path target = cacheDirectory().resolve(download.hash + ".bin");
                try {
                    execute(() -> {
                        try {
                            // The assembled bytes are hashed again before writing, so the cache
                            // directory only receives data matching the expected hash.
                            if (!hash(download.bytes).equals(download.hash)) {
                                throw new IOException("Checksum mismatch");
                            }
                            Files.createDirectories(target.getParent());
                            Files.write(target, download.bytes);
                            decode(id, download.bytes, token, null);
                        } catch (Exception exception) {
                            Minecraft.getInstance().execute(() -> {
                                if (generation == token) {
                                    fail(id);
                                }
                            });
                        }
                    });
                } catch (RejectedExecutionException exception) {
                    fail(id);
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Runs on a worker thread. The estimated cost is 4 bytes per pixel for every frame plus the
     * one native texture. For example, a 256×256 image with 3 frames costs 256·256·4·4 = 1,048,576
     * bytes. Everything that touches shared state happens in the posted task.
     */
    private static void decode(UUID id, byte[] bytes, int token,
            Consumer<Texture> consumer) {
        try {
            DecodedImage image = ImageProcessor.decode(bytes);
            long cost = (long) image.width() * image.height()
                    * (image.frames().size() + 1L) * 4L;
            if (cost > MAX_DECODED_BYTES) {
                throw new IOException("Image exceeds texture memory budget");
            }
            Minecraft.getInstance().execute(() -> {
                if (token != generation) {
                    return;
                }
                // Evicts the least recently used textures until the new cost fits, or until
                // nothing is left to evict.
                while (decodedBytes + cost > MAX_DECODED_BYTES
                        && !TEXTURES.isEmpty()) {
                    UUID oldest = TEXTURES.entrySet().stream()
                            .min(Comparator.comparingLong(entry ->
                                    entry.getValue().lastUsed))
                            .orElseThrow().getKey();
                    Texture removed = TEXTURES.remove(oldest);
                    decodedBytes -= removed.cost;
                    removed.close();
                }
                Texture texture = new Texture(image.frames(),
                        image.delaysMillis(), cost);
                // A preview texture goes only to the consumer. It is neither stored in TEXTURES
                // nor counted in decodedBytes, so nothing here closes it.
                if (consumer != null) {
                    consumer.accept(texture);
                    return;
                }
                // Replacing an existing entry subtracts and closes the old texture, keeping
                // decodedBytes equal to the sum of the stored costs.
                Texture old = TEXTURES.put(id, texture);
                if (old != null) {
                    decodedBytes -= old.cost;
                    old.close();
                }
                decodedBytes += cost;
                PENDING.remove(id);
                FAILED.remove(id);
            });
        } catch (Exception exception) {
            Minecraft.getInstance().execute(() -> {
                if (token != generation) {
                    return;
                }
                // A failed preview reports null to its consumer, while a failed cache load enters
                // the backoff.
                if (consumer != null) {
                    consumer.accept(null);
                } else {
                    fail(id);
                }
            });
        }
    }

    /**
     * Decodes arbitrary bytes under a random id. The consumer receives a texture or null on the
     * Minecraft thread, or null immediately when the pool is full.
     */
    public static void preview(byte[] bytes, Consumer<Texture> consumer) {
        int token = generation;
        try {
            execute(() -> decode(UUID.randomUUID(), bytes, token, consumer));
        } catch (RejectedExecutionException exception) {
            consumer.accept(null);
        }
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the keys because fail() removes entries from PENDING. A request
        // with no progress for 60 seconds fails.
        for (UUID id : new ArrayList<>(PENDING.keySet())) {
            if (now - PENDING.get(id) > 60_000L) {
                fail(id);
            }
        }
        Iterator<Texture> it = TEXTURES.values().iterator();
        while (it.hasNext()) {
            Texture texture = it.next();
            // Textures not drawn for two minutes are closed and their cost is released.
            if (now - texture.lastUsed > 120_000L) {
                decodedBytes -= texture.cost;
                texture.close();
                it.remove();
            }
        }
        // Backoffs whose time has passed are dropped, so get() can try those ids again.
        FAILED.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Drops any in-progress state and blocks new attempts through get() for 30 seconds.
     */
    private static void fail(UUID id) {
        PENDING.remove(id);
        DOWNLOADS.remove(id);
        FAILED.put(id, System.currentTimeMillis() + 30_000L);
    }

    public static void clear() {
        // The generation is bumped first, so any worker result still in flight is discarded when
        // it reaches the Minecraft thread.
        generation++;
        TEXTURES.values().forEach(Texture::close);
        TEXTURES.clear();
        DOWNLOADS.clear();
        PENDING.clear();
        FAILED.clear();
        decodedBytes = 0;
        // Clearing the directory lets the next server get its own cache directory.
        cache = null;
    }

    private static Path cacheDirectory() {
        if (cache == null) {
            Minecraft mc = Minecraft.getInstance();
            // The directory is named by the first 20 hex characters of the SHA-256 of the server
            // address, or of "singleplayer" when there is no current server.
            String server = mc.getCurrentServer() == null
                    ? "singleplayer" : mc.getCurrentServer().ip;
            cache = mc.gameDirectory.toPath()
                    .resolve("belsator").resolve("cache")
                    .resolve(hash(server.getBytes(StandardCharsets.UTF_8))
                            .substring(0, 20));
        }
        return cache;
    }

    /**
     * Returns the SHA-256 as lowercase hex. Comparisons with catalogue hashes use equals and are
     * therefore case-sensitive.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * A partly received image: offset counts the bytes written into the buffer so far.
     */
    private static final class Download {
        final byte[] bytes;
        final String hash;
        int offset;

        Download(byte[] bytes, String hash) {
            this.bytes = bytes;
            this.hash = hash;
        }
    }

    /**
     * Holds the decoded frames and a single DynamicTexture registered with the texture manager.
     * location() copies the current animation frame into that texture only when the frame changes.
     */
    public static final class Texture implements AutoCloseable {
        private final List<BufferedImage> frames;
        private final int[] delays;
        private final DynamicTexture dynamic;
        private final ResourceLocation location;
        private final long started = System.currentTimeMillis();
        final long cost;
        /**
         * Updated by get() and read by eviction and tick().
         */
        long lastUsed = started;
        /**
         * Starts at -1 so the first location() call always uploads a frame.
         */
        private int previous = -1;
        private boolean closed;

        Texture(List<BufferedImage> frames, int[] delays, long cost) {
            this.frames = frames;
            this.delays = delays;
            this.cost = cost;
            dynamic = new DynamicTexture(width(), height(), false);
            location = Minecraft.getInstance().getTextureManager()
                    .register("belsator", dynamic);
        }

        public int width() {
            return frames.get(0).getWidth();
        }

        public int height() {
            return frames.get(0).getHeight();
        }

        /**
         * Picks the frame from the time since creation, modulo the loop length, with each delay
         * clamped to at least 10 ms. For example, delays 50, 5 and 100 become 50, 10 and 100,
         * giving a 160 ms loop. At 230 ms the elapsed value is 70, which passes frame 0 (leaving
         * 20) and frame 1 (leaving 10), so frame 2 is shown. A closed texture returns its location
         * without uploading.
         */
        public ResourceLocation location() {
            if (closed) {
                return location;
            }
            long total = 0;
            for (int delay : delays) {
                total += Math.max(10, delay);
            }
            long elapsed = total == 0 ? 0
                    : (System.currentTimeMillis() - started) % total;
            int frame = 0;
            while (frame < frames.size() - 1
                    && elapsed >= Math.max(10, delays[frame])) {
                elapsed -= Math.max(10, delays[frame++]);
            }
            // Pixels are re-uploaded only when the frame changes, not on every draw.
            if (previous != frame) {
                NativeImage nativeImage = dynamic.getPixels();
                BufferedImage source = frames.get(frame);
                if (nativeImage != null) {
                    for (int y = 0; y < height(); y++) {
                        for (int x = 0; x < width(); x++) {
                            int argb = source.getRGB(x, y);
                            // Swaps the red and blue bytes while keeping alpha and green, turning
                            // 0xFF112233 into 0xFF332211 for setPixelRGBA.
                            nativeImage.setPixelRGBA(x, y,
                                    (argb & 0xFF00FF00)
                                            | ((argb >>> 16) & 0xFF)
                                            | ((argb & 0xFF) << 16));
                        }
                    }
                    dynamic.upload();
                }
                previous = frame;
            }
            return location;
        }

        /**
         * Scales the image to fit the box while keeping its aspect ratio, and centres it over an
         * 8-pixel checkerboard that shows through transparency. For example, a 200×200 image in a
         * 100×50 box gets fit 0.25 and is drawn 50×50, 25 pixels from the left edge.
         */
        public void draw(GuiGraphics graphics, int x, int y, int width,
                int height) {
            float fit = Math.min((float) width / width(),
                    (float) height / height());
            int w = Math.max(1, Math.round(width() * fit));
            int h = Math.max(1, Math.round(height() * fit));
            int left = x + (width - w) / 2;
            int top = y + (height - h) / 2;
            for (int cy = top; cy < top + h; cy += 8) {
                for (int cx = left; cx < left + w; cx += 8) {
                    graphics.fill(cx, cy, Math.min(cx + 8, left + w),
                            Math.min(cy + 8, top + h),
                            (((cx - left) / 8 + (cy - top) / 8) & 1) == 0
                                    ? 0xFF555555 : 0xFF777777);
                }
            }
            // Blending lets alpha pixels mix with the checkerboard, and it is switched off again
            // after the blit.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(location(), left, top, w, h,
                    0.0F, 0.0F, width(), height(), width(), height());
            RenderSystem.disableBlend();
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                Minecraft.getInstance().getTextureManager()
                        .release(location);
            }
        }
    }
}
