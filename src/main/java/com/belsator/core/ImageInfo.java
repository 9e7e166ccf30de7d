/*
 * Holds the metadata recorded for one stored image, including the size it had before any
 * percentage rescaling.
 */
package com.belsator.core;

import java.util.UUID;

public record ImageInfo(UUID id, UUID owner, String name, long createdAt, String format,
        int width, int height, long byteSize, String sha256,
        int originalWidth, int originalHeight) {
    /**
     * Uses the stored size as the original size.
     */
    public ImageInfo(UUID id, UUID owner, String name, long createdAt, String format,
            int width, int height, long byteSize, String sha256) {
        this(id, owner, name, createdAt, format, width, height, byteSize, sha256, width, height);
    }
}
