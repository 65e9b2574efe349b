package com.braritor.studmarc.androidsmartcloudstorage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Single helper for the app's SQLite file. onCreate builds the current schema on a fresh install,
 * and onUpgrade steps an older file forward one version at a time.
 */
public class ASCSDatabaseHelper extends SQLiteOpenHelper {

    /* DATABASE PROPERTIES */
    private static final String DATABASE_NAME = "androidsmartcloudstorage.db";

    /*
     * INCREASE DATABASE VERSION WHENEVER THE DATABASE SCHEMA SHOULD BE UPDATED
     * AND ADD THE CORRESPONDING UPGRADE INSTRUCTION TO THE onUpgrade METHOD
     * (THE CASES FALL THROUGH SO THAT ALL LATER UPGRADE STEPS ARE APPLIED TOO)
     *
     * NEW TABLES HAVE TO BE CREATED IN THE onCreate METHOD AS WELL AS IN THE
     * onUpgrade METHOD
     */
    private static final int DATABASE_VERSION = 22;

    // ///// TABLE CREATION STRINGS /////////

    /* EXEMPTED FILE TYPE TABLE */
    public static final String TABLE_EXEMPTED_FILE_TYPES = "exempted_file_types";
    public static final String EXEMPTED_FILE_TYPES_COLUMN_ID = "ID";
    public static final String EXEMPTED_FILE_TYPES_COLUMN_FILE_TYPE = "filetype";

    private static final String DATABASE_CREATE_EFT = "CREATE TABLE "
            + TABLE_EXEMPTED_FILE_TYPES + " (" +
            EXEMPTED_FILE_TYPES_COLUMN_ID + " integer primary key autoincrement, " +
            EXEMPTED_FILE_TYPES_COLUMN_FILE_TYPE + " text not null)";
    /**
     * END EXEMPTED FILE TYPE TABLE
     */

    /* OBSERVED ACTIONS TABLE */
    public static final String TABLE_OBSERVED_ACTIONS = "observed_actions";
    public static final String OBSERVED_ACTIONS_COLUMN_ID = "ID";
    public static final String OBSERVED_ACTIONS_COLUMN_FILE = "file";
    public static final String OBSERVED_ACTIONS_COLUMN_FILE_SIZE = "filesize";
    public static final String OBSERVED_ACTIONS_COLUMN_SYNCED = "synced";
    /**
     * This column is private and absent from DATABASE_CREATE_OA. Only step 4 adds it, and step 19
     * removes it again.
     */
    private static final String OBSERVED_ACTIONS_COLUMN_UPLOADED = "uploaded";
    public static final String OBSERVED_ACTIONS_COLUMN_ACTION = "action";
    public static final String OBSERVED_ACTIONS_COLUMN_TIME = "timestamp";

    /**
     * action defaults to -1 and filesize and synced to 0 when an insert leaves them out. timestamp
     * has no default.
     */
    private static final String DATABASE_CREATE_OA = "CREATE TABLE "
            + TABLE_OBSERVED_ACTIONS + " (" +
            OBSERVED_ACTIONS_COLUMN_ID + " integer primary key autoincrement, " +
            OBSERVED_ACTIONS_COLUMN_FILE + " text not null, " +
            OBSERVED_ACTIONS_COLUMN_FILE_SIZE + " integer default 0, " +
            OBSERVED_ACTIONS_COLUMN_SYNCED + " integer default 0, " +
            OBSERVED_ACTIONS_COLUMN_ACTION + " integer default -1, " +
            OBSERVED_ACTIONS_COLUMN_TIME + " integer)";
    /**
     * END OBSERVED ACTIONS TABLE
     */

    /* WATCHED FOLDERS TABLE */
    public static final String TABLE_WATCHED_FOLDERS = "watched_folders";
    public static final String WATCHED_FOLDERS_COLUMN_PATH = "path";
    public static final String WATCHED_FOLDERS_COLUMN_IS_WATCHED = "watched";

    /**
     * Rows inserted without a watched value count as watched (1).
     */
    private static final String DATABASE_CREATE_WF = "CREATE TABLE "
            + TABLE_WATCHED_FOLDERS + " (" +
            WATCHED_FOLDERS_COLUMN_PATH + " text not null primary key, " +
            WATCHED_FOLDERS_COLUMN_IS_WATCHED + " integer default 1)";
    /**
     * END WATCHED FOLDERS TABLE
     */

