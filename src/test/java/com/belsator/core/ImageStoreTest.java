/*
 * Tests that ImageStore keeps each owner's images under a root directory as a PNG plus a
 * properties sidecar, lists them newest first, and returns bytes whose SHA-256 matches the
 * recorded hash. Entries whose image bytes or metadata fail its checks are expected to vanish,
 * both when a new store loads the root and when an existing store reads the entry. Each test gets
 * its own empty temporary root from JUnit, so only OWNER's UUID is shared between them.
 */
package com.belsator.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageStoreTest {
    private static final UUID OWNER = UUID.randomUUID();

    @TempDir
    Path root;

    /**
     * Encodes a blank transparent ARGB image, width by 3 pixels, as PNG bytes; equal widths give
     * equal bytes.
     */
    static byte[] png(int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void savedImagesAreListedNewestFirstAndReadBack() throws Exception {
        ImageStore store = new ImageStore(root);
        byte[] firstBytes = png(2);
        // The name is given as a Windows path, and the expected stored name is only its last
        // segment, "a.png".
        ImageInfo first = store.save(OWNER, "C:\\dir\\a.png", firstBytes);
        // Gives the second save a later time than the first, so the newest-first order in list()
        // has one right answer.
        Thread.sleep(5);
        ImageInfo second = store.save(OWNER, "b.png", png(5));
        assertEquals("a.png", first.name());
        assertEquals(List.of(second, first), store.list());
        assertEquals(first, store.get(first.id()));
        byte[] read = store.read(first.id());
        assertArrayEquals(firstBytes, read);
        // The stored hash is expected as lowercase hex of SHA-256 over exactly the bytes read
        // back.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(read)),
                first.sha256());
    }

    @Test
    void tamperedImagesAreDroppedOnLoadAndOnRead() throws IOException {
        ImageStore store = new ImageStore(root);
        ImageInfo good = store.save(OWNER, "good", png(2));
        ImageInfo bad = store.save(OWNER, "bad", png(2));
        // The image lives at root/owner/id.png, beside id.properties.
        Path badFile = root.resolve(OWNER + "/" + bad.id() + ".png");
        byte[] tampered = Files.readAllBytes(badFile);
        tampered[tampered.length - 1] ^= 1; // same length, still decodable: only the hash differs
        Files.write(badFile, tampered);

        // A fresh store loading the same root must skip the tampered entry.
        assertEquals(List.of(good), new ImageStore(root).list());
        // The first store still lists the entry from memory; reading it must fail the hash check,
        // and the next two asserts expect that failure to drop it.
        assertThrows(IOException.class, () -> store.read(bad.id()));
        assertNull(store.get(bad.id()));
        assertEquals(List.of(good), store.list());
    }

    @Test
    void loadDropsMetadataThatDoesNotDescribeItsOwnFile() throws IOException {
        ImageStore store = new ImageStore(root);
        ImageInfo kept = store.save(OWNER, "kept", png(2));
        Path directory = root.resolve(OWNER.toString());
        // The image files stay intact; each entry below is dropped for its metadata alone.
        Path renamed = directory.resolve(store.save(OWNER, "x", png(2)).id() + ".properties");
        // Renames the sidecar to a random id, so its file name no longer matches the image it
        // describes.
        Files.move(renamed, directory.resolve(UUID.randomUUID() + ".properties"));
        Path moved = directory.resolve(store.save(OWNER, "x", png(2)).id() + ".properties");
        Path otherOwner = Files.createDirectory(root.resolve(UUID.randomUUID().toString()));
        // Moves a sidecar into another owner's directory.
        Files.move(moved, otherOwner.resolve(moved.getFileName()));
        // Each pair overwrites one property of a freshly saved entry: a format of bmp, a name with
        // a slash, and zero width or originalWidth.
        for (String[] edit : new String[][] {{"format", "bmp"}, {"name", "a/b"},
                {"width", "0"}, {"originalWidth", "0"}}) {
            Path metadata = directory.resolve(store.save(OWNER, "x", png(2)).id() + ".properties");
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(metadata)) {
                properties.load(in);
            }
            properties.setProperty(edit[0], edit[1]);
            try (OutputStream out = Files.newOutputStream(metadata)) {
                properties.store(out, null);
            }
        }
        assertEquals(List.of(kept), new ImageStore(root).list());
    }
}
