/*
 * Lets the user choose which folders are watched and saves that choice. On each resume it checks
 * READ_EXTERNAL_STORAGE and either starts a loader thread or requests the permission with code
 * 1002. After a delay, the loader builds a WatchedFolderAdapter on the UI thread. The adapter's
 * progress callback swaps a progress layout against the list and toggles the three menu items
 * through the stored menu. The save item writes every folder's watched state on a background
 * thread and navigates away at once. During setup, an explanation dialog is shown on each resume
 * until its button is pressed.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast.IconToast;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.AfterPermissionGranted;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolder;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolderAdapter;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolderData;

public class WatchedFoldersFragment extends ASCSFragment {

    /**
     * Rebuilt on every successful load. The menu actions and the save thread treat null as not
     * loaded yet and do nothing.
     */
    private WatchedFolderAdapter watchedFolderAdapter;
    /**
     * Kept from onCreateOptionsMenu so the progress callback can enable and disable the items. It
     * is null until the menu has been created.
     */
    private Menu menu;
    /**
     * The most recent loader; onPause interrupts it.
     */
    private Thread loaderThread;
    /**
     * Built only while setup is active and null otherwise; the checks in onResume and onPause rely
     * on that.
     */
    private MaterialDialog setupDialog;
    /**
     * Set only by the dialog's button, so a dialog closed by onPause is shown again on the next
     * resume.
     */
    private boolean dialogDismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter, dialog and dismissed flag across configuration
        // changes.
        setRetainInstance(true);
        // Without this call, the options menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_watched_folders, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The dialog is only built here and onResume shows it. Back presses and outside taps do
        // not close it, so its button is the user's only way out.
        if (ASCSGlobals.isSetup())
            setupDialog = new MaterialDialog.Builder(getParentContext())
                    .content(getString(R.string.setup_watched_folders_explanation))
                    .positiveText("Alright!")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog dialog, final DialogAction which) {
                            dialogDismissed = true;
                        }
                    })
                    .build();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Hands the raw result and this fragment to the helper. Code 1002 is the same value that
        // annotates fillAdapterWithFolders.
        RuntimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.settings_watched_folders));
        getActionBar().setDisplayHomeAsUpEnabled(false);

        if (setupDialog != null && ASCSGlobals.isSetup() && !dialogDismissed)
            setupDialog.show();

        // Runs on every resume, so the list and its adapter are rebuilt each time the fragment
        // comes back.
        loadFolderStructure();
    }

    private void loadFolderStructure() {
        // With the permission, loading starts right away. Otherwise the request is made with code
        // 1002 and a rationale text, and loading is left to the permission result.
        if (RuntimePermissionHelper.hasPermissions(getParentContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            fillAdapterWithFolders();
        else
            RuntimePermissionHelper.requestPermissions(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    1002,
                    getString(R.string.request_permission_read_external_storage));
    }

    @Override
    public void onPause() {
        // dismiss() does not set dialogDismissed, so a dialog that is still open here returns on
        // the next resume.
        if (setupDialog != null && ASCSGlobals.isSetup())
            setupDialog.dismiss();

        // An interrupt during the loader's sleep only ends the wait early. The loader then still
        // checks the activity and view and may build the list.
        if (loaderThread != null)
            loaderThread.interrupt();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this fragment's items remain
        // after inflating.
        menu.clear();
        this.menu = menu;
        inflater.inflate(R.menu.watched_folders_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Next button
        Drawable drawable = ContextCompat.getDrawable(getParentContext(), R.drawable.ic_action_save);
        // SRC_ATOP paints the icon's opaque pixels white and leaves transparent ones alone, so the
        // shape is kept and only the colour changes.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_next).setIcon(drawable);

        // Select all button
        drawable = ContextCompat.getDrawable(getParentContext(), R.drawable.ic_action_select_all);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_select_all).setIcon(drawable);

        // Deselect all button
        drawable = ContextCompat.getDrawable(getParentContext(), R.drawable.ic_action_deselect_all);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_deselect_all).setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_next: {

                // The toast appears before the background write below has run.
                IconToast.makeText(getParentContext(), getString(R.string.database_updated),
                        R.drawable.ic_action_save, Toast.LENGTH_SHORT).show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the thread runs: if no list has loaded yet, nothing is
                        // written and the collector is not started.
                        if (watchedFolderAdapter == null) return;
                        WatchedFolderData watchedFolderData = new WatchedFolderData(getParentContext());
                        // Each folder's current state is passed by path, false included, so
                        // folders cleared in the list are written as well.
                        for (WatchedFolder folder : watchedFolderAdapter.getFolderList())
                            watchedFolderData.setAsWatched(folder.getFolder().getPath(), folder.isWatched());
                        // Outside setup the collector starts once the new selection is written,
                        // with the dirty flag set first so the changed selection is picked up.
                        if (!ASCSGlobals.isSetup()) {
                            GarbageCollectorService.setDirtyFlag(true);
                            ASCSGlobals.startGarbageCollector(getParentContext());
                        }
                    }
                }).start();

                // Navigation does not wait for the write thread. During setup, setupLoadNext
                // receives 3; otherwise loadFragment gets a new SettingsFragment.
                if (ASCSGlobals.isSetup()) {
                    setupLoadNext(3);
                } else {
                    loadFragment(new SettingsFragment(), MainActivity.FRAGMENT_SETTINGS, true, false);
                }
                return true;
            }

            case R.id.action_select_all:
                // Before the loader has built the adapter, select all and deselect all do nothing
                // but still report the event as handled.
                if (watchedFolderAdapter != null)
                    watchedFolderAdapter.selectAll();
                return true;

            case R.id.action_deselect_all:
                if (watchedFolderAdapter != null)
                    watchedFolderAdapter.deselectAll();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Carries request code 1002, the code loadFolderStructure uses when it asks for the
     * permission.
     */
    @AfterPermissionGranted(1002)
    private void fillAdapterWithFolders() {
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits the number of milliseconds held in the fragmentTransactionSpeed
                    // resource. An interrupt from onPause is printed and the run carries on.
                    Thread.sleep(getResources().getInteger(R.integer.fragmentTransactionSpeed));
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                // Read after the wait. Either value is null if the fragment lost its activity or
                // view in the meantime, and then nothing is built.
                final Activity activity = getActivity();
                final View view = getView();
                if (activity != null && view != null) {
                    // The list view and adapter are set up on the UI thread, because Android views
                    // may only be touched there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ListView listView = view.findViewById(R.id.watched_folders_listview);

                            // Each load creates a new adapter, and the menu actions and the save
                            // thread use whichever one is current.
                            watchedFolderAdapter = new WatchedFolderAdapter(
                                    getParentContext(), getActivity(), new WatchedFolderFragmentInterface() {
                                @Override
                                public void toggleProgressBar(final boolean visible) {
                                    // The callback can arrive after the fragment has left the
                                    // screen, so it acts only while a view exists and the fragment
                                    // is added.
                                    if (getView() != null && isAdded()) {
                                        final LinearLayout progressBar = view.findViewById(R.id.watched_folders_progress_bar_layout);
                                        final ListView list = view.findViewById(R.id.watched_folders_listview);
                                        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                        list.setVisibility(visible ? View.GONE : View.VISIBLE);
                                        // The progress layout and the list still toggle when no
                                        // menu exists yet; only the menu items are skipped.
                                        if (menu == null)
                                            return;
                                        // For example, visible true shows the progress layout,
                                        // hides the list and disables save, select all and
                                        // deselect all; false reverses all three.
                                        menu.findItem(R.id.action_next).setEnabled(!visible);
                                        menu.findItem(R.id.action_select_all).setEnabled(!visible);
                                        menu.findItem(R.id.action_deselect_all).setEnabled(!visible);
                                    }
                                }
                            });
                            listView.setAdapter(watchedFolderAdapter);
                        }
                    });
                }
            }
        });
        loaderThread.start();
    }

    /**
     * Handed to the adapter. toggleProgressBar(true) shows the progress layout and hides the list,
     * and false does the reverse.
     */
    public interface WatchedFolderFragmentInterface {
        void toggleProgressBar(final boolean visible);
    }
}