    /* SYNC TABLE */
    public static final String TABLE_SYNC = "sync";
    public static final String SYNC_COLUMN_OFFLINE_PATH = "offline_path";
    public static final String SYNC_COLUMN_IS_REQUESTED = "is_requested";
    public static final String SYNC_COLUMN_FILE_SIZE_AT_UPLOAD = "file_size_at_upload";

    private static final String DATABASE_CREATE_S =  "CREATE TABLE "
            + TABLE_SYNC + " (" +
            SYNC_COLUMN_OFFLINE_PATH + " text not null primary key, " +
            SYNC_COLUMN_IS_REQUESTED + " integer default 0, " +
            SYNC_COLUMN_FILE_SIZE_AT_UPLOAD + " integer default 0)";
    /**
     * END SYNC TABLE
     */

    /* SMART CLOUD TABLE */
    public static final String TABLE_SMART_CLOUD = "smart_cloud";
    public static final String SMART_CLOUD_COLUMN_PATH = "path";
    public static final String SMART_CLOUD_COLUMN_FILE_SIZE = "size";
    public static final String SMART_CLOUD_COLUMN_PERIOD = "period";
    public static final String SMART_CLOUD_COLUMN_ACCESSES = "no_of_accesses";
    public static final String SMART_CLOUD_COLUMN_LAST_ACCESS = "last_access";
    public static final String SMART_CLOUD_COLUMN_DENIED = "denied";
    public static final String SMART_CLOUD_COLUMN_GAIN = "gain";

    /**
     * period defaults to -1, and the counters, last access, denied and gain default to 0.
     */
    private static final String DATABASE_CREATE_SM = "CREATE TABLE "
            + TABLE_SMART_CLOUD + " (" +
            SMART_CLOUD_COLUMN_PATH + " text not null primary key, " +
            SMART_CLOUD_COLUMN_FILE_SIZE + " integer default 0, " +
            SMART_CLOUD_COLUMN_PERIOD + " integer default -1, " +
            SMART_CLOUD_COLUMN_ACCESSES + " integer default 0, " +
            SMART_CLOUD_COLUMN_LAST_ACCESS + " integer default 0, " +
            SMART_CLOUD_COLUMN_DENIED + " integer default 0, " +
            SMART_CLOUD_COLUMN_GAIN + " integer default 0)";
    /**
     * END SMART CLOUD TABLE
     */

    /* UPLOAD QUEUE TABLE */
    public static final String TABLE_UPLOAD_QUEUE = "upload_queue";
    public static final String UPLOAD_QUEUE_COLUMN_PATH = "path";
    public static final String UPLOAD_QUEUE_COLUMN_SESSION_URI = "session_uri";
    public static final String UPLOAD_QUEUE_COLUMN_CHUNK_START = "chunk_start";
    public static final String UPLOAD_QUEUE_COLUMN_STATUS = "status";
    public static final String UPLOAD_QUEUE_COLUMN_INSERTION_TIME = "insert_time";

    /**
     * session_uri is not null, so every queued upload needs one. chunk_start starts at 0.
     */
    private static final String DATABASE_CREATE_UQ = "CREATE TABLE "
            + TABLE_UPLOAD_QUEUE + " (" +
            UPLOAD_QUEUE_COLUMN_PATH + " text not null primary key, " +
            UPLOAD_QUEUE_COLUMN_SESSION_URI + " text not null, " +
            UPLOAD_QUEUE_COLUMN_CHUNK_START + " integer default 0, " +
            UPLOAD_QUEUE_COLUMN_STATUS + " integer default 0, " +
            UPLOAD_QUEUE_COLUMN_INSERTION_TIME + " integer default 0)";
    /**
     * END UPLOAD QUEUE TABLE
     */

    /* DELETE QUEUE TABLE */
    public static final String TABLE_DELETE_QUEUE = "delete_queue";
    public static final String DELETE_QUEUE_COLUMN_PATH = "path";
    public static final String DELETE_QUEUE_COLUMN_IGNORE_DUMMY_FILE = "ignore_dummy_file";
    public static final String DELETE_QUEUE_COLUMN_IGNORE_CHECKSUM = "ignore_checksum";
    public static final String DELETE_QUEUE_COLUMN_INSERTION_TIME = "insert_time";

