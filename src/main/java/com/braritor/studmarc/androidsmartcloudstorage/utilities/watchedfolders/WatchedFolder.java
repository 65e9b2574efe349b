/*
 * One row of the folder tree: a directory, whether it is marked watched, its depth below the root
 * (the adapter gives the root -1, so its direct children are 0), and a collapse flag that starts
 * true and is only ever flipped.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders;

import java.io.File;

public class WatchedFolder {
    private boolean isWatched;
    private boolean areChildrenCollapsed = true;
    private final int distanceFromRoot;
    private final File folder;

    WatchedFolder(File folder, boolean isWatched, int distanceFromRoot) {
        this.folder = folder;
        this.isWatched = isWatched;
        this.distanceFromRoot = distanceFromRoot;
    }

    public boolean isWatched() {
        return isWatched;
    }

    void setWatched(boolean watched) {
        isWatched = watched;
    }

    void toggleHasChildrenCollapsed() {
        areChildrenCollapsed = !areChildrenCollapsed;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Null when the folder has no parent path, as for a file system root.
     */
    public File getParent() {
        return folder.getParentFile();
    }

    int getDistanceToRoot() {
        return distanceFromRoot;
    }
}
