/*
 * Checks the static rules of ASCSGlobals under Robolectric, on top of AppHarness, which starts
 * each test with Wi-Fi on, permissions granted and the root folder emptied. The tests cover which
 * paths count as watched, how a path that no longer exists is classed as a file, when a mobile
 * network counts as offline, and which saved setup steps count as setup still running.
 */
package com.braritor.studmarc.androidsmartcloudstorage;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared rules that mirroring, the garbage collector and the services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ASCSGlobalsTest extends AppHarness {

    @Test
    public void onlyExistingFilesInsideWatchedFoldersThatAreNeitherExemptedNorHiddenAreWatched() throws Exception {
        // DCIM2 shares the prefix "DCIM", so the asserts at the end show that being watched
        // depends on the folder and not on the string prefix.
        assertTrue(folder("DCIM/.thumbnails").mkdirs());
        assertTrue(folder("DCIM2").mkdirs());
        ArrayList<String> watched = new ArrayList<>(Collections.singletonList(folder("DCIM").getPath()));
        // The exemption is the lower-case "pdf", yet "scan.PDF" below is not watched, so
        // extensions are compared without regard to case.
        ArrayList<String> exempted = new ArrayList<>(Collections.singletonList("pdf"));

        assertTrue(ASCSGlobals.isFileWatched(watched, exempted, write("DCIM/photo.jpg", "x")));
        assertTrue(ASCSGlobals.isFileWatched(watched, exempted, folder("DCIM")));
        assertFalse(ASCSGlobals.isFileWatched(watched, exempted, write("DCIM/scan.PDF", "x")));
        assertFalse(ASCSGlobals.isFileWatched(watched, exempted, write("DCIM/.thumbnails/t.jpg", "x")));
        assertFalse(ASCSGlobals.isFileWatched(watched, exempted, write("DCIM2/photo.jpg", "x")));
        // This path is never created, so it fails as a file, while isFolderWatched on the next
        // line holds for it because it sits under DCIM.
        assertFalse(ASCSGlobals.isFileWatched(watched, exempted, folder("DCIM/gone.jpg")));
        assertTrue(ASCSGlobals.isFolderWatched(watched, folder("DCIM/gone.jpg")));
        assertFalse(ASCSGlobals.isFolderWatched(watched, folder("DCIM2")));
    }

    @Test
    public void aPathThatIsGoneIsAFileWhenItsNameHasAnExtension() {
        // Neither path exists: the name with an extension counts as a file, and the one without
        // does not; the existing root folder is not a file either.
        assertTrue(ASCSGlobals.isFile(new File(ASCSGlobals.ROOT_FOLDER, "gone/report.txt").getPath()));
        assertFalse(ASCSGlobals.isFile(new File(ASCSGlobals.ROOT_FOLDER, "gone/folder").getPath()));
        assertFalse(ASCSGlobals.isFile(ASCSGlobals.ROOT_FOLDER.getPath()));
    }

    @Test
    public void aMobileNetworkIsOfflineUntilTheUserAllowsIt() {
        // The active network is a connected mobile network, which counts as offline while mobile
        // use is not allowed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ASCSGlobals.isOffline(app));
        UserData.save("allow_use_of_mobile_network", true);
        assertFalse(ASCSGlobals.isOffline(app));
        // With no active network at all, the device is offline even though mobile use is allowed.
        setOnline(false);
        assertTrue(ASCSGlobals.isOffline(app));
    }

    @Test
    public void setupRunsWhileTheStepIsFromZeroToFive() {
        // startApp saves no setup step, so this covers the unsaved value; 5 still counts as setup,
        // and 6, the step completeSetup saves, ends it.
        assertTrue(ASCSGlobals.isSetup());
        UserData.save("setup", 5);
        assertTrue(ASCSGlobals.isSetup());
        UserData.save("setup", 6);
        assertFalse(ASCSGlobals.isSetup());
    }
}