    private static final String DATABASE_CREATE_DQ = "CREATE TABLE "
            + TABLE_DELETE_QUEUE + " (" +
            DELETE_QUEUE_COLUMN_PATH + " text not null primary key, " +
            DELETE_QUEUE_COLUMN_IGNORE_DUMMY_FILE + " integer default 0, " +
            DELETE_QUEUE_COLUMN_IGNORE_CHECKSUM + " integer default 0, " +
            DELETE_QUEUE_COLUMN_INSERTION_TIME + " integer default 0)";
    /**
     * END DELETE QUEUE TABLE
     */

    /* DOWNLOAD QUEUE TABLE */
    public static final String TABLE_DOWNLOAD_QUEUE = "download_queue";
    public static final String DOWNLOAD_QUEUE_COLUMN_PATH = "path";
    public static final String DOWNLOAD_QUEUE_COLUMN_DESTINATION = "destination";
    public static final String DOWNLOAD_QUEUE_COLUMN_INSERTION_TIME = "insert_time";

    private static final String DATABASE_CREATE_DOQ = "CREATE TABLE "
            + TABLE_DOWNLOAD_QUEUE + " (" +
            DOWNLOAD_QUEUE_COLUMN_PATH + " text not null primary key, " +
            DOWNLOAD_QUEUE_COLUMN_DESTINATION + " text default null, " +
            DOWNLOAD_QUEUE_COLUMN_INSERTION_TIME + " integer default 0)";
    /**
     * END DOWNLOAD QUEUE TABLE
     */

    /* SMART CLOUD SUGGESTIONS TABLE */
    public static final String TABLE_SMART_CLOUD_SUGGESTIONS = "smart_cloud_suggestions";
    public static final String SMART_CLOUD_SUGGESTION_COLUMN_ID = "id";
    public static final String SMART_CLOUD_SUGGESTION_COLUMN_PATH = "path";
    public static final String SMART_CLOUD_SUGGESTION_COLUMN_FILE_SIZE = "size";
    public static final String SMART_CLOUD_SUGGESTION_COLUMN_TIME = "time";
    public static final String SMART_CLOUD_SUGGESTION_COLUMN_DENIED = "denied";

    private static final String DATABASE_CREATE_SMS = "CREATE TABLE "
            + TABLE_SMART_CLOUD_SUGGESTIONS + " (" +
            SMART_CLOUD_SUGGESTION_COLUMN_ID + " integer primary key autoincrement, " +
            SMART_CLOUD_SUGGESTION_COLUMN_PATH + " text not null, " +
            SMART_CLOUD_SUGGESTION_COLUMN_FILE_SIZE + " integer default 0, " +
            SMART_CLOUD_SUGGESTION_COLUMN_TIME + " integer default 0, " +
            SMART_CLOUD_SUGGESTION_COLUMN_DENIED + " integer default 0)";
    /**
     * END SMART CLOUD SUGGESTIONS TABLE
     */

    /* MOVE QUEUE TABLE */
    public static final String TABLE_MOVE_QUEUE = "move_queue";
    public static final String MOVE_QUEUE_COLUMN_ID = "id";
    public static final String MOVE_QUEUE_COLUMN_MOVED_FROM = "moved_from";
    public static final String MOVE_QUEUE_COLUMN_MOVED_TO = "moved_to";
    public static final String MOVE_QUEUE_COLUMN_TIME = "time";
    public static final String MOVE_QUEUE_COLUMN_SYNCED = "synced";

    /**
     * moved_to may be null, while moved_from is always required.
     */
    private static final String DATABASE_CREATE_MQ = "CREATE TABLE "
            + TABLE_MOVE_QUEUE + " (" +
            MOVE_QUEUE_COLUMN_ID + " integer primary key autoincrement, " +
            MOVE_QUEUE_COLUMN_MOVED_FROM + " text not null, " +
            MOVE_QUEUE_COLUMN_MOVED_TO + " text default null, " +
            MOVE_QUEUE_COLUMN_TIME + " integer default 0, " +
            MOVE_QUEUE_COLUMN_SYNCED + " integer default 0)";
    /**
     * END MOVE QUEUE TABLE
     */

