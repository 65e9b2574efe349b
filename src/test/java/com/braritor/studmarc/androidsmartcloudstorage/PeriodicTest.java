/*
 * Exercises the app's periodic work under Robolectric after a completed setup that watches
 * Documents. It covers the repeating alarm that MainActivity schedules and what firing its
 * PendingIntent produces: a space alert notification, a second notification and a set of pending
 * jobs. It also covers the garbage collector's dirty flag and the statistics upload, which a user
 * setting gates. Each test changes state through the harness helpers and then polls with idleUntil
 * or runJobsUntil, so assertions run only after the background work has settled.
 */
package com.braritor.studmarc.androidsmartcloudstorage;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.activities.SpaceAlertActivity;
import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSDatabaseHelper;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.FileObserverData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.broadcastreceiver.PeriodicalsAlarmReceiver;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The repeating alarm, the work its receiver starts and the statistics uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicTest extends AppHarness {
    /**
     * One mebibyte in bytes, 1048576; it is a long, so 400 * MIB is computed in long arithmetic.
     */
    private static final long MIB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
    }

    @Test
    public void theAlarmIsSetAndItsReceiverPostsTheAlertsAndStartsThePeriodicWork() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // peekNextScheduledAlarm reads the alarm without removing it; its 60000 ms interval means
        // it repeats every minute.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        assertEquals(PeriodicalsAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // 100 MiB free of the 500 MiB to keep free, and a dummy file that was opened
        ShadowStatFs.registerStats(ASCSGlobals.ROOT_FOLDER, 1000000, 25600, 25600);
        File dummy = write("Documents/dummy.txt", "content");
        new SyncData(app).insertPath(dummy);
        // Opening a FileOutputStream truncates the file to zero bytes after its path has gone into
        // the sync table.
        new FileOutputStream(dummy).close();
        new SyncData(app).setAsRequested(dummy.getPath(), true);
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        // Clearing the jobs left by setup means the non-empty check below can only be met by jobs
        // the receiver schedules.
        jobScheduler.cancelAll();

        // Sending the saved PendingIntent delivers the broadcast to PeriodicalsAlarmReceiver as
        // the alarm itself would.
        alarm.operation.send();
        idleUntil(() -> !jobScheduler.getAllPendingJobs().isEmpty());

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The notification under id 2004 must open SpaceAlertActivity and carry the size to free.
        Notification spaceAlert = shadowOf(notificationManager).getNotification(2004);
        Intent alert = shadowOf(spaceAlert.contentIntent).getSavedIntent();
        assertEquals(SpaceAlertActivity.class.getName(), alert.getComponent().getClassName());
        // The size is the shortfall: 500 MiB to keep free minus the 100 MiB reported free (25600
        // blocks of 4096 bytes) gives 400 MiB, 419430400 bytes.
        assertEquals(400 * MIB, alert.getLongExtra(ASCSGlobals.SPACE_ALERT_SIZE, -1));
        assertNotNull(shadowOf(notificationManager).getNotification(2003));
        // Pending job ids go into a set so that a failure message lists all of them.
        HashSet<Integer> jobs = new HashSet<>();
        for (JobInfo job : jobScheduler.getAllPendingJobs())
            jobs.add(job.getId());
        // drop folder, sync, garbage collector and the queue services
        for (int job : new int[]{8001, 8004, 8005, 8006, 8007, 8008, 8009, 8010})
            assertTrue("job " + job + " in " + jobs, jobs.contains(job));
    }

    @Test
    public void aChangeFlaggedWhileTheCollectorRunsIsReconciledByItsNextStart() throws Exception {
        // A writable handle from the shared helper lets the test hold a transaction open while the
        // collector runs.
        SQLiteDatabase db = ASCSDatabaseHelper.getInstance(app).getWritableDatabase();
        GarbageCollectorService.setDirtyFlag(true);
        // The pass waits for the database, as on a busy device, while a change is flagged.
        db.beginTransaction();
        try {
            runService(GarbageCollectorService.class);
            // The flag is read by reflection; once the running pass has cleared it, it is raised
            // again while that pass is still blocked on the database.
            idleUntil(() -> !(Boolean) getStatic(GarbageCollectorService.class, "dirtyFlag"));
            GarbageCollectorService.setDirtyFlag(true);
        } finally {
            // Ending without setTransactionSuccessful rolls back the empty transaction and
            // releases the database, so the blocked pass can finish.
            db.endTransaction();
        }
        runJobsUntil(() -> true);

        // This file only reaches Drive if the flag raised mid-pass makes the next collector start
        // scan again.
        write("Documents/late.txt", "late");
        ASCSGlobals.startGarbageCollector(app);
        runJobsUntil(() -> onDrive("Documents/late.txt").isFile());
    }

    /**
     * Shared by the two statistics tests: uploads notes.txt through the observer so that observed
     * actions exist, then stores one suggestion for it; the true argument shows up as denied =
     * true in the uploaded JSON.
     */
    private void recordStatistics() throws Exception {
        startObserver();
        File notes = write("Documents/notes.txt", "notes");
        runJobsUntil(() -> onDrive("Documents/notes.txt").isFile());
        new SmartCloudData(app).insertSuggestion(notes, true);
    }

    @Test
    public void allowedStatisticsReachTheServerAndLeaveTheTables() throws Exception {
        recordStatistics();
        // With this setting on, the receiver sends the statistics; disallowedStatisticsAreNotSent
        // leaves it unset.
        UserData.save("allow_upload_of_statistics", true);
        new PeriodicalsAlarmReceiver().onReceive(app, new Intent());
        // No suggestion left unuploaded shows the upload finished; the observed actions must be
        // cleared as well.
        idleUntil(() -> new SmartCloudData(app).getNotUploadedSuggestions().isEmpty());
        assertTrue(new FileObserverData(app).getNotUploadedObservedActions().isEmpty());
        // The first body received at /statistics must carry the device uuid, the observed actions
        // and the denied suggestion.
        JSONObject sent = new JSONObject(statistics.received("/statistics").get(0));
        assertEquals(ASCSGlobals.getUuid(), sent.getString("uuid"));
        assertTrue(sent.getJSONArray("observed_actions").length() > 0);
        assertTrue(sent.getJSONArray("suggestions").getJSONObject(0).getBoolean("denied"));

        // Opening MainActivity separately posts to /user_statistics, which is also keyed by the
        // uuid.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !statistics.received("/user_statistics").isEmpty());
        assertEquals(ASCSGlobals.getUuid(), new JSONObject(statistics.received("/user_statistics").get(0)).getString("uuid"));
    }

    @Test
    public void disallowedStatisticsAreNotSent() throws Exception {
        recordStatistics();
        // Without the setting, neither the receiver nor MainActivity sends anything, and the
        // suggestion stays pending.
        new PeriodicalsAlarmReceiver().onReceive(app, new Intent());
        Robolectric.buildActivity(MainActivity.class).setup();
        runJobsUntil(() -> true);
        assertTrue(statistics.received("/statistics").isEmpty());
        assertTrue(statistics.received("/user_statistics").isEmpty());
        assertFalse(new SmartCloudData(app).getNotUploadedSuggestions().isEmpty());
    }
}
