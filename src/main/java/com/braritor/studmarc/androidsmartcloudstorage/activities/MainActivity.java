package com.braritor.studmarc.androidsmartcloudstorage.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.SettingsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.WatchedFoldersFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupChooseGoogleAccountFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupCreateRootFolderFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupInitialUploadFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupRequestPermissionsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupWarningsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.AfterPermissionGranted;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

/**
 * Single host activity. It shows the setup step stored under "setup", or the settings once setup
 * is done. Activity results, permission results and menu items go to the fragment tagged with
 * currentFragment.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * These names are fragment tags and also back stack entry names, so each must stay unique.
     * Lookups by currentFragment and onBackPressed depend on them.
     */
    public static final String FRAGMENT_SETUP_REQUEST_PERMISSIONS = "SetupRequestPermissions";
    public static final String FRAGMENT_SETUP_CHOOSE_GOOGLE_ACCOUNT = "SetupChooseAccount";
    public static final String FRAGMENT_SETUP_CREATE_ROOT_FOLDER = "SetupChooseRootFolder";
    public static final String FRAGMENT_WATCHED_FOLDERS = "WatchedFolders";
    public static final String FRAGMENT_SETUP_INITIAL_UPLOAD = "SetupInitialUpload";
    public static final String FRAGMENT_SETUP_WARNINGS = "SetupWarnings";
    public static final String FRAGMENT_SETTINGS = "Settings";
    public static final String FRAGMENT_UNINSTALL = "Uninstall";
    public static final String FRAGMENT_STORAGE_OVERVIEW = "StorageOverview";
    public static final String FRAGMENT_EXEMPTED_FILE_TYPES = "ExemptedFileTypes";
    public static final String FRAGMENT_INFORMATION = "Information";
    public static final String FRAGMENT_BUG_REPORT = "BugReport";
    public static final String FRAGMENT_SPACE_ALERT_SETTINGS = "SpaceAlertSettings";
    public static final String FRAGMENT_FILE_REQUESTS = "FileRequests";
    public static final String FRAGMENT_SPACE_ALERT = "SpaceAlert";

    /**
     * Tag of the fragment last displayed. It starts empty rather than null, so the equals call in
     * displayFragment cannot fail before the first display.
     */
    private String currentFragment = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserData.initialize(getBaseContext());

        // See in which step of the setup we left off
        int setupStep = UserData.getInt(UserData.TAG_SETUP, 0);

        // Values 0 to 5 are setup steps. Any other value, including anything above 5, is treated
        // as setup complete.
        switch (setupStep) {
            case 0:
                // Setup step 1: request runtime permissions
                SetupRequestPermissionsFragment setupRequestPermissionsFragment = (SetupRequestPermissionsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP_REQUEST_PERMISSIONS);
                // Reuse the fragment the fragment manager restored after recreation instead of
                // stacking a second copy.
                displayFragment((setupRequestPermissionsFragment != null) ? setupRequestPermissionsFragment : new SetupRequestPermissionsFragment(), FRAGMENT_SETUP_REQUEST_PERMISSIONS, false, false);
                break;
            case 1:
                // Setup step 2: choose Google account
                SetupChooseGoogleAccountFragment setupChooseGoogleAccountFragment = (SetupChooseGoogleAccountFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP_CHOOSE_GOOGLE_ACCOUNT);
                displayFragment((setupChooseGoogleAccountFragment != null) ? setupChooseGoogleAccountFragment : new SetupChooseGoogleAccountFragment(), FRAGMENT_SETUP_CHOOSE_GOOGLE_ACCOUNT, false, false);
                break;
            case 2:
                // Setup step 3: create root folder
                SetupCreateRootFolderFragment setupCreateRootFolderFragment = (SetupCreateRootFolderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP_CREATE_ROOT_FOLDER);
                displayFragment((setupCreateRootFolderFragment != null) ? setupCreateRootFolderFragment : new SetupCreateRootFolderFragment(), FRAGMENT_SETUP_CREATE_ROOT_FOLDER, false, false);
                break;
            case 3:
                // Setup step 4: choose folders
                WatchedFoldersFragment watchedFoldersFragment = (WatchedFoldersFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_WATCHED_FOLDERS);
                displayFragment((watchedFoldersFragment != null) ? watchedFoldersFragment : new WatchedFoldersFragment(), FRAGMENT_WATCHED_FOLDERS, false, false);
                break;
            case 4:
                // Setup step 5: perform initial upload
                SetupInitialUploadFragment setupInitialUploadFragment = (SetupInitialUploadFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP_INITIAL_UPLOAD);
                displayFragment((setupInitialUploadFragment != null) ? setupInitialUploadFragment : new SetupInitialUploadFragment(), FRAGMENT_SETUP_INITIAL_UPLOAD, false, false);
                break;
            case 5:
                // Setup step 6: show warnings
                SetupWarningsFragment setupWarningsFragment = (SetupWarningsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP_WARNINGS);
                displayFragment((setupWarningsFragment != null) ? setupWarningsFragment : new SetupWarningsFragment(), FRAGMENT_SETUP_WARNINGS, false, false);
                break;
            default:
                // All setup steps complete, so display the settings
                if (RuntimePermissionHelper.hasPermissions(this, ASCSGlobals.getRequiredPermissions())) {
                    String fragmentName = null;
                    Fragment currentFragment = null;

                    if (savedInstanceState != null) {
                        // Activity has been recreated after being destroyed, restart from the same fragment
                        fragmentName = savedInstanceState.getString("current_fragment");
                        currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
                    }

                    // Covers both a bundle without the saved name and a name whose fragment no
                    // longer exists.
                    if (currentFragment == null || fragmentName == null) {
                        // No saved instance, or fragment was already cleared, so display settings fragment
                        currentFragment = new SettingsFragment();
                        fragmentName = FRAGMENT_SETTINGS;
                    }

                    displayFragment(currentFragment, fragmentName, false, false);
                } else {
                    // Didn't have all necessary permissions, request them again
                    RuntimePermissionHelper.requestPermissions(this, ASCSGlobals.getRequiredPermissions(), 1015, getString(R.string.setup_permissions_rationale));
                }
                break;
        }
    }

    /**
     * Carries the same request code 1015 used in onCreate.
     */
    @AfterPermissionGranted(1015)
    private void displaySettings() {
        // Show the settings fragment.
        displayFragment(new SettingsFragment(), FRAGMENT_SETTINGS, false, false);
    }

    /**
     * Replaces the content with the given fragment and records its name in currentFragment.
     * animateFromRight only matters when animate is true. Settings sub-pages go on the back stack,
     * and every other fragment clears it.
     */
    public void displayFragment(Fragment fragment, String fragmentName, boolean animate, boolean animateFromRight) {
        // Display the given fragment with the given name.
        Log.d("ASCS", "Loading fragment '" + fragmentName + "'");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (animate) {
            // Set the animations
            if (animateFromRight) {
                // Argument order is enter, exit, popEnter, popExit, so back navigation plays the
                // mirror animation.
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }

        fragmentTransaction.replace(android.R.id.content, fragment, fragmentName);

        // isSetup() is true while setup is still running. During setup, watched folders is setup
        // step 4 and clears the back stack; only afterwards does it count as a settings sub-page.
        if ((fragmentName.equals(FRAGMENT_WATCHED_FOLDERS) && !ASCSGlobals.isSetup()) || fragmentName.equals(FRAGMENT_EXEMPTED_FILE_TYPES) || fragmentName.equals(FRAGMENT_STORAGE_OVERVIEW) || fragmentName.equals(FRAGMENT_INFORMATION) || fragmentName.equals(FRAGMENT_BUG_REPORT) || fragmentName.equals(FRAGMENT_SPACE_ALERT_SETTINGS) || fragmentName.equals(FRAGMENT_UNINSTALL)) {
            // Add these fragments to the back stack when they are opened from the settings
            if (this.currentFragment.equals(FRAGMENT_SETTINGS)) {
                fragmentTransaction.addToBackStack(fragmentName);
            }
        } else {
            // All other fragments start with an empty back stack
            clearBackStack();
        }

        // Allows committing after onSaveInstanceState, for example from onActivityResult, at the
        // risk of losing this change.
        fragmentTransaction.commitAllowingStateLoss();

        // Set the current fragment
        this.currentFragment = fragmentName;
    }

    /**
     * popBackStack is asynchronous, so the count does not drop during the loop. Each pass queues
     * one pop, and they run before the transaction committed afterwards in displayFragment.
     */
    private void clearBackStack() {
        // Clear the fragment back stack.
        FragmentManager fragmentManager = getSupportFragmentManager();

        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current fragment
        outState.putString("current_fragment", currentFragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        // isSetup() true means setup is in progress, so the services start only once it is
        // finished.
        if (!ASCSGlobals.isSetup()) {
            // If setup is complete, start or restart all background services as necessary
            ASCSGlobals.startBackgroundServices(getBaseContext());

            // Set the dirty flag for the garbage collector
            GarbageCollectorService.setDirtyFlag(true);

            // Start the garbage collector
            ASCSGlobals.startGarbageCollector(getBaseContext());

            // Start the drop folder download in case the service was stopped
            ASCSGlobals.startDropFolderDownload(getBaseContext());

            // Start the user statistics upload in case the service was stopped
            ASCSGlobals.startUserStatisticsUpload(getBaseContext());
        }
    }

    @Override
    public void onBackPressed() {
        String fragmentName;

        // Entry names are fragment tags from addToBackStack. The top entry is the one being
        // popped, so the second-last one is where back leads. With one entry or none, back returns
        // to settings or finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Get the name of the second last fragment in the back stack
            fragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
        } else {
            // Otherwise we return to the settings page
            fragmentName = FRAGMENT_SETTINGS;
        }

        // Update the current fragment
        currentFragment = fragmentName;

        // Finish the activity or display the previous fragment
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the current fragment; if no fragment has that tag, the
        // result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

        // No current fragment to forward to
        if (fragment == null) {
            return;
        }

        // Forward the result to the current fragment.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request made in onCreate is answered here, by displaySettings.
        if (requestCode == 1015) {
            RuntimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

        // No current fragment to forward to
        if (fragment == null) {
            return;
        }

        // Forward the response to the current fragment.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forward the selected item to the current fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragment);
        // Reports the item as handled when no current fragment exists.
        return fragment == null || fragment.onOptionsItemSelected(item);
    }
}
