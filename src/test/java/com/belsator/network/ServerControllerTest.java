/*
 * Tests ServerController's rules by feeding it Messages from server-side players who have no
 * client, then decoding what each player was sent. Before each test the "rules" world is opened, a
 * scanner block is placed at SCANNER, and a player holding the wand joins two blocks away. Every
 * player a test joins is logged out afterwards. The tests cover upload begin, chunk and cancel
 * limits, transform corrections, the one-editor lock, and catalogue paging. Saving runs in the
 * background, so tests poll with until() or wait for files instead of assuming a fixed number of
 * ticks.
 */
package com.belsator.network;

import static com.belsator.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belsator.BelsaTor;
import com.belsator.core.ImageProcessorTest;
import com.belsator.entity.CanvasEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's rules, played by players who have no client and record what they are sent. */
class ServerControllerTest {
    /**
     * A joined player stands at z 20.5, 1.5 blocks from this block, within reach.
     */
    private static final BlockPos SCANNER = new BlockPos(20, 64, 22);
    /**
     * Every player from join() is kept here, including extra players, so leave() can log all of
     * them out.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    private ServerPlayer p;

    @BeforeEach void enter() {
        world("rules");
        // Flag 3 updates neighbours and sends the change to clients, as in the game.
        server().serverLevel().setBlock(SCANNER, BelsaTor.SCANNER.get().defaultBlockState(), 3);
        p = join();
    }

    @AfterEach void leave() { players.forEach(MC.getSingleplayerServer()::logout); }

    private ServerPlayer join() {
        ServerPlayer player = MC.getSingleplayerServer().join(UUID.randomUUID(), false);
        player.moveTo(20.5, 64, 20.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BelsaTor.WAND.get()));
        players.add(player);
        return player;
    }

    /** What the player was sent since the last call, decoded through the channel's codec. */
    @SuppressWarnings("unchecked")
    private static List<Message> sent(ServerPlayer player) {
        // The codec registered for the belsator:to_client channel; the cast is unchecked because
        // the registry stores it untyped.
        var codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadRegistrar.REGISTERED.get(ResourceLocation.parse("belsator:to_client")).codec();
        List<Message> messages = new ArrayList<>();
        for (CustomPacketPayload payload : player.received) {
            // Each payload is encoded and then decoded back into a Message, so the test sees what
            // the channel would carry.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, payload);
            messages.add(Message.decode(buffer));
        }
        // Cleared so the next call returns only what was sent after this one.
        player.received.clear();
        return messages;
    }

    private static List<String> notices(ServerPlayer player) {
        // Keeps only NOTICE texts with the key prefix removed, so
        // "message.belsator.upload_rejected" becomes "upload_rejected".
        return sent(player).stream().filter(m -> m.kind() == Network.NOTICE).map(m -> m.data().getString("text").replace("message.belsator.", "")).toList();
    }

    private static CompoundTag tag(Consumer<CompoundTag> fill) { CompoundTag t = new CompoundTag(); fill.accept(t); return t; }

    private static CompoundTag begin(UUID id, String name, int total, int width, int height) {
        return tag(t -> { t.putUUID("upload", id); t.putString("name", name); t.putLong("pos", SCANNER.asLong()); t.putInt("total", total); t.putInt("originalWidth", width); t.putInt("originalHeight", height); });
    }

    private static CompoundTag chunk(UUID id, int offset, byte[] bytes) {
        return tag(t -> { t.putUUID("upload", id); t.putInt("offset", offset); t.putByteArray("bytes", bytes); });
    }

    /**
     * Opens an upload under a fresh id and returns the notices it caused; an empty list means the
     * begin was accepted and the upload stays open.
     */
    private static List<String> refusal(ServerPlayer player, String name, int total, int width, int height) {
        ServerController.accept(player, Message.of(Network.UPLOAD_BEGIN, begin(UUID.randomUUID(), name, total, width, height)));
        return notices(player);
    }

