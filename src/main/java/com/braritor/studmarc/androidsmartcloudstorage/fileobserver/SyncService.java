package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.support.v4.app.JobIntentService;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DeleteQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.MoveQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDeleteService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTMoveService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;

import java.io.File;
import java.util.ArrayList;

/**
 * Turns the observed actions, oldest first, into Drive work: uploads for created and changed
 * paths, deletions and the two halves of moves. Only paths that the watched-folder and
 * exempted-type rules let through go to Drive. Each action is marked synced once handled.
 */
public class SyncService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncService.class, 8001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (UserData.isNotInitialized())
            UserData.initialize(getBaseContext());
        // One pass at a time, so no action is handled twice.
        synchronized (SyncService.class) {
            sync(getBaseContext());
        }
    }

    private static void sync(Context context) {
        FileObserverData fileObserverData = new FileObserverData(context);
        UploadQueueData uploadQueueData = new UploadQueueData(context);
        DeleteQueueData deleteQueueData = new DeleteQueueData(context);
        MoveQueueData moveQueueData = new MoveQueueData(context);
        SmartCloudData smartCloudData = new SmartCloudData(context);
        ArrayList<String> watchedFolders = ASCSGlobals.getWatchedFolders(context);
        ArrayList<String> exemptedFileTypes = ASCSGlobals.getExemptedFileTypes(context);

        for (ObservedAction observedAction : fileObserverData.getNotSyncedObservedActions()) {
            File file = observedAction.getFile();
            switch (observedAction.getAction() & FileObserver.ALL_EVENTS) {
                case FileObserver.CREATE:
                case FileObserver.MODIFY:
                    // A dummy file is never uploaded: its content lives on Drive only.
                    if (ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, file) && !ASCSGlobals.isDummyFile(context, file))
                        uploadQueueData.insertOrOverwritePath(file.getPath());
                    break;
                case FileObserver.DELETE:
                    if (ASCSGlobals.isFolderWatched(watchedFolders, file))
                        deleteQueueData.insertPath(file.getPath(), false, false);
                    if (observedAction.isFile())
                        smartCloudData.removePath(file.getPath());
                    else
                        smartCloudData.removePathAndSubPaths(file.getPath());
                    break;
                case FileObserver.MOVED_FROM:
                    // Kept from unwatched folders too, so that the second half of this move is
                    // never paired with an older first half.
                    moveQueueData.insertMovedFrom(file.getPath());
                    break;
                case FileObserver.MOVED_TO:
                    // A move without its first half brings a new path.
                    if (!moveQueueData.insertMovedTo(file.getPath())) {
                        for (String path : ASCSGlobals.findPathsInFolder(context, file, watchedFolders, exemptedFileTypes))
                            uploadQueueData.insertOrOverwritePath(path);
                    }
                    break;
                case FileObserver.OPEN:
                    smartCloudData.update(file);
                    break;
            }
            fileObserverData.setAsSynced(observedAction.getId());
        }

        // Moves go first; deletions wait for them.
        RESTMoveService.enqueueWork(context, new Intent());
        RESTUploadService.enqueueWork(context, new Intent());
        RESTDeleteService.enqueueWork(context, new Intent());
    }
}
