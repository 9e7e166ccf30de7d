/*
 * Keeps an in-memory map from image ID to ImageInfo, backed by a tree under a root directory where
 * each owner UUID has a subdirectory holding "<id>.<format>" image files and "<id>.properties"
 * metadata files. The constructor resolves the root and rebuilds the map by scanning that tree,
 * admitting only entries whose metadata parses, whose bytes match the recorded size and SHA-256,
 * and whose bytes revalidate to the same format and dimensions. Saves validate through
 * ImageProcessor, build the metadata, consult an optional commit gate, then write the image before
 * its metadata, each via a temporary file and a move, and only then publish the entry. Reads
 * recheck size and hash and evict the entry on any IOException. Map access is synchronized on the
 * instance, while file input and output run outside the lock.
 */
package com.belsator.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Durable catalog of account-scoped image binaries and metadata. */
public final class ImageStore {
    private static final Logger LOGGER = Logger.getLogger(ImageStore.class.getName());
    /**
     * Cap for a metadata file, applied both to its reported size and to the bytes actually read.
     */
    private static final int MAX_METADATA_BYTES = 16_384;
    private final Path root;
    /**
     * Touched only under the instance lock, except in load, which runs from the constructor before
     * the object is shared.
     */
    private final Map<UUID, ImageInfo> catalog = new HashMap<>();

    public ImageStore(Path root) throws IOException {
        Objects.requireNonNull(root, "root");
        Files.createDirectories(root);
        // The canonical root is what ownerDirectory compares parents against and what
        // requireRegular checks path prefixes against.
        this.root = root.toRealPath();
        load();
    }

    public synchronized List<ImageInfo> list() {
        List<ImageInfo> result = new ArrayList<>(catalog.values());
        // Newest first; entries with the same timestamp fall back to UUID order, so the listing
        // order is deterministic.
        result.sort(Comparator.comparingLong(ImageInfo::createdAt).reversed()
                .thenComparing(ImageInfo::id));
        return List.copyOf(result);
    }

    public synchronized ImageInfo get(UUID id) {
        return catalog.get(id);
    }

    /**
     * Original dimensions are taken from the validated image itself, and no commit gate is
     * applied.
     */
    public ImageInfo save(UUID owner, String name, byte[] bytes) throws IOException {
        Objects.requireNonNull(owner, "owner");
        ProcessedImage processed = ImageProcessor.validate(bytes);
        return saveProcessed(owner, name, processed, processed.width(), processed.height());
    }

    /** Stores an already processed image and records its pre-normalization dimensions. */
    public ImageInfo save(UUID owner, String name, byte[] bytes, int originalWidth, int originalHeight)
            throws IOException {
        return save(owner, name, bytes, originalWidth, originalHeight, () -> true);
    }

    /**
     * Stores an image only after the supplied final phase gate accepts the expensive persistence phase.
     * The gate is deliberately evaluated after validation so cancellation cannot create partial state and
     * before any binary or metadata file is published.
     */
    public ImageInfo save(UUID owner, String name, byte[] bytes, int originalWidth, int originalHeight,
            BooleanSupplier beginCommit) throws IOException {
        Objects.requireNonNull(owner, "owner");
        // Caller-supplied source dimensions must satisfy the same limits as stored dimensions, and
        // are checked before the bytes are validated.
        checkOriginalDimensions(originalWidth, originalHeight);
        return saveProcessed(owner, name, ImageProcessor.validate(bytes), originalWidth, originalHeight,
                Objects.requireNonNull(beginCommit));
    }

    private ImageInfo saveProcessed(UUID owner, String name, ProcessedImage processed,
            int originalWidth, int originalHeight) throws IOException {
        return saveProcessed(owner, name, processed, originalWidth, originalHeight, () -> true);
    }

    private ImageInfo saveProcessed(UUID owner, String name, ProcessedImage processed,
            int originalWidth, int originalHeight, BooleanSupplier beginCommit) throws IOException {
        // bytes() returns a fresh copy on each call, so one copy is taken and reused for the
        // length, the hash and the write.
        byte[] stored = processed.bytes();
        UUID id = UUID.randomUUID();
        ImageInfo info = new ImageInfo(id, owner, displayName(name), System.currentTimeMillis(),
                processed.format(), processed.width(), processed.height(), stored.length, sha256(stored),
                originalWidth, originalHeight);
        // Runs after validation and hashing but before the owner directory or any file is created;
        // returning false throws CancellationException and leaves no files and no map entry.
        if (!beginCommit.getAsBoolean()) {
            throw new CancellationException("Image import cancelled before persistence");
        }
        Path ownerDirectory = ownerDirectory(owner, true);
        Path image = ownerDirectory.resolve(id + "." + info.format());
        Path metadata = ownerDirectory.resolve(id + ".properties");
        // Image first, then metadata: load discovers entries only through .properties files, so an
        // image left without metadata is never catalogued.
        atomicWrite(image, stored);
        atomicWrite(metadata, properties(info));
        // The entry is published only after both files are in place, so get never returns an ID
        // whose files were not yet written.
        synchronized (this) {
            catalog.put(id, info);
        }
        return info;
    }

