package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

/**
 * Immutable pair of source path and optional device destination, taken from one download-queue
 * row.
 */
public class Download {
    private final String path;
    private final String destination;

    Download(String path, String destination) {
        this.path = path;
        this.destination = destination;
    }

    public String getSource() {
        return path;
    }

    /** If destination is not set, the path on Google Drive is also the destination on the device. */
    public String getDestination() {
        return (destination == null) ? path : destination;
    }
}
