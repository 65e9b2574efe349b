/*
 * Runs as a JobIntentService that downloads the Google Drive drop folder on its own thread and
 * then enqueues RESTDeleteService. It does so only when the device is online, the required
 * permissions are granted and no earlier run is active. A static volatile flag marks a running
 * download across work items and is exposed through isThreadRunning. Any failed check ends the
 * work without a download.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

public class DropDownloadService extends JobIntentService {
    private static volatile boolean isThreadRunning = false;

    public static void enqueueWork(Context context, Intent work) {
        // Passes this class and job id 8007 to JobIntentService's own enqueueWork.
        enqueueWork(context, DropDownloadService.class, 8007, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized()) { UserData.initialize(getBaseContext()); }
        if (!ASCSGlobals.isOffline(getBaseContext()) && !isThreadRunning && RuntimePermissionHelper.hasPermissions(getApplicationContext(), ASCSGlobals.getRequiredPermissions())) {
            final GoogleDriveREST googleDriveREST = new GoogleDriveREST(getBaseContext(), null);

            // Downloads the drop folder on a new thread. The flag is set before it starts, so a
            // second work item cannot start a second download.
            isThreadRunning = true;
            Thread downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ASCS", "DropDownloadService starts.");
                    googleDriveREST.downloadDropFolder();
                    // The deletion service is enqueued only after downloadDropFolder returns.
                    RESTDeleteService.enqueueWork(getBaseContext(), new Intent());
                    // Cleared after the enqueue so that a later work item can start another
                    // download.
                    isThreadRunning = false;
                    stopSelf();
                }
            });
            downloadThread.start();
        } else {
            stopSelf();
        }
    }

    public static boolean isThreadRunning() {
        return isThreadRunning;
    }
}
