/*
 * Follows an emptied local file from being opened to getting its bytes back. setUp uploads
 * report.txt through the upload queue, waits for its Drive copy, truncates it and hands an OPEN
 * event straight to the observer; notification 2003 is expected to follow. The first test follows
 * the notification into FileRequestsActivity and downloads. The second cancels and destroys the
 * activity while the download preparation is stuck behind other AsyncTask work. The third fires
 * the notification's first action.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.FileObserver;

import com.braritor.studmarc.androidsmartcloudstorage.AppHarness;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.FileRequestsActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a dummy file asks for it with notification 2003, which opens the requests page or
 * ignores the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRequestsTest extends AppHarness {
    private File report;
    private FileObserver observer;

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
        // The wait for the Drive copy comes before the truncation below, so the six bytes of
        // "report" are on Drive when the local file is emptied.
        report = write("Documents/report.txt", "report");
        new UploadQueueData(app).insertOrOverwritePath(report.getPath());
        RESTUploadService.enqueueWork(app, new Intent());
        runJobsUntil(() -> onDrive("Documents/report.txt").isFile());
        new FileOutputStream(report).close();
        observer = startObserver();
        // The user opens the dummy file.
        observer.onEvent(FileObserver.OPEN, report.getPath());
    }

    /**
     * Robolectric's shadow NotificationManager gives null for an id that is not posted or was
     * cancelled, which the assertNull checks rely on.
     */
    private Notification requestsNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2003);
    }

    @Test
    public void theNotificationOpensTheRequestsWhoseDownloadBringsTheBytesBack() throws Exception {
        // getSavedIntent gives the Intent wrapped by the PendingIntent. The activity is then built
        // from this same Intent, so it starts as a tap on the notification would start it.
        Intent open = shadowOf(requestsNotification().contentIntent).getSavedIntent();
        assertEquals(FileRequestsActivity.class.getName(), open.getComponent().getClassName());

        FileRequestsActivity activity = Robolectric.buildActivity(FileRequestsActivity.class, open).setup().get();
        assertTrue(shows(activity, report.getPath()));
        assertNull(requestsNotification());
        click(activity, app.getString(R.string.file_requests_download));
        runJobsUntil(() -> report.length() > 0);
        assertEquals("report", read(report));
        assertTrue(activity.isFinishing());
        assertTrue(new SyncData(app).getRequestedPaths().isEmpty());
    }

    @Test
    public void cancellingWhileTheDownloadIsPreparedLeavesQuietlyAndTheDownloadRuns() throws Exception {
        // Collects throwables from any thread instead of letting them end the run, so a crash of
        // the preparation after the activity is gone fails the last assertion. The previous
        // handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> crashes.add(throwable));
        CountDownLatch busy = new CountDownLatch(1);
        try {
            ActivityController<FileRequestsActivity> controller = Robolectric.buildActivity(FileRequestsActivity.class).setup();
            // Other background work holds the executor, so the preparation waits.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    // SERIAL_EXECUTOR runs one task at a time, so the download preparation queued
                    // by the click cannot start until busy is counted down after the activity is
                    // destroyed.
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
            click(controller.get(), app.getString(R.string.file_requests_download));
            shadowOf(controller.get()).clickMenuItem(R.id.action_cancel);
            controller.pause().stop().destroy();
            busy.countDown();
            runJobsUntil(() -> report.length() > 0);
            // Runs behind every earlier task on the serial executor, so once it counts down, the
            // preparation has finished and any crash it caused is already in crashes; the wait is
            // capped at 10 seconds.
            CountDownLatch prepared = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(prepared::countDown);
            assertTrue(prepared.await(10, TimeUnit.SECONDS));
            assertEquals("report", read(report));
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void itsIgnoreActionClearsTheRequests() throws Exception {
        assertEquals(new SyncData(app).getRequestedPaths().toString(), 1, new SyncData(app).getRequestedPaths().size());
        // The first action is taken as the ignore action; send() fires its PendingIntent as a tap
        // would.
        requestsNotification().actions[0].actionIntent.send();
        idleUntil(() -> new SyncData(app).getRequestedPaths().isEmpty());
        assertNull(requestsNotification());
        // Nothing was downloaded: the file keeps the zero length setUp gave it.
        assertEquals(0, report.length());
    }
}
