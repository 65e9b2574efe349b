/*
 * Base for data-access classes: construction points a shared static helper at the single
 * ASCSDatabaseHelper, getDb opens its writable database, and escapeSingleQuotes prepares paths for
 * SQL literals.
 */
package com.braritor.studmarc.androidsmartcloudstorage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class ASCSData {
    private static ASCSDatabaseHelper dbHelper;
    protected final Context context;

    protected ASCSData(Context context) {
        this.context = context;
        ASCSData.dbHelper = ASCSDatabaseHelper.getInstance(context);
    }

    protected SQLiteDatabase getDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Doubles each quote for SQL string literals, e.g. "it's" becomes "it''s"; a null path throws.
     */
    protected String escapeSingleQuotes(String path) {
        return path.replace("'", "''");
    }
}
