/*
 * Checks end to end that files created, changed, renamed, moved or deleted in the watched
 * Documents folder end up the same on Drive. Files in the unwatched Private folder, of exempted
 * types or hidden must stay off Drive. Each test starts the observer or the garbage collector,
 * changes the file system, then runs jobs until the Drive copy read through onDrive reaches the
 * expected state. Where rows must stay or go, the sync and smart cloud tables are checked too.
 * Several tests stop the observer and call onEvent directly with the events that a rename or
 * deletion produces.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fileobserver;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.FileObserver;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.AppHarness;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.exemptedfiletypes.ExemptedFileTypesData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changes in watched folders reach the Drive stand-in through the file observer as the app joins
 * it: observed actions, SyncService, the queues and the REST services.
 */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest extends AppHarness {

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
        // Private sits beside Documents but is not watched, which gives a target outside the
        // watched folders.
        assertTrue(folder("Private").mkdirs());
    }

    /**
     * The polling condition is true only once the Drive copy exists with exactly the given text; a
     * read that throws while an upload is in progress counts as not yet.
     */
    private boolean driveHolds(String path, String content) {
        try {
            return onDrive(path).isFile() && read(onDrive(path)).equals(content);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aCreatedFileIsUploadedChangedUploadedAgainAndDeletedOnDrive() throws Exception {
        startObserver();
        File notes = write("Documents/notes.txt", "first");
        runJobsUntil(() -> driveHolds("Documents/notes.txt", "first"));
        // The first upload must also post a notification under id 2000.
        idleUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2000) != null);

        // Rewriting the same path must replace the content of the one Drive file.
        write("Documents/notes.txt", "second version");
        runJobsUntil(() -> driveHolds("Documents/notes.txt", "second version"));

        assertTrue(notes.delete());
        runJobsUntil(() -> !onDrive("Documents/notes.txt").exists());
        // After deletion the path must leave the sync table, with no observed action left
        // unsynced.
        assertFalse(new SyncData(app).isPathInSyncDatabase(notes.getPath()));
        assertTrue(new FileObserverData(app).getNotSyncedObservedActions().isEmpty());
    }

    @Test
    public void aRenameIsARenameOnDriveAndAMoveOutOfTheWatchedFoldersADeletion() throws Exception {
        FileObserver observer = startObserver();
        File notes = write("Documents/notes.txt", "notes");
        runJobsUntil(() -> driveHolds("Documents/notes.txt", "notes"));

        // The kernel reports a rename as MOVED_FROM and MOVED_TO, which Robolectric never delivers.
        observer.stopWatching();
        File renamed = folder("Documents/renamed.txt");
        assertTrue(notes.renameTo(renamed));
        // The events are sent in the order a rename produces them: old path first, then new path.
        observer.onEvent(FileObserver.MOVED_FROM, notes.getPath());
        observer.onEvent(FileObserver.MOVED_TO, renamed.getPath());
        // Drive must show the file under its new name and no longer under the old one.
        runJobsUntil(() -> driveHolds("Documents/renamed.txt", "notes") && !onDrive("Documents/notes.txt").exists());
        assertTrue(new SyncData(app).isPathInSyncDatabase(renamed.getPath()));

        // Moving into Private, which is not watched, must delete the Drive copy and create nothing
        // under Private.
        File outside = folder("Private/renamed.txt");
        assertTrue(renamed.renameTo(outside));
        observer.onEvent(FileObserver.MOVED_FROM, renamed.getPath());
        observer.onEvent(FileObserver.MOVED_TO, outside.getPath());
        runJobsUntil(() -> !onDrive("Documents/renamed.txt").exists());
        assertFalse(onDrive("Private").exists());
    }

    @Test
    public void aMovedFolderTakesOnlyItsOwnRowsAndItsNeighbourIsStillDeletedOnDrive() throws Exception {
        // Project-old begins with the name Project, so the test can check that rows under one are
        // not taken with the other.
        assertTrue(folder("Documents/Project").mkdirs() && folder("Documents/Project-old").mkdirs());
        write("Documents/Project/plan.txt", "plan");
        File notes = write("Documents/Project-old/notes.txt", "notes");
        GarbageCollectorService.setDirtyFlag(true);
        // The collector is started with its flag raised, so it uploads the two files that exist
        // before any observer runs.
        ASCSGlobals.startGarbageCollector(app);
        runJobsUntil(() -> driveHolds("Documents/Project/plan.txt", "plan") && driveHolds("Documents/Project-old/notes.txt", "notes"));

        FileObserver observer = startObserver();
        observer.stopWatching();
        File moved = folder("Documents/Moved");
        assertTrue(folder("Documents/Project").renameTo(moved));
        observer.onEvent(FileObserver.MOVED_FROM, folder("Documents/Project").getPath());
        observer.onEvent(FileObserver.MOVED_TO, moved.getPath());
        runJobsUntil(() -> driveHolds("Documents/Moved/plan.txt", "plan") && !onDrive("Documents/Project").exists());
        // The neighbour's rows in both tables must survive the move of Project.
        assertTrue(new SyncData(app).isPathInSyncDatabase(notes.getPath()));
        assertTrue(new SmartCloudData(app).getAllPaths().contains(notes.getPath()));

        // Back under the name that begins its neighbour's, then deleted
        assertTrue(moved.renameTo(folder("Documents/Project")));
        observer.onEvent(FileObserver.MOVED_FROM, moved.getPath());
        observer.onEvent(FileObserver.MOVED_TO, folder("Documents/Project").getPath());
        runJobsUntil(() -> driveHolds("Documents/Project/plan.txt", "plan") && !onDrive("Documents/Moved").exists());
        assertTrue(new SmartCloudData(app).getAllPaths().contains(notes.getPath()));
        assertTrue(folder("Documents/Project/plan.txt").delete() && folder("Documents/Project").delete());
        // The folder is removed from disk before its deletion event is sent; that event carries
        // the extra 0x40000000 bit, which the file deletion below does not.
        observer.onEvent(FileObserver.DELETE | 0x40000000, folder("Documents/Project").getPath());
        runJobsUntil(() -> !onDrive("Documents/Project").exists());
        // Deleting Project must not take the sync row of Project-old/notes.txt.
        assertTrue(new SyncData(app).isPathInSyncDatabase(notes.getPath()));

        assertTrue(notes.delete());
        observer.onEvent(FileObserver.DELETE, notes.getPath());
        // The neighbour's own file is still deleted on Drive when its deletion is reported.
        runJobsUntil(() -> !onDrive("Documents/Project-old/notes.txt").exists());
    }

    /** How often the observer recorded the creation of the path. */
    private int creations(File file) {
        int creations = 0;
        // Only unsynced actions are scanned; masking with 0xFFF keeps the low twelve bits, so
        // higher flag bits set with CREATE (256) still compare equal.
        for (ObservedAction action : new FileObserverData(app).getNotSyncedObservedActions())
            if ((action.getAction() & 0xFFF) == FileObserver.CREATE && action.getPath().equals(file.getPath()))
                creations++;
        return creations;
    }

    @Test
    public void theObserverOutlivesItsJobAndTheNextStartReplacesIt() throws Exception {
        ServiceController<FileObserverService> first = Robolectric.buildService(FileObserverService.class).create();
        // The service is created and its work method called directly, as the job system would call
        // it.
        first.get().onHandleWork(new Intent());
        awaitObserver();
        // The job ends once the setup is handed on, and its service with it.
        first.destroy();
        // A file written after that service is destroyed is still uploaded, which shows the
        // observer keeps running.
        write("Documents/early.txt", "early");
        runJobsUntil(() -> driveHolds("Documents/early.txt", "early"));

        // Opening the app starts the service again.
        startObserver();
        File later = write("Documents/later.txt", "later");
        idleUntil(() -> creations(later) > 0);
        // After the first creation appears, the 300 ms pause gives a second observer time to
        // record its own; exactly one shows that the new start replaced the old observer.
        Thread.sleep(300);
        assertEquals(1, creations(later));
    }

    @Test
    public void aFolderMovedAwayIsNoLongerWatchedUnderItsOldName() throws Exception {
        File old = folder("Documents/Old");
        assertTrue(old.mkdirs());
        FileObserver observer = startObserver();
        File renamed = folder("Documents/New");
        assertTrue(old.renameTo(renamed));
        // The move events carry the same 0x40000000 bit as the folder deletion in the previous
        // test.
        observer.onEvent(FileObserver.MOVED_FROM | 0x40000000, old.getPath());
        observer.onEvent(FileObserver.MOVED_TO | 0x40000000, renamed.getPath());
        write("Documents/New/later.txt", "later");
        idleUntil(() -> creations(folder("Documents/New/later.txt")) > 0);
        Thread.sleep(300);
        // After the same 300 ms pause, no creation may be recorded under the folder's old path.
        assertEquals(0, creations(folder("Documents/Old/later.txt")));
    }

    @Test
    public void filesOfUnwatchedFoldersAndExemptedTypesStayOffDrive() throws Exception {
        // tmp is registered as exempted before the observer starts.
        new ExemptedFileTypesData(app).insertExemptedFileType("tmp");
        startObserver();
        write("Private/secret.txt", "secret");
        write("Documents/cache.tmp", "cache");
        write("Documents/.hidden", "hidden");
        write("Documents/kept.txt", "kept");
        runJobsUntil(() -> driveHolds("Documents/kept.txt", "kept")
                && new FileObserverData(app).getNotSyncedObservedActions().isEmpty());
        assertFalse(onDrive("Documents/cache.tmp").exists());
        assertFalse(onDrive("Documents/.hidden").exists());
        assertFalse(onDrive("Private").exists());
        // The sync table must then hold only kept.txt.
        assertEquals(Collections.singletonList(folder("Documents/kept.txt").getPath()), new SyncData(app).getAllPaths());
    }
}
