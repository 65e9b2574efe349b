/*
 * Checks SpaceAlertActivity, which receives a byte goal in the SPACE_ALERT_SIZE extra and lists
 * candidate files to empty. The tests seed Documents with files of set sizes recorded in SyncData
 * and SmartCloudData. They then check which candidates are offered and the goal and chosen texts,
 * deny or fail to choose some, and press the free-up button. Finally they check which files were
 * emptied or queued and which denials were stored.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.content.Intent;
import android.os.FileObserver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.AppHarness;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.SpaceAlertActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DummyQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.Candidate;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.CandidateAdapter;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.Suggestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpaceAlertTest extends AppHarness {
    private static final long MIB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
    }

    /**
     * Makes a file of exactly size bytes: setLength sets the length, and the one byte written at
     * position 0 does not extend it. The file is only recorded in SyncData and SmartCloudData; no
     * upload is queued here.
     */
    private File mirrored(String name, long size) throws Exception {
        File file = folder("Documents/" + name);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
            randomAccessFile.setLength(size);
            randomAccessFile.write(1);
        }
        new SyncData(app).insertPath(file);
        new SmartCloudData(app).insertPath(file);
        return file;
    }

    private SpaceAlertActivity startSpaceAlert(long size) {
        return Robolectric.buildActivity(SpaceAlertActivity.class,
                new Intent(app, SpaceAlertActivity.class).putExtra(ASCSGlobals.SPACE_ALERT_SIZE, size)).setup().get();
    }

    /**
     * Collected into a set so the checks ignore the adapter's order.
     */
    private static HashSet<String> paths(CandidateAdapter adapter) {
        HashSet<String> paths = new HashSet<>();
        for (Candidate candidate : adapter.getCandidates())
            paths.add(candidate.getPath());
        return paths;
    }

    @Test
    public void theAcceptedCandidatesBecomeDummyFilesAndTheDeniedOneIsRecorded() throws Exception {
        File large = mirrored("large.bin", 3 * MIB);
        File medium = mirrored("medium.bin", 2 * MIB);
        File small = mirrored("small.bin", MIB);
        FileObserver observer = startObserver();

        SpaceAlertActivity activity = startSpaceAlert(4 * MIB);
        ListView list = activity.findViewById(R.id.space_alert_listview);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        CandidateAdapter adapter = (CandidateAdapter) list.getAdapter();
        // With a 4 MiB goal, large (3 MiB) and medium (2 MiB) reach it at 5 MiB, so only those two
        // are offered and small is left out.
        assertEquals(new HashSet<>(Arrays.asList(large.getPath(), medium.getPath())), paths(adapter));
        assertEquals("Goal: 4 MB", ((TextView) activity.findViewById(R.id.space_alert_goal_text)).getText().toString());
        assertEquals("Chosen: 5 MB", ((TextView) activity.findViewById(R.id.space_alert_currently_text)).getText().toString());

        // Denying the large file brings the small one in its place.
        View largeRow = list.getChildAt(adapter.getCandidates().indexOf(new Candidate(large.getPath(), 0, 0, 0, 0, 0, 0)));
        ((CheckBox) largeRow.findViewById(R.id.folder_iswatched)).performClick();
        // The row lookup above needs a Candidate holding only the path to equal the listed one.
        // The denied large row stays listed, so the count becomes 3, and medium plus small give 3
        // MiB, below the 4 MiB goal.
        idleUntil(() -> adapter.getCount() == 3);
        assertTrue(paths(adapter).contains(small.getPath()));
        assertEquals("Chosen: 3 MB", ((TextView) activity.findViewById(R.id.space_alert_currently_text)).getText().toString());

        click(activity, app.getString(R.string.space_alert_free_up_space));
        // DummyService opens each file to empty it; the kernel reports that as OPEN.
        DummyQueueData dummyQueue = new DummyQueueData(app);
        // On each poll, files already emptied but still queued get the OPEN event; polling stops
        // once both files are empty and out of the dummy queue.
        runJobsUntil(() -> {
            for (File file : Arrays.asList(medium, small)) {
                if (file.length() == 0 && dummyQueue.isAlreadyInDummyQueue(file.getPath()))
                    observer.onEvent(FileObserver.OPEN, file.getPath());
            }
            return medium.length() == 0 && small.length() == 0 && !dummyQueue.isAlreadyInDummyQueue(small.getPath())
                    && !dummyQueue.isAlreadyInDummyQueue(medium.getPath());
        });
        assertTrue(activity.isFinishing());
        // The denied file keeps all 3 MiB.
        assertEquals(3 * MIB, large.length());
        assertTrue(ASCSGlobals.isDummyFile(app, medium));
        assertTrue(new SyncData(app).isPathInSyncDatabase(small.getPath()));
        assertTrue(new SyncData(app).getRequestedPaths().isEmpty());

        List<Suggestion> suggestions = new SmartCloudData(app).getNotUploadedSuggestions();
        // All three files were offered at some point, so three suggestions are stored and only the
        // large one is marked denied; the candidate figures count that denial as 1.
        assertEquals(3, suggestions.size());
        for (Suggestion suggestion : suggestions)
            assertEquals(suggestion.getPath().equals(large.getPath()), suggestion.isDenied());
        for (Candidate candidate : new SmartCloudData(app).getCandidatesSimpleAlgorithm(0, 0))
            assertEquals(candidate.getPath().equals(large.getPath()) ? 1 : 0, candidate.getDenied());
    }

    @Test
    public void aFileNotOnDriveCannotBeChosenNorAnyFileOnceFreeingStarts() throws Exception {
        // Both files are 3 MiB, so reaching 4 MiB needs both and both are listed. Removing
        // unsynced from SyncData marks it as not on Drive.
        File synced = mirrored("synced.bin", 3 * MIB);
        File unsynced = mirrored("unsynced.bin", 3 * MIB);
        new SyncData(app).removePathAndSubPaths(unsynced.getPath());
        SpaceAlertActivity activity = startSpaceAlert(4 * MIB);
        ListView list = activity.findViewById(R.id.space_alert_listview);
        // Also waits for both rows to be laid out, since getChildAt below reads the views
        // themselves.
        idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        CandidateAdapter adapter = (CandidateAdapter) list.getAdapter();
        int notOnDrive = adapter.getCandidates().indexOf(new Candidate(unsynced.getPath(), 0, 0, 0, 0, 0, 0));

        View row = list.getChildAt(notOnDrive);
        // The box of the file not on Drive is disabled, and after a click on its row the file
        // still counts as denied.
        assertFalse(row.findViewById(R.id.folder_iswatched).isEnabled());
        row.findViewById(R.id.folder).performClick();
        assertTrue(adapter.getItem(notOnDrive).isCurrentlyDenied());

        click(activity, app.getString(R.string.space_alert_free_up_space));
        // With two rows, 1 - notOnDrive is the index of the synced file's row; its box is disabled
        // once freeing starts.
        View syncedBox = list.getChildAt(1 - notOnDrive).findViewById(R.id.folder_iswatched);
        idleUntil(() -> !syncedBox.isEnabled());
        idleUntil(activity::isFinishing);
        assertTrue(new DummyQueueData(app).isAlreadyInDummyQueue(synced.getPath()));
        assertFalse(new DummyQueueData(app).isAlreadyInDummyQueue(unsynced.getPath()));
    }

    @Test
    public void withoutCandidatesTheNoFilesCardShowsAndTheButtonIsOff() throws Exception {
        // setUp records no file, so there is nothing to offer.
        SpaceAlertActivity activity = startSpaceAlert(4 * MIB);
        idleUntil(() -> shows(activity, app.getString(R.string.space_alert_no_files_found)));
        assertFalse(find(activity, android.widget.Button.class, app.getString(R.string.space_alert_free_up_space)).isEnabled());
    }
}
