package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import java.io.File;

/**
 * Contains data on a Google Drive upload.
 */
public class Upload {
    // File path.
    private final String path;
    // Session URI.
    private final String sessionUri;
    // Chunk position.
    private final long chunkPosition;
    // Upload status code.
    private final int status;

    /**
     * Constructor.
     * @param path File path.
     * @param sessionUri Session URI.
     * @param chunkPosition Chunk position.
     * @param status Status code.
     */
    Upload(String path, String sessionUri, long chunkPosition, int status) {
        // All fields are final. A changed session URI, chunk position or status needs a new Upload
        // object.
        this.path = path;
        this.sessionUri = sessionUri;
        this.chunkPosition = chunkPosition;
        this.status = status;
    }

    /**
     * Get absolute file path.
     * @return File path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Get file as File object.
     * @return File.
     */
    public File getFile() {
        // Does not check that the file exists. RESTUploadService calls exists() before uploading.
        // A null path throws NullPointerException here.
        return new File(path);
    }

    /**
     * Get session URI.
     * @return Session URI.
     */
    public String getSessionUri() {
        return sessionUri;
    }

    /**
     * Get most recent upload chunk position.
     * @return Chunk position.
     */
    public long getChunkPosition() {
        return chunkPosition;
    }

    /**
     * Gets status code.
     * @return Status code.
     */
    public int getStatus() {
        return status;
    }
}
