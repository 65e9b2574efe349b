package com.braritor.studmarc.androidsmartcloudstorage.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one row per tracked offline path in the "sync" table, holding the file size at upload time
 * and a requested flag. Database errors are logged and swallowed, so each method falls back to an
 * empty list, false or zero instead of throwing.
 */
public class SyncData extends ASCSData {

    private final String[] syncColumns = new String[] {"offline_path", "is_requested", "file_size_at_upload"};

    public SyncData(Context context) {super(context);}

    /**
     * Inserts a path into the sync database table. If the path already exists it gets updated instead.
     * This first checks if the file actually still exists. If not, it doesn't insert it.
     * @param path filePath to insert
     */
    public void insertPath(File path) {
        // A path that no longer exists on the device is never recorded, so a deleted file can't
        // re-enter the table here.
        if (!path.exists()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("offline_path", path.getPath());
        // A folder holds no bytes on Drive, so its row counts 0.
        contentValues.put("file_size_at_upload", path.isDirectory() ? 0 : path.length());
        // An update rewrites only the path and the size. An existing row keeps its is_requested
        // value while its size is refreshed to the current length.
        if (isPathInSyncDatabase(path.getPath())){
            try {
                getDb().update("sync", contentValues, "offline_path = '" + escapeSingleQuotes(path.getPath()) + "'", null);
            } catch (SQLException sqlException) {
                Log.e("ASCS", "Database error while updating path '" + path.getPath() + "'.", sqlException);
            }
        } else {
            try {
                getDb().insert("sync", null, contentValues);
            } catch (SQLException sqlException) {
                Log.e("ASCS", "Database error while inserting path '" + path.getPath() + "'.", sqlException);
            }
        }
    }

    /**
     * Removes dstFile which shouldn't exist after the move, updates srcFile so it points to
     * dstFile and updates srcFiles sub files so they point correctly to dstFile as well.
     * @param srcPath old filePath
     * @param dstPath new filePath
     */
    public void movePath(String srcPath, String dstPath) {
        // Moving a path onto itself would first delete the destination row, which is the source
        // row, and the entry would be lost.
        if (srcPath.equals(dstPath)) {
            return;
        }

        // Remove dstFile so that it doesn't exist after the move because it's not overwritten by srcFile
        if (isPathInSyncDatabase(dstPath)) {
            // A destination that is not a file also takes every row inside it, so no stale
            // child rows remain there.
            if (ASCSGlobals.isFile(dstPath)) {
                removePath(dstPath);
            } else {
                removePathAndSubPaths(dstPath);
            }
        }

        // Update the file to point to the new location
        if (isPathInSyncDatabase(srcPath)) {
            ArrayList<String> filesToBeUpdated = new ArrayList<>();
            filesToBeUpdated.add(srcPath);
            // Sub paths are renamed only when dstPath is not a file, so a directory move carries
            // every row below srcPath + "/"; a neighbour such as srcPath + "-old" stays.
            if (!ASCSGlobals.isFile(dstPath)) {
                filesToBeUpdated.addAll(getSubPathsOf(srcPath));
            }
            for (String file : filesToBeUpdated) {
                ContentValues contentValues = new ContentValues();
                // Quoting makes srcPath match literally and dstPath insert literally, so regex
                // characters or '$' in paths are not interpreted. Example: srcPath "/a/b", dstPath
                // "/x" and file "/a/b/c.txt" give "/x/c.txt".
                contentValues.put("offline_path", file.replaceFirst(Pattern.quote(srcPath), Matcher.quoteReplacement(dstPath)));
                try {
                    getDb().update("sync", contentValues, "offline_path = '" + escapeSingleQuotes(file) + "'", null);
                    Log.d("ASCS", "SyncData: Renamed '" + file + "' to '" + file.replaceFirst(Pattern.quote(srcPath), Matcher.quoteReplacement(dstPath)) + "'");
                } catch (SQLException sqlException) {
                    Log.e("ASCS", "Database error while moving path '" + file + "' to '" + file.replaceFirst(Pattern.quote(srcPath), Matcher.quoteReplacement(dstPath)) + "'.", sqlException);
                }
            }
        } else {
            // An untracked source is recorded under its new path, but only if a file exists there.
            insertPath(new File(dstPath));
        }
    }

    /**
     * @param path path to the file in question
     * @return true if the path is associated with a file that is on Google Drive and false otherwise
     */
    public boolean isPathInSyncDatabase(String path) {
        boolean onGoogleDrive = false;

        try {
            // Limited to one row because only existence matters. A database error returns false,
            // so callers treat the path as untracked.
            Cursor cursor = getDb().query("sync", syncColumns, "offline_path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                onGoogleDrive = true;
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying if file is on Google Drive.", sqlException);
        }

        return onGoogleDrive;
    }

    /**
     * Sets the is_requested value of path in the database to isRequested.
     * This is only allowed if the corresponding file is only a dummy file
     * which is checked by this function.
     * Set isRequested to true for requested files and to false for unrequested files.
     * @param path offline path of the file
     * @param isRequested whether a file is requested
     */
    public void setAsRequested(String path, boolean isRequested) {
        ContentValues contentValues = new ContentValues();
        // The flag is stored as 1 only when requested and the file is a dummy. Every other case
        // writes 0, so passing true for a full file clears the flag. A path without a row is left
        // unchanged.
        contentValues.put("is_requested", (isRequested && ASCSGlobals.isDummyFile(context, new File(path))) ? 1 : 0);
        try {
            getDb().update("sync", contentValues, "offline_path = '" + escapeSingleQuotes(path) + "'", null);
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while setting a path's requested status.", sqlException);
        }
    }

    /**
     * @return list of all file paths in the database table.
     */
    public ArrayList<String> getAllPaths() {
        ArrayList<String> paths = new ArrayList<>();

        try {
            Cursor cursor = getDb().query("sync", syncColumns, null, null, null, null, "offline_path ASC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                paths.add( cursor.getString(cursor.getColumnIndex("offline_path")));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for all paths.", sqlException);
        }

        return paths;
    }

    /**
     * @return list of all file paths that are marked as requested in the database table.
     */
    public ArrayList<String> getRequestedPaths() {
        ArrayList<String> paths = new ArrayList<>();

        try {
            Cursor cursor = getDb().query("sync", syncColumns, null, null, null, null, "offline_path ASC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                String path = cursor.getString(cursor.getColumnIndex("offline_path"));
                int isRequested = cursor.getInt(cursor.getColumnIndex("is_requested"));
                // Only the exact value 1 counts as requested. Rows are filtered here rather than
                // in the query.
                if (isRequested == 1) {
                    paths.add(path);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for all requested paths.", sqlException);
        }

        return paths;
    }

    /**
     * @param path offline path of the file
     * @return file paths of all files that are subfiles of path in the database table.
     */
    private ArrayList<String> getSubPathsOf(String path) {
        ArrayList<String> paths = new ArrayList<>();

        try {
            // Matches only the rows inside path's folder, not path itself, compared exactly.
            Cursor cursor = getDb().query("sync", syncColumns, "substr(offline_path, 1, length(?)) = ?", new String[]{path + "/", path + "/"}, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                paths.add(cursor.getString(cursor.getColumnIndex("offline_path")));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for all subpaths of '" + path + "'.", sqlException);
        }

        return paths;
    }

    public long getSizeOnDrive() {
        long sizeOnDrive = 0;

        try {
            // SUM without GROUP BY always returns exactly one row, so moveToFirst succeeds even on
            // an empty table.
            Cursor cursor = getDb().rawQuery("SELECT SUM(file_size_at_upload) FROM sync", null);
            if (cursor.moveToFirst()) {
                sizeOnDrive = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for drive storage size.", sqlException);
        }

        return sizeOnDrive;
    }

    public long getSizeOfPath(String path) {
        long fileSizeAtUpload = 0;

        try {
            Cursor cursor = getDb().query("sync", syncColumns, "offline_path = '" + escapeSingleQuotes(path) + "'", null, null, null, null);
            // Returns 0 both for an untracked path and after a database error.
            if (cursor.moveToFirst()) {
                fileSizeAtUpload = cursor.getLong(cursor.getColumnIndex("file_size_at_upload"));
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while setting a path's size at upload.", sqlException);
        }

        return fileSizeAtUpload;
    }

    /**
     * Removes a path from the database table.
     * @param path path to remove from the table
     */
    private void removePath(String path) {
        try {
            getDb().delete("sync", "offline_path = '" + escapeSingleQuotes(path) + "'", null);
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while removing path '" + path + "'.", sqlException);
        }
    }

    /**
     * removes all sub paths as well.
     * @param path path which should be removed from the database
     */
    public void removePathAndSubPaths(String path) {
        try {
            // Deletes the row for path itself along with every row inside its folder, compared
            // exactly, so a neighbour such as path + "-old" stays.
            getDb().delete("sync", "offline_path = ? OR substr(offline_path, 1, length(?)) = ?", new String[]{path, path + "/", path + "/"});
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while removing path and sub paths of '" + path + "'.", sqlException);
        }
    }
}
