/*
 * Manages a set of file-type strings in the "exempted_file_types" table. insertExemptedFileType
 * checks with isFileTypeExempted before inserting, so each string is stored once.
 * getAllExemptedFileTypes returns every stored string, and removeExemptedFileType deletes matches.
 * Database errors are logged and swallowed, leaving an empty list or no change.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.exemptedfiletypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.util.ArrayList;

public class ExemptedFileTypesData extends ASCSData {
    /**
     * The query reads only "filetype" by name; "ID" is selected but never read.
     */
    private final String[] exemptedFileTypesColumns = new String[]{
            "ID",
            "filetype"
    };

    public ExemptedFileTypesData(Context context) {
        super(context);
    }

    public void insertExemptedFileType(String filetype) {
        // The check and the insert are separate statements. A failed check returns false, so the
        // insert is still attempted.
        if(isFileTypeExempted(filetype)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("filetype", filetype);
        try {
            getDb().insert("exempted_file_types", null, values);
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting exempted " +
                    "file type.", e);
        }
    }

    public ArrayList<String> getAllExemptedFileTypes() {
        ArrayList<String> exemptedFileTypes = new ArrayList<String>();
        Cursor exemptedFileTypesCursor;
        try {
            // No order clause is given, so the list order is whatever the database returns; an
            // empty table yields an empty list.
            exemptedFileTypesCursor = getDb().query(
                    "exempted_file_types",
                    exemptedFileTypesColumns, null, null, null, null, null, null);
            exemptedFileTypesCursor.moveToFirst();
            while (!exemptedFileTypesCursor.isAfterLast()) {
                exemptedFileTypes.add(exemptedFileTypesCursor.getString(
                        exemptedFileTypesCursor.getColumnIndex("filetype")));
                exemptedFileTypesCursor.moveToNext();
            }
            exemptedFileTypesCursor.close();
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while getting all exempted " +
                    "file types.", e);
        }
        return exemptedFileTypes;
    }

    private boolean isFileTypeExempted(String filetype) {
        Cursor exemptedFileTypesCursor;
        try {
            // Exact string comparison on the escaped value, limited to one row because only
            // presence is needed.
            exemptedFileTypesCursor = getDb().query("exempted_file_types",
                    exemptedFileTypesColumns,
                    "filetype = '" + escapeSingleQuotes(filetype) +
                            "'",
                    null, null, null, null, "1");
            exemptedFileTypesCursor.moveToFirst();
            boolean fileTypeExempted = !exemptedFileTypesCursor.isAfterLast();
            exemptedFileTypesCursor.close();
            return fileTypeExempted;
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if file type is " +
                    "exempted.", e);
        }
        return false;
    }

    public void removeExemptedFileType(String filetype) {
        try {
            // Removes every row with that file type; a type that is not stored changes nothing and
            // is not logged.
            getDb().delete("exempted_file_types",
                    "filetype = '" + escapeSingleQuotes(filetype) + "'",
                    null);
        }
        catch (SQLException e) {
            Log.e("ASCS", "Database error while deleting exempted file type.", e);
        }
    }
}
