/*
 * Runs the server side of an image library: players upload image bytes in chunks from a scanner
 * block, the bytes are checked against store limits and saved on a background storage thread, and
 * stored images are listed, fetched back in chunks, selected on a wand and placed as canvas
 * entities that can later be moved and restyled. Each running server gets its own State, created
 * by state() and torn down by the stopping and stopped events, while logout and the per-tick sweep
 * drop per-player entries. Client messages enter through accept, which dispatches by kind. Storage
 * work runs on the io thread, which reaches the State maps only through server.execute callbacks.
 */
package com.belsator.network;

import com.mojang.logging.LogUtils;
import com.belsator.BelsaTor;
import com.belsator.core.CanvasScale;
import com.belsator.core.ImageInfo;
import com.belsator.core.ImageProcessor;
import com.belsator.core.ImageStore;
import com.belsator.entity.CanvasEntity;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public final class ServerController {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keyed by server object identity, so each server instance has its own State whatever its
     * equals method does.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    /**
     * Caps on the number of stored images overall and per owner. begin checks them, and the commit
     * task checks them again against a fresh listing.
     */
    private static final int MAX_IMAGES = 2048, MAX_PLAYER_IMAGES = 256;
    /**
     * Upper bound on the summed byteSize of every stored image plus the incoming upload: 2 GiB.
     */
    private static final long MAX_STORE_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Squared reach of 16 blocks (256), used by withinReach to measure from a player to the
     * nearest point of a canvas.
     */
    private static final double REACH_SQR = 16.0 * 16.0;

    /**
     * Per-server bundle of the image store, the storage thread and the per-player session maps.
     * Its maps are HashMaps, so io tasks change them only by handing work back through
     * server.execute.
     */
    private static final class State {
        final ImageStore store;
        /**
         * A single worker thread runs storage reads and saves one at a time, in the order they
         * were submitted. It is a daemon thread, so it never keeps the JVM alive on its own.
         */
        final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BelsaTor image storage");
            t.setDaemon(true);
            return t;
        });
        /**
         * uploads holds receives still collecting chunks, one per player, so a new begin replaces
         * an earlier one. committing holds fully received uploads from hand-off to the io thread
         * until a server-thread callback removes them. begin refuses a player who still has an
         * entry there.
         */
        final Map<UUID, Upload> uploads = new HashMap<>(), committing = new HashMap<>();
        final Map<UUID, Edit> edits = new HashMap<>();
        /**
         * Per-player FIFO of files read from the store and waiting to be streamed out by tick.
         */
        final Map<UUID, ArrayDeque<Download>> downloads = new HashMap<>();
        /**
         * Image ids a player has asked for that are not yet fully sent. fetch uses the set to
         * ignore duplicate requests and to cap them at 8.
         */
        final Map<UUID, Set<UUID>> pendingFiles = new HashMap<>();
        /**
         * Time of each player's last unforced catalog, used to allow at most one per second.
         */
        final Map<UUID, Long> lastCatalog = new HashMap<>();
        /**
         * Volatile because io tasks read it off the server thread to skip work once shutdown
         * begins.
         */
        volatile boolean closed;

        /**
         * Images live under belsator/images in the world folder. An IOException here reaches
         * state(), which logs it and returns null.
         */
        State(MinecraftServer server) throws IOException {
            store = new ImageStore(server.getWorldPath(LevelResource.ROOT).resolve("belsator/images"));
        }
    }

    /**
     * The byte array is allocated at the declared total. offset is the index the next chunk must
     * start at. touched is refreshed on each chunk, and tick drops the upload after 60 s without
     * one. phase starts at 0, cancelUpload moves it to 1, and the callback passed to save moves it
     * to 2, so whichever compareAndSet wins decides between cancelling and finishing.
     */
    private static final class Upload {
        final UUID id;
        final String name;
        final BlockPos scanner;
        final byte[] bytes;
        final int originalWidth, originalHeight;
        int offset;
        long touched;
        final AtomicInteger phase = new AtomicInteger();
        Upload(UUID id, String name, BlockPos scanner, int size, int originalWidth, int originalHeight) {
            this.id = id;
            this.name = name;
            this.scanner = scanner;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            bytes = new byte[size];
            touched = System.currentTimeMillis();
        }
    }

    /**
     * origin is the canvas position when the editor opened. transform keeps every move within
     * 2.001 blocks of it on each axis, and the dimension string ends the session if the player
     * changes dimension.
     */
    private record Edit(UUID entity, String dimension, Vec3 origin) {}

    /**
     * offset counts bytes already sent, and 0 means the FILE_BEGIN header has not gone out yet.
     */
    private static final class Download {
        final ImageInfo info;
        final byte[] bytes;
        int offset;

        Download(ImageInfo info, byte[] bytes) {
            this.info = info;
            this.bytes = bytes;
        }
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(ServerController::started);
        NeoForge.EVENT_BUS.addListener(ServerController::stopping);
        NeoForge.EVENT_BUS.addListener(ServerController::stopped);
        NeoForge.EVENT_BUS.addListener(ServerController::logout);
        NeoForge.EVENT_BUS.addListener(ServerController::tick);
    }

    /**
     * Creates the State as the server starts, so a store that cannot be opened is logged right
     * away rather than on the first message.
     */
    private static void started(ServerStartedEvent event) {
        state(event.getServer());
    }

    /**
     * closed is set first so io tasks still queued skip their work and server callbacks send
     * nothing. shutdown lets running and queued tasks finish for up to 30 s before shutdownNow
     * interrupts them. An interrupt of this thread is re-flagged after forcing the stop.
     */
    private static void stopping(ServerStoppingEvent event) {
        State s = STATES.get(event.getServer());
        if (s == null) return;
        s.closed = true;
        s.uploads.clear();
        s.io.shutdown();
        try {
            if (!s.io.awaitTermination(30, TimeUnit.SECONDS)) {
                s.io.shutdownNow();
                LOG.error("Timed out draining BelsaTor image storage during shutdown");
            }
        } catch (InterruptedException ex) {
            s.io.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removing the mapping means a later server instance gets a fresh State. Calling shutdown
     * again on an executor already shut down has no effect.
     */
    private static void stopped(ServerStoppedEvent event) {
        State s = STATES.remove(event.getServer());
        if (s != null) {
            s.closed = true;
            s.io.shutdown();
            s.uploads.clear();
            s.downloads.clear();
            s.edits.clear();
        }
    }

    /**
     * Returns null when the store cannot be opened. A failure is not cached, so each later call
     * tries again and logs again.
     */
    private static State state(MinecraftServer server) {
        State existing = STATES.get(server);
        if (existing != null) return existing;
        try {
            State made = new State(server);
            STATES.put(server, made);
            return made;
        } catch (IOException e) {
            LOG.error("Cannot open BelsaTor image store", e);
            return null;
        }
    }

    /**
     * committing is left alone, so a save already in flight still finishes and its callback clears
     * the entry. That callback compares ServerPlayer objects, so it sends no notice to a player
     * who has reconnected.
     */
    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State s = STATES.get(player.server);
        if (s == null) return;
        UUID id = player.getUUID();
        s.uploads.remove(id);
        s.edits.remove(id);
        s.downloads.remove(id);
        s.pendingFiles.remove(id);
        s.lastCatalog.remove(id);
    }

    private static void tick(ServerTickEvent.Post event) {
        State s = STATES.get(event.getServer());
        if (s == null) return;
        long now = System.currentTimeMillis();
        // Drops any receive that got no chunk for more than 60,000 ms.
        s.uploads.entrySet().removeIf(e -> now - e.getValue().touched > 60_000L);
        // Ends an edit session when its player is offline or in another dimension, when the canvas
        // is not found in the player's level, or when allowed() fails, for example after the
        // player walks out of reach or puts the wand away.
        s.edits.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || !entry.getValue().dimension.equals(player.serverLevel().dimension().location().toString())) return true;
            Entity entity = player.serverLevel().getEntity(entry.getValue().entity);
            return !(entity instanceof CanvasEntity canvas) || !allowed(player, canvas);
        });

        for (Map.Entry<UUID, ArrayDeque<Download>> entry : s.downloads.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;
            // At most 4 chunks of 24000 bytes go to each player per tick, which is up to 96,000
            // bytes. The FILE_BEGIN header with total and hash goes just before the first chunk.
            int budget = 4;
            while (budget-- > 0 && !entry.getValue().isEmpty()) {
                Download d = entry.getValue().peek();
                // The FILE_BEGIN header with total and hash goes out once per file, before its
                // first chunk.
                if (d.offset == 0) {
                    CompoundTag t = new CompoundTag();
                    t.putString("image", d.info.id().toString());
                    t.putInt("total", d.bytes.length);
                    t.putString("hash", d.info.sha256());
                    send(player, Network.FILE_BEGIN, t);
                }
                // Worked example with CHUNK_SIZE 24000 and a 50,000-byte file: the chunks cover 0
                // to 24000, 24000 to 48000 and 48000 to 50000. That is three of this tick's four
                // sends, and the fourth can start the next queued file.
                int end = Math.min(d.offset + Network.CHUNK_SIZE, d.bytes.length);
                CompoundTag t = new CompoundTag();
                t.putString("image", d.info.id().toString());
                t.putInt("offset", d.offset);
                t.putByteArray("bytes", Arrays.copyOfRange(d.bytes, d.offset, end));
                send(player, Network.FILE_CHUNK, t);
                d.offset = end;
                // A finished file leaves the queue and the pending set, so the same id can be
                // fetched again.
                if (end == d.bytes.length) {
                    entry.getValue().remove();
                    s.pendingFiles.getOrDefault(player.getUUID(), new HashSet<>()).remove(d.info.id());
                }
            }
        }
    }

    public static void accept(ServerPlayer player, Message message) {
        // Incoming kinds are LIST to CANCEL_UPLOAD. Replies to the client use CATALOG to SYNC.
        if (message.kind() < Network.LIST || message.kind() > Network.CANCEL_UPLOAD) return;
        CompoundTag t = message.data();
        // The State is created here on demand if no start event created it. When it is null, the
        // store could not be opened.
        State s = state(player.server);
        if (s == null) {
            // When the request carried an upload id, the error is tied to that id so the client
            // can match it to its transfer.
            if (t.hasUUID("upload")) uploadNotice(player, t.getUUID("upload"), "message.belsator.storage_error", true);
            else notice(player, "message.belsator.storage_error", true);
            return;
        }
        try {
            switch (message.kind()) {
                case Network.LIST -> catalog(player, s, false);
                case Network.UPLOAD_BEGIN -> begin(player, s, t);
                case Network.UPLOAD_CHUNK -> chunk(player, s, t);
                case Network.SELECT -> select(player, s, t.getString("image"));
                // UUID.fromString throws IllegalArgumentException on a malformed id, and the catch
                // below answers with invalid_request.
                case Network.FETCH -> fetch(player, s, UUID.fromString(t.getString("image")));
                case Network.TRANSFORM -> transform(player, s, t);
                case Network.EDIT -> {
                    Entity e = player.serverLevel().getEntity(t.getInt("entity"));
                    if (e instanceof CanvasEntity canvas) openEditor(player, canvas);
                }
                case Network.REMOVE -> remove(player, s, t.getInt("entity"));
                case Network.END_EDIT -> s.edits.remove(player.getUUID());
                case Network.CANCEL_UPLOAD -> cancelUpload(player, s, t);
                default -> { }
            }
        } catch (IllegalArgumentException e) {
            if (t.hasUUID("upload")) uploadNotice(player, t.getUUID("upload"), "message.belsator.invalid_request", true);
            else notice(player, "message.belsator.invalid_request", true);
        }
    }

    private static void send(ServerPlayer player, int kind, CompoundTag tag) {
        Network.sendToPlayer(player, new Message(kind, tag));
    }

    public static void notice(ServerPlayer player, String key, boolean error) {
        CompoundTag t = new CompoundTag();
        t.putString("text", key);
        t.putBoolean("error", error);
        send(player, Network.NOTICE, t);
    }

    /**
     * Same as notice, but the upload id lets the client attach the message to one transfer.
     */
    private static void uploadNotice(ServerPlayer player, UUID id, String key, boolean error) {
        CompoundTag t = new CompoundTag();
        t.putUUID("upload", id);
        t.putString("text", key);
        t.putBoolean("error", error);
        send(player, Network.NOTICE, t);
    }

    private static boolean canBuild(ServerPlayer p) { return !p.isSpectator() && p.mayBuild(); }

    /**
     * The main hand is checked before the offhand. The EMPTY stack stands for holding no wand.
     */
    private static ItemStack wand(ServerPlayer p) {
        if (p.getMainHandItem().is(BelsaTor.WAND.get())) return p.getMainHandItem();
        if (p.getOffhandItem().is(BelsaTor.WAND.get())) return p.getOffhandItem();
        return ItemStack.EMPTY;
    }

    /**
     * Allows a player within 8 blocks of the block centre (squared distance 64) who can build.
     * Because of short-circuit order, the block state is read only after the chunk is known to be
     * loaded.
     */
    private static boolean scannerAllowed(ServerPlayer p, BlockPos pos) {
        return canBuild(p) && p.serverLevel().hasChunkAt(pos)
            && p.distanceToSqr(Vec3.atCenterOf(pos)) <= 64
            && p.serverLevel().getBlockState(pos).is(BelsaTor.SCANNER.get())
            && p.serverLevel().mayInteract(p, pos);
    }

    /**
     * The scanner position goes to the client as a packed long. The client sends it back in
     * UPLOAD_BEGIN, where scannerAllowed checks it again.
     */
    public static void openScanner(ServerPlayer player, BlockPos pos) {
        if (!scannerAllowed(player, pos)) return;
        CompoundTag t = new CompoundTag();
        t.putString("screen", "scanner");
        t.putLong("pos", pos.asLong());
        send(player, Network.OPEN, t);
    }

    /**
     * The forced catalog skips the one-second limit, so the library opens with a full listing.
     */
    public static void openLibrary(ServerPlayer player) {
        if (wand(player).isEmpty()) return;
        CompoundTag t = new CompoundTag();
        t.putString("screen", "library");
        send(player, Network.OPEN, t);
        State s = state(player.server);
        if (s != null) catalog(player, s, true);
    }

    /**
     * Sends the listing in pages of 24. For 50 images the pages start at 0, 24 and 48. Only the
     * first has reset true, and only the last has complete true, since 48 + 24 >= 50. With no
     * images, Math.max lets the loop run once, sending a single empty page that is both reset and
     * complete so the client clears its list.
     */
    private static void catalog(ServerPlayer player, State s, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - s.lastCatalog.getOrDefault(player.getUUID(), 0L) < 1000) return;
        s.lastCatalog.put(player.getUUID(), now);
        List<ImageInfo> images = s.store.list();
        for (int start = 0; start < Math.max(images.size(), 1); start += 24) {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("reset", start == 0);
            ListTag list = new ListTag();
            for (int i = start; i < Math.min(start + 24, images.size()); i++) {
                ImageInfo image = images.get(i);
                CompoundTag t = new CompoundTag();
                t.putString("id", image.id().toString());
                t.putString("owner", image.owner().toString());
                t.putString("name", image.name());
                t.putLong("date", image.createdAt());
                t.putString("format", image.format());
                t.putInt("width", image.width());
                t.putInt("height", image.height());
                t.putInt("originalWidth", image.originalWidth());
                t.putInt("originalHeight", image.originalHeight());
                t.putLong("bytes", image.byteSize());
                t.putString("hash", image.sha256());
                list.add(t);
            }
            tag.put("entries", list);
            tag.putBoolean("complete", start + 24 >= images.size());
            send(player, Network.CATALOG, tag);
        }
    }

    /**
     * Checks run in order: scanner access, size and name, concurrency, storage room, then reported
     * dimensions. Each failure answers with a notice keyed by the client's upload id.
     */
    private static void begin(ServerPlayer p, State s, CompoundTag t) {
        if (!t.hasUUID("upload")) return;
        UUID id = t.getUUID("upload");
        BlockPos pos = BlockPos.of(t.getLong("pos"));
        int total = t.getInt("total");
        String name = t.getString("name");
        if (!scannerAllowed(p, pos) || total <= 0 || total > ImageProcessor.MAX_BYTES || name.length() > 128 || name.isBlank()
            || s.committing.containsKey(p.getUUID()) || s.uploads.size() >= 8) {
            uploadNotice(p, id, "message.belsator.upload_rejected", true);
            return;
        }
        // The quota is judged with the declared total. Other uploads may be saved before this one
        // completes, so the commit task checks again.
        List<ImageInfo> entries = s.store.list();
        if (entries.size() >= MAX_IMAGES || entries.stream().filter(i -> i.owner().equals(p.getUUID())).count() >= MAX_PLAYER_IMAGES
            || entries.stream().mapToLong(ImageInfo::byteSize).sum() + total > MAX_STORE_BYTES) {
            uploadNotice(p, id, "message.belsator.storage_full", true);
            return;
        }
        int originalWidth = t.getInt("originalWidth");
        int originalHeight = t.getInt("originalHeight");
        // The pixel product is computed as a long because, for example, 50,000 × 50,000 = 2.5
        // billion would overflow an int.
        if (originalWidth < 1 || originalHeight < 1 || originalWidth > ImageProcessor.MAX_DIMENSION
            || originalHeight > ImageProcessor.MAX_DIMENSION
            || (long) originalWidth * originalHeight > ImageProcessor.MAX_PIXELS) {
            uploadNotice(p, id, "message.belsator.invalid_image", true);
            return;
        }
        s.uploads.put(p.getUUID(), new Upload(id, name, pos, total, originalWidth, originalHeight));
    }

    /**
     * A receive still collecting chunks is marked cancelled and removed only if it is the same
     * object. For an upload being saved, compareAndSet from 0 to 1 stops the commit. If that fails
     * because phase is already 2, the save is past cancelling and the client is told it is
     * finishing.
     */
    private static void cancelUpload(ServerPlayer p, State s, CompoundTag t) {
        if (!t.hasUUID("upload")) return;
        UUID id = t.getUUID("upload");
        Upload pending = s.uploads.get(p.getUUID());
        if (pending != null && pending.id.equals(id)) {
            pending.phase.compareAndSet(0, 1);
            s.uploads.remove(p.getUUID(), pending);
        }
        Upload saving = s.committing.get(p.getUUID());
        if (saving != null && saving.id.equals(id) && !saving.phase.compareAndSet(0, 1)
            && saving.phase.get() == 2) {
            uploadNotice(p, id, "message.belsator.upload_finishing", false);
        }
    }

    /**
     * Chunks must arrive strictly in order. For a 30,000-byte upload, the first chunk of 24,000 at
     * offset 0 moves offset to 24000. The next must start at 24000, and 7,000 bytes would end at
     * 31,000, past the total, which rejects and drops the whole upload.
     */
    private static void chunk(ServerPlayer p, State s, CompoundTag t) {
        Upload u = s.uploads.get(p.getUUID());
        if (u == null) return;
        if (!t.hasUUID("upload") || !u.id.equals(t.getUUID("upload"))) {
            return;
        }
        byte[] bytes = t.getByteArray("bytes");
        if (!scannerAllowed(p, u.scanner) || t.getInt("offset") != u.offset || bytes.length == 0
            || bytes.length > Network.CHUNK_SIZE || u.offset + bytes.length > u.bytes.length) {
            s.uploads.remove(p.getUUID());
            uploadNotice(p, u.id, "message.belsator.upload_rejected", true);
            return;
        }
        System.arraycopy(bytes, 0, u.bytes, u.offset, bytes.length);
        u.offset += bytes.length;
        u.touched = System.currentTimeMillis();
        // Only the chunk that fills the buffer goes on. It moves the upload from uploads to
        // committing before the io task is queued, so begin sees it as busy.
        if (u.offset != u.bytes.length) return;
        s.uploads.remove(p.getUUID());
        s.committing.put(p.getUUID(), u);
        s.io.execute(() -> {
            // A shutdown or a cancel that won before the task ran sends the task to the else
            // branch, which only clears the committing entry.
            if (!s.closed && u.phase.get() != 1) {
                try {
                    List<ImageInfo> latest = s.store.list();
                    // Checks the same limits again against the current listing, since other saves
                    // may have landed since begin.
                    if (latest.size() >= MAX_IMAGES || latest.stream().filter(i -> i.owner().equals(p.getUUID())).count() >= MAX_PLAYER_IMAGES
                        || latest.stream().mapToLong(ImageInfo::byteSize).sum() + u.bytes.length > MAX_STORE_BYTES) {
                        // Result handling goes back to the server thread. remove(key, value)
                        // clears only this upload's entry.
                        p.server.execute(() -> {
                            s.committing.remove(p.getUUID(), u);
                            if (u.phase.get() != 1 && !s.closed
                                && p.server.getPlayerList().getPlayer(p.getUUID()) == p) {
                                uploadNotice(p, u.id, "message.belsator.storage_full", true);
                            }
                        });
                        return;
                    }
                    // The callback passed to save moves phase from 0 to 2. After that,
                    // cancelUpload can no longer stop the save.
                    s.store.save(p.getUUID(), u.name, u.bytes, u.originalWidth, u.originalHeight, () -> u.phase.compareAndSet(0, 2));
                    p.server.execute(() -> {
                        // After shutdown starts, the callback returns before touching any map or
                        // sending anything.
                        if (s.closed) return;
                        s.committing.remove(p.getUUID(), u);
                        ServerPlayer current = p.server.getPlayerList().getPlayer(p.getUUID());
                        if (current == p) {
                            uploadNotice(p, u.id, "message.belsator.upload_complete", false);
                        }
                        // Every online player gets a forced catalog, so all open libraries show
                        // the new image.
                        for (ServerPlayer viewer : p.server.getPlayerList().getPlayers()) {
                            catalog(viewer, s, true);
                        }
                    });
                } catch (CancellationException ignored) {
                    // A CancellationException from the store clears the committing entry and sends
                    // no notice.
                    p.server.execute(() -> s.committing.remove(p.getUUID(), u));
                } catch (Exception e) {
                    LOG.warn("BelsaTor import rejected", e);
                    p.server.execute(() -> {
                        s.committing.remove(p.getUUID(), u);
                        if (u.phase.get() != 1 && !s.closed
                            && p.server.getPlayerList().getPlayer(p.getUUID()) == p) {
                            uploadNotice(p, u.id, "message.belsator.invalid_image", true);
                        }
                    });
                }
            } else {
                p.server.execute(() -> s.committing.remove(p.getUUID(), u));
            }
        });
    }

    /**
     * A malformed id throws from UUID.fromString and becomes invalid_request. Unknown ids are
     * ignored. broadcastChanges pushes the changed wand stack to the client.
     */
    private static void select(ServerPlayer p, State s, String id) {
        ItemStack tool = wand(p);
        if (tool.isEmpty() || s.store.get(UUID.fromString(id)) == null) return;
        BelsaTor.setSelected(tool, id);
        p.inventoryMenu.broadcastChanges();
        notice(p, "message.belsator.selected", false);
    }

    /**
     * The image is looked up on the server thread, and only the file read runs on the io thread.
     * Adding the id to pending before queueing the read makes a repeat request for the same image
     * a no-op until its last chunk is sent. Each player can have at most 8 files pending.
     */
    private static void fetch(ServerPlayer p, State s, UUID id) {
        ImageInfo info = s.store.get(id);
        if (info == null) {
            notice(p, "message.belsator.missing_image", true);
            return;
        }
        Set<UUID> pending = s.pendingFiles.computeIfAbsent(p.getUUID(), ignored -> new HashSet<>());
        if (pending.size() >= 8 || !pending.add(id)) return;
        s.io.execute(() -> {
            if (s.closed) return;
            try {
                byte[] bytes = s.store.read(id);
                p.server.execute(() -> {
                    if (s.closed || p.server.getPlayerList().getPlayer(p.getUUID()) != p) return;
                    s.downloads.computeIfAbsent(p.getUUID(), ignored -> new ArrayDeque<>()).add(new Download(info, bytes));
                });
            } catch (IOException e) {
                p.server.execute(() -> {
                    pending.remove(id);
                    if (!s.closed && p.server.getPlayerList().getPlayer(p.getUUID()) == p) {
                        notice(p, "message.belsator.missing_image", true);
                    }
                });
            }
        });
    }

    /**
     * The click point must be within 8 blocks (squared distance 64). A wand whose selection does
     * not parse as a UUID makes this return without any notice.
     */
    public static void place(ServerPlayer p, UseOnContext context) {
        if (!canBuild(p) || !p.serverLevel().mayInteract(p, context.getClickedPos())
            || p.distanceToSqr(context.getClickLocation()) > 64.0) return;
        State s = state(p.server);
        if (s == null) return;
        ImageInfo info;
        try {
            info = s.store.get(UUID.fromString(BelsaTor.getSelected(context.getItemInHand())));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (info == null) {
            notice(p, "message.belsator.missing_image", true);
            return;
        }
        Direction face = context.getClickedFace();
        // Moves the centre 0.035 out along the face normal so it lands in the block in front of
        // the clicked face. Clicking the top of a block at y=64 gives a click y of 65.0, a centre
        // y of 65.035, and a target block at y 65.
        Vec3 center = context.getClickLocation().add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.035));
        BlockPos target = BlockPos.containing(center);
        if (!p.serverLevel().hasChunkAt(target) || !p.serverLevel().getWorldBorder().isWithinBounds(target)) return;
        CanvasEntity canvas = BelsaTor.CANVAS.get().create(p.serverLevel());
        if (canvas == null) return;
        canvas.setImage(info.id(), p.getUUID(), info.originalWidth(), info.originalHeight());
        // On floors and ceilings the canvas faces back toward the player, so its top points the way
        // they look and the image reads upright to them. On walls it faces out from the wall.
        float yaw = face.getAxis().isVertical() ? p.getYRot() + 180f : face.toYRot();
        // Pitch -90 turns the canvas to face up on a floor, and 90 turns it to face down on a
        // ceiling.
        float pitch = face == Direction.UP ? -90f : face == Direction.DOWN ? 90f : 0f;
        canvas.moveTo(center.x, center.y, center.z, yaw, pitch);
        // The wand loses one durability only when the canvas fits validBounds and the level
        // accepts the entity.
        if (validBounds(p, canvas) && p.serverLevel().addFreshEntity(canvas)) {
            context.getItemInHand().hurtAndBreak(1, p, LivingEntity.getSlotForHand(context.getHand()));
        }
    }

    /**
     * Only one player may edit a canvas at a time. The calling player's own earlier session is
     * replaced by put. The client gets the entity's network id, which it sends back in TRANSFORM.
     */
    public static void openEditor(ServerPlayer p, CanvasEntity canvas) {
        if (!allowed(p, canvas)) {
            notice(p, "message.belsator.edit_denied", true);
            return;
        }
        State s = state(p.server);
        if (s == null) return;
        for (Map.Entry<UUID, Edit> entry : s.edits.entrySet()) {
            if (!entry.getKey().equals(p.getUUID()) && entry.getValue().entity.equals(canvas.getUUID())) {
                notice(p, "message.belsator.edit_busy", true);
                return;
            }
        }
        s.edits.put(p.getUUID(), new Edit(canvas.getUUID(), p.serverLevel().dimension().location().toString(), canvas.position()));
        CompoundTag t = new CompoundTag();
        t.putString("screen", "transform");
        t.putInt("entity", canvas.getId());
        send(p, Network.OPEN, t);
    }

    /**
     * Every edit, move and removal goes through this gate: build rights, a wand in either hand, a
     * live canvas the canvas itself allows the player to edit, reach, and interaction rights at
     * the canvas block.
     */
    private static boolean allowed(ServerPlayer p, CanvasEntity e) {
        return canBuild(p) && !wand(p).isEmpty() && !e.isRemoved() && e.mayEdit(p)
            && withinReach(p, e) && p.serverLevel().mayInteract(p, e.blockPosition());
    }

    /**
     * Per axis, the gap is how far the player lies outside the box, or zero when inside. A player
     * at x=10 with a box from x 12 to 14 gets dx = max(2, -4, 0) = 2.
     */
    private static boolean withinReach(ServerPlayer player, CanvasEntity canvas) {
        AABB box = canvas.getBoundingBox();
        double dx = Math.max(Math.max(box.minX - player.getX(), player.getX() - box.maxX), 0.0);
        double dy = Math.max(Math.max(box.minY - player.getY(), player.getY() - box.maxY), 0.0);
        double dz = Math.max(Math.max(box.minZ - player.getZ(), player.getZ() - box.maxZ), 0.0);
        // Squared distance from the player to the closest point of the canvas bounds.
        return dx * dx + dy * dy + dz * dz <= REACH_SQR;
    }

    public static void removeCanvas(ServerPlayer p, CanvasEntity canvas) {
        State s = state(p.server);
        if (s != null) remove(p, s, canvas.getId());
    }

    /**
     * Removing a canvas also ends the remover's edit session.
     */
    private static void remove(ServerPlayer p, State s, int entityId) {
        Entity e = p.serverLevel().getEntity(entityId);
        if (e instanceof CanvasEntity canvas && allowed(p, canvas)) {
            canvas.discard();
            s.edits.remove(p.getUUID());
        }
    }

    /**
     * The whole box must sit inside the build height and the world border. Each of its eight
     * corners must be in a loaded chunk where the player may interact, so a large canvas cannot
     * reach into protected or unloaded ground.
     */
    private static boolean validBounds(ServerPlayer p, CanvasEntity canvas) {
        AABB box = canvas.getBoundingBox();
        ServerLevel level = p.serverLevel();
        if (box.minY < level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight()
            || !level.getWorldBorder().isWithinBounds(box)) return false;
        for (double x : new double[] {box.minX, box.maxX}) {
            for (double y : new double[] {box.minY, box.maxY}) {
                for (double z : new double[] {box.minZ, box.maxZ}) {
                    BlockPos corner = BlockPos.containing(x, y, z);
                    if (!level.hasChunkAt(corner) || !level.mayInteract(p, corner)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the canvas's actual state so the client drops a rejected preview and shows what the
     * server holds.
     */
    private static void correct(ServerPlayer p, CanvasEntity canvas) {
        CompoundTag t = new CompoundTag();
        t.putInt("entity", canvas.getId());
        t.putDouble("x", canvas.getX());
        t.putDouble("y", canvas.getY());
        t.putDouble("z", canvas.getZ());
        t.putFloat("yaw", canvas.getYRot());
        t.putFloat("pitch", canvas.getXRot());
        t.putFloat("roll", canvas.getTransformRoll());
        t.putFloat("scale", canvas.getTransformScale());
        t.putBoolean("emissive", canvas.isEmissive());
        t.putFloat("emissionStrength", canvas.getEmissionStrength());
        send(p, Network.SYNC, t);
    }

    /**
     * Any rejected request is answered with correct(), so the client never keeps a transform the
     * server refused.
     */
    private static void transform(ServerPlayer p, State s, CompoundTag t) {
        Entity e = p.serverLevel().getEntity(t.getInt("entity"));
        if (!(e instanceof CanvasEntity canvas)) return;
        if (!allowed(p, canvas)) {
            correct(p, canvas);
            return;
        }
        Edit edit = s.edits.get(p.getUUID());
        if (edit == null || !edit.entity.equals(canvas.getUUID())
            || !edit.dimension.equals(p.serverLevel().dimension().location().toString())) {
            correct(p, canvas);
            return;
        }
        double x = t.getDouble("x"), y = t.getDouble("y"), z = t.getDouble("z");
        float yaw = t.getFloat("yaw"), pitch = t.getFloat("pitch"), roll = t.getFloat("roll"), scale = t.getFloat("scale");
        // Omitted emissive fields keep the canvas's current values, while every other field is
        // required and read as sent.
        boolean emissive = t.contains("emissive") ? t.getBoolean("emissive") : canvas.isEmissive();
        float emissionStrength = t.contains("emissionStrength") ? t.getFloat("emissionStrength") : canvas.getEmissionStrength();
        // Values must be finite and within range. Position must stay within 2.001 blocks of the
        // edit origin on each axis: with origin x=100, a request for x=102.5 differs by 2.5 and is
        // rejected.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || !Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll) || !Float.isFinite(scale)
            || !Float.isFinite(emissionStrength) || emissionStrength < 0.0f || emissionStrength > 1.0f
            || Math.abs(x - edit.origin.x) > 2.001 || Math.abs(y - edit.origin.y) > 2.001 || Math.abs(z - edit.origin.z) > 2.001
            || yaw < 0.0f || yaw > 360.0f
            || pitch < -90.0f || pitch > 90.0f || roll < -180.0f || roll > 180.0f
            || !CanvasScale.isValid(scale)) {
            correct(p, canvas);
            return;
        }
        // The new position's block must be inside build height and the border, in a loaded chunk,
        // and open to the player's interaction.
        BlockPos target = BlockPos.containing(x, y, z);
        if (y < p.serverLevel().getMinBuildHeight() || y >= p.serverLevel().getMaxBuildHeight()
            || !p.serverLevel().getWorldBorder().isWithinBounds(target)
            || !p.serverLevel().hasChunkAt(target) || !p.serverLevel().mayInteract(p, target)) {
            correct(p, canvas);
            return;
        }
        // All old values are saved before anything changes, so a failed bounds or reach check can
        // undo every field.
        Vec3 old = canvas.position();
        float oldYaw = canvas.getYRot(), oldPitch = canvas.getXRot(), oldRoll = canvas.getTransformRoll();
        float oldScale = canvas.getTransformScale();
        boolean oldEmissive = canvas.isEmissive();
        float oldEmissionStrength = canvas.getEmissionStrength();
        // The bounding box follows the new position, rotation and scale, so the change is applied
        // first and the result tested after.
        canvas.moveTo(x, y, z, yaw, pitch);
        canvas.setTransformRoll(roll);
        canvas.setTransformScale(scale);
        canvas.setEmissive(emissive);
        canvas.setEmissionStrength(emissionStrength);
        if (validBounds(p, canvas) && withinReach(p, canvas)) {
            // hasImpulse flags the entity so its changed position is sent to tracking clients.
            canvas.hasImpulse = true;
        } else {
            canvas.moveTo(old.x, old.y, old.z, oldYaw, oldPitch);
            canvas.setTransformRoll(oldRoll);
            canvas.setTransformScale(oldScale);
            canvas.setEmissive(oldEmissive);
            canvas.setEmissionStrength(oldEmissionStrength);
            correct(p, canvas);
        }
    }
}
