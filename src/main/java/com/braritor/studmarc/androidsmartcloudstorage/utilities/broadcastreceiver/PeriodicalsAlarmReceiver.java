/*
 * On each alarm broadcast, loads user data if needed and, outside setup, starts the app's
 * recurring jobs through ASCSGlobals. These are drop folder download, sync, garbage collector,
 * space alert, file requests notification, statistics upload and service checks. A static counter
 * spaces out heavier work: the garbage collector dirty flag and the user statistics upload.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

public class PeriodicalsAlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so it counts across broadcasts within one process and starts again at 0 when the
     * process is recreated.
     */
    private static int counter = 0;

    /**
     * Starts the periodic services unless the app is in setup.
     * @param context the Broadcast Receiver does not have a context on it's own
     * @param intent unused
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserData.isNotInitialized()) { UserData.initialize(context); }
        if (!ASCSGlobals.isSetup()) {
            Log.d("ASCS", "Periodicals are running");
            ASCSGlobals.startDropFolderDownload(context);
            ASCSGlobals.startSyncService(context);
            // Every call that does not fire adds one, even past 60 while the screen is off, so the
            // heavy work runs on the first screen-on call after that. Example: after a reset to 0,
            // calls 1 to 60 raise it to 60, and call 61 fires if the screen is on.
            if (counter >= 60 && ASCSGlobals.isScreenOn(context)) {
                counter = 0;
                Log.d("ASCS", "Setting GC dirty flag to true in PeriodicalsReceiver.");
                // Set before startGarbageCollector is called later in this same call.
                GarbageCollectorService.setDirtyFlag(true);
                Log.d("ASCS","Starting user statistics upload in PeriodicalsReceiver.");
                ASCSGlobals.startUserStatisticsUpload(context);
            } else {
                counter++;
            }
            ASCSGlobals.startGarbageCollector(context);
            ASCSGlobals.startStandardSpaceAlertNotification(context);
            ASCSGlobals.startFileRequestsNotification(context);
            ASCSGlobals.startStatisticsUpload(context);
            ASCSGlobals.startEnsuringServices(context);
        }
    }
}
