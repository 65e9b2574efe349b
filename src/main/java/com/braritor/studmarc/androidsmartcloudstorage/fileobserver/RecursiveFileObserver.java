package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A FileObserver covers only one directory, so this keeps one SingleFileObserver per directory and
 * passes their events on with full paths. The base observer is never started.
 */
class RecursiveFileObserver extends FileObserver {

    private final String path;
    private final int mask;
    private String pathToAndroidFolder;
    /**
     * Null means not watching. getObservers creates the list again on demand.
     */
    private CopyOnWriteArrayList<SingleFileObserver> observers;

    /**
     * Start observing directory changes for all folders recursively in the given path.
     *
     * @param path A directory to be observed including all files and sub folders.
     * @param androidFolder A folder that is excluded from observation, may be null.
     */
    RecursiveFileObserver(String path, File androidFolder) {
        this(path, ALL_EVENTS);
        if (androidFolder != null)
            pathToAndroidFolder = androidFolder.getPath();
    }

    /**
     * @param path For observing directory changes for specified folder recursively
     * @param mask Apply filters in listening events, like only listen CREATE/DELETE events
     */
    private RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        this.path = path;
        this.mask = mask;
    }

    @Override
    public void startWatching() {
        //already started
        if (observers != null)
            return;
        Log.i("ASCS", "FileObserver starts watching.");
        // Depth-first walk with an explicit stack. A skipped Android folder is never pushed, so
        // its whole subtree stays unwatched.
        Stack<String> stack = new Stack<>();
        stack.push(path);
        while (!stack.empty()) {
            String parent = stack.pop();
            getObservers().add(new SingleFileObserver(parent, mask));
            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles returns null when a directory cannot be listed. Such a directory keeps its
            // own observer but adds no children.
            if (files == null) continue;
            for (File file : files) {
                if (file.isDirectory()
                        && !file.getName().equals(".")
                        && !file.getName().equals("..")) {
                    if (pathToAndroidFolder == null || !file.getPath().equals(pathToAndroidFolder))
                        stack.push(file.getPath());
                }
            }
        }
        // Observers start only after the whole tree has been collected.
        for (SingleFileObserver observer : getObservers()) {
            if (observer != null)
                observer.startWatching();
        }
    }

    @Override
    public void onEvent(int event, String path) {
    }

    /**
     * Stop watching all directories. If not already started, nothing happens.
     */
    @Override
    public void stopWatching() {
        if (observers == null)
            return;
        for (int i = 0; i < getObservers().size(); i++)
            getObservers().get(i).stopWatching();
        // Reset to null, so a later startWatching builds the tree again.
        getObservers().clear();
        observers = null;
    }

    /**
     * Adds a new single file observer and starts watching.
     */
    void addAndWatchDirectory(File file) {
        // Does nothing before watching has started, or for a path that is not a directory.
        if (observers == null || !file.isDirectory())
            return;
        SingleFileObserver singleFileObserver = new SingleFileObserver(file.getPath(), mask);
        getObservers().add(singleFileObserver);
        singleFileObserver.startWatching();
        Log.i("ASCS", "Folder '" + file.getPath() + "' is now being watched.");
    }

    /**
     * Stops the file observer watching for the path.
     */
    void stopWatchingDirectory(String path) {
        if (observers == null)
            return;
        // Matching observers are stopped but stay in the list. Observers of subdirectories keep
        // running.
        for (SingleFileObserver observer : getObservers()) {
            if (observer.getPath().equals(path)) {
                Log.i("ASCS", "Stopped watching '" + path + "'.");
                observer.stopWatching();
            }
        }
    }

    private CopyOnWriteArrayList<SingleFileObserver> getObservers() {
        if (observers == null)
            observers = new CopyOnWriteArrayList<>();
        return observers;
    }

    private class SingleFileObserver extends FileObserver {
        private final String path;

        SingleFileObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Events that carry no relative path are dropped.
            if (path == null) {
                return;
            }
            // For example, the directory "/sdcard/Docs" with event path "a.txt" gives
            // "/sdcard/Docs/a.txt".
            String newPath = this.path + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }

        String getPath() {
            return path;
        }
    }
}
