/*
 * Keeps the dummy_queue table as a first-in, first-out list of paths with insert times. insertPath
 * adds a path once and ignores repeats, getCurrentDummyPath reads the oldest path without removing
 * it, and removePath deletes a path once it is handled. Database errors are logged and give no
 * change, false or null.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.util.Calendar;

public class DummyQueueData extends ASCSData {

    private final String[] dummyQueueColumns = new String[] {"path", "insert_time"};


    public DummyQueueData(Context context) {
        super(context);
    }

    public void insertPath(String path) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", path);

        // A repeated insert keeps the original insert_time, so the path keeps its place in the
        // queue.
        if (isAlreadyInDummyQueue(path)) {
            return;
        }

        try {
            // The millisecond timestamp sets the queue order for getCurrentDummyPath.
            contentValues.put("insert_time", Calendar.getInstance().getTimeInMillis());
            getDb().insert("dummy_queue", null, contentValues);
            Log.d("ASCS", "'" + path + "' enters dummy queue.");
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while inserting path '" + path + "' into dummy queue.", sqlException);
        }
    }

    public boolean isAlreadyInDummyQueue(String path) {
        boolean isAlreadyInDummyQueue = false;
        try {
            Cursor cursor = getDb().query("dummy_queue", dummyQueueColumns, "path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                isAlreadyInDummyQueue = true;
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while querying if file is already in dummy queue.", sqlException);
        }

        return isAlreadyInDummyQueue;
    }

    /**
     * Package-private. It returns null when the queue is empty or the query fails.
     */
    String getCurrentDummyPath() {
        String currentDummyPath = null;
        try {
            // Ascending insert_time with limit 1 returns only the oldest row.
            Cursor cursor = getDb().query("dummy_queue", dummyQueueColumns, null, null, null, null, "insert_time ASC", "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                currentDummyPath = cursor.getString(cursor.getColumnIndex("path"));
            }
            cursor.close();
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while getting current dummy path.", sqlException);
        }

        return currentDummyPath;
    }

    public void removePath(String path) {
        try {
            // Exact match on path, so other rows stay, including paths inside the same folder.
            int deletedRows = getDb().delete("dummy_queue", "path = '" + escapeSingleQuotes(path) + "'", null);
            if (deletedRows > 0) {
                Log.d("ASCS", "'" + path + "' leaves dummy queue.");
            }
        } catch (SQLException sqlException) {
            Log.e("ASCS", "Database error while removing path '" + path + "' from dummy queue.", sqlException);
        }
    }
}
