/*
 * Keeps a log of file system events in the observed_actions table, using the database handle from
 * getDb. Events are added with insertObservedAction, read back oldest first as ObservedAction
 * objects, flagged with setAsSynced and then deleted by removeUploaded. removeUploaded removes
 * only rows that are already flagged, so setAsSynced has to come first for a row to go. Each
 * method catches SQLException, logs it and carries on, so a failed read returns an empty or
 * partial list and a failed write is lost.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileObserverData extends ASCSData {
    /**
     * Projection shared by both queries; cursorToObservedAction reads every column in it except
     * synced.
     */
    private final String[] observedActionsColumns = {"ID", "file", "action", "filesize", "synced", "timestamp"};

    public FileObserverData(Context context) {
        super(context);
    }

    /**
     * The size is read from the disk at insert time, and File.length returns 0 for a path that no
     * longer exists, so a deleted or moved-away file is stored with size 0. The time is the
     * caller's epoch milliseconds and sets the order in which rows are read back.
     */
    void insertObservedAction(File file, int action, long time) {
        ContentValues values = new ContentValues();
        values.put("file", file.getPath());
        values.put("action", action);
        values.put("filesize", file.length());
        values.put("timestamp", time);
        try {
            getDb().insert("observed_actions", null, values);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting an observed action.", e);
        }
    }

    /**
     * Reads at most 100 rows, oldest first, with no selection, so rows already flagged as synced
     * are included too.
     */
    public ArrayList<ObservedAction> getNotUploadedObservedActions() {
        ArrayList<ObservedAction> observedActions = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The limit argument is a string; formatting with Locale.ENGLISH gives the plain
            // digits 100 whatever the device locale is.
            cursor = getDb().query(
                    "observed_actions",
                    observedActionsColumns,
                    null,
                    null, null, null,
                    "timestamp ASC",
                    String.format(Locale.ENGLISH, "%d", 100));
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // does not run and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                observedActions.add(cursorToObservedAction(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while getting not uploaded observed actions.", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return observedActions;
    }

    /**
     * Returns up to 500 rows whose synced column is 0, oldest first.
     */
    ArrayList<ObservedAction> getNotSyncedObservedActions() {
        ArrayList<ObservedAction> observedActions = new ArrayList<>();
        try {
            Cursor cursor = getDb().query(
                    "observed_actions",
                    observedActionsColumns,
                    "synced = 0",
                    null, null, null,
                    "timestamp ASC",
                    "500");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                observedActions.add(cursorToObservedAction(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while getting not synced observed actions.", e);
        }
        return observedActions;
    }

    /**
     * Marks one row as synced; removeUploaded later deletes only rows in this state. An id with no
     * matching row updates nothing.
     */
    void setAsSynced(long id) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        try {
            getDb().update(
                    "observed_actions",
                    values,
                    "ID = " + id,
                    null);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while setting observed action's synced status.", e);
        }
    }

    private ObservedAction cursorToObservedAction(Cursor cursor) {
        return new ObservedAction(
                cursor.getLong(cursor.getColumnIndex("ID")),
                cursor.getString(cursor.getColumnIndex("file")),
                cursor.getInt(cursor.getColumnIndex("action")),
                cursor.getLong(cursor.getColumnIndex("filesize")),
                cursor.getLong(cursor.getColumnIndex("timestamp")));
    }

    /**
     * Joins the ids with commas: ids 3 and 7 give ID IN (3,7) AND synced = 1, so listed rows not
     * yet marked by setAsSynced survive the delete. The builder starts with room for 600
     * characters and grows if needed.
     */
    public void removeUploaded(ArrayList<ObservedAction> uploads) {
        StringBuilder ids = new StringBuilder(600);
        String mark = "";
        for (ObservedAction upload : uploads) {
            ids.append(mark).append(upload.getId());
            mark = ",";
        }
        try {
            int numberOfRowsDeleted =
                    getDb().delete(
                            "observed_actions",
                            "ID IN (" + ids + ") AND synced = 1",
                            null);
            if (numberOfRowsDeleted > 0)
                Log.d("ASCS", ids.toString() + " leaving file observer data list.");
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while deleting uploaded observed actions.", e);
        }
    }
}
