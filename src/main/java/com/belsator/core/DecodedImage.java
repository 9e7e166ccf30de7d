package com.belsator.core;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Canonical decoded representation of an image.
 * A still image is a one-frame animation; every frame is normalized to a
 * complete ARGB logical screen.
 */
public record DecodedImage(List<BufferedImage> frames, int[] delaysMillis,
        int width, int height) {
    /**
     * Copies both inputs so later changes by the caller cannot alter the record. Frames and delays
     * pair by index, and there is at least one of each.
     */
    public DecodedImage {
        frames = List.copyOf(frames);
        delaysMillis = delaysMillis.clone();
        if (frames.isEmpty() || frames.size() != delaysMillis.length) {
            throw new IllegalArgumentException(
                    "Frames and delays must have the same nonzero length");
        }
    }

    @Override
    public int[] delaysMillis() {
        // Returns a copy so callers cannot change the stored delays.
        return delaysMillis.clone();
    }
}
