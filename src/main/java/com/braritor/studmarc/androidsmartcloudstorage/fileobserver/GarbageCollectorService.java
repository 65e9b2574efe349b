/*
 * Runs a consistency pass on its own thread whenever a change was flagged with setDirtyFlag, then
 * enqueues SyncService. The pass reconciles the stored watched folders, smart cloud paths, sync
 * data and the upload and delete queues with the file system and the current watched settings. The
 * two static volatile flags are shared by all instances: dirtyFlag asks for a pass and
 * isThreadRunning keeps passes from overlapping. The steps run in a fixed order, and later steps
 * see what earlier ones wrote; for example, the delete queue step reads the deletions queued by
 * the sync data step.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DeleteQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Deletion;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Upload;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolderData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class GarbageCollectorService extends JobIntentService {
    /**
     * Read at the start of each pass and used by every step of it.
     */
    private ArrayList<String> watchedFolders;
    private ArrayList<String> exemptedFileTypes;
    private static volatile boolean isThreadRunning = false;
    /**
     * A job that finds this false does nothing, so a pass runs only after setDirtyFlag(true).
     */
    private static volatile boolean dirtyFlag = false;

    public GarbageCollectorService() {
        watchedFolders = new ArrayList<>();
        exemptedFileTypes = new ArrayList<>();
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GarbageCollectorService.class, 8004, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // When no pass is due, the service stops at once. The running flag is set before the
        // thread starts, so a second job cannot start a second pass.
        if (!isThreadRunning && dirtyFlag) {
            isThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the pass reads anything, so a change flagged during the pass
                    // is kept for the next one.
                    dirtyFlag = false;
                    Log.d("ASCS", "GarbageCollectorService starts.");
                    watchedFolders = ASCSGlobals.getWatchedFolders(getBaseContext());
                    exemptedFileTypes = ASCSGlobals.getExemptedFileTypes(getBaseContext());
                    ensureWatchedFoldersConsistency();
                    ensureSmartCloudConsistency();
                    ensureSyncDataConsistency();
                    ensureUploadQueueConsistency();
                    ensureDeleteQueueConsistency();
                    // Started after the pass, so the sync sees the queue entries and observed
                    // actions the pass wrote.
                    SyncService.enqueueWork(getBaseContext(), new Intent());
                    // The running flag is reset only after every step has finished.
                    isThreadRunning = false;
                    stopSelf();
                }
            }).start();
        } else
            stopSelf();
    }

    /**
     * Static, so any component can request a pass without an instance; the request is acted on at
     * the next enqueueWork.
     */
    public static void setDirtyFlag(boolean dirtyFlag) {
        GarbageCollectorService.dirtyFlag = dirtyFlag;
    }

    private void ensureWatchedFoldersConsistency() {
        WatchedFolderData watchedFolderData = new WatchedFolderData(getBaseContext());
        File androidFolder = ASCSGlobals.getAndroidFolder(getBaseContext());
        // The Android folder is marked as not watched on every pass; when getAndroidFolder returns
        // null this step is skipped.
        if (androidFolder != null)
            watchedFolderData.setAsWatched(androidFolder.getPath(), false);
        for (String watchedFolder : watchedFolders) {
            File file = new File(watchedFolder);
            // A folder that was deleted or replaced by a file loses its record; getAbsoluteFile
            // resolves a relative path against the working directory before the check.
            if (!file.getAbsoluteFile().exists() || !file.isDirectory()) {
                watchedFolderData.removePath(watchedFolder);
                Log.d("ASCS", "'" + watchedFolder + "' does not exist anymore or is not a directory and is therefore deleted from the watched folders.");
            }
        }
    }

    /**
     * First removes smart cloud paths that are gone or not watched as files. It then re-reads the
     * list, so the contains check sees those removals, and adds every existing sync data path
     * still missing. A path removed in the first loop comes back in the second if it exists and is
     * in sync data.
     */
    private void ensureSmartCloudConsistency() {
        SmartCloudData smartCloudData = new SmartCloudData(getBaseContext());
        ArrayList<String> smartCloudArrayList = smartCloudData.getAllPaths();
        for (String smartCloud : smartCloudArrayList) {
            File fileOrFolder = new File(smartCloud);
            if (!fileOrFolder.exists() || !ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, fileOrFolder)) {
                smartCloudData.removePath(smartCloud);
                Log.d("ASCS", "'" + smartCloud + "' is in database but not watched or does not exist anymore and is therefore deleted (smart cloud consistency).");
            }
        }
        SyncData syncData = new SyncData(getBaseContext());
        ArrayList<String> pathsArrayList = syncData.getAllPaths();
        smartCloudArrayList = smartCloudData.getAllPaths();
        for (String path : pathsArrayList) {
            File file = new File(path);
            if (file.exists() && !smartCloudArrayList.contains(path))
                smartCloudData.insertPath(file);
        }
    }

    private void ensureSyncDataConsistency() {
        WatchedFolderData watchedFolderData = new WatchedFolderData(getBaseContext());
        DeleteQueueData deleteQueueData = new DeleteQueueData(getBaseContext());
        UploadQueueData uploadQueueData = new UploadQueueData(getBaseContext());
        SmartCloudData smartCloudData = new SmartCloudData(getBaseContext());
        FileObserverData fileObserverData = new FileObserverData(getBaseContext());
        SyncData syncData = new SyncData(getBaseContext());
        ArrayList<String> pathsArrayList = syncData.getAllPaths();
        for (String path : pathsArrayList) {
            File file = new File(path);
            // A path is dropped when it is gone or neither a watched file nor a watched folder: it
            // is queued for deletion and its smart cloud records are removed. A deleted file is
            // not isFile, so a removed /x/a.txt takes the removePathAndSubPaths branch. The
            // watched folder record is dropped only when the path is gone.
            if (!file.exists() || (!ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, file) && !ASCSGlobals.isFolderWatched(watchedFolders, file))) {
                Log.d("ASCS", "'" + path + "' is online but not watched or does not exist anymore and is therefore deleted (sync data consistency).");
                deleteQueueData.insertPath(path, false, true);
                if (file.isFile())
                    smartCloudData.removePath(path);
                else
                    smartCloudData.removePathAndSubPaths(path);
                if (!file.exists())
                    watchedFolderData.removePath(path);
            }
        }
        //collect the local watched folders and files
        ArrayList<String> watchedPaths = ASCSGlobals.findPathsInFolder(getBaseContext(), ASCSGlobals.ROOT_FOLDER, watchedFolders, exemptedFileTypes);
        //add paths to FileObserverData if key exist neither in SyncData nor UploadQueueData
        for (String watchedPath : watchedPaths) {
            // Local watched paths that are neither in sync data nor queued for upload are logged
            // as CREATE events with the current time, so they enter the observed actions like
            // newly created files.
            if (!pathsArrayList.contains(watchedPath) && !uploadQueueData.isAlreadyInUploadQueue(watchedPath)) {
                fileObserverData.insertObservedAction(new File(watchedPath), FileObserver.CREATE, Calendar.getInstance().getTimeInMillis());
                Log.d("ASCS", "'" + watchedPath + "' does not exist online and is therefore created (sync data consistency).");
            }
        }
    }

    private void ensureUploadQueueConsistency() {
        UploadQueueData uploadQueueData = new UploadQueueData(getBaseContext());
        ArrayList<Upload> uploadQueue = uploadQueueData.getUploadQueue();
        // Queued uploads whose files are no longer watched, for example after a folder was
        // unwatched or a type exempted, are dropped.
        for (Upload upload : uploadQueue)
            if (!ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, upload.getFile()))
                uploadQueueData.removePath(upload.getPath());
    }

    private void ensureDeleteQueueConsistency() {
        DeleteQueueData deleteQueueData = new DeleteQueueData(getBaseContext());
        ArrayList<Deletion> deleteQueue = deleteQueueData.getDeleteQueue();
        // The reverse of the upload check: a queued deletion is dropped when its file is watched,
        // so a path that is watched again is not deleted.
        for (Deletion deletion : deleteQueue)
            if (ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, deletion.getFile()))
                deleteQueueData.removePath(deletion.getPath());
    }
}
