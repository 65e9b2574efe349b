/*
 * Downloads queued files from Google Drive on a background thread and then posts a summary
 * notification. onHandleWork stops at once when the device is offline or the static flag shows a
 * thread is already running. Otherwise the thread takes the oldest pending download from
 * DownloadQueueData again and again and hands each one to GoogleDriveREST with a running counter
 * and a total for progress. The loop ends when the queue is empty, when the move queue holds
 * synced moves, or when the device goes offline. The downloads it collected are then listed by
 * setDownloadCompleteNotification, which opens the file directly when there is exactly one.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Asynchron Google Drive REST service.
 * This service performs downloads from Google Drive.
 */
public class RESTDownloadService extends JobIntentService {
    /**
     * Enqueue work in service.
     * @param context The context.
     * @param work The work to enqueue.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Job ID 8008 keeps this service apart from the other queue services, which pass 8005,
        // 8006, 8009 and 8010.
        enqueueWork(context, RESTDownloadService.class, 8008, work);
    }

    // If service thread is running.
    private static volatile boolean isThreadRunning = false;

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized())
            UserData.initialize(getBaseContext());

        // Download service may not run:
        // 1. Device is offline.
        // 2. Thread is already running.
        if (ASCSGlobals.isOffline(getBaseContext()) || isThreadRunning)
            stopSelf();
        else {
            // Do the job. The flag is set before the thread starts, so a second work item
            // cannot start a second thread.
            isThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ASCS", "RESTDownloadService starts.");

                    // Databases.
                    MoveQueueData moveQueueData = new MoveQueueData(getBaseContext());
                    DownloadQueueData downloadQueueData = new DownloadQueueData(getBaseContext());

                    Download currentDownload;
                    // The queue size is read once, before the loop. If more downloads arrive and
                    // the counter passes it, the total given to downloadFile becomes the counter
                    // itself: with a count of 3, the fourth download is reported as 4 of 4.
                    int downloadCount = downloadQueueData.getDownloadQueue().size();
                    int downloadCounter = 1;
                    ArrayList<Download> downloadsCompleted = new ArrayList<>();

                    // Google Drive REST.
                    GoogleDriveREST googleDriveREST = new GoogleDriveREST(getBaseContext(), null);

                    // Loop the queue one time.
                    while ((currentDownload = downloadQueueData.getCurrentDownload()) != null && moveQueueData.isQueueEmpty()) {
                        // Download current file.
                        googleDriveREST.downloadFile(currentDownload, downloadCounter, downloadCount < downloadCounter ? downloadCounter : downloadCount);

                        // If device is offline, interrupt queue.
                        if (ASCSGlobals.isOffline(getBaseContext()))
                            break;

                        // These steps run only if the device is still online after downloadFile
                        // returns. A download cut off by going offline is neither counted nor
                        // shown in the notification.
                        downloadCounter++;
                        downloadsCompleted.add(currentDownload);
                    }

                    if (downloadsCompleted.size() > 0)
                        setDownloadCompleteNotification(downloadsCompleted);

                    // The flag is cleared before stopSelf so that the next enqueued work item can
                    // start a new thread.
                    isThreadRunning = false;
                    stopSelf();
                }
            }
            ).start();
        }
    }

    /**
     * Show download complete notification.
     * @param downloadsCompleted Downloads that were completed.
     */
    private void setDownloadCompleteNotification(ArrayList<Download> downloadsCompleted) {
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<Download> downloadsCompletedIterator = downloadsCompleted.iterator();
        Download currentDownload;

        while (downloadsCompletedIterator.hasNext()) {
            currentDownload = downloadsCompletedIterator.next();

            stringBuilder.append("....");
            // The substring starts at the last slash and keeps it, so "/sdcard/docs/a.pdf" becomes
            // the line "..../a.pdf".
            stringBuilder.append(currentDownload.getDestination().substring(currentDownload.getDestination().lastIndexOf("/")));
            stringBuilder.append("\n");
        }

        // Create notification using big text style.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.google_drive_rest_download_complete));
        bigTextStyle.bigText(stringBuilder);

        // ID 2002 differs from the 2000 the upload service uses for its completion notification.
        Notification bigTextDownloadCompleteNotification = new Notification(getBaseContext(), 2002);

        bigTextDownloadCompleteNotification.set()
                .setSmallIcon(R.drawable.ic_action_download)
                .setContentTitle(getString(R.string.google_drive_rest_download_complete))
                .setContentText(String.format(getBaseContext().getResources().getQuantityString(R.plurals.google_drive_rest_n_files_downloaded, downloadsCompleted.size()), downloadsCompleted.size()))
                .setStyle(bigTextStyle)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);

        // If only one download, make notification open download intent.
        if (downloadsCompleted.size() == 1) {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW);

            // If the destination lies outside the provider's configured paths, the exception is
            // logged and contentUri stays null, so the intent is built with no data.
            Uri contentUri = null;
            try {
                contentUri = FileProvider.getUriForFile(
                        getBaseContext(),
                        "com.braritor.studmarc.androidsmartcloudstorage.fileprovider",
                        new File(downloadsCompleted.get(0).getDestination()));
            } catch (IllegalArgumentException e) {
                Log.e("ASCS", "Error while getting content URI for file. The given file is outside the paths supported by the provider.");
            }
            downloadIntent.setDataAndType(contentUri, ASCSGlobals.getMimeType(downloadsCompleted.get(0).getDestination()));
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // This flag lets the chosen viewer read the content URI without holding storage
            // permission itself.
            downloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(downloadIntent, getString(R.string.download_service_open_file));

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1012, so
            // the notification opens the newest file.
            bigTextDownloadCompleteNotification.set()
                    .setContentIntent(PendingIntent.getActivity(getBaseContext(), 1012, chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        bigTextDownloadCompleteNotification.post();
    }
}
