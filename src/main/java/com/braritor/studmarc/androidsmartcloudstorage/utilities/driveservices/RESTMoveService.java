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
 * This service performs moves in Google Drive.
 */
public class RESTMoveService extends JobIntentService {
    /**
     * Enqueue work in service.
     * @param context The context.
     * @param work The work to enqueue.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Job ID 8009 must stay fixed for this class and differ from the IDs of the other
        // services.
        enqueueWork(context, RESTMoveService.class, 8009, work);
    }

    // If service thread is running.
    private static volatile boolean isThreadRunning = false;

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized())
            UserData.initialize(getBaseContext());

        /*
         * Move service may not run:
         * 1. Device is offline.
         * 2. Thread is already running.
         * 3. Runtime permissions are not granted.
         */
        if (ASCSGlobals.isOffline(getBaseContext()) || isThreadRunning || !RuntimePermissionHelper.hasPermissions(getApplicationContext(), ASCSGlobals.getRequiredPermissions()))
            stopSelf();
        else {
            // Do the job. The flag is set before the thread starts, so a second work item
            // cannot start a second thread.
            isThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ASCS", "RESTMoveService starts.");

                    // Databases.
                    MoveQueueData moveQueueData = new MoveQueueData(getBaseContext());

                    // Google Drive REST.
                    GoogleDriveREST googleDriveREST = new GoogleDriveREST(getBaseContext(), null);

                    // Moves wait on no other queue, while deletes and downloads wait on moves.
                    // Each pass takes the oldest synced move. The loop stops when none remains or
                    // the device is offline, and it advances only as moves leave the queue.
                    Move currentMove;

                    // Loop the queue one time.
                    while ((currentMove = moveQueueData.getCurrentMove()) != null) {
                        // Perform current move.
                        googleDriveREST.moveFile(currentMove);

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
