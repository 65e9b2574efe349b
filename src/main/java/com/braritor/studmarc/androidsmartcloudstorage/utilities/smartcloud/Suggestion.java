package com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud;

import java.io.File;

/**
 * Class representing a suggestion.
 */
public class Suggestion {
    private final long id; // database id.
    private final String path; // path to the file
    private final long size; // size of file
    private final long time; // observation time
    private final boolean denied; // was the delete suggestion denied or false if it was suggested

    /**
     * Package-private. SmartCloudData builds these from database rows.
     */
    Suggestion(long id, String path, long size, long time, boolean denied) {
        this.id = id;
        this.path = path;
        this.size = size;
        this.time = time;
        this.denied = denied;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }

    public boolean isDenied() {
        return denied;
    }

    /**
     * Checks if the path is a file.
     * @return true if path is a file, false otherwise
     */
    public boolean isFile() {
        // Checks the file system at call time, so the result can differ from when the suggestion
        // was stored.
        return new File(path).isFile();
    }
}
