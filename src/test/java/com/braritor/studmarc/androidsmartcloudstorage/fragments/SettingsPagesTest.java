/*
 * Drives MainActivity's settings page through each card it opens: watched folders, exempted file
 * types, storage overview, bug report and uninstall. Each test starts from openSettings, which
 * waits for the settings list. It then does the card's job through clicks and checks the effect on
 * the databases, on Drive or in the shown text, and ends in backToTheSettings. mirroredDummy
 * builds the emptied-file state that the overview and uninstall tests count: a file uploaded,
 * found on Drive, then truncated to zero bytes.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.AppHarness;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSDatabaseHelper;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.exemptedfiletypes.ExemptedFileTypesData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pages that the settings page opens, each doing its job and going back to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends AppHarness {

    /**
     * Waits until the watched-folders card's text is shown, so later clickCard calls find the
     * settings list built.
     */
    private MainActivity openSettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> shows(activity, app.getString(R.string.settings_watched_folders)));
        return activity;
    }

    private void backToTheSettings(MainActivity activity) throws Exception {
        activity.onBackPressed();
        idleUntil(() -> shows(activity, app.getString(R.string.settings_watched_folders)));
    }

    /**
     * Returns a zero-length local file whose content is on Drive: with "report", 6 bytes on Drive
     * and 0 here. The truncation comes only after the Drive copy is found.
     */
    private File mirroredDummy(String path, String content) throws Exception {
        File file = write(path, content);
        new UploadQueueData(app).insertOrOverwritePath(file.getPath());
        RESTUploadService.enqueueWork(app, new Intent());
        runJobsUntil(() -> onDrive(path).isFile());
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void unwatchingAFolderDeletesItOnDriveAndWatchingItAgainUploadsIt() throws Exception {
        completeSetup("Documents", "Music");
        write("Music/song.mp3", "song");
        MainActivity activity = openSettings();
        runJobsUntil(() -> onDrive("Music/song.mp3").isFile());

        // The first pass unwatches Music, so song.mp3 must leave Drive; the second watches it
        // again, so it must come back. The wait before the loop makes sure the song is on Drive
        // first.
        for (boolean watch : new boolean[]{false, true}) {
            clickCard(activity, app.getString(R.string.settings_watched_folders));
            idleUntil(() -> shows(activity, "Music"));
            // The checkbox is looked up inside the row that holds the "Music" label, that is, the
            // label's parent.
            CheckBox music = (CheckBox) ((ViewGroup) find(activity, android.widget.TextView.class, "Music").getParent())
                    .findViewById(R.id.folder_iswatched);
            assertEquals(!watch, music.isChecked());
            music.performClick();
            idleUntil(() -> music.isShown() && music.isChecked() == watch);
            // The save waits for the database, as on a busy device; the collector waits for the save.
            SQLiteDatabase db = ASCSDatabaseHelper.getInstance(app).getWritableDatabase();
            db.beginTransaction();
            shadowOf(activity).clickMenuItem(R.id.action_next);
            // Read while the transaction is still open: null means no job 8004 was scheduled while
            // the save was blocked.
            JobInfo collector = app.getSystemService(JobScheduler.class).getPendingJob(8004);
            // Ended without setTransactionSuccessful, so it rolls back. That is harmless because
            // the test wrote nothing in it, and ending it releases the database for the save.
            db.endTransaction();
            assertNull(collector);
            idleUntil(() -> ASCSGlobals.getWatchedFolders(app).contains(folder("Music").getPath()) == watch);
            runJobsUntil(() -> onDrive("Music/song.mp3").isFile() == watch);
            assertTrue(shows(activity, app.getString(R.string.settings_watched_folders)));
        }
        // Documents, never unchecked, stays on Drive through both passes.
        assertTrue(onDrive("Documents").isDirectory());
    }

    @Test
    public void exemptedFileTypesAreAddedAndRemovedAndTheGarbageCollectorAppliesThem() throws Exception {
        completeSetup("Documents");
        write("Documents/paper.pdf", "paper");
        write("Documents/notes.txt", "notes");
        MainActivity activity = openSettings();
        clickCard(activity, app.getString(R.string.settings_exempted_file_types));
        click(activity, app.getString(R.string.exempted_file_types_add));
        // Adding with the field empty is refused with a toast.
        assertEquals(app.getString(R.string.exempted_file_types_empty_error), ShadowToast.getTextOfLatestToast());

        // The only EditText with empty text is the input field. ".PDF" is stored as "pdf", without
        // the dot and in lower case, as the next line checks.
        find(activity, EditText.class, "").setText(".PDF");
        click(activity, app.getString(R.string.exempted_file_types_add));
        assertEquals(Collections.singletonList("pdf"), new ExemptedFileTypesData(app).getAllExemptedFileTypes());
        runJobsUntil(() -> onDrive("Documents/notes.txt").isFile());
        // Checked once notes.txt has arrived, so the pdf was left out while its folder was
        // mirrored.
        assertFalse(onDrive("Documents/paper.pdf").exists());

        // The "pdf" radio button picks the entry that the remove button acts on; once it is
        // removed, the pdf is uploaded.
        find(activity, RadioButton.class, "pdf").performClick();
        click(activity, app.getString(R.string.exempted_file_types_remove));
        assertTrue(new ExemptedFileTypesData(app).getAllExemptedFileTypes().isEmpty());
        runJobsUntil(() -> onDrive("Documents/paper.pdf").isFile());
        backToTheSettings(activity);
    }

    @Test
    public void theStorageOverviewShowsWhatIsOnDriveWhatDummyFilesFreeAndTheDevice() throws Exception {
        completeSetup("Documents");
        write("Documents/notes.txt", "0123456789");
        // notes.txt holds 10 bytes and big.txt 19, so "Mirrored files" shows 29 bytes formatted,
        // and the one dummy frees the 19 bytes big.txt had.
        mirroredDummy("Documents/big.txt", "twenty characters..");
        // ShadowStatFs uses 4096-byte blocks: 1000 blocks in all and 250 available give 4,096,000
        // and 1,024,000 bytes, the figures of the Free line below.
        ShadowStatFs.registerStats(ASCSGlobals.ROOT_FOLDER, 1000, 250, 250);
        MainActivity activity = openSettings();
        // The garbage collector mirrors the folder and notes.txt; the folder's row holds no bytes.
        runJobsUntil(() -> onDrive("Documents/notes.txt").isFile());
        assertTrue(new SyncData(app).isPathInSyncDatabase(folder("Documents").getPath()));
        long onDrive = onDrive("Documents/notes.txt").length() + onDrive("Documents/big.txt").length();
        clickCard(activity, app.getString(R.string.storage_overview));
        idleUntil(() -> shows(activity, "Mirrored files: " + Formatter.formatFileSize(app, onDrive)));
        assertTrue(shows(activity, "1 dummy file frees " + Formatter.formatFileSize(app, 19)));
        assertTrue(shows(activity, "Free: " + Formatter.formatFileSize(app, 250 * 4096) + " of " + Formatter.formatFileSize(app, 1000 * 4096)));
        backToTheSettings(activity);
    }

    @Test
    public void aBugReportIsRefusedEmptyReportsErrorsAndIsSent() throws Exception {
        completeSetup("Documents");
        MainActivity activity = openSettings();
        clickCard(activity, app.getString(R.string.bug_report));
        String send = app.getString(R.string.bug_report_send);
        click(activity, send);
        assertEquals(app.getString(R.string.bug_report_empty_error), ShadowToast.getTextOfLatestToast());

        // The email and report fields are reached as children 1 and 2 of main_layout, so a layout
        // change that moves them breaks these lines.
        ViewGroup main = activity.findViewById(R.id.main_layout);
        ((EditText) main.getChildAt(1)).setText("me@example.com");
        ((EditText) main.getChildAt(2)).setText("The upload stops.");
        setOnline(false);
        click(activity, send);
        idleUntil(() -> app.getString(R.string.bug_report_offline_error).equals(ShadowToast.getTextOfLatestToast()));

        setOnline(true);
        click(activity, send);
        idleUntil(() -> app.getString(R.string.bug_report_sent).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = new JSONObject(statistics.received("/bug_report").get(0));
        assertEquals("The upload stops.", report.getString("report"));
        assertEquals("me@example.com", report.getString("email"));
        assertEquals("me@example.com", UserData.getString("user_email", null));

        ((EditText) main.getChildAt(2)).setText("Again.");
        statistics.setRefusing(true);
        click(activity, send);
        idleUntil(() -> app.getString(R.string.bug_report_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // Still one: the refused request is not counted as received.
        assertEquals(1, statistics.received("/bug_report").size());

        // Clears the last toast, so the wait below succeeds only on a new connection-error toast,
        // not on the one from the refused send.
        ShadowToast.reset();
        statistics.stop();
        click(activity, send);
        idleUntil(() -> app.getString(R.string.bug_report_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        backToTheSettings(activity);
    }

    @Test
    public void uninstallingBringsTheDummyFilesBackThenOpensTheSystemUninstall() throws Exception {
        completeSetup("Documents");
        File report = mirroredDummy("Documents/report.txt", "report");
        MainActivity activity = openSettings();
        clickCard(activity, app.getString(R.string.settings_uninstall));
        // The card counts the single dummy made by mirroredDummy.
        idleUntil(() -> shows(activity, "1 dummy file is on this device."));
        click(activity, app.getString(R.string.uninstall_restore_dummy_files));
        runJobsUntil(() -> report.length() > 0);
        assertEquals("report", read(report));

        click(activity, app.getString(R.string.uninstall_now));
        // getNextStartedActivity takes the next Intent started through the application; it must be
        // the system uninstall for this package.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), uninstall.getData());
        backToTheSettings(activity);
    }
}
