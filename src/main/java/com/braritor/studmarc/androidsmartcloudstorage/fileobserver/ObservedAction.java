/*
 * Immutable value for one observed_actions row, built by FileObserverData from a cursor. The id is
 * the row key passed to setAsSynced and removeUploaded, and action keeps the raw event mask.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import java.io.File;

public class ObservedAction {
    private final long id;
    private final String path;
    private final int action;
    private final long size;
    private final long time;

    ObservedAction(long id, String path, int action, long size, long time) {
        this.id = id;
        this.path = path;
        this.action = action;
        this.size = size;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    public int getAction() {
        return action;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    /**
     * DELETE with the flag, 0x40000200, gives false, while plain DELETE, 0x200, gives true.
     */
    public boolean isFile() {
        // 0x40000000 is the inotify directory flag
        return (action & 0x40000000) == 0;
    }
}
