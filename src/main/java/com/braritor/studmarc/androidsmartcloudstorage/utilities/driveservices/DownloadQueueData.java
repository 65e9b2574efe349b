/*
 * Stores pending Google Drive downloads in the download_queue table as a source path, an optional
 * device destination and an insert time. It returns them oldest first as Download objects. The two
 * inserts treat a path already queued differently: the one-argument form ignores it, while the
 * targeted form overwrites the destination and refreshes insert_time. getCurrentDownload only
 * reads the head, and removeDownload deletes by source path. Database errors are logged and give
 * false, null, an empty list or no change.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.util.ArrayList;
import java.util.Calendar;

public class DownloadQueueData extends ASCSData {

    /**
     * Each query reads these three columns, so cursorToDownload can find path and destination by
     * name.
     */
    private final String[] downloadQueueColumns = new String[] {"path", "destination", "insert_time"};

    public DownloadQueueData(Context context) {
        super(context);
    }

    public void insertPath(String path) {
        ContentValues contentValues = new ContentValues();
        // No destination is put here. Download.getDestination falls back to the source path when
        // the destination reads as null.
        contentValues.put("path", path);

        // A queued path keeps its row unchanged, including any destination set by the targeted
        // insert and its place in the order.
        if (isAlreadyInDownloadQueue(path)) {
            return;
        }

        try {
            contentValues.put("insert_time", Calendar.getInstance().getTimeInMillis());
            getDb().insert("download_queue", null, contentValues);
            Log.d("ASCS", "'" + path + "' enters download queue.");
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while inserting path '" + path + "' into download queue.", sqlException);
        }
    }

    /**
     * Inserts path with a device destination to the download queue if it is not already in the queue.
     * If it was already in the queue it updates its destination and insert time.
     * @param path source of the download
     * @param destination destination of the download on the device
     */
    public void insertPath(String path, String destination) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", path);
        contentValues.put("destination", destination);

        // Unlike the one-argument insert, a duplicate is updated: its destination is replaced and
        // insert_time is set to now, which moves it behind newer rows. Example: path A queued at
        // t=100 ahead of B at t=200 is reinserted at t=300 and now comes after B.
        if (isAlreadyInDownloadQueue(path)) {
            try {
                contentValues.put("insert_time", Calendar.getInstance().getTimeInMillis());
                // Only the row whose path matches exactly changes, and its path column is
                // rewritten with the same value.
                getDb().update("download_queue", contentValues, "path = '" + escapeSingleQuotes(path) + "'", null);
                Log.d("ASCS", "'" + path + "' is updated in targeted download queue.");
            } catch (SQLException sqlException) {
                Log.e("ASCS", "Database error while updating path '" + path + "' in targeted download queue.", sqlException);
            }
        } else {
            try {
                contentValues.put("insert_time", Calendar.getInstance().getTimeInMillis());
                getDb().insert("download_queue", null, contentValues);
                Log.d("ASCS", "'" + path + "' enters targeted download queue.");
            } catch (SQLException sqlException) {
                Log.e("ASCS", "Database error while inserting path '" + path + "' into targeted download queue.", sqlException);
            }
        }
    }

    /**
     * @param path the path to search for
     * @return true if the path is in the download queue and false otherwise
     */
    public boolean isAlreadyInDownloadQueue(String path) {
        boolean isAlreadyInDownloadQueue = false;
        try {
            // Limit 1 is enough, since only the presence of a row matters.
            Cursor cursor = getDb().query("download_queue", downloadQueueColumns, "path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                isAlreadyInDownloadQueue = true;
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying if file is already in download queue.", sqlException);
        }

        return isAlreadyInDownloadQueue;
    }

    /**
     * Gets the oldest download in the download queue.
     * @return the oldest download in the download queue
     */
    public Download getCurrentDownload() {
        // Stays null when the queue is empty or the query fails.
        Download currentDownload = null;
        try {
            // Oldest row by insert_time. It stays in the table until removeDownload deletes it.
            Cursor cursor = getDb().query("download_queue", downloadQueueColumns, null, null, null, null, "insert_time ASC", "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                currentDownload = cursorToDownload(cursor);
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while getting current download.", sqlException);
        }

        return currentDownload;
    }

    /**
     * Package-private. It uses the same order as getCurrentDownload, so the first element matches
     * it.
     */
    ArrayList<Download> getDownloadQueue() {
        ArrayList<Download> downloadQueue = new ArrayList<>();
        try {
            Cursor cursor = getDb().query("download_queue", downloadQueueColumns, null, null, null, null, "insert_time ASC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                downloadQueue.add(cursorToDownload(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for all paths in upload queue.", sqlException);
        }

        return downloadQueue;
    }

    private Download cursorToDownload(Cursor cursor) {
        // When the destination reads as null, the Download falls back to its source path.
        return new Download(cursor.getString(cursor.getColumnIndex("path")), cursor.getString(cursor.getColumnIndex("destination")));
    }

    /**
     * Removes a download from the download queue.
     * @param download download to remove
     */
    public void removeDownload(Download download) {
        try {
            // Deletes by source path only, so the destination of the passed Download plays no part
            // in the match.
            int deletedRows = getDb().delete("download_queue", "path = '" + escapeSingleQuotes(download.getSource()) + "'", null);
            if (deletedRows > 0) {
                Log.d("ASCS", "'" + download.getSource() + "' leaves download queue.");
            }
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while removing path '" + download.getSource() + "' from download queue.", sqlException);
        }
    }
}
