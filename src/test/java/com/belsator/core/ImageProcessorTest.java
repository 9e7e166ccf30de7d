/*
 * Builds images in memory with ImageIO and checks ImageProcessor against them: solid single-colour
 * files from image, and a two-frame GIF with hand-set metadata from gif. Still images must scale
 * by a percentage and keep their format, while GIF bytes pass through untouched. The processor
 * must refuse unaccepted formats, oversized files, out-of-range percentages, frames outside the
 * GIF's screen, and content whose decoder does not match its signature. image and gif are public
 * static, so TestGame and ClientSideTest reuse them for their sample files.
 */
package com.belsator.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageProcessorTest {
    /**
     * Fully opaque ARGB colours; GREEN is also the GIF's background through backgroundColorIndex
     * 2.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private static final int GREEN = 0xff00ff00;

    /**
     * JUnit supplies a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    public static byte[] image(String format, int width, int height, int argb) throws IOException {
        // Only PNG gets an alpha channel, so a translucent argb value keeps its alpha there; the
        // other formats get plain RGB.
        BufferedImage image = new BufferedImage(width, height, format.equals("png")
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format and image type, so the
        // assertion stops an empty byte array from being returned.
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    /** 4x4 screen, green background; red 4x4 frame disposed to background, then blue 2x2 at 0,0. */
    public static byte[] gif() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            // The stream metadata sets a 4 × 4 logical screen and a global table of four colours:
            // RED, BLUE, GREEN and 0 at indices 0 to 3.
            IIOMetadata streamMetadata = writer.getDefaultStreamMetadata(null);
            IIOMetadataNode screen = new IIOMetadataNode("LogicalScreenDescriptor");
            screen.setAttribute("logicalScreenWidth", "4");
            screen.setAttribute("logicalScreenHeight", "4");
            screen.setAttribute("colorResolution", "8");
            screen.setAttribute("pixelAspectRatio", "0");
            IIOMetadataNode streamTree = new IIOMetadataNode("javax_imageio_gif_stream_1.0");
            streamTree.appendChild(screen);
            IIOMetadataNode table = new IIOMetadataNode("GlobalColorTable");
            table.setAttribute("sizeOfGlobalColorTable", "4");
            table.setAttribute("backgroundColorIndex", "2");
            table.setAttribute("sortFlag", "FALSE");
            for (int c = 0; c < 4; c++) {
                int rgb = new int[] {RED, BLUE, GREEN, 0}[c];
                IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
                entry.setAttribute("index", Integer.toString(c));
                // Each table entry splits the colour into 8-bit red, green and blue parts.
                entry.setAttribute("red", Integer.toString(rgb >> 16 & 0xff));
                entry.setAttribute("green", Integer.toString(rgb >> 8 & 0xff));
                entry.setAttribute("blue", Integer.toString(rgb & 0xff));
                table.appendChild(entry);
            }
            streamTree.appendChild(table);
            streamMetadata.mergeTree("javax_imageio_gif_stream_1.0", streamTree);
            writer.prepareWriteSequence(streamMetadata);
            // Frame 0 is a 4 × 4 red square and frame 1 a 2 × 2 blue square at the default
            // position 0, 0.
            for (int i = 0; i < 2; i++) {
                int size = i == 0 ? 4 : 2;
                BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                for (int p = 0; p < size * size; p++) {
                    frame.setRGB(p % size, p / size, i == 0 ? RED : BLUE);
                }
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        new ImageTypeSpecifier(frame), null);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // Disposing frame 0 to the background makes its area revert to green before frame
                // 1 is drawn over it.
                control.setAttribute("disposalMethod",
                        i == 0 ? "restoreToBackgroundColor" : "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // GIF delays count hundredths of a second, so 5 means 50 ms. Frame 1's zero delay
                // comes back from decode as 100 ms in the test below.
                control.setAttribute("delayTime", i == 0 ? "5" : "0");
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode tree = new IIOMetadataNode("javax_imageio_gif_image_1.0");
                tree.appendChild(control);
                metadata.mergeTree("javax_imageio_gif_image_1.0", tree);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    @Test
    void processScalesStillImagesAndKeepsTheirFormat() throws IOException {
        Path png = Files.write(dir.resolve("a.png"), image("png", 40, 20, 0x80ff0000));
        ProcessedImage half = ImageProcessor.process(png, 50);
        assertEquals("png", half.format());
        assertEquals(20, half.width());
        assertEquals(10, half.height());
        assertEquals(40, half.originalWidth());
        assertEquals(20, half.originalHeight());
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(half.bytes()));
        assertEquals(20, decoded.getWidth());
        assertEquals(10, decoded.getHeight());
        assertEquals(0x80, decoded.getRGB(10, 5) >>> 24, "PNG output keeps alpha");

        Path jpg = Files.write(dir.resolve("a.jpg"), image("jpg", 40, 20, RED));
        ProcessedImage jpeg = ImageProcessor.process(jpg, 50);
        assertEquals("jpg", jpeg.format());
        assertEquals(20, ImageIO.read(new ByteArrayInputStream(jpeg.bytes())).getWidth());
    }

    @Test
    void gifFramesCarryDelaysAndDisposalAndAreNeverResized() throws IOException {
        byte[] gif = gif();
        DecodedImage decoded = ImageProcessor.decode(gif);
        assertEquals(4, decoded.width());
        assertEquals(2, decoded.frames().size());
        assertArrayEquals(new int[] {50, 100}, decoded.delaysMillis());
        assertEquals(RED, decoded.frames().get(0).getRGB(3, 3));
        assertEquals(BLUE, decoded.frames().get(1).getRGB(0, 0));
        // Frame 1 is disposed to the green background colour, so its red does not show in frame 2.
        assertEquals(GREEN, decoded.frames().get(1).getRGB(3, 3));

        ProcessedImage processed =
                ImageProcessor.process(Files.write(dir.resolve("a.gif"), gif), 30);
        assertEquals("gif", processed.format());
        assertArrayEquals(gif, processed.bytes());
        assertEquals(4, processed.width());
        assertEquals(4, processed.height());
    }

    @Test
    void refusesUnsafeOrInconsistentInput() throws IOException {
        // The four refusals are a BMP the JDK can decode, a valid PNG padded to one byte past
        // MAX_BYTES, and 0 and 101 as percentages, just outside 1 to 100.
        Path png = Files.write(dir.resolve("a.png"), image("png", 4, 4, RED));
        // BMP is decodable by the JDK but not an accepted format.
        assertThrows(IOException.class, () -> ImageProcessor.process(
                Files.write(dir.resolve("a.bmp"), image("bmp", 4, 4, RED)), 50));
        // A valid PNG padded past the limit: only the size rule can refuse it.
        byte[] big = Arrays.copyOf(Files.readAllBytes(png), ImageProcessor.MAX_BYTES + 1);
        assertThrows(IOException.class, () -> ImageProcessor.process(
                Files.write(dir.resolve("big.png"), big), 50));
        assertThrows(IOException.class, () -> ImageProcessor.process(png, 0));
        assertThrows(IOException.class, () -> ImageProcessor.process(png, 101));

        byte[] gif = gif();
        gif[6] = 3; // logical screen 3 wide; the first frame is 4 wide
        IOException outside = assertThrows(IOException.class, () -> ImageProcessor.decode(gif));
        assertEquals("GIF frame lies outside its logical screen", outside.getMessage());

        // The JDK decoders only claim their own signatures, so a GIF decoder is put ahead of the
        // PNG one to stand for a decoder that accepts content its signature does not name.
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // This provider claims every input and hands out the JDK's GIF reader. setOrdering ranks
        // it ahead of the PNG provider, so ImageIO offers it first for PNG bytes, and decode must
        // reject the pairing.
        ImageReaderSpi gifFirst = new ImageReaderSpi() {
            { inputTypes = new Class<?>[] {ImageInputStream.class}; }
            public boolean canDecodeInput(Object source) { return true; }
            public ImageReader createReaderInstance(Object extension) {
                return ImageIO.getImageReadersByFormatName("gif").next();
            }
            public String getDescription(Locale locale) { return "test"; }
        };
        registry.registerServiceProvider(gifFirst, ImageReaderSpi.class);
        registry.setOrdering(ImageReaderSpi.class, gifFirst,
                ImageIO.getImageReadersByFormatName("png").next().getOriginatingProvider());
        try {
            IOException mismatch = assertThrows(IOException.class,
                    () -> ImageProcessor.decode(Files.readAllBytes(png)));
            assertEquals("Image signature does not match its decoder", mismatch.getMessage());
        } finally {
            // The registry is shared by the whole JVM, so the provider is removed even when the
            // assertion fails, leaving later image tests unaffected.
            registry.deregisterServiceProvider(gifFirst, ImageReaderSpi.class);
        }
    }
}