    public byte[] read(UUID id) throws IOException {
        ImageInfo info = get(id);
        if (info == null) {
            throw new IOException("Unknown image ID");
        }
        try {
            Path image = imagePath(info);
            byte[] bytes = ImageProcessor.readBounded(image);
            // Length is compared first; because of short-circuiting, the hash is computed only
            // when the sizes agree.
            if (bytes.length != info.byteSize() || !sha256(bytes).equals(info.sha256())) {
                throw new IOException("Stored image checksum does not match metadata");
            }
            return bytes;
        } catch (IOException exception) {
            synchronized (this) {
                // Any IOException, including a failed path check, evicts the entry, but the files
                // stay on disk; the two-argument remove drops it only if the ID still maps to this
                // same info.
                catalog.remove(id, info);
            }
            throw exception;
        }
    }

    private void load() throws IOException {
        try (DirectoryStream<Path> owners = Files.newDirectoryStream(root)) {
            for (Path directory : owners) {
                // Skips plain files and symbolic links at the top level.
                if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(directory)) {
                    continue;
                }
                UUID owner;
                try {
                    // Names that are not canonical lowercase UUIDs make strictUuid throw, so that
                    // entry is skipped.
                    owner = strictUuid(directory.getFileName().toString());
                } catch (IllegalArgumentException ignored) {
                    // Unrelated files are not part of the managed catalog tree.
                    continue;
                }
                try (DirectoryStream<Path> metadataFiles =
                             Files.newDirectoryStream(directory, "*.properties")) {
                    for (Path metadata : metadataFiles) {
                        try {
                            ImageInfo info = readMetadata(metadata, owner);
                            byte[] bytes = ImageProcessor.readBounded(imagePath(info));
                            if (bytes.length != info.byteSize()
                                    || !sha256(bytes).equals(info.sha256())) {
                                throw new IOException("Checksum mismatch");
                            }
                            // Re-decoding catches metadata whose hash matches but whose format or
                            // dimensions were edited.
                            ProcessedImage validated = ImageProcessor.validate(bytes);
                            if (!validated.format().equals(info.format())
                                    || validated.width() != info.width()
                                    || validated.height() != info.height()) {
                                throw new IOException("Image metadata mismatch");
                            }
                            // The filename must equal the ID and the owner must match its
                            // directory, so a duplicate ID requires the same ID under two owners;
                            // the first one found is kept.
                            catalog.putIfAbsent(info.id(), info);
                        } catch (IOException | IllegalArgumentException exception) {
                            LOGGER.log(Level.WARNING, "Ignoring invalid BelsaTor catalog entry: "
                                    + metadata.getFileName() + " (" + exception.getMessage() + ")");
                        }
                    }
                }
            }
        }
    }

    private ImageInfo readMetadata(Path path, UUID expectedOwner) throws IOException {
        requireRegular(path);
        if (Files.size(path) > MAX_METADATA_BYTES) {
            throw new IOException("Oversized metadata");
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            // Reading at most the cap plus one byte still detects a file that grew after the size
            // check.
            byte[] bytes = input.readNBytes(MAX_METADATA_BYTES + 1);
            if (bytes.length > MAX_METADATA_BYTES) {
                throw new IOException("Oversized metadata");
            }
            properties.load(new ByteArrayInputStream(bytes));
        }
        if (!"1".equals(properties.getProperty("version"))) {
            throw new IOException("Unsupported metadata version");
        }
        UUID id = strictUuid(required(properties, "id"));
        UUID owner = strictUuid(required(properties, "owner"));
        // Binds the metadata to its location: a file copied into another owner's directory or
        // renamed to another ID is rejected.
        if (!owner.equals(expectedOwner) || !path.getFileName().toString().equals(id + ".properties")) {
            throw new IOException("Metadata identity does not match its path");
        }
        String format = required(properties, "format");
        // Limiting the format to three fixed strings keeps the image path derived in imagePath to
        // the ID plus one of these extensions.
        if (!format.equals("png") && !format.equals("jpg") && !format.equals("gif")) {
            throw new IOException("Invalid image format");
        }
        String name = required(properties, "name");
        // The stored name must already be in sanitized form; for example "a/b.png" would clean to
        // "b.png" and be rejected.
        if (!name.equals(displayName(name))) {
            throw new IOException("Invalid display name");
        }
        long createdAt = Long.parseLong(required(properties, "createdAt"));
        int width = Integer.parseInt(required(properties, "width"));
        int height = Integer.parseInt(required(properties, "height"));
        // Metadata without source dimensions falls back to the stored dimensions.
        int originalWidth = Integer.parseInt(
                properties.getProperty("originalWidth", Integer.toString(width)));
        int originalHeight = Integer.parseInt(
                properties.getProperty("originalHeight", Integer.toString(height)));
        checkOriginalDimensions(originalWidth, originalHeight);
        long byteSize = Long.parseLong(required(properties, "byteSize"));
        String hash = required(properties, "sha256");
        // The pixel product is computed in long so two large ints cannot wrap around; the hash
        // must be 64 lowercase hex digits, which is exactly what sha256 produces.
        if (createdAt < 0 || width < 1 || height < 1 || width > ImageProcessor.MAX_DIMENSION
                || height > ImageProcessor.MAX_DIMENSION || (long) width * height > ImageProcessor.MAX_PIXELS
                || byteSize < 1 || byteSize > ImageProcessor.MAX_BYTES
                || !hash.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid metadata values");
        }
        return new ImageInfo(id, owner, name, createdAt, format, width, height,
                byteSize, hash, originalWidth, originalHeight);
    }

    private Path imagePath(ImageInfo info) throws IOException {
        Path path = ownerDirectory(info.owner(), false).resolve(info.id() + "." + info.format());
        requireRegular(path);
        return path;
    }

    private Path ownerDirectory(UUID owner, boolean create) throws IOException {
        Path directory = root.resolve(owner.toString());
        if (create) {
            try {
                // Creates only this one level, since the root exists already; any failure other
                // than the directory already existing propagates.
                Files.createDirectory(directory);
            } catch (FileAlreadyExistsException ignored) {
                // The owner directory already exists.
            }
        }
        // Rejects a link or non-directory at the owner path, and requires its real path to sit
        // directly under the canonical root.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(directory)
                || !directory.toRealPath().getParent().equals(root)) {
            throw new IOException("Invalid image owner directory");
        }
        return directory;
    }

    private void requireRegular(Path path) throws IOException {
        // startsWith compares path name components, not raw string prefixes.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(path)
                || !path.toAbsolutePath().normalize().startsWith(root)) {
            throw new IOException("Invalid image file path");
        }
    }

    private static String displayName(String name) {
        if (name == null) {
            return "image";
        }
        // Accept a client file input path but strip Windows, POSIX, ZIP, or URL-like directories.
        String normalized = name.replace('\\', '/');
        normalized = normalized.substring(normalized.lastIndexOf('/') + 1);
        StringBuilder clean = new StringBuilder();
        // Drops ISO control characters and Unicode format characters, except the zero-width
        // non-joiner and joiner, and then keeps at most 120 code points; stripping happens after
        // the limit, so the result can end up shorter.
        normalized.codePoints()
                .filter(character -> !Character.isISOControl(character)
                        && (Character.getType(character) != Character.FORMAT
                        || character == 0x200C || character == 0x200D))
                .limit(120)
                .forEach(clean::appendCodePoint);
        String result = clean.toString().strip();
        // For example, "dir/" or "   " reduce to an empty string and become "image".
        return result.isEmpty() || result.equals(".") || result.equals("..") ? "image" : result;
    }

    private static UUID strictUuid(String value) {
        // fromString also accepts non-canonical spellings such as uppercase hex; the round-trip
        // comparison rejects them with IllegalArgumentException.
        UUID uuid = UUID.fromString(value);
        if (!uuid.toString().equals(value)) {
            throw new IllegalArgumentException("Noncanonical UUID");
        }
        return uuid;
    }

    private static void checkOriginalDimensions(int width, int height) throws IOException {
        if (width < 1 || height < 1 || width > ImageProcessor.MAX_DIMENSION
                || height > ImageProcessor.MAX_DIMENSION || (long) width * height > ImageProcessor.MAX_PIXELS) {
            throw new IOException("Original image dimensions exceed limits");
        }
    }

    private static String required(Properties properties, String key) throws IOException {
        String value = properties.getProperty(key);
        // A blank value counts as missing.
        if (value == null || value.isBlank()) {
            throw new IOException("Missing metadata: " + key);
        }
        return value;
    }

    /**
     * Writes every key that readMetadata expects, with version "1"; store also writes a leading
     * comment line, which load skips when reading the file back.
     */
    private static byte[] properties(ImageInfo info) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("version", "1");
        properties.setProperty("id", info.id().toString());
        properties.setProperty("owner", info.owner().toString());
        properties.setProperty("name", info.name());
        properties.setProperty("createdAt", Long.toString(info.createdAt()));
        properties.setProperty("format", info.format());
        properties.setProperty("width", Integer.toString(info.width()));
        properties.setProperty("height", Integer.toString(info.height()));
        properties.setProperty("originalWidth", Integer.toString(info.originalWidth()));
        properties.setProperty("originalHeight", Integer.toString(info.originalHeight()));
        properties.setProperty("byteSize", Long.toString(info.byteSize()));
        properties.setProperty("sha256", info.sha256());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        properties.store(bytes, "BelsaTor image metadata");
        return bytes.toByteArray();
    }

    private static void atomicWrite(Path target, byte[] bytes) throws IOException {
        // The temporary file is created beside the target, so the move stays inside one directory.
        Path temporary = Files.createTempFile(target.getParent(), ".upload-", ".tmp");
        try {
            Files.write(temporary, bytes, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                // Falls back to a plain, non-atomic move when the file system cannot move
                // atomically.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, target);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() produces lowercase digits, which is the form the sha256 check in
            // readMetadata requires.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError("SHA-256 is required by Java", impossible);
        }
    }
}
