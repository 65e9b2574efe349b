package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asynchron service that handles inserts into dummy queue.
 */
public class DummyService extends JobIntentService {
    /**
     * Enqueue work in dummy service.
     * @param context The context.
     * @param work The work to do.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Job ID 8010 must stay the same for this class on every call, and differ from the IDs of
        // the other services (8005, 8006, 8008, 8009).
        enqueueWork(context, DummyService.class, 8010, work);

    }

    // If service thread is running.
    private static volatile boolean isThreadRunning = false;

    @Override
    protected void onHandleWork(Intent intent) {

        // A thread from an earlier call is still draining the queue. It reads the queue head again
        // on each pass, so this call starts nothing new.
        if (isThreadRunning)
            stopSelf();
        else {
            // Do the job. The flag is set before the thread starts, so a second work item cannot
            // start a second thread.
            isThreadRunning = true;
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ASCS", "DummyService starts.");

                            // The databases.
                            SyncData syncData = new SyncData(getBaseContext());
                            SmartCloudData smartCloudData = new SmartCloudData(getBaseContext());
                            UploadQueueData uploadQueueData = new UploadQueueData(getBaseContext());
                            DownloadQueueData downloadQueueData = new DownloadQueueData(getBaseContext());
                            DummyQueueData dummyQueueData = new DummyQueueData(getBaseContext());

                            String currentDummyPath;
                            File currentFile;
                            // Starts at 0, so an empty file met before any non-empty one is
                            // removed from the queue at once.
                            long lastTimeFileNotEmpty = 0;

                            // The loop ends only when the dummy queue has no entry left. Each pass
                            // takes the current head again.
                            while ((currentDummyPath = dummyQueueData.getCurrentDummyPath()) != null) {
                                // Pending uploads and downloads of the path are dropped first, so
                                // neither runs for a path that is becoming a dummy or being
                                // deleted.
                                uploadQueueData.removePath(currentDummyPath);
                                downloadQueueData.removeDownload(new Download(currentDummyPath, null));
                                currentFile = new File(currentDummyPath);

                                // If the file is already a dummy file, remove it from the dummy queue once no non-empty file was seen for a minute, and continue.
                                if (currentFile.length() == 0) {
                                    // An empty file stays queued while a non-empty file was seen
                                    // less than 60000 ms (one minute) ago.
                                    if (System.currentTimeMillis() - lastTimeFileNotEmpty > 60000L)
                                        dummyQueueData.removePath(currentDummyPath);
                                    continue;
                                } else
                                    lastTimeFileNotEmpty = System.currentTimeMillis();

                                // Paths known to the sync database are kept as empty placeholder
                                // files. All other paths are deleted from local storage.
                                if (syncData.isPathInSyncDatabase(currentDummyPath)) {
                                    try {
                                        // Change file to dummy.
                                        FileOutputStream currentFileOutputStream = new FileOutputStream(currentFile);
                                        // Opening the stream without append already truncates the
                                        // file to length 0. That zero length is what marks a dummy
                                        // file in the check above.
                                        currentFileOutputStream.write(new byte[0]);
                                        currentFileOutputStream.close();

                                        // Update the database.
                                        smartCloudData.update(currentFile);

                                        Log.i("ASCS", "'" + currentFile.getPath() + "' becomes dummy file.");
                                    } catch (FileNotFoundException e) {
                                        Log.e("ASCS", "Could not find '" + currentDummyPath + "'.", e);
                                        // The entry leaves the queue on failure, so the loop does
                                        // not take the same path again.
                                        dummyQueueData.removePath(currentFile.getPath());
                                    } catch (IOException e) {
                                        Log.e("ASCS", "Could not write to file '" + currentDummyPath + "'.", e);
                                        dummyQueueData.removePath(currentFile.getPath());
                                    }
                                } else {
                                    Log.i("ASCS", "'" + currentFile.getPath() + "' not in sync db, is deleted.");

                                    // Delete the file from local storage.
                                    if (currentFile.delete()) {
                                        smartCloudData.removePath(currentDummyPath);
                                        dummyQueueData.removePath(currentFile.getPath());
                                    } else {
                                        Log.e("ASCS", "Could not delete file '" + currentDummyPath + "'.");
                                        // The entry leaves the queue on failure too, so the loop
                                        // does not take the same path again.
                                        dummyQueueData.removePath(currentFile.getPath());
                                    }
                                }
                            }

                            // Cleared before stopSelf, so the next onHandleWork can start a new
                            // pass.
                            isThreadRunning = false;
                            stopSelf();
                        }
                    }
            ).start();
        }
    }
}