    /**
     * Sends the whole image as one chunk at offset 0, always declaring it 2 by 2 pixels whatever
     * the bytes hold.
     */
    private static UUID upload(ServerPlayer player, byte[] png) {
        UUID id = UUID.randomUUID();
        ServerController.accept(player, Message.of(Network.UPLOAD_BEGIN, begin(id, "tiny.png", png.length, 2, 2)));
        ServerController.accept(player, Message.of(Network.UPLOAD_CHUNK, chunk(id, 0, png)));
        return id;
    }

    @Test void aPayloadOverTheLimitIsRefusedBeforeParsing() {
        FriendlyByteBuf chunk = new FriendlyByteBuf(Unpooled.buffer());
        // A chunk of exactly CHUNK_SIZE bytes round-trips; the 32768-byte chunk below is expected
        // to throw in decode itself.
        Message.of(Network.UPLOAD_CHUNK, chunk(UUID.randomUUID(), 0, new byte[Network.CHUNK_SIZE])).encode(chunk);
        assertEquals(Network.CHUNK_SIZE, Message.decode(chunk).data().getByteArray("bytes").length);
        FriendlyByteBuf large = new FriendlyByteBuf(Unpooled.buffer());
        Message.of(Network.UPLOAD_CHUNK, chunk(UUID.randomUUID(), 0, new byte[32768])).encode(large);
        assertThrows(IllegalArgumentException.class, () -> Message.decode(large));
    }

    @Test void beginRefusesReachTotalNameSizePendingSaveAndTooManyUploadsAndTheSaveABadImage() throws IOException {
        // A total of 0 or 16,777,217 bytes, one over 16 MiB, is refused.
        assertEquals(List.of("upload_rejected"), refusal(p, "a", 0, 2, 2));
        assertEquals(List.of("upload_rejected"), refusal(p, "a", 16_777_217, 2, 2));
        assertEquals(List.of("upload_rejected"), refusal(p, " ", 10, 2, 2));
        assertEquals(List.of("upload_rejected"), refusal(p, "n".repeat(129), 10, 2, 2));
        // A zero width, a side of 16,385, or 16,384 by 1,025 pixels is refused as an invalid
        // image; 16,384 by 1,024 is accepted further down.
        assertEquals(List.of("invalid_image"), refusal(p, "a", 10, 0, 2));
        assertEquals(List.of("invalid_image"), refusal(p, "a", 10, 16_385, 1));
        assertEquals(List.of("invalid_image"), refusal(p, "a", 10, 16_384, 1025));
        // At z 31.5 the player is 9.5 blocks from the scanner, which is refused as out of reach.
        p.moveTo(20.5, 64, 31.5, 0, 0);
        assertEquals(List.of("upload_rejected"), refusal(p, "a", 10, 2, 2));
        p.moveTo(20.5, 64, 20.5, 0, 0);
        assertEquals(List.of(), refusal(p, "a", 10, 16_384, 1024));
        upload(p, ImageProcessorTest.image("png", 2, 2, 0xff0000ff));
        // Refused while this player's earlier upload is still being saved.
        assertEquals(List.of("upload_rejected"), refusal(p, "a", 10, 2, 2), "a save is pending");
        until("saved", () -> notices(p).contains("upload_complete"));
        // Three bytes that are no image pass the size checks and are refused only when the save
        // decodes them.
        upload(p, new byte[] {1, 2, 3});
        until("not an image", () -> notices(p).contains("invalid_image"));
        // Each of eight new players opens an upload, after which this player's next begin is
        // refused.
        for (int i = 0; i < 8; i++) assertEquals(List.of(), refusal(join(), "a", 10, 2, 2));
        assertEquals(List.of("upload_rejected"), refusal(p, "a", 10, 2, 2), "eight uploads are open");
    }

