package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupChooseGoogleAccountFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupCreateRootFolderFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupInitialUploadFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.setup.SetupWarningsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

/**
 * Base of every page. It gives the page its context and action bar, opens other pages in
 * MainActivity and moves setup on to its next step.
 */
public abstract class ASCSFragment extends Fragment {
    /**
     * The application context, for work that outlives the activity.
     */
    private Context applicationContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        applicationContext = context.getApplicationContext();
    }

    /**
     * The activity while the page is attached, otherwise the application context.
     */
    protected Context getParentContext() {
        Activity activity = getActivity();
        return activity != null ? activity : applicationContext;
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The view of the page, which must exist.
     */
    protected View getNonNullView() {
        View view = getView();
        if (view == null)
            throw new IllegalStateException("The fragment has no view.");
        return view;
    }

    protected void loadFragment(Fragment fragment, String fragmentName, boolean animate, boolean animateFromRight) {
        ((MainActivity) getActivity()).displayFragment(fragment, fragmentName, animate, animateFromRight);
    }

    /**
     * Called by the page of setup step {@code step} when it is done: stores step + 1 and shows its
     * page, or the settings once the last step is done. It may be called from any thread.
     */
    protected void setupLoadNext(int step) {
        final int nextStep = UserData.save(UserData.TAG_SETUP, step + 1);
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (nextStep) {
                    case 1:
                        loadFragment(new SetupChooseGoogleAccountFragment(), MainActivity.FRAGMENT_SETUP_CHOOSE_GOOGLE_ACCOUNT, true, true);
                        break;
                    case 2:
                        loadFragment(new SetupCreateRootFolderFragment(), MainActivity.FRAGMENT_SETUP_CREATE_ROOT_FOLDER, true, true);
                        break;
                    case 3:
                        loadFragment(new WatchedFoldersFragment(), MainActivity.FRAGMENT_WATCHED_FOLDERS, true, true);
                        break;
                    case 4:
                        loadFragment(new SetupInitialUploadFragment(), MainActivity.FRAGMENT_SETUP_INITIAL_UPLOAD, true, true);
                        break;
                    case 5:
                        loadFragment(new SetupWarningsFragment(), MainActivity.FRAGMENT_SETUP_WARNINGS, true, true);
                        break;
                    default:
                        loadFragment(new SettingsFragment(), MainActivity.FRAGMENT_SETTINGS, true, true);
                        break;
                }
            }
        });
    }
}
