/*
 * Shows a low-space alert that lists files which together could free a target number of bytes,
 * read from the hosting activity's intent. onResume closes the activity when no target was given
 * or an upload is running. Otherwise it fills the lazily created adapter from getCandidates on a
 * background thread, and that search keeps asking SmartCloudData with smaller minimum sizes until
 * the non-denied sizes reach the target. The adapter reports back through OnDenyListener to top up
 * the list after a denial and to refresh the goal and progress texts. The free-up button records
 * every candidate, queues the accepted ones for DummyService and closes the activity.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DummyQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DummyService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.Candidate;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.CandidateAdapter;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;

import java.io.File;
import java.util.ArrayList;

/**
 * This fragment shows the user warning at low disk space.
 *
 * @see ASCSFragment
 */
public class SpaceAlertFragment extends ASCSFragment {
    /**
     * Created on first use by getCandidateAdapter, so other code reaches it through that method
     * rather than this field, which may still be null.
     */
    private CandidateAdapter candidateAdapter;

    /**
     * Stays null when onViewCreated finds no main layout, which is why onResume checks it before
     * disabling it.
     */
    private ASCSButton spaceAlertFreeUpSpaceButton;
    private LinearLayout main;
    /**
     * Target in bytes. -1 means the intent carried no size, and onResume then closes the activity.
     */
    private long spaceToBeFreedUp = -1;

    /**
     * Static and so shared by every instance: true from onResume until onPause.
     */
    public static boolean isOnDisplay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its adapter and candidate list, across configuration changes.
        setRetainInstance(true);

        // Needed for the framework to call onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_space_alert, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        main = view.findViewById(R.id.main_layout);

        final ProgressBar spaceAlertProgressBar = getNonNullView().findViewById(R.id.space_alert_progressbar);

        // Without the layout, no button is built and no size is read from the intent.
        if (main == null) {
            return;
        }

        // Space alert free up space button
        spaceAlertFreeUpSpaceButton = new ASCSButton(getParentContext(), main, getString(R.string.space_alert_free_up_space));
        spaceAlertFreeUpSpaceButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the adapter and the button so the list cannot change while it is being
                // written out.
                getCandidateAdapter().disableGlobal();

                v.setEnabled(false);

                spaceAlertProgressBar.setVisibility(View.VISIBLE);

                // The database writes and service start run off the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        SmartCloudData smartCloudData = new SmartCloudData(getParentContext());

                        DummyQueueData dummyQueue = new DummyQueueData(getParentContext());
                        // Each candidate is stored as a suggestion with its denied flag. A denied
                        // one has its denied count raised by one, and any other has its path
                        // queued for DummyService.
                        for (Candidate candidate : getCandidateAdapter().getCandidates()) {
                            smartCloudData.insertSuggestion(new File(candidate.getPath()), candidate.isCurrentlyDenied());

                            if (candidate.isCurrentlyDenied()) {
                                smartCloudData.setNewDeniedValue(candidate.getPath(), candidate.getDenied() + 1);
                                Log.w("ASCS", "'" + candidate.getPath() + "' rejects candidacy for dummy file.");
                            } else {
                                dummyQueue.insertPath(candidate.getPath());
                            }
                        }

                        // Started only after the loop, so the queue already holds every accepted
                        // path.
                        DummyService.enqueueWork(getParentContext(), new Intent());

                        // Force cancellation of the notification
                        new Notification(getParentContext(), 2004).cancel();

