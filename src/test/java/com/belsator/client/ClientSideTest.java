/*
 * Runs in its own "rules" world, with a scanner placed at (20, 64, 22) before each test and the
 * player standing two blocks away, so JobsTest's world is left alone. Hand-built NBT messages,
 * both catalogue entries and download begin and chunk transfers, are fed to ClientAccess and
 * ClientImages to check how the client validates them. Other tests drive the upload queue and the
 * scanner screen. entry, catalogue and transfer build the tag shapes those methods read.
 */
package com.belsator.client;

import static com.belsator.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belsator.BelsaTor;
import com.belsator.core.ImageProcessorTest;
import com.belsator.network.Message;
import com.belsator.network.Network;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's catalogue, upload queue and image downloads. */
class ClientSideTest {
    /**
     * Lies straight ahead in +z of where enter stands the player (20.5, 64, 20.5), which the close
     * test aims at with pitch 30.
     */
    private static final BlockPos SCANNER = new BlockPos(20, 64, 22);

    @BeforeEach void enter() {
        world("rules");
        server().serverLevel().setBlock(SCANNER, BelsaTor.SCANNER.get().defaultBlockState(), 3);
        stand(20.5, 64, 20.5, 0, 0);
    }

    /**
     * HexFormat.of() gives lowercase hex, the form valid catalogue hashes take.
     */
    private static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    private static CompoundTag entry(String id, String hash, long size) {
        CompoundTag t = new CompoundTag();
        t.putString("id", id);
        t.putString("owner", UUID.randomUUID().toString());
        t.putString("name", "entry");
        t.putString("format", "png");
        t.putString("hash", hash);
        t.putLong("bytes", size);
        return t;
    }

    /**
     * Delivered through ClientAccess.accept as though the server had sent it on the CATALOG
     * channel.
     */
    private static void catalogue(CompoundTag... entries) {
        ListTag list = new ListTag();
        for (CompoundTag e : entries) list.add(e);
        CompoundTag data = new CompoundTag();
        data.put("entries", list);
        ClientAccess.accept(Message.of(Network.CATALOG, data));
    }

    /**
     * With bytes null this builds a begin tag carrying the total size and an optional hash;
     * otherwise it builds a chunk tag carrying an offset and the bytes.
     */
    private static CompoundTag transfer(UUID id, int offsetOrTotal, String hash, byte[] bytes) {
        CompoundTag t = new CompoundTag();
        t.putString("image", id.toString());
        t.putInt(bytes == null ? "total" : "offset", offsetOrTotal);
        if (hash != null) t.putString("hash", hash);
        if (bytes != null) t.putByteArray("bytes", bytes);
        return t;
    }

    /**
     * The entries carry an id that is not a UUID, a hash in uppercase hex, and valid fields. Only
     * the valid entry is kept, so one bad entry neither stops the others nor lets an uppercase
     * hash through.
     */
    @Test void aCatalogueEntryWithABadIdOrHashIsSkippedAlone() {
        UUID good = UUID.randomUUID(), badHash = UUID.randomUUID();
        catalogue(entry("not-a-uuid", "a".repeat(64), 1), entry(badHash.toString(), "A".repeat(64), 1), entry(good.toString(), "b".repeat(64), 1));
        assertTrue(ClientAccess.images().containsKey(good));
        assertFalse(ClientAccess.images().containsKey(badHash));
    }

    /**
     * upload returns null while another upload is active, and cancelUpload frees the slot. The
     * final cancel keeps an upload from carrying into the next test.
     */
    @Test void aSecondUploadWhileOneIsActiveIsRefused() {
        UUID first = ClientAccess.upload(SCANNER, "a", new byte[10], 2, 2);
        assertNotNull(first);
        assertNull(ClientAccess.upload(SCANNER, "b", new byte[10], 2, 2));
        ClientAccess.cancelUpload(first);
        UUID again = ClientAccess.upload(SCANNER, "c", new byte[10], 2, 2);
        assertNotNull(again);
        ClientAccess.cancelUpload(again);
    }

