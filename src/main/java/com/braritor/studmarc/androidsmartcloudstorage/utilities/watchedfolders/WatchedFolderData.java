/*
 * Persists which folders are watched in a watched_folders table with path and watched columns,
 * reached through getDb. Construction seeds one row per top-level directory under the root and
 * skips paths already stored; setAsWatched, removePath and getAllWatchedFolders then update,
 * delete and list rows by path. SQL errors are logged and swallowed, so callers get default
 * results instead of exceptions.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class WatchedFolderData extends ASCSData {
    private final String[] watchedFoldersColumns = {"path", "watched"};

    public WatchedFolderData(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Seeds the table with the root's subdirectories, filtered by the same rules the adapter's
        // folder tree uses.
        File files[] = ASCSGlobals.ROOT_FOLDER.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                File androidFolder = ASCSGlobals.getAndroidFolder(context);
                return pathname.isDirectory() && !ASCSGlobals.isFileIgnored(pathname) &&
                        (androidFolder == null || !pathname.getPath().equals(androidFolder.getPath()));
            }
        });

        // listFiles returns null when the root cannot be listed, and then the table is left
        // untouched.
        if (files == null) return;

        if (UserData.isNotInitialized()) UserData.initialize(context);

        // Every newly seeded row gets the single flag returned by ASCSGlobals.isSetup().
        boolean isWatched = ASCSGlobals.isSetup();

        for (File file : files) insertPath(file.getPath(), isWatched);
    }

    private void insertPath(String path, boolean isWatched) {
        // Existing paths are skipped, so running initialize again adds only new folders and never
        // resets a stored watched value.
        if (doesPathAlreadyExist(path)) return;

        ContentValues cv = new ContentValues();
        cv.put("path", path);
        // Stored as 1 or 0 because getAllWatchedFolders selects rows with watched = 1.
        cv.put("watched", isWatched ? 1 : 0);

        try {
            getDb().insert("watched_folders", null, cv);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting folder into watched list.", e);
        }
    }

    private boolean doesPathAlreadyExist(String path) {
        boolean exists = false;
        try {
            // A limit of "1" is enough since only existence matters; with no match, moveToFirst
            // leaves the cursor after the last row and exists stays false. An SQL error also
            // yields false, so insertPath then tries the insert.
            Cursor cursor = getDb().query(
                    "watched_folders",
                    watchedFoldersColumns,
                    "path = '" + escapeSingleQuotes(path) + "'",
                    null,
                    null,
                    null,
                    null,
                    "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) exists = true;
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if folder is watched.", e);
        }
        return exists;
    }

    public void setAsWatched(String path, boolean watch) {
        ContentValues cv = new ContentValues();
        cv.put("watched", watch ? 1 : 0);

        try {
            // A path with no row updates nothing, yet the status change is still logged.
            getDb().update(
                    "watched_folders",
                    cv,
                    "path = '" + escapeSingleQuotes(path) + "'",
                    null);
            Log.i("ASCS", "'" + path + "' changed watch status to " + (!watch ? "unwatched" : "watched"));
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while setting a path's watched status.", e);
        }
    }

    public void removePath(String path) {
        try {
            int rows = getDb().delete(
                    "watched_folders",
                    "path = '" + escapeSingleQuotes(path) + "'",
                    null);

            // Logs only when at least one row was actually deleted.
            if (rows > 0) Log.i("ASCS", "'" + path + "' leaves unwatched folders list.");
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while removing folder from unwatched list.", e);
        }
    }

    /**
     * Returns the paths of rows whose watched column is 1, or an empty list if the query fails
     * before any row is read.
     */
    public ArrayList<String> getAllWatchedFolders() {
        ArrayList<String> paths = new ArrayList<>();

        try {
            Cursor cursor = getDb().query(
                    "watched_folders",
                    watchedFoldersColumns,
                    "watched = 1",
                    null,
                    null,
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                paths.add(cursor.getString(cursor.getColumnIndex("path")));
                cursor.moveToNext();
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while getting all watched folders.", e);
        }

        return paths;
    }
}
