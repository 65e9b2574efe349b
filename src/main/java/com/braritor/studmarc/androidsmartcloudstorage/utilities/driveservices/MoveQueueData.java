package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.util.Calendar;

/**
 * Queue of moves in table move_queue, filled in two steps. insertMovedFrom adds a row with only
 * moved_from and time. insertMovedTo fills moved_to and sets synced = 1. Only synced rows are seen
 * by isQueueEmpty and getCurrentMove.
 */
public class MoveQueueData extends ASCSData {
    // Columns in move queue table.
    private final String[] moveQueueColumns = new String[] {"id", "moved_from", "moved_to", "time", "synced"};

    /**
     * Constructor.
     * @param context The context.
     */
    public MoveQueueData(Context context) {
        super(context);
    }

    /**
     * Insert moved from path into move database.
     * @param movedFrom Moved from path.
     */
    public void insertMovedFrom(String movedFrom) {
        // Drops any earlier row still waiting for its moved_to, so at most one half-finished move
        // exists.
        removeIncomplete();

        ContentValues contentValues = new ContentValues();
        contentValues.put("moved_from", movedFrom);
        // The time orders moves in getCurrentMove, oldest first.
        contentValues.put("time", Calendar.getInstance().getTimeInMillis());

        try {
            getDb().insert("move_queue", null, contentValues);
            Log.d("ASCS", "'" + movedFrom + "' enters move queue (moved_from).");
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting moved_from path '" + movedFrom + "'.", e);
        }
    }

    /**
     * Insert moved to path into move database.
     * @param movedTo Moved to path.
     * @return True if operation was successful, false otherwise.
     */
    public boolean insertMovedTo(String movedTo) {
        // Goes on only if exactly one row lacks moved_to. With none there is nothing to complete,
        // and with two or more the update below would fill all of them.
        if (!canInsertMovedTo())
            return false;

        ContentValues contentValues = new ContentValues();
        contentValues.put("moved_to", movedTo);
        contentValues.put("synced", 1);

        try {
            // Updates every row whose moved_to is null. The check above limits that to a single
            // row.
            getDb().update("move_queue", contentValues,
                    "moved_to is null",
                    null);

            Log.d("ASCS", "'" + movedTo + "' enters move queue (moved_to).");

            return true;
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting moved_to path '" + movedTo + "'.", e);

            return false;
        }
    }

    /**
     * Is it possible to insert moved to path into move queue?
     * @return True if yes, false if no.
     */
    private boolean canInsertMovedTo() {
        boolean canInsertMovedTo = false;

        try {
            // Limit 10 is enough to tell exactly one row apart from several.
            Cursor cursor = getDb().query("move_queue", moveQueueColumns, "moved_to is null", null, null, null, null, "10");

            if (cursor.getCount() == 1)
                canInsertMovedTo = true;

            cursor.close();

            return canInsertMovedTo;
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if moved_to can be written.", e);

            return canInsertMovedTo;
        }
    }

    /**
     * Is move queue empty?
     * @return True if yes, false if no.
     */
    boolean isQueueEmpty() {
        // Returns false on a database error. Delete and download services that wait for an empty
        // queue then do no work.
        boolean isEmpty = false;

        try {
            // Only synced rows count, so a move still missing moved_to does not block other
            // services.
            Cursor cursor = getDb().query("move_queue", moveQueueColumns, "synced = 1", null, null, null, null, "1");

            if (cursor.getCount() == 0)
                isEmpty = true;

            cursor.close();

            return isEmpty;
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if moved_to can be written.", e);

            return isEmpty;
        }
    }

    /**
     * Get current move being observed.
     * @return Current move being observed.
     */
    Move getCurrentMove() {
        Move currentMove = null;

        try {
            // Oldest synced move first. Returns null when none exists or the query fails.
            Cursor cursor = getDb().query("move_queue", moveQueueColumns, "synced = 1", null, null, null, "time ASC", "1");

            cursor.moveToFirst();

            if (!cursor.isAfterLast())
                currentMove = cursorToMoveObservation(cursor);

            cursor.close();

            return currentMove;
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while getting current move.", e);

            return currentMove;
        }
    }

    /**
     * Cursor to move object.
     * @param cursor The cursor.
     * @return The move object.
     */
    private Move cursorToMoveObservation(Cursor cursor) {
        return new Move(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("moved_from")),
                cursor.getString(cursor.getColumnIndex("moved_to")));
    }

    /**
     * Remove a move.
     * @param id Id of move to remove.
     */
    public void removeMove(long id) {
        try {
            // The id is a long, so the where clause gets only digits and a sign.
            if (getDb().delete("move_queue", "id = " + id, null) > 0)
                Log.d("ASCS", "'" + id + "' leaves move queue.");
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while removing move from move queue.", e);
        }
    }

    /**
     * Remove incomplete moves from move queue.
     */
    private void removeIncomplete() {
        try {
            // Only insertMovedTo sets synced, so a row without moved_to also has synced = 0.
            if (getDb().delete("move_queue", "moved_to is null AND synced = 0", null) > 0)
                Log.d("ASCS", "Incomplete moves leave move queue.");
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while removing move from move queue.", e);
        }
    }
}