    @Test void aChunkOutOfOrderEmptyTooBigOrPastTheTotalDropsTheUpload() {
        // Each row is {total, offset, chunk length}: an offset of 5 for the first chunk, an empty
        // chunk, a 24,001-byte chunk, and 11 bytes against a total of 10.
        int[][] cases = {{10, 5, 5}, {10, 0, 0}, {30_000, 0, 24_001}, {10, 0, 11}};
        for (int[] c : cases) {
            UUID id = UUID.randomUUID();
            ServerController.accept(p, Message.of(Network.UPLOAD_BEGIN, begin(id, "a", c[0], 2, 2)));
            ServerController.accept(p, Message.of(Network.UPLOAD_CHUNK, chunk(id, c[1], new byte[c[2]])));
            assertEquals(List.of("upload_rejected"), notices(p));
            // A valid chunk for the dropped id gets no notice at all, showing that chunks for an
            // unknown upload are ignored silently.
            ServerController.accept(p, Message.of(Network.UPLOAD_CHUNK, chunk(id, 0, new byte[5])));
            assertEquals(List.of(), notices(p), "the upload is gone");
        }
    }

    @Test void cancellingBeforeTheSaveDropsTheUploadAndAfterItIsAnsweredFinishing() throws Exception {
        byte[] png = ImageProcessorTest.image("png", 3, 3, 0xff00ff00);
        UUID id = UUID.randomUUID();
        ServerController.accept(p, Message.of(Network.UPLOAD_BEGIN, begin(id, "a", png.length, 3, 3)));
        ServerController.accept(p, Message.of(Network.UPLOAD_CHUNK, chunk(id, 0, new byte[4])));
        // Cancelled after 4 of the bytes have arrived, before the upload is complete.
        ServerController.accept(p, Message.of(Network.CANCEL_UPLOAD, tag(t -> t.putUUID("upload", id))));
        ServerController.accept(p, Message.of(Network.UPLOAD_CHUNK, chunk(id, 4, new byte[png.length - 4])));
        // Gives the remaining chunk time to act; no notice means it was ignored and nothing was
        // saved.
        tick(3);
        assertEquals(List.of(), notices(p));
        UUID saved = upload(p, png);
        Path images = DIR.resolve("saves/rules/belsator/images/" + p.getUUID());
        // Waits up to 500 × 10 ms = 5 s until a .properties file appears in the player's image
        // directory, meaning the save has reached disk.
        for (int i = 0; i < 500 && !(Files.isDirectory(images) && Files.list(images).anyMatch(f -> f.toString().endsWith(".properties"))); i++) Thread.sleep(10);
        // A cancel this late is answered upload_finishing, and the save still completes.
        ServerController.accept(p, Message.of(Network.CANCEL_UPLOAD, tag(t -> t.putUUID("upload", saved))));
        assertEquals(List.of("upload_finishing"), notices(p));
        until("complete", () -> notices(p).contains("upload_complete"));
    }

    /**
     * Adds a 100 by 100 canvas owned by the given player at z 23, half a block from the scanner's
     * z, facing yaw 180.
     */
    private CanvasEntity canvas(ServerPlayer owner) {
        CanvasEntity canvas = BelsaTor.CANVAS.get().create(owner.serverLevel());
        canvas.setImage(UUID.randomUUID(), owner.getUUID(), 100, 100);
        canvas.moveTo(20.5, 65, 23, 180, 0);
        owner.serverLevel().addFreshEntity(canvas);
        return canvas;
    }

    /** A change the server takes: one block east, scale 4. */
    private static CompoundTag accepted(CanvasEntity canvas) {
        return tag(v -> { v.putInt("entity", canvas.getId()); v.putDouble("x", 21); v.putDouble("y", 65); v.putDouble("z", 23); v.putFloat("yaw", 180); v.putFloat("scale", 4); });
    }