    /**
     * Random noise from seed 1 barely compresses, so its PNG takes more than one tick to send, and
     * progress under 100 proves the upload is mid-way when Escape closes the screen. Twenty ticks
     * later no image has been added, and a new upload is accepted, so closing cancelled it and
     * freed the slot.
     */
    @Test void closingTheScannerMidUploadCancelsTheUpload() throws Exception {
        BufferedImage noise = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 200 * 200; i++) noise.setRGB(i % 200, i / 200, random.nextInt());
        Path file = DIR.resolve("noise.png");
        ImageIO.write(noise, "png", file.toFile());
        int before = ClientAccess.images().size();
        hold(null);
        stand(20.5, 64, 20.5, 0, 30);
        MC.startUseItem();
        until("scanner", () -> MC.screen instanceof ScannerScreen);
        retype(200, 103, file.toString());
        until("ready", () -> drawn().contains("Ready: 200 × 200"));
        press("Import");
        tick(1);
        assertTrue(ClientAccess.uploadProgress() < 100);
        MC.screen.keyPressed(net.minecraft.client.gui.screens.Screen.KEY_ESCAPE, 0, 0);
        tick(20);
        assertEquals(before, ClientAccess.images().size());
        UUID next = ClientAccess.upload(SCANNER, "next", new byte[10], 2, 2);
        assertNotNull(next);
        ClientAccess.cancelUpload(next);
    }

    /**
     * Both ids are catalogued with the correct hash. The begin for mismatched carries a hash of
     * zeros, so its chunk is ignored. For outOfOrder, a chunk at offset 1 before offset 0 fails
     * the download, and the late offset-0 chunk does not revive it. A later correct begin for
     * mismatched still succeeds, so the ignored begin left nothing behind.
     */
    @Test void downloadsIgnoreAMismatchedBeginAndFailOnAChunkOutOfOrder() throws Exception {
        byte[] png = ImageProcessorTest.image("png", 4, 4, 0xff123456);
        String hash = sha256(png);
        UUID mismatched = UUID.randomUUID(), outOfOrder = UUID.randomUUID();
        catalogue(entry(mismatched.toString(), hash, png.length), entry(outOfOrder.toString(), hash, png.length));
        assertNull(ClientImages.get(mismatched));
        assertNull(ClientImages.get(outOfOrder));
        tick(3);
        ClientImages.begin(transfer(mismatched, png.length, "0".repeat(64), null));
        ClientImages.chunk(transfer(mismatched, 0, null, png));
        ClientImages.begin(transfer(outOfOrder, png.length, hash, null));
        ClientImages.chunk(transfer(outOfOrder, 1, null, png));
        ClientImages.chunk(transfer(outOfOrder, 0, null, png));
        tick(5);
        assertNull(ClientImages.get(mismatched));
        assertNull(ClientImages.get(outOfOrder));
        ClientImages.begin(transfer(mismatched, png.length, hash, null));
        ClientImages.chunk(transfer(mismatched, 0, null, png));
        until("matching download", () -> ClientImages.get(mismatched) != null);
        assertNull(ClientImages.get(outOfOrder));
    }

    /**
     * After cached.png is imported, its cache file is overwritten with three wrong bytes. That
     * file sits at DIR/belsator/cache/<first 20 hex digits of SHA-256 of "singleplayer">/<SHA-256
     * of the image>.bin. Clearing the loaded textures forces a reload, which must reject the file,
     * download from the server and write the real bytes back.
     */
    @Test void aCacheFileWithTheWrongHashFallsBackToTheServer() throws Exception {
        byte[] png = ImageProcessorTest.image("png", 5, 5, 0xff654321);
        ClientAccess.upload(SCANNER, "cached.png", png, 5, 5);
        until("imported", () -> ClientAccess.images().values().stream().anyMatch(i -> i.name().equals("cached.png")));
        UUID id = image("cached.png");
        Path file = DIR.resolve("belsator/cache").resolve(sha256("singleplayer".getBytes(StandardCharsets.UTF_8)).substring(0, 20)).resolve(sha256(png) + ".bin");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1, 2, 3});
        ClientImages.clear();
        until("downloaded", () -> ClientImages.get(id) != null);
        assertArrayEquals(png, Files.readAllBytes(file));
    }
}
