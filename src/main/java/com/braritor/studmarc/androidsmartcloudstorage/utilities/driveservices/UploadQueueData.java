/*
 * Keeps a persistent queue of file paths waiting to upload in the "upload_queue" table, one row
 * per path, each with a resumable session URI, a chunk offset and a status. insertOrOverwritePath
 * adds or resets a path, updatePath records progress, getCurrentUpload picks the next entry, and
 * removePath deletes it once done. Each method checks for existing rows with
 * isAlreadyInUploadQueue, and all queries read through the same column projection. Database errors
 * are logged, never thrown, so callers get false, null or an empty list instead.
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

public class UploadQueueData extends ASCSData {
    /**
     * Projection shared by every query here; cursorToUpload looks columns up by name, so path,
     * session_uri, chunk_start and status must stay in this array.
     */
    private final String[] uploadQueueColumns = new String[]{
            "path",
            "session_uri",
            "chunk_start",
            "status",
            "insert_time"
    };

    public UploadQueueData(Context context) {
        super(context);
    }

    public void insertOrOverwritePath(String path) {
        // While the drop download service is running no files are inserted into the database
        if(DropDownloadService.isThreadRunning()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("path", path);
        // Clearing the session URI means a re-queued file starts a fresh upload session.
        // chunk_start and status are not put, so an update leaves their stored values unchanged.
        values.put("session_uri", "");

        // If the existence check itself fails it returns false, so the code falls through to an
        // insert.
        if(isAlreadyInUploadQueue(path)) {
            try {
                getDb().update("upload_queue", values,
                        "path = '" + escapeSingleQuotes(path) + "'", null);
                Log.d("ASCS", "'" + path + "' is updated in upload queue.");
            }
            catch (SQLException e) {
                Log.e("ASCS", "Database error while updating path '" + path + "' in upload queue.", e);
            }
        }
        else {
            try {
                // Set insert time only when the file is new in the upload queue
                values.put("insert_time",
                        Calendar.getInstance().getTimeInMillis());
                // Keeping the first insert_time on later overwrites preserves the entry's place in
                // getCurrentUpload's oldest-first ordering.
                getDb().insert("upload_queue", null, values);
                Log.d("ASCS", "'" + path + "' enters upload queue.");
            }
            catch (SQLException e) {
                Log.e("ASCS", "Database error while inserting path '" + path +
                        "' into upload queue.", e);
            }
        }
    }

    /**
     * Only rows already in the queue are changed; for an unknown path nothing is written, so a
     * removed entry is never recreated. The completed argument is stored in the status column.
     */
    public void updatePath(String path, String sessionURI, long chunkStart, int completed) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("session_uri", sessionURI);
        values.put("chunk_start", chunkStart);
        values.put("status", completed);

        if(isAlreadyInUploadQueue(path)) {
            try {
                getDb().update("upload_queue", values,
                        "path = '" + escapeSingleQuotes(path) + "'", null);
                Log.d("ASCS", "'" + path + "' is updated in upload queue.");
            }
            catch(SQLException e) {
                Log.e("ASCS", "Database error while updating path '" + path +
                        "' in upload queue.", e);
            }
        }
    }

    public boolean isAlreadyInUploadQueue(String path) {
        Cursor uploadQueueCursor;
        try {
            // The limit of "1" is enough because only presence matters; an empty result leaves the
            // cursor after the last row after moveToFirst.
            uploadQueueCursor = getDb().query("upload_queue", uploadQueueColumns,
                    "path = '" + escapeSingleQuotes(path) + "'", null,
                    null, null, null, "1");
            uploadQueueCursor.moveToFirst();
            boolean pathAlreadyInUploadQueue = !uploadQueueCursor.isAfterLast();
            uploadQueueCursor.close();
            return pathAlreadyInUploadQueue;
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if file is already " +
                    "in upload queue.", e);
        }
        return false;
    }

    public Upload getCurrentUpload() {
        Cursor uploadQueueCursor;
        Upload upload = null;
        try {
            // Oldest insert_time wins, and status DESC only breaks ties. For example, rows (100,
            // 0), (100, 1) and (50, 0) yield the (50, 0) row. Returns null when the table is empty
            // or the query fails.
            uploadQueueCursor = getDb().query("upload_queue", uploadQueueColumns,
                    null, null, null, null,
                    "insert_time ASC, status DESC", "1");
            uploadQueueCursor.moveToFirst();
            if (!uploadQueueCursor.isAfterLast()) {
                upload = cursorToUpload(uploadQueueCursor);
            }
            uploadQueueCursor.close();
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while getting current upload.", e);
        }
        return upload;
    }

    public ArrayList<Upload> getUploadQueue() {
        ArrayList<Upload> uploadQueue = new ArrayList<Upload>();
        Cursor uploadQueueCursor;
        try {
            uploadQueueCursor = getDb().query("upload_queue", uploadQueueColumns,
                    null, null, null, null,
                    "status DESC", null);
            uploadQueueCursor.moveToFirst();
            while (!uploadQueueCursor.isAfterLast()) {
                uploadQueue.add(cursorToUpload(uploadQueueCursor));
                uploadQueueCursor.moveToNext();
            }
            uploadQueueCursor.close();
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all paths in " +
                    "upload queue.", e);
        }
        return uploadQueue;
    }

    private Upload cursorToUpload(Cursor cursor) {
        // insert_time is selected but not passed to Upload.
        return new Upload(
                cursor.getString(cursor.getColumnIndex("path")),
                cursor.getString(cursor.getColumnIndex("session_uri")),
                cursor.getLong(cursor.getColumnIndex("chunk_start")),
                cursor.getInt(cursor.getColumnIndex("status")));
    }

    public void removePath(String path) {
        try {
            // delete returns the number of rows removed, so a path that is not queued is a silent
            // no-op.
            if(getDb().delete("upload_queue",
                    "path = '" + escapeSingleQuotes(path) + "'", null) > 0) {
                Log.d("ASCS", "'" + path + "' leaves upload queue.");
            }
        }
        catch(SQLException e) {
            Log.e("ASCS", "Database error while removing path '" + path + "' " +
                    "from upload queue.", e);
        }
    }
}
