/*
 * Validates uploaded image bytes and produces the stored result for a chosen percentage of the
 * original pixel size. process reads the file under a byte cap, identifies the format from its
 * leading bytes, and decodes it under dimension and frame limits. It then either returns the input
 * unchanged or scales the first frame and re-encodes it. decode requires the ImageIO decoder's
 * format to match the sniffed signature. For GIFs it replays frames onto a logical-screen canvas,
 * so each returned frame is a complete ARGB picture. Small null-tolerant helpers read ImageIO's
 * native GIF metadata trees.
 */
package com.belsator.core;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Safely validates image bytes and renders the final result for the selected
 * physical-pixel percentage.  Size, dimension and frame limits are enforced
 * before returning a result.
 */
public final class ImageProcessor {
    /**
     * 16 MiB cap on the file read, on sniffed input and on re-encoded output.
     */
    public static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Per-image pixel cap, checked apart from MAX_DIMENSION: 4096×4096 is exactly at the limit,
     * and 16384×1025 passes the side limit but fails this one.
     */
    public static final long MAX_PIXELS = 16L * 1024L * 1024L;
    public static final int MAX_DIMENSION = 16_384;
    public static final int MAX_FRAMES = 512;
    /**
     * Cap on width × height × frame count for a GIF; for example, 1024×1024 with 32 frames sits
     * exactly at the limit.
     */
    public static final long MAX_ANIMATION_PIXELS = 32L * 1024L * 1024L;

    private ImageProcessor() {
    }

