package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Asynchron Google Drive REST service.
 * This service performs uploads to Google Drive.
 */
public class RESTUploadService extends JobIntentService {
    /**
     * Enqueue work in service.
     * @param context The context.
     * @param work The work to enqueue.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Job ID 8005 must stay fixed for this class and differ from the IDs of the other
        // services.
        enqueueWork(context, RESTUploadService.class, 8005, work);
    }

    // If service thread is running.
    private static volatile boolean isThreadRunning = false;

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized())
            UserData.initialize(getBaseContext());

        // The download queue is checked only here. A download queued after the thread starts does
        // not stop the current pass.
        DownloadQueueData downloadQueueData = new DownloadQueueData(getBaseContext());

        /*
         * Upload service may only run if:
         * 1. Device is not offline.
         * 2. Upload thread is not already running.
         * 3. No download is pending (only downloads block uploads).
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
                    Log.d("ASCS", "RESTUploadService starts.");

                    // Databases.
                    UploadQueueData uploadQueueData = new UploadQueueData(getBaseContext());

                    Upload currentUpload;
                    // The size is taken once at start. If uploads are queued later, the counter
                    // becomes the total: 3 queued at start plus one added shows 4 of 4.
                    int uploadCount = uploadQueueData.getUploadQueue().size();
                    int uploadCounter = 1;
                    boolean isUploadSuccessful;
                    // Paths of uploads that reported success, for the completion notification.
                    ArrayList<String> uploadsCompleted = new ArrayList<>();

                    // Google Drive REST.
                    GoogleDriveREST googleDriveREST = new GoogleDriveREST(getBaseContext(), null);

                    // Loop the queue.
                    while ((currentUpload = uploadQueueData.getCurrentUpload()) != null) {
                        // Make sure file exists. If not, remove it from upload queue and continue.
                        if (!currentUpload.getFile().exists()) {
                            // A missing file leaves the queue without being counted. The next pass
                            // reads the new head.
                            uploadQueueData.removePath(currentUpload.getPath());
                            continue;
                        }

                        // Upload current file.
                        isUploadSuccessful = googleDriveREST.uploadFile(currentUpload, uploadCounter, uploadCount < uploadCounter ? uploadCounter : uploadCount);

                        // If device is offline, interrupt queue.
                        if (ASCSGlobals.isOffline(getBaseContext()))
                            break;

                        // The counter also advances after failed uploads, so the index follows the
                        // position in this pass. Only successful uploads are listed.
                        uploadCounter++;

                        if (isUploadSuccessful)
                            uploadsCompleted.add(currentUpload.getPath());
                    }

                    // Shown only if at least one upload succeeded and upload notifications are
                    // enabled.
                    if (uploadsCompleted.size() > 0 && ASCSGlobals.showUploadNotification())
                        setUploadCompleteNotification(uploadsCompleted);

                    isThreadRunning = false;
                    stopSelf();
                }
            }
            ).start();
        }
    }

    /**
     * Show upload complete notification.
     * @param uploadsCompleted Uploads that were completed.
     */
    private void setUploadCompleteNotification(ArrayList<String> uploadsCompleted) {
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<String> uploadsCompletedIterator = uploadsCompleted.iterator();
        String currentUploadCompleted;

        while (uploadsCompletedIterator.hasNext()) {
            currentUploadCompleted = uploadsCompletedIterator.next();

            stringBuilder.append("....");
            // The slash is kept: "/sdcard/a.txt" gives "..../a.txt". A path without "/" makes
            // substring(-1) throw StringIndexOutOfBoundsException.
            stringBuilder.append(currentUploadCompleted.substring(currentUploadCompleted.lastIndexOf("/")));
            stringBuilder.append("\n");
        }

        // Create notification using big text style.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.google_drive_rest_upload_complete));
        bigTextStyle.bigText(stringBuilder);

        // Notification ID 2000 is kept apart from the download notification's 2002.
        Notification bigTextUploadCompleteNotification = new Notification(getBaseContext(), 2000);

        bigTextUploadCompleteNotification.set()
                .setSmallIcon(R.drawable.ic_action_upload)
                .setContentTitle(getString(R.string.google_drive_rest_upload_complete))
                .setContentText(String.format(getBaseContext().getResources().getQuantityString(R.plurals.google_drive_rest_n_files_uploaded, uploadsCompleted.size()), uploadsCompleted.size()))
                .setStyle(bigTextStyle)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);

        bigTextUploadCompleteNotification.post();
    }
}
