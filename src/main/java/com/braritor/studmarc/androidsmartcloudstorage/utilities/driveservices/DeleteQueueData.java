/*
 * Keeps a persistent queue of paths in the delete_queue table, each with two flags and an insert
 * time, and hands them out oldest first as Deletion objects. insertPath skips paths already
 * queued. getCurrentDeletion only reads the row with the smallest insert_time, which stays at the
 * head until removePath deletes it. Database errors are logged and become no change, false, null
 * or an empty list rather than being thrown.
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

public class DeleteQueueData extends ASCSData {

    /**
     * Every query selects these four columns, so cursorToDeletion can read the path and both flags
     * by name.
     */
    private final String[] deleteQueueColumns = new String[] {"path", "ignore_dummy_file", "ignore_checksum", "insert_time"};

    public DeleteQueueData(Context context) {
        super(context);
    }

    /**
     * Inserts a path into the delete queue if it is not already in the queue.
     * @param path path of a file to be deleted from Google Drive
     * @param ignoreDummyFile stored as ignore_dummy_file
     * @param ignoreChecksum stored as ignore_checksum
     */
    public void insertPath(String path, boolean ignoreDummyFile, boolean ignoreChecksum) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", path);
        contentValues.put("ignore_dummy_file", ignoreDummyFile ? 1 : 0);
        contentValues.put("ignore_checksum", ignoreChecksum ? 1 : 0);

        // An existing row is left untouched, so a repeated insert keeps the first flags, the
        // original insert_time and the path's place in the queue.
        if (isAlreadyInDeleteQueue(path)) {
            return;
        }

        try {
            // The millisecond timestamp is the queue order. Rows inserted in the same millisecond
            // have no defined order between them.
            contentValues.put("insert_time", Calendar.getInstance().getTimeInMillis());
            getDb().insert("delete_queue", null, contentValues);
            Log.d("ASCS", "'" + path + "' enters delete queue.");
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while inserting path '" + path + "' into delete queue.", sqlException);
        }
    }

    private boolean isAlreadyInDeleteQueue(String path) {
        boolean isAlreadyInDeleteQueue = false;
        try {
            Cursor cursor = getDb().query("delete_queue", deleteQueueColumns, "path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            // The query has LIMIT 1, so the count is 0 or 1.
            if (cursor.getCount() > 0) {
                isAlreadyInDeleteQueue = true;
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying if file is already in delete queue.", sqlException);
        }

        return isAlreadyInDeleteQueue;
    }

    /**
     * Gets the oldest deletion in the delete queue.
     * @return current deletion in the delete queue
     */
    Deletion getCurrentDeletion() {
        // Stays null when the queue is empty or the query fails.
        Deletion currentDeletion = null;
        try {
            // Ascending insert_time with limit 1 returns only the oldest row. It is read here but
            // not removed.
            Cursor cursor = getDb().query("delete_queue", deleteQueueColumns, null, null, null, null, "insert_time ASC", "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                currentDeletion = cursorToDeletion(cursor);
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while getting current deletion.", sqlException);
        }

        return currentDeletion;
    }

    private Deletion cursorToDeletion(Cursor cursor) {
        String deletionPath = cursor.getString(cursor.getColumnIndex("path"));
        // Flags are stored as 1 or 0, and any other stored value reads as false.
        boolean ignoreDummyFile = (cursor.getInt(cursor.getColumnIndex("ignore_dummy_file")) == 1);
        boolean ignoreChecksum = (cursor.getInt(cursor.getColumnIndex("ignore_checksum")) == 1);
        return new Deletion(deletionPath, ignoreDummyFile, ignoreChecksum);
    }

    public ArrayList<Deletion> getDeleteQueue() {
        ArrayList<Deletion> deleteQueue = new ArrayList<>();

        try {
            // Uses the same order as getCurrentDeletion, so the first element is the current
            // deletion.
            Cursor cursor = getDb().query("delete_queue", deleteQueueColumns, null, null, null, null, "insert_time ASC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                deleteQueue.add(cursorToDeletion(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying for all paths in delete queue.", sqlException);
        }

        return deleteQueue;
    }

    public void removePath(String path) {
        try {
            // Matches the path exactly. The log line appears only when a row was deleted, so
            // removing an absent path is silent.
            int deletedRows = getDb().delete("delete_queue", "path = '" + escapeSingleQuotes(path) + "'", null);
            if (deletedRows > 0) {
                Log.d("ASCS", "'" + path + "' leaves delete queue.");
            }
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while removing path '" + path + "' from delete queue.", sqlException);
        }
    }
}
