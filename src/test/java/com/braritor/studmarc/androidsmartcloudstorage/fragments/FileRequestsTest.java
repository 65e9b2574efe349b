package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;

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
        report = write("Documents/report.txt", "report");
        new UploadQueueData(app).insertOrOverwritePath(report.getPath());
        RESTUploadService.enqueueWork(app, new Intent());
        runJobsUntil(() -> onDrive("Documents/report.txt").isFile());
        new FileOutputStream(report).close();
        observer = startObserver();
        // The user opens the dummy file.
        observer.onEvent(FileObserver.OPEN, report.getPath());
    }

    private Notification requestsNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2003);
    }

    @Test
    public void theNotificationOpensTheRequestsWhoseDownloadBringsTheBytesBack() throws Exception {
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
    public void itsIgnoreActionClearsTheRequests() throws Exception {
        assertEquals(new SyncData(app).getRequestedPaths().toString(), 1, new SyncData(app).getRequestedPaths().size());
        requestsNotification().actions[0].actionIntent.send();
        idleUntil(() -> new SyncData(app).getRequestedPaths().isEmpty());
        assertNull(requestsNotification());
        assertEquals(0, report.length());
    }
}
