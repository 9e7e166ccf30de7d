package com.belsator.core;

/** Normalized, bounded raster data ready for storage. */
public record ProcessedImage(
        byte[] bytes, String format, int width, int height,
        int originalWidth, int originalHeight) {
    /** Source dimensions match the processed size for directly supplied images. */
    public ProcessedImage(byte[] bytes, String format, int width, int height) {
        // Original dimensions equal the processed ones.
        this(bytes, format, width, height, width, height);
    }

    public ProcessedImage {
        // Defensive copy; a null array throws NullPointerException here.
        bytes = bytes.clone();
    }

    @Override
    public byte[] bytes() {
        // Each call returns a new copy, so callers cannot change the stored bytes.
        return bytes.clone();
    }
}