    @Test void transformCorrectsBadChangesAndLeavesTheCanvasWhereItWas() {
        CanvasEntity canvas = canvas(p);
        ServerController.openEditor(p, canvas);
        assertEquals("transform", sent(p).get(0).data().getString("screen"));
        // Each change is invalid on its own: NaN x, infinite scale, emission 1.5, yaw 361, pitch
        // -91, roll 181, scale 3.5, or z moved from 23 to 25.1.
        List<Consumer<CompoundTag>> bad = List.of(t -> t.putDouble("x", Double.NaN), t -> t.putFloat("scale", Float.POSITIVE_INFINITY),
                t -> t.putFloat("emissionStrength", 1.5F), t -> t.putFloat("yaw", 361), t -> t.putFloat("pitch", -91), t -> t.putFloat("roll", 181),
                t -> t.putFloat("scale", 3.5F), t -> t.putDouble("z", 25.1));
        for (Consumer<CompoundTag> change : bad) {
            CompoundTag t = accepted(canvas);
            change.accept(t);
            ServerController.accept(p, Message.of(Network.TRANSFORM, t));
            List<Message> answer = sent(p);
            // Every refusal answers with a SYNC of the canvas's current state, still at x 20.5,
            // and leaves the entity unchanged.
            assertEquals(Network.SYNC, answer.get(0).kind());
            assertEquals(20.5, answer.get(0).data().getDouble("x"));
            assertEquals(20.5, canvas.getX());
            assertEquals(1F, canvas.getTransformScale());
        }
        CompoundTag good = accepted(canvas);
        ServerController.accept(p, Message.of(Network.TRANSFORM, good));
        // An accepted change gets no reply; the canvas simply moves.
        assertEquals(List.of(), sent(p));
        assertEquals(21, canvas.getX());
        // At z 42 the player is 19 blocks from the canvas, so the same change is now refused.
        p.moveTo(20.5, 64, 42, 0, 0);
        ServerController.accept(p, Message.of(Network.TRANSFORM, good.copy()));
        assertEquals(Network.SYNC, sent(p).get(0).kind(), "out of reach");
    }

    @Test void aSecondEditorIsBusyAndANonOwnerDenied() {
        CanvasEntity canvas = canvas(p);
        ServerController.openEditor(p, canvas);
        ServerPlayer other = join();
        // Neither owner nor privileged, so refused before the lock is checked.
        ServerController.openEditor(other, canvas);
        assertEquals(List.of("edit_denied"), notices(other));
        // At permission level 2 a non-owner may edit, but the first player still holds the editor.
        other.permissionLevel = 2;
        ServerController.openEditor(other, canvas);
        assertEquals(List.of("edit_busy"), notices(other));
        // END_EDIT from the holder releases the lock, so the next open succeeds.
        ServerController.accept(p, Message.of(Network.END_EDIT, new CompoundTag()));
        ServerController.openEditor(other, canvas);
        assertEquals(Network.OPEN, sent(other).get(0).kind());
    }

    @Test void theCatalogueGoesInPagesOf24WithResetAndCompleteFlags() throws IOException {
        byte[] png = ImageProcessorTest.image("png", 2, 2, 0xffffffff);
        // Waits for each save before the next upload, since one pending save blocks a new begin.
        for (int i = 0; i < 25; i++) {
            upload(p, png);
            until("saved", () -> notices(p).contains("upload_complete"));
        }
        ServerController.openLibrary(p);
        List<Message> pages = sent(p).stream().filter(m -> m.kind() == Network.CATALOG).toList();
        int total = pages.stream().mapToInt(m -> m.data().getList("entries", 10).size()).sum();
        // At least 25, not exactly 25, because the catalogue may hold images beyond these uploads.
        assertTrue(total >= 25);
        // Rounds up: 25 entries give (25 + 23) / 24 = 2 pages.
        assertEquals((total + 23) / 24, pages.size());
        assertEquals(24, pages.get(0).data().getList("entries", 10).size());
        // The first page tells the client to clear its list; only the last page marks the
        // catalogue complete.
        assertTrue(pages.get(0).data().getBoolean("reset") && !pages.get(0).data().getBoolean("complete"));
        Message last = pages.get(pages.size() - 1);
        assertTrue(!last.data().getBoolean("reset") && last.data().getBoolean("complete"));
        // A LIST right after the catalogue was sent gets no reply.
        ServerController.accept(p, Message.of(Network.LIST, new CompoundTag()));
        assertEquals(List.of(), sent(p), "at most once a second unless forced");
    }
}
