/*
 * Runs the file watcher as a job: each job stops any previous recursive observer and starts a new
 * one over the root folder, with the Android folder left out. Every forwarded event passes through
 * one callback. It drops noise and unwatched paths, pairs a MOVED_FROM with the next MOVED_TO
 * through the static movedFrom field, and writes the event to FileObserverData. It also keeps the
 * observer tree in step with created and moved folders, turns the opening of a dummy file into a
 * file request, and then enqueues SyncService. The folder lists and the observer are static, so
 * they outlive the job that set them.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.support.v4.app.JobIntentService;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DownloadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DropDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DummyQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;

import javax.annotation.Nullable;

public class FileObserverService extends JobIntentService {
    @Nullable
    private static RecursiveFileObserver recursiveFileObserver;
    /**
     * Snapshots read when the observer is rebuilt; settings changed later take effect only with
     * the next job.
     */
    private static ArrayList<String> watchedFolders = new ArrayList<>();
    private static ArrayList<String> exemptedFileTypes = new ArrayList<>();
    /**
     * Source path of the last MOVED_FROM, waiting for the next MOVED_TO; an empty string means
     * none is pending.
     */
    private static String movedFrom = "";

    public static void enqueueWork(Context context, Intent work) {
        // The same job id is used for every call; GarbageCollectorService uses 8004.
        enqueueWork(context, FileObserverService.class, 8000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Setup runs on the AsyncTask executor, so onHandleWork returns at once. The observer
        // outlives the job: each call stops the observer of the call before, builds a new one and
        // replaces the static reference.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (recursiveFileObserver != null)
                    recursiveFileObserver.stopWatching();
                watchedFolders = ASCSGlobals.getWatchedFolders(getBaseContext());
                exemptedFileTypes = ASCSGlobals.getExemptedFileTypes(getBaseContext());
                // RecursiveFileObserver gives each directory its own observer and calls this
                // onEvent with that directory's path joined to the reported name, so path here is
                // a full path.
                recursiveFileObserver = new RecursiveFileObserver(ASCSGlobals.ROOT_FOLDER.toString(), ASCSGlobals.getAndroidFolder(getBaseContext())) {
                    @Override
                    public void onEvent(int event, String path) {
                        // 0x40000000 is the inotify directory flag: ignore directories being opened
                        if (event == (0x40000000 | FileObserver.OPEN))
                            return;
                        File file = new File(path);
    
                        // Masking with ALL_EVENTS drops the directory flag, so file and folder
                        // events reach the same cases. Access, attribute and close events are
                        // ignored.
                        switch (event & FileObserver.ALL_EVENTS) {
                            case FileObserver.ACCESS:
                            case FileObserver.ATTRIB:
                            case FileObserver.CLOSE_WRITE:
                            case FileObserver.CLOSE_NOWRITE:
                                return;
                            case FileObserver.MOVED_FROM:
                                // After a move away the source path no longer exists, so it is
                                // neither a file nor a directory and passes the watched check
                                // below; the event is recorded as well.
                                movedFrom = path;
                                break;
                            case FileObserver.MOVED_TO:
                                // The destination lies outside the watched folders, so the source
                                // has left them. An empty destination file gets a download queued
                                // from the old path to the new one, and the REST download service
                                // is started. The source is then recorded as deleted.
                                if (!ASCSGlobals.isFolderWatched(watchedFolders, file) && !movedFrom.isEmpty()) {
                                    if (file.length() == 0) {
                                        new DownloadQueueData(getBaseContext()).insertPath(movedFrom, file.getPath());
                                        RESTDownloadService.enqueueWork(getBaseContext(), new Intent());
                                    }
                                    FileObserverData fileObserverData = new FileObserverData(getBaseContext());
                                    // the moved away source is recorded as deleted (with the directory flag for folders)
                                    int action = ASCSGlobals.isFile(movedFrom) ? FileObserver.DELETE : 0x40000000 | FileObserver.DELETE;
                                    fileObserverData.insertObservedAction(new File(movedFrom), action, Calendar.getInstance().getTimeInMillis());
                                }
                                // Cleared on every MOVED_TO, paired or not, so an old source never
                                // pairs with a later move.
                                movedFrom = "";
                                break;
                        }
                        // A file also has to pass the exempted file types, while a folder is
                        // checked only against the watched folder list.
                        if ((file.isFile() && !ASCSGlobals.isFileWatched(watchedFolders, exemptedFileTypes, file)) ||
                                (file.isDirectory() && !ASCSGlobals.isFolderWatched(watchedFolders, file)))
                            return;
                        DownloadQueueData downloadQueueData = new DownloadQueueData(getBaseContext());
                        // Plain MODIFY events are dropped while a download is current or the
                        // drop folder download thread is running.
                        if ((downloadQueueData.getCurrentDownload() != null || DropDownloadService.isThreadRunning()) && event == FileObserver.MODIFY)
                            return;
                        // The raw event is stored with the directory flag included, so
                        // ObservedAction.isFile can later tell folders from files.
                        new FileObserverData(getBaseContext()).insertObservedAction(file, event, Calendar.getInstance().getTimeInMillis());
                        // Each directory needs its own observer, so a folder created in a watched
                        // area gets one at once; addAndWatchDirectory does nothing before
                        // startWatching has run.
                        if (file.isDirectory() && (event & FileObserver.ALL_EVENTS) == FileObserver.CREATE && recursiveFileObserver != null && ASCSGlobals.isFolderWatched(watchedFolders, file))
                            recursiveFileObserver.addAndWatchDirectory(file);
                        // A folder moved away no longer exists, so its event's directory flag
                        // tells that it was one.
                        if ((file.isDirectory() || (event & 0x40000000) != 0) && recursiveFileObserver != null) {
                            if ((event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_FROM)
                                recursiveFileObserver.stopWatchingDirectory(path);
                            else if ((event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_TO)
                                recursiveFileObserver.addAndWatchDirectory(file);
                        }
                        // The exact comparison with OPEN lets only a plain open count. For a dummy
                        // file not yet in the download queue, an open while the path is in the
                        // dummy queue only removes it from that queue. Any other open marks the
                        // path as requested, cancels notification 2003 and starts the file
                        // requests notification.
                        if (file.isFile() && event == FileObserver.OPEN) {
                            SyncData syncData = new SyncData(getBaseContext());
                            if (ASCSGlobals.isDummyFile(getBaseContext(), file)) {
                                if (!downloadQueueData.isAlreadyInDownloadQueue(file.getPath())) {
                                    DummyQueueData dummyQueueData = new DummyQueueData(getBaseContext());
                                    if (dummyQueueData.isAlreadyInDummyQueue(file.getPath()))
                                        dummyQueueData.removePath(file.getPath());
                                    else {
                                        syncData.setAsRequested(file.getPath(), true);
                                        new Notification(getBaseContext(), 2003).cancel();
                                        ASCSGlobals.startFileRequestsNotification(getBaseContext());
                                    }
                                }
                            }
                        }
                        // Reached by every event that passed the filters, including the move-away
                        // of a source.
                        SyncService.enqueueWork(getBaseContext(), new Intent());
                    }
                };
                try {
                    recursiveFileObserver.startWatching();
                } catch (ConcurrentModificationException ignored) {
                }
            }
        });
    }
}