                        // The fragment may have been detached while the task ran, and then there
                        // is no activity to close.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        activity.finish();
                    }
                });
            }
        });

        ListView candidateListView = view.findViewById(R.id.space_alert_listview);
        // The adapter is created here on first layout if no earlier call has created it.
        candidateListView.setAdapter(getCandidateAdapter());

        // A missing extra yields -1.
        spaceToBeFreedUp = getActivity().getIntent().getLongExtra(ASCSGlobals.SPACE_ALERT_SIZE, -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        isOnDisplay = true;

        getActionBar().setTitle(getString(R.string.space_alert));
        getActionBar().setDisplayHomeAsUpEnabled(false);

        final ProgressBar progressBar = getNonNullView().findViewById(R.id.space_alert_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        UploadQueueData data = new UploadQueueData(getParentContext());
        // A missing target or an upload in progress ends the screen before any candidate search
        // starts.
        if (spaceToBeFreedUp < 0 || data.getCurrentUpload() != null) {
            getActivity().finish();
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Starts from an empty seed, so the search is driven only by the data store.
                final ArrayList<Candidate> candidates = getCandidates(new ArrayList<Candidate>());

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // Adapter and view updates are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCandidateAdapter().addCandidates(candidates);

                        // If no candidates, disable the button
                        if (getCandidateAdapter().getCount() == 0 && spaceAlertFreeUpSpaceButton != null && main != null) {
                            spaceAlertFreeUpSpaceButton.getButton().setEnabled(false);

                            // The no-files card is added only while main holds a single child.
                            if (main.getChildCount() == 1) {
                                Card noFiles = new Card(getParentContext(), main, 0);
                                noFiles.addTitle(getString(R.string.space_alert_no_files_found));
                                noFiles.addText(getString(R.string.space_alert_no_files_found_text));
                            }
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the flag is false once the pause begins.
        isOnDisplay = false;

        super.onPause();
    }

    /**
     * Inflates the "space_alert_menu" resource for display.
     *
     * @param menu     The menu to inflate.
     * @param inflater The MenuInflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the activity or other fragments, leaving only this menu's items.
        menu.clear();
        inflater.inflate(R.menu.space_alert_menu, menu);
    }

    /**
     * Selects which option to choose based on MenuItem ID.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        // Only the cancel item is handled here: it closes the screen without writing any candidate
        // decisions.
        if (itemID != R.id.action_cancel) {
            return super.onOptionsItemSelected(item);
        }

        getActivity().finish();

        return true;
    }

    /**
     * After a denial, onDeny reruns getCandidates seeded with the adapter's list, so the search
     * only adds files until the accepted sizes again reach the target. updateText forwards to
     * updateStatusText.
     */
    private CandidateAdapter getCandidateAdapter() {
        if (candidateAdapter == null) {
            candidateAdapter = new CandidateAdapter(getParentContext(), new OnDenyListener() {
                @Override
                public void onDeny(final ArrayList<Candidate> candidates) {
                    final ProgressBar progressBar = getNonNullView().findViewById(R.id.space_alert_progressbar);
                    progressBar.setVisibility(View.VISIBLE);

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Seeding with the given list keeps its entries and order and only
                            // appends new ones.
                            final ArrayList<Candidate> newCandidates = getCandidates(candidates);

                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getCandidateAdapter().addCandidates(newCandidates);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }

                @Override
                public void updateText(ArrayList<Candidate> candidates) {
                    updateStatusText(candidates);
                }
            });
        }

        return candidateAdapter;
    }

    /**
     * Shows both figures in MiB using integer division. For a 157286400-byte target the goal reads
     * 150. The current figure counts only non-denied candidates and turns red while it is below
     * the target. It returns early once the view is gone.
     */
    private void updateStatusText(ArrayList<Candidate> candidates) {
        View view = getView();
        if (view == null) {
            return;
        }

        TextView goalText = view.findViewById(R.id.space_alert_goal_text);
        goalText.setTypeface(ASCSGlobals.getRobotoTypeface(getParentContext()));

        TextView currText = view.findViewById(R.id.space_alert_currently_text);
        currText.setTypeface(ASCSGlobals.getRobotoTypeface(getParentContext()));

        // Integer division truncates, so 1.5 MiB shows as 1.
        goalText.setText(String.format(getString(R.string.space_alert_goal), spaceToBeFreedUp / 1024 / 1024));

        long currentlyFreedUp = 0;
        for (Candidate c : candidates) {
            if (!c.isCurrentlyDenied()) {
                currentlyFreedUp += c.getSize();
            }
        }

        currText.setText(String.format(getString(R.string.space_alert_currently), currentlyFreedUp / 1024 / 1024));
        currText.setTextColor(currentlyFreedUp < spaceToBeFreedUp ? Color.RED : Color.argb(255, 0xB0, 0xD0, 0x76));
    }

    /**
     * Starts from the candidates in initialCandidates, kept in their order, then widens the list
     * from the data store until the non-denied sizes reach spaceToBeFreedUp. Duplicates are
     * skipped through contains, so skipping depends on Candidate equality.
     */
    private ArrayList<Candidate> getCandidates(ArrayList<Candidate> initialCandidates) {
        /* Halve the minimum candidate size until enough space is found. */
        long minimumCandidateSize = spaceToBeFreedUp * 2;
        SmartCloudData smartCloudData = new SmartCloudData(getParentContext());

        // Copying leaves the caller's list untouched.
        ArrayList<Candidate> candidates = new ArrayList<>(initialCandidates);
        // The minimum is halved before each query, so the first query uses the target itself. For
        // a 100 MiB target the minimums run 100 MiB, 50 MiB, 25 MiB and so on. The loop ends once
        // the list is large enough or the minimum has fallen to 512 bytes or below, so an
        // unreachable target still returns whatever was found.
        while (!isListLargeEnough(candidates) && minimumCandidateSize > 0.5 * 1024) {
            minimumCandidateSize /= 2;

            // Each pass asks for candidates toward the full target that are at least the current
            // minimum.
            ArrayList<Candidate> cand = smartCloudData.getCandidatesSimpleAlgorithm(spaceToBeFreedUp, minimumCandidateSize);
            for (Candidate c : cand) {
                if (!candidates.contains(c)) {
                    candidates.add(c);

                    // Stops adding as soon as the target is met, and the while condition then ends
                    // the search.
                    if (isListLargeEnough(candidates)) {
                        break;
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * Sums only non-denied sizes. For a 100 MiB target, candidates of 60 MiB and a denied 50 MiB
     * give 60 MiB and return false. An empty list gives 0, which meets only a target of 0 or less.
     */
    private boolean isListLargeEnough(ArrayList<Candidate> list) {
        long totalSize = 0;
        for (Candidate c : list) {
            if (!c.isCurrentlyDenied()) {
                totalSize += c.getSize();
            }
        }

        return totalSize >= spaceToBeFreedUp;
    }

    /**
     * Implemented inside getCandidateAdapter and handed to the adapter. onDeny receives the list
     * to reseed the search, and updateText receives the list whose non-denied sizes are totalled.
     */
    public interface OnDenyListener {
        void onDeny(ArrayList<Candidate> candidates);

        void updateText(ArrayList<Candidate> candidates);
    }
}
