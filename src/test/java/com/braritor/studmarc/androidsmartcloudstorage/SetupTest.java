/*
 * Walks MainActivity's six-step first-run setup and two of its error paths. Progress is read from
 * the integer stored under "setup" in UserData, which the test expects at 1 through 5 as the steps
 * complete. Permission and account requests are answered through Robolectric's shadows, buttons
 * are clicked by their visible text, and idleUntil polls because the steps finish asynchronously.
 * The final step must lead to the settings and to the upload of a file that existed before setup.
 */
package com.braritor.studmarc.androidsmartcloudstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AppHarness {

    @Test
    public void aNewUserWalksTheSixStepsToTheSettings() throws Exception {
        // Denying the required permissions first makes the activity open on the permission step.
        shadowOf(app).denyPermissions(ASCSGlobals.getRequiredPermissions());
        // A photo in DCIM exists before setup, so the initial upload has a file to carry to Drive.
        assertTrue(folder("DCIM").mkdirs());
        write("DCIM/photo.jpg", "photo");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // 1: permissions
        assertTrue(shows(activity, app.getString(R.string.setup_contacts)));
        click(activity, app.getString(R.string.setup_grant_permissions));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1007, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result is fed back with the activity's own request code; the three zeros are
        // PERMISSION_GRANTED, one per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        idleUntil(() -> UserData.getInt("setup", 0) == 1);

        // 2: the account comes back from the account picker
        click(activity, app.getString(R.string.setup_choose_account));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1004, picker.requestCode);
        // The picker is answered as an account chooser would answer, with the name under
        // KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idleUntil(() -> UserData.getInt("setup", 0) == 2);
        assertEquals("user@example.com", UserData.getString("gdrive_account_name", null));

        // 3: the root folder, after a name that is refused
        idleUntil(() -> shows(activity, app.getString(R.string.setup_create_root_folder)));
        // The name field is found as the focused view, so the step must give it focus when shown.
        EditText name = (EditText) activity.getWindow().getDecorView().findFocus();
        name.setText("My Files");
        click(activity, app.getString(R.string.setup_create_root_folder));
        // The only difference from the accepted name is the space, which is refused with a toast
        // and leaves the step unchanged.
        assertEquals(app.getString(R.string.setup_root_folder_name_error), ShadowToast.getTextOfLatestToast());
        name.setText("MyFiles");
        click(activity, app.getString(R.string.setup_create_root_folder));
        idleUntil(() -> UserData.getInt("setup", 0) == 3);
        assertTrue(drive.file("MyFiles").isDirectory());
        // Creating the root folder also creates its sibling named with " Drop" appended.
        assertTrue(drive.file("MyFiles Drop").isDirectory());

        // 4: the watched folders, all of them watched at first
        idleUntil(() -> {
            ListView list = activity.findViewById(R.id.watched_folders_listview);
            // The null checks are needed because the list and its adapter appear only once the
            // step's view has loaded; the count of 1 matches the single DCIM folder made above.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        shadowOf(activity).clickMenuItem(R.id.action_next);
        idleUntil(() -> UserData.getInt("setup", 0) == 4);

        // 5: the initial upload starts the background work
        idleUntil(() -> shows(activity, app.getString(R.string.setup_start_upload)));
        click(activity, app.getString(R.string.setup_start_upload));
        idleUntil(() -> UserData.getInt("setup", 0) == 5);

        // 6: the warnings, then the settings
        idleUntil(() -> shows(activity, app.getString(R.string.setup_finish)));
        click(activity, app.getString(R.string.setup_finish));
        idleUntil(() -> shows(activity, app.getString(R.string.settings_watched_folders)));
        // After the last step isSetup() returns false, and the work started in step 5 uploads the
        // DCIM photo.
        assertTrue(!ASCSGlobals.isSetup());
        runJobsUntil(() -> onDrive("DCIM/photo.jpg").isFile());
        assertEquals("photo", read(onDrive("DCIM/photo.jpg")));

        // A fresh launch now goes directly to the settings.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertTrue(shows(reopened, app.getString(R.string.settings_watched_folders)));
    }

    @Test
    public void theRootFolderStepShowsTheErrorTextAfterThreeFailedTries() throws Exception {
        UserData.save("setup", 2);
        UserData.save("gdrive_account_name", "user@example.com");
        // Jumping straight to step 2 with an account stored, with drive stopped so that creating
        // the root folder cannot succeed.
        drive.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, app.getString(R.string.setup_create_root_folder));
        // One click must end in the error toast once the step's tries are used up; the step stays
        // at 2 and its button is enabled again.
        idleUntil(() -> app.getString(R.string.setup_root_folder_error_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, UserData.getInt("setup", 0));
        assertTrue(find(activity, android.widget.Button.class, app.getString(R.string.setup_create_root_folder)).isEnabled());
    }

    @Test
    public void permissionsRevokedAfterSetupAreAskedForAgainBeforeTheSettingsShow() throws Exception {
        completeSetup("DCIM");
        shadowOf(app).denyPermissions(ASCSGlobals.getRequiredPermissions());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shows(activity, app.getString(R.string.settings_watched_folders)));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // After setup, missing permissions make a new launch ask again, with request code 1015,
        // before the settings show.
        assertEquals(1015, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        idleUntil(() -> shows(activity, app.getString(R.string.settings_watched_folders)));
    }
}