    /**
     * The percentage applies to each axis, so 50 gives a quarter of the pixels.
     */
    public static ProcessedImage process(Path original, int percent) throws IOException {
        if (percent < 1 || percent > 100) {
            throw new IOException("Resolution must be between 1 and 100 percent");
        }
        byte[] input = readBounded(original);
        String format = format(input);
        DecodedImage source = decode(input);
        // GIFs are never rescaled, and 100 percent skips re-encoding, so the original bytes are
        // returned untouched and no quality is lost.
        if (format.equals("gif") || percent == 100) {
            return new ProcessedImage(input, format, source.width(), source.height());
        }
        // Rounds to the nearest pixel, with at least one: 333 px at 50% becomes round(166.5) =
        // 167, and 40 px at 1% gives round(0.4) = 0, which is raised to 1.
        int width = Math.max(1, Math.round(source.width() * (percent / 100f)));
        int height = Math.max(1, Math.round(source.height() * (percent / 100f)));
        // Only PNG keeps an alpha channel; JPEG output is drawn onto an opaque RGB canvas.
        BufferedImage scaled = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB
                        : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        try {
            // Src writes source pixels, alpha included, instead of blending them onto the blank
            // canvas.
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            // Non-GIF decodes always yield exactly one frame, so frame 0 is the whole image.
            g.drawImage(source.frames().get(0), 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        byte[] result = encode(scaled, format);
        // Re-encoding can enlarge a file, so the output is held to the same byte cap as the
        // upload.
        checkBytes(result);
        return new ProcessedImage(result, format, width, height,
                source.width(), source.height());
    }

    /**
     * Runs the same size, signature and decode checks as process but never rescales; the input
     * array itself is returned.
     */
    public static ProcessedImage validate(byte[] input) throws IOException {
        String format = format(input);
        DecodedImage image = decode(input);
        return new ProcessedImage(input, format, image.width(), image.height());
    }

    public static DecodedImage decode(byte[] input) throws IOException {
        // Sniffing first also enforces the byte-size bounds, because format calls checkBytes.
        String signature = format(input);
        try (MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(
                new ByteArrayInputStream(input))) {
            // Readers are chosen by probing the content, and only the first match is used.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported or malformed image");
            }
            ImageReader reader = readers.next();
            try {
                // Seeking back must stay allowed and metadata must be kept, because the GIF path
                // reads metadata and frames by index.
                reader.setInput(in, false, false);
                String actual = reader.getFormatName().toLowerCase(Locale.ROOT);
                // The signature check returns "jpg" while JPEG readers report "jpeg". Any other
                // mismatch between the leading bytes and the decoder is rejected.
                if (!actual.equals(signature)
                        && !(signature.equals("jpg") && actual.equals("jpeg"))) {
                    throw new IOException("Image signature does not match its decoder");
                }
                if (signature.equals("gif")) {
                    return decodeGif(reader);
                }
                // The size comes from the header, so oversized images are rejected before any
                // pixel buffer is allocated.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                checkDimensions(width, height);
                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException("Image decoder returned no pixels");
                }
                // A still image becomes a one-frame animation with a nominal 100 ms delay.
                return new DecodedImage(List.of(argbCopy(image)), new int[]{100},
                        width, height);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("Malformed image", e);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Composites every GIF frame onto a canvas the size of the logical screen and applies each
     * frame's disposal method before drawing the next. It returns full-screen snapshots with
     * delays in milliseconds.
     */
    private static DecodedImage decodeGif(ImageReader reader) throws IOException {
        Node stream = metadataTree(reader.getStreamMetadata(),
                "javax_imageio_gif_stream_1.0");
        Node screen = child(stream, "LogicalScreenDescriptor");
        // If the descriptor or its attributes are absent, the first frame's size is used as the
        // screen size.
        int width = integer(screen, "logicalScreenWidth", reader.getWidth(0));
        int height = integer(screen, "logicalScreenHeight", reader.getHeight(0));
        checkDimensions(width, height);
        // Passing true makes the reader scan the whole stream to count frames, which the limits
        // below need.
        int frames = reader.getNumImages(true);
        if (frames < 1 || frames > MAX_FRAMES) {
            throw new IOException("GIF must contain between 1 and " + MAX_FRAMES + " frames");
        }
        // The product is computed in long, because 16 Mi pixels × 512 frames overflows int.
        if ((long) width * height * frames > MAX_ANIMATION_PIXELS) {
            throw new IOException("GIF exceeds total decoded pixel limit");
        }
        Node firstMetadata = metadataTree(reader.getImageMetadata(0),
                "javax_imageio_gif_image_1.0");
        int background = gifBackground(stream);
        boolean firstTransparent = bool(child(firstMetadata,
                "GraphicControlExtension"), "transparentColorFlag");
        BufferedImage composite = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        // The canvas starts fully transparent when the first frame declares a transparent color,
        // and otherwise starts as the global background color.
        clear(composite, 0, 0, width, height, firstTransparent ? 0 : background);
        List<BufferedImage> rendered = new ArrayList<>(frames);
        int[] delays = new int[frames];
        for (int index = 0; index < frames; index++) {
            Node metadata = index == 0 ? firstMetadata
                    : metadataTree(reader.getImageMetadata(index),
                            "javax_imageio_gif_image_1.0");
            Node descriptor = child(metadata, "ImageDescriptor");
            Node control = child(metadata, "GraphicControlExtension");
            int left = integer(descriptor, "imageLeftPosition", 0);
            int top = integer(descriptor, "imageTopPosition", 0);
            int frameWidth = reader.getWidth(index);
            int frameHeight = reader.getHeight(index);
            checkDimensions(frameWidth, frameHeight);
            // Each frame must fit inside the screen. For example, on a 100-pixel-wide screen, left
            // 90 with width 20 reaches 110 and is rejected. The long casts stop the sum from
            // overflowing.
            if (left < 0 || top < 0 || (long) left + frameWidth > width
                    || (long) top + frameHeight > height) {
                throw new IOException("GIF frame lies outside its logical screen");
            }
            String disposal = attribute(control, "disposalMethod", "none");
            // For restoreToPrevious, the canvas is saved before the frame is drawn and restored
            // after its snapshot is taken.
            BufferedImage restore = disposal.equals("restoreToPrevious")
                    ? argbCopy(composite) : null;
            BufferedImage frame = reader.read(index);
            Graphics2D g = composite.createGraphics();
            try {
                // SrcOver lets transparent frame pixels show the earlier canvas content.
                g.setComposite(AlphaComposite.SrcOver);
                g.drawImage(frame, left, top, null);
            } finally {
                g.dispose();
            }
            // A copy is stored because the canvas keeps changing in later iterations.
            rendered.add(argbCopy(composite));
            int hundredths = integer(control, "delayTime", 0);
            // GIF delays are in hundredths of a second: 5 becomes 50 ms, and 0 or a missing value
            // becomes 100 ms.
            delays[index] = hundredths > 0 ? hundredths * 10 : 100;
            // Disposal runs after the snapshot, so it affects only later frames. Background
            // disposal clears just this frame's rectangle, to transparent if the frame has a
            // transparent color. Other methods leave the canvas as it is.
            if (disposal.equals("restoreToBackgroundColor")) {
                int transparent = bool(control, "transparentColorFlag") ? 0 : background;
                clear(composite, left, top, frameWidth, frameHeight, transparent);
            } else if (restore != null) {
                composite = restore;
            }
        }
        return new DecodedImage(rendered, delays, width, height);
    }

    /**
     * Returns the opaque ARGB color of the global table's background entry, e.g. red 255, green 0,
     * blue 0 gives 0xffff0000. It returns 0, which is transparent, when there is no table or no
     * entry matches. The two fallbacks differ, -1 for the background index and -2 for an entry's
     * index, so a missing attribute on both sides never counts as a match.
     */
    private static int gifBackground(Node stream) throws IOException {
        Node table = child(stream, "GlobalColorTable");
        int index = integer(table, "backgroundColorIndex", -1);
        if (table == null) {
            return 0;
        }
        for (Node node = table.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!node.getNodeName().equals("ColorTableEntry")
                    || integer(node, "index", -2) != index) {
                continue;
            }
            return 0xff000000 | integer(node, "red", 0) << 16
                    | integer(node, "green", 0) << 8
                    | integer(node, "blue", 0);
        }
        return 0;
    }

    /**
     * Uses the first writer registered for the format name. JPEG is written at explicit quality
     * 0.95, and PNG uses the writer's default parameters.
     */
    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new IOException("Image encoder unavailable: " + format);
        }
        ImageWriter writer = writers.next();
        try (MemoryCacheImageOutputStream out =
                new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (format.equals("jpg")) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.95f);
            }
            writer.write(null, new IIOImage(image, null, null), param);
            // Flushing and closing the cache stream before toByteArray ensures every encoded byte
            // has reached the buffer.
            out.flush();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * The size check rejects large files without reading them. Reading at most one byte past the
     * cap means a file that grew after that check yields an oversized array, which checkBytes
     * rejects.
     */
    static byte[] readBounded(Path path) throws IOException {
        if (Files.size(path) > MAX_BYTES) {
            throw new IOException("Image exceeds 16 MiB upload limit");
        }
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = in.readNBytes(MAX_BYTES + 1);
            checkBytes(bytes);
            return bytes;
        }
    }

    /**
     * Matches the standard PNG signature, the JPEG start-of-image marker followed by a marker
     * byte, and GIF87a or GIF89a. The returned lowercase names are later compared against decoder
     * names and passed to the encoder.
     */
    private static String format(byte[] b) throws IOException {
        checkBytes(b);
        if (b.length >= 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N'
                && b[3] == 'G' && b[4] == 13 && b[5] == 10
                && b[6] == 26 && b[7] == 10) {
            return "png";
        }
        if (b.length >= 3 && b[0] == (byte) 0xff && b[1] == (byte) 0xd8
                && b[2] == (byte) 0xff) {
            return "jpg";
        }
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F'
                && b[3] == '8' && (b[4] == '7' || b[4] == '9') && b[5] == 'a') {
            return "gif";
        }
        throw new IOException("Only PNG, JPEG and GIF images are supported");
    }

    private static void checkBytes(byte[] b) throws IOException {
        if (b == null || b.length == 0 || b.length > MAX_BYTES) {
            throw new IOException("Image size must be between 1 byte and 16 MiB");
        }
    }

    /**
     * Rejects empty sizes, sides above MAX_DIMENSION and areas above MAX_PIXELS, with the area
     * computed in long.
     */
    private static void checkDimensions(int width, int height) throws IOException {
        if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION
                || (long) width * height > MAX_PIXELS) {
            throw new IOException("Image exceeds decoded dimension or pixel limits");
        }
    }

    /**
     * Produces a separate ARGB copy of any image type. Src keeps alpha exactly, so stored frames
     * are not altered by later drawing on the canvas.
     */
    private static BufferedImage argbCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(),
                source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.setComposite(AlphaComposite.Src);
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }

    /**
     * Src makes a fill with alpha 0 erase pixels; a blending composite would leave them unchanged.
     */
    private static void clear(BufferedImage image, int left, int top, int width,
            int height, int argb) {
        Graphics2D g = image.createGraphics();
        try {
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(argb, true));
            g.fillRect(left, top, width, height);
        } finally {
            g.dispose();
        }
    }

    /**
     * Metadata that is missing, or that cannot be given in the requested native GIF format,
     * becomes an IOException.
     */
    private static Node metadataTree(IIOMetadata metadata, String format) throws IOException {
        if (metadata == null) {
            throw new IOException("GIF metadata is missing");
        }
        try {
            return metadata.getAsTree(format);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid GIF metadata", e);
        }
    }

    /**
     * Returns null for a null parent or a missing child. Chained lookups therefore reach
     * attribute, which then yields its fallback.
     */
    private static Node child(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name, String fallback) {
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        Node value = attributes == null ? null : attributes.getNamedItem(name);
        return value == null ? fallback : value.getNodeValue();
    }

    /**
     * A missing attribute yields the fallback, while a present but non-numeric value fails the
     * decode.
     */
    private static int integer(Node node, String name, int fallback) throws IOException {
        try {
            return Integer.parseInt(attribute(node, name, Integer.toString(fallback)));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid GIF integer metadata", e);
        }
    }

    /**
     * Only a case-insensitive "true" counts as true; a missing attribute is false.
     */
    private static boolean bool(Node node, String name) {
        return Boolean.parseBoolean(attribute(node, name, "false"));
    }
}
