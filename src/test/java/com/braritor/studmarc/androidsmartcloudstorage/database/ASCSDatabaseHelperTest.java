/*
 * Writes a version 1 database file by hand, with two tables and one row in each, then opens it
 * through ASCSDatabaseHelper so that its upgrade runs. The test checks the resulting version and
 * the exact column sets of five tables. It also checks that both rows survived, with the unwatched
 * folder reappearing as a watched_folders row with watched = 0. The helper's static singleton is
 * cleared by reflection before and after, so this test gets a helper that opens the prepared file
 * and leaves none behind.
 */
package com.braritor.studmarc.androidsmartcloudstorage.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A database of the first version is brought up to the current schema, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class ASCSDatabaseHelperTest {

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext())
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        return columns;
    }

    @Test
    public void aFirstVersionDatabaseIsUpgradedWithItsRowsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file must be the one the helper opens; otherwise the helper would create a new
        // database and no upgrade would run.
        File file = app.getDatabasePath("androidsmartcloudstorage.db");
        // The databases folder may not exist yet in a fresh Robolectric application.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE observed_actions (ID integer primary key autoincrement, file text not null, action integer default -1, timestamp integer)");
        old.execSQL("CREATE TABLE unwatched_folders (path text not null primary key)");
        old.execSQL("INSERT INTO observed_actions (file, action, timestamp) VALUES ('/sdcard/a.txt', 256, 1)");
        old.execSQL("INSERT INTO unwatched_folders VALUES ('/sdcard/Private')");
        // With version 1 stored, opening the file through the helper triggers its upgrade path.
        old.setVersion(1);
        old.close();

        // Clearing the cached instance forces getInstance to build a helper that opens this file,
        // not one left by an earlier test.
        Field instance = ASCSDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SQLiteDatabase db = ASCSDatabaseHelper.getInstance(app).getWritableDatabase();
        try {
            assertEquals(22, db.getVersion());
            // Set.of compares exactly, so any added or missing column fails the test.
            assertEquals(Set.of("offline_path", "is_requested", "file_size_at_upload"), columns(db, "sync"));
            assertEquals(Set.of("path", "session_uri", "chunk_start", "status", "insert_time"), columns(db, "upload_queue"));
            assertEquals(Set.of("path", "ignore_dummy_file", "ignore_checksum", "insert_time"), columns(db, "delete_queue"));
            assertEquals(Set.of("path", "destination", "insert_time"), columns(db, "download_queue"));
            assertEquals(Set.of("ID", "file", "filesize", "synced", "action", "timestamp"), columns(db, "observed_actions"));
            // The unwatched_folders row must now be in watched_folders, with watched set to 0.
            try (Cursor cursor = db.rawQuery("SELECT path, watched FROM watched_folders", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("/sdcard/Private", cursor.getString(0));
                assertEquals(0, cursor.getInt(1));
            }
            try (Cursor cursor = db.rawQuery("SELECT file FROM observed_actions", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("/sdcard/a.txt", cursor.getString(0));
            }
        } finally {
            // The helper is closed and the singleton cleared again, so later tests do not reuse a
            // connection to this file.
            ASCSDatabaseHelper.getInstance(app).close();
            instance.set(null, null);
        }
    }
}