    /* DUMMY QUEUE TABLE */
    public static final String TABLE_DUMMY_QUEUE = "dummy_queue";
    public static final String DUMMY_QUEUE_COLUMN_PATH = "path";
    public static final String DUMMY_QUEUE_COLUMN_INSERTION_TIME = "insert_time";

    private static final String DATABASE_CREATE_DUQ = "CREATE TABLE "
            + TABLE_DUMMY_QUEUE + " (" +
            DUMMY_QUEUE_COLUMN_PATH + " text not null primary key, " +
            DUMMY_QUEUE_COLUMN_INSERTION_TIME + " integer default 0)";
    /**
     * END DUMMY QUEUE TABLE
     */

    /* TOO LARGE FOR UPLOAD TABLE */
    private static final String TABLE_TOO_LARGE_FOR_UPLOAD = "too_large_for_upload";
    private static final String TOO_LARGE_FOR_UPLOAD_COLUMN_PATH = "path";
    private static final String TOO_LARGE_FOR_UPLOAD_COLUMN_FILE_SIZE = "size";

    private static final String DATABASE_CREATE_TLFU = "CREATE TABLE "
            + TABLE_TOO_LARGE_FOR_UPLOAD + " (" +
            TOO_LARGE_FOR_UPLOAD_COLUMN_PATH + " text not null primary key, " +
            TOO_LARGE_FOR_UPLOAD_COLUMN_FILE_SIZE + " integer default 0)";
    /**
     * END TOO LARGE FOR UPLOAD TABLE
     */

    // ///// END TABLE CREATION STRINGS /////////

    private static ASCSDatabaseHelper instance;

