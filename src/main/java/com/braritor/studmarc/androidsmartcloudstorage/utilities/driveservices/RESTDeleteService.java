package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

/**
 * Asynchron Google Drive REST service.
 * This service performs deletions in Google Drive.
 */
public class RESTDeleteService extends JobIntentService {
    /**
     * Enqueue work in service.
     * @param context The context.
     * @param work The work to enqueue.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Job ID 8006 must stay fixed for this class and differ from the IDs of the other
        // services.
        enqueueWork(context, RESTDeleteService.class, 8006, work);
    }

    // If service thread is running.
    private static volatile boolean isThreadRunning = false;

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized())
            UserData.initialize(getBaseContext());

        DownloadQueueData downloadQueueData = new DownloadQueueData(getBaseContext());

        /*
         * Delete service may only run if:
         * 1. Device is not offline.
         * 2. Delete thread is not already running.
         * 3. No download is pending (only downloads block deletes).
         * 4. Runtime permissions are granted.
         */
        if (ASCSGlobals.isOffline(getBaseContext()) || isThreadRunning || downloadQueueData.getCurrentDownload() != null || !RuntimePermissionHelper.hasPermissions(getApplicationContext(), ASCSGlobals.getRequiredPermissions()))
            stopSelf();
        else {
            // Do the job. The flag is set before the thread starts, so a second work item
            // cannot start a second thread.
            isThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ASCS", "RESTDeleteService starts.");

                    // Databases.
                    MoveQueueData moveQueueData = new MoveQueueData(getBaseContext());
                    DeleteQueueData deleteQueueData = new DeleteQueueData(getBaseContext());

                    // Google Drive REST.
                    GoogleDriveREST googleDriveREST = new GoogleDriveREST(getBaseContext(), null);

                    // Deletions wait while any synced move is queued. The loop checks before every
                    // deletion and stops when the move queue has entries, the deletion queue is
                    // empty, or the device is offline. It advances only as entries leave the
                    // deletion queue.
                    Deletion currentDeletion;

                    // Loop the queue one time.
                    while ((currentDeletion = deleteQueueData.getCurrentDeletion()) != null && moveQueueData.isQueueEmpty()) {
                        // Delete current file or folder.
                        googleDriveREST.deleteFileOrFolder(currentDeletion);

                        // If device is offline, interrupt queue.
                        if (ASCSGlobals.isOffline(getBaseContext()))
                            break;
                    }

                    // Cleared before stopSelf, so a later enqueue can start another pass.
                    isThreadRunning = false;
                    stopSelf();
                }
            }
            ).start();
        }
    }
}
