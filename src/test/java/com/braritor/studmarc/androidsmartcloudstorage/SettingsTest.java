/*
 * Drives the settings screen of MainActivity after a completed setup that watches Documents,
 * finding widgets by their visible text through the harness helpers. The tests check that the
 * switches are stored and survive into a new activity, and that the tutorial's pages and
 * navigation button behave. They also check that the information page links to the store and Back
 * returns to the settings. Finally, space alert suppression must be stored only after its dialog
 * is confirmed, and the drop folder button must download and empty the Drive drop folder.
 */
package com.braritor.studmarc.androidsmartcloudstorage;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.activities.SpaceAlertActivity;
import com.braritor.studmarc.androidsmartcloudstorage.activities.TutorialActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page and what it opens that needs no page of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {
    /**
     * A fresh MainActivity is built in setUp for each test; tests that need a second one build
     * their own.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
        // setup() runs create, start and resume, so the settings views exist before any lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Resolves a string resource, so lookups follow the app's own labels instead of literals.
     */
    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void theLauncherListsTheAppUnderItsName() throws Exception {
        // A MAIN/LAUNCHER intent limited to this package resolves the entry the home screen would
        // show; its label must be the app name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(text(R.string.app_name), entry.loadLabel(app.getPackageManager()).toString());
    }

    @Test
    public void theSwitchesKeepWhatTheyAreSetTo() throws Exception {
        // Each setChecked takes effect at once; the values are read straight back through
        // ASCSGlobals and UserData with no further step.
        switchOf(activity, text(R.string.settings_show_upload_notification)).setChecked(false);
        switchOf(activity, text(R.string.settings_allow_use_of_mobile_network)).setChecked(true);
        switchOf(activity, text(R.string.settings_allow_statistics_upload)).setChecked(true);
        assertFalse(ASCSGlobals.showUploadNotification());
        assertTrue(UserData.getBoolean("allow_use_of_mobile_network", false));
        assertTrue(ASCSGlobals.isAllowedToUploadStatistics());

        // A second activity must load the stored values into its switches, which shows the state
        // lives outside the first activity.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(switchOf(reopened, text(R.string.settings_show_upload_notification)).isChecked());
        assertTrue(switchOf(reopened, text(R.string.settings_allow_use_of_mobile_network)).isChecked());
        assertTrue(switchOf(reopened, text(R.string.settings_allow_statistics_upload)).isChecked());
    }

    @Test
    public void theTutorialShowsSixPagesWithDotsAndSkipOrFinish() throws Exception {
        click(activity, text(R.string.tutorial));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        // The tutorial is built from the very intent MainActivity started, so any extras it
        // carries reach the activity.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        assertEquals(text(R.string.app_name), tutorial.getTitle().toString());
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view_pager);
        TextView navigation = tutorial.findViewById(R.id.navigation_button);
        assertEquals(6, pager.getAdapter().getCount());
        LinearLayout dots = tutorial.findViewById(R.id.dots_layout);
        // One dot per page: six pages, six children.
        assertEquals(6, dots.getChildCount());
        // The current dot, enlarged to 1.5 times, stays whole and round inside its row.
        Rect current = new Rect();
        dots.getChildAt(0).getHitRect(current);
        // Equal width and height, plus bounds inside the row, catch an enlarged dot that is
        // stretched or clipped.
        assertEquals(current.width(), current.height());
        assertTrue(current.top >= 0 && current.bottom <= dots.getHeight());
        assertEquals("Skip", navigation.getText().toString());
        // Moving to the last index, 5 of 0..5, turns Skip into Finish, and clicking Finish must
        // finish the activity.
        pager.setCurrentItem(5);
        assertEquals("Finish", navigation.getText().toString());
        navigation.performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theInformationPageOpensTheStorePageAndBackLeadsToTheSettings() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_information);
        idleUntil(() -> shows(activity, text(R.string.information_developer)));
        TextView rating = find(activity, TextView.class, "If you like this app, consider rating it!");
        assertEquals(View.TEXT_ALIGNMENT_CENTER, rating.getTextAlignment());
        // A left edge above zero on the first laid-out line shows the centring takes effect in the
        // text layout, not only in the attribute.
        assertTrue(rating.getLayout().getLineLeft(0) > 0);
        rating.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market URI built from the package name.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        activity.onBackPressed();
        idleUntil(() -> shows(activity, text(R.string.settings_watched_folders)));
    }

    @Test
    public void theSpaceAlertIsSuppressedOnlyAfterItsDialogAndStartsByHand() throws Exception {
        clickCard(activity, text(R.string.settings_space_alert));
        idleUntil(() -> shows(activity, text(R.string.suppress_space_alert)));
        android.widget.Switch suppress = switchOf(activity, text(R.string.suppress_space_alert));

        // Checking the switch only opens a confirmation dialog; nothing is stored yet.
        suppress.setChecked(true);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.cancel();
        // The main looper is idled so the cancel callback runs before the switch and the
        // preference are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(suppress.isChecked());
        assertFalse(UserData.getBoolean("suppress_space_alert", false));

        suppress.setChecked(true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Only the positive button stores true, while unchecking stores false at once; the default
        // of true makes a missing key fail the check.
        assertTrue(UserData.getBoolean("suppress_space_alert", false));
        suppress.setChecked(false);
        assertFalse(UserData.getBoolean("suppress_space_alert", true));

        clickCard(activity, text(R.string.start_specific_space_alert));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(SpaceAlertActivity.class.getName(), alert.getComponent().getClassName());
        // Starting the alert by hand passes 100 MiB, 104857600 bytes, as the size.
        assertEquals(100L * 1024 * 1024, alert.getLongExtra(ASCSGlobals.SPACE_ALERT_SIZE, -1));
    }

    @Test
    public void theDropFolderButtonBringsItsFilesToTheDevice() throws Exception {
        // The file goes into the Drive folder named after the root folder with " Drop" appended.
        drive.addFile(ROOT_NAME + " Drop", "dropped.txt", "dropped".getBytes("UTF-8"));
        click(activity, text(R.string.settings_download_drop_folder));
        File dropped = folder("Download/dropped.txt");
        runJobsUntil(dropped::isFile);
        assertEquals("dropped", read(dropped));
        // The download lands under Download on the device and leaves the drop folder on Drive
        // empty.
        assertEquals(0, drive.file(ROOT_NAME + " Drop").list().length);
    }
}