    /**
     * Instances come only from getInstance. Passing DATABASE_VERSION makes SQLiteOpenHelper call
     * onCreate for a new file, or onUpgrade when the stored version is lower.
     */
    private ASCSDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This builds every table in its latest form, so the columns that onUpgrade adds with
        // ALTER are already in these strings. too_large_for_upload is not created because step 8
        // drops it.
        db.execSQL(DATABASE_CREATE_OA);
        db.execSQL(DATABASE_CREATE_WF);
        db.execSQL(DATABASE_CREATE_EFT);
        db.execSQL(DATABASE_CREATE_S);
        db.execSQL(DATABASE_CREATE_SM);
        db.execSQL(DATABASE_CREATE_UQ);
        db.execSQL(DATABASE_CREATE_DQ);
        db.execSQL(DATABASE_CREATE_DOQ);
        db.execSQL(DATABASE_CREATE_SMS);
        db.execSQL(DATABASE_CREATE_MQ);
        db.execSQL(DATABASE_CREATE_DUQ);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The cases fall through on purpose: the switch enters at the database's stored version
        // and runs every later step, e.g. oldVersion 17 runs cases 17, 18, 19, 20 and 21. Stored
        // versions outside 1 to 21 reach default and change nothing. The break must stay after the
        // highest case, so a new step goes in above it.
        switch (oldVersion) {
            case 1:
                //Exempted file types table added
                db.execSQL(DATABASE_CREATE_EFT);
            case 2:
                //Sync table added
                db.execSQL(DATABASE_CREATE_S);
            // This ALTER runs only on databases that already have observed_actions from an earlier
            // version, because no upgrade step creates that table.
            case 3:
                //New column added to observed actions table
                db.execSQL("ALTER TABLE " + TABLE_OBSERVED_ACTIONS + " ADD " +
                        OBSERVED_ACTIONS_COLUMN_FILE_SIZE + " integer default 0");
            case 4:
                //New columns added to observed action table
                db.execSQL("ALTER TABLE " + TABLE_OBSERVED_ACTIONS + " ADD " +
                        OBSERVED_ACTIONS_COLUMN_SYNCED + " integer default 0");

                db.execSQL("ALTER TABLE " + TABLE_OBSERVED_ACTIONS + " ADD " +
                        OBSERVED_ACTIONS_COLUMN_UPLOADED + " integer default 0");
            // Step 2 creates sync with this column already, so only older sync tables get it here.
            case 5:
                //New column added to sync table
                if (oldVersion > 2)
                    db.execSQL("ALTER TABLE " + TABLE_SYNC + " ADD " +
                            SYNC_COLUMN_IS_REQUESTED + " integer default 0");
            case 6:
                //Smart cloud table added
                db.execSQL(DATABASE_CREATE_SM);
            case 7:
                //too large for upload table added
                db.execSQL(DATABASE_CREATE_TLFU);
            // too_large_for_upload is created only at step 7, so its DROP runs only on databases
            // that have come through step 7 in this chain.
            case 8:
                //too large for upload table replaced by upload queue
                db.execSQL("DROP TABLE " + TABLE_TOO_LARGE_FOR_UPLOAD);
                db.execSQL(DATABASE_CREATE_UQ);
            // Step 8 creates the upload queue with this column already.
            case 9:
                //inserting new insertion time column to upload table
                if (oldVersion > 8)
                    db.execSQL("ALTER TABLE " + TABLE_UPLOAD_QUEUE + " ADD " +
                            UPLOAD_QUEUE_COLUMN_INSERTION_TIME + " integer default 0");
            case 10:
                //delete and download queues added
                db.execSQL(DATABASE_CREATE_DQ);
                db.execSQL(DATABASE_CREATE_DOQ);
            case 11:
                //smart cloud suggestion table added
                db.execSQL(DATABASE_CREATE_SMS);
            // Dropping and recreating the table at step 12 discards every suggestion row stored
            // before it.
            case 12:
                //recreating smart cloud suggestions table
                db.execSQL("DROP TABLE " + TABLE_SMART_CLOUD_SUGGESTIONS);
                db.execSQL(DATABASE_CREATE_SMS);
            case 13:
                //move queue table added
                db.execSQL(DATABASE_CREATE_MQ);
            // Step 10 creates the delete queue with this column and the checksum column of step
            // 18 already, and the download queue with the destination column of step 21.
            case 14:
                //adding dummy file column to delete queue table
                if (oldVersion > 10)
                    db.execSQL("ALTER TABLE " + TABLE_DELETE_QUEUE + " ADD " +
                            DELETE_QUEUE_COLUMN_IGNORE_DUMMY_FILE + " integer default 0");
            // Step 2 creates sync from the current DATABASE_CREATE_S, which already holds
            // file_size_at_upload. This copy, drop and rename leaves only offline_path and
            // is_requested, so the ADD in step 17 finds no such column.
            case 15:
                //rebuild sync table keeping only offline_path and is_requested
                db.execSQL("BEGIN TRANSACTION;");

                // Create backup table
                db.execSQL("CREATE TABLE sync_backup (offline_path text not null primary key, " +
                        "is_requested integer default 0)");

                // Copy all relevant data from sync to backup table
                db.execSQL("INSERT INTO sync_backup SELECT offline_path, is_requested FROM sync");

                // Drop old sync table
                db.execSQL("DROP TABLE sync");

                // Rename the new backup table
                db.execSQL("ALTER TABLE sync_backup RENAME TO sync");

                db.execSQL("COMMIT;");
            case 16:
                //dummy queue added
                db.execSQL(DATABASE_CREATE_DUQ);
            case 17:
                //file_size_at_upload added to sync table
                db.execSQL("ALTER TABLE " + TABLE_SYNC + " ADD " +
                        SYNC_COLUMN_FILE_SIZE_AT_UPLOAD + " integer default 0");
            case 18:
                //adding checksum column to delete queue table
                if (oldVersion > 10)
                    db.execSQL("ALTER TABLE " + TABLE_DELETE_QUEUE + " ADD " +
                            DELETE_QUEUE_COLUMN_IGNORE_CHECKSUM + " integer default 0");
            // Removes the uploaded column added in step 4 by copying the other columns into a new
            // table, dropping the old one and renaming. The SELECT lists the columns in the backup
            // table's order and copies ID as well, so existing row ids are kept.
            case 19:
                //rebuild observed actions table without the uploaded column
                //rebuild smart cloud suggestions table
                db.execSQL("BEGIN TRANSACTION;");

                // Create backup table
                db.execSQL("CREATE TABLE observed_actions_backup (" +
                        OBSERVED_ACTIONS_COLUMN_ID + " integer primary key autoincrement, " +
                        OBSERVED_ACTIONS_COLUMN_FILE + " text not null, " +
                        OBSERVED_ACTIONS_COLUMN_FILE_SIZE + " integer default 0, " +
                        OBSERVED_ACTIONS_COLUMN_SYNCED + " integer default 0, " +
                        OBSERVED_ACTIONS_COLUMN_ACTION + " integer default -1, " +
                        OBSERVED_ACTIONS_COLUMN_TIME + " integer)");

                // Copy all relevant data from observed actions to backup table
                db.execSQL("INSERT INTO observed_actions_backup SELECT " +
                        OBSERVED_ACTIONS_COLUMN_ID + ", " +
                        OBSERVED_ACTIONS_COLUMN_FILE + ", " +
                        OBSERVED_ACTIONS_COLUMN_FILE_SIZE + ", " +
                        OBSERVED_ACTIONS_COLUMN_SYNCED + ", " +
                        OBSERVED_ACTIONS_COLUMN_ACTION + ", " +
                        OBSERVED_ACTIONS_COLUMN_TIME +
                        " FROM " + TABLE_OBSERVED_ACTIONS);

                // Drop old observed actions table
                db.execSQL("DROP TABLE " + TABLE_OBSERVED_ACTIONS);

                // Rename the new backup table
                db.execSQL("ALTER TABLE observed_actions_backup RENAME TO observed_actions");

                // Create backup table
                db.execSQL("CREATE TABLE smart_cloud_suggestions_backup (" +
                        SMART_CLOUD_SUGGESTION_COLUMN_ID + " integer primary key autoincrement, " +
                        SMART_CLOUD_SUGGESTION_COLUMN_PATH + " text not null, " +
                        SMART_CLOUD_SUGGESTION_COLUMN_FILE_SIZE + " integer default 0, " +
                        SMART_CLOUD_SUGGESTION_COLUMN_TIME + " integer default 0, " +
                        SMART_CLOUD_SUGGESTION_COLUMN_DENIED + " integer default 0)");

                // Copy all relevant data from smart cloud suggestions to backup table
                db.execSQL("INSERT INTO smart_cloud_suggestions_backup SELECT " +
                        SMART_CLOUD_SUGGESTION_COLUMN_ID + ", " +
                        SMART_CLOUD_SUGGESTION_COLUMN_PATH + ", " +
                        SMART_CLOUD_SUGGESTION_COLUMN_FILE_SIZE + ", " +
                        SMART_CLOUD_SUGGESTION_COLUMN_TIME + ", " +
                        SMART_CLOUD_SUGGESTION_COLUMN_DENIED +
                        " FROM " + TABLE_SMART_CLOUD_SUGGESTIONS);

                // Drop old smart cloud suggestions table
                db.execSQL("DROP TABLE " + TABLE_SMART_CLOUD_SUGGESTIONS);

                // Rename the new backup table
                db.execSQL("ALTER TABLE smart_cloud_suggestions_backup RENAME TO smart_cloud_suggestions");
                db.execSQL("COMMIT;");
            case 20:
                //rename unwatched_folders to watched_folders
                db.execSQL("BEGIN TRANSACTION;");

                // The new table must exist and be filled before unwatched_folders is dropped, or
                // those paths would be lost.
                db.execSQL("CREATE TABLE watched_folders (" +
                        WATCHED_FOLDERS_COLUMN_PATH + " text not null primary key, " +
                        WATCHED_FOLDERS_COLUMN_IS_WATCHED + " integer default 1)");

                // Copy all relevant data from unwatched folders to watched folders
                db.execSQL("INSERT INTO watched_folders SELECT " +
                        WATCHED_FOLDERS_COLUMN_PATH + ", 0" +
                        " FROM " + "unwatched_folders");

                db.execSQL("DROP TABLE unwatched_folders");
                db.execSQL("COMMIT;");
            case 21:
                // DATABASE_CREATE_DOQ already has this column, so only a download queue made
                // before this upgrade gets it. It is the last step, and the break follows it.
                if (oldVersion > 10)
                    db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD_QUEUE + " ADD " +
                            DOWNLOAD_QUEUE_COLUMN_DESTINATION + " text default null");
                break;
            default:
                break;
        }
    }

    /**
     * Creates the helper on the first call and then always returns that object. Only the first
     * call's Context is used to build it, and later contexts are ignored.
     */
    public static ASCSDatabaseHelper getInstance(Context context) {
        if (ASCSDatabaseHelper.instance == null) {
            ASCSDatabaseHelper.instance = new ASCSDatabaseHelper(context);
        }

        return ASCSDatabaseHelper.instance;
    }
}
