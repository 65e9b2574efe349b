/*
 * Immutable value for one delete_queue row, holding the path and its two flags. Its constructor is
 * package-private, so only this package builds it, as DeleteQueueData does. getFile wraps the path
 * in a new File on each call.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import java.io.File;

public class Deletion {
    private final String path;
    private final boolean ignoreDummyFile;
    private final boolean ignoreChecksum;

    Deletion(String path, boolean ignoreDummyFile, boolean ignoreChecksum) {
        this.path = path;
        this.ignoreDummyFile = ignoreDummyFile;
        this.ignoreChecksum = ignoreChecksum;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    public boolean isIgnoreDummyFile() {
        return ignoreDummyFile;
    }

    public boolean isIgnoreChecksum() {
        return ignoreChecksum;
    }
}
