/*
 * Builds a read-only page once, when the view is created. It first walks every synced path, counts
 * the ones that are dummy files on the device now and adds up their recorded sizes. It then shows
 * two cards. The first holds the size on Drive and the saved Drive maximum. The second holds the
 * free and total bytes of the file system under the root folder, and the dummy-file count with the
 * bytes they free.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import java.io.File;

/**
 * What the mirrored files take on Google Drive, what the dummy files free on the device, and the
 * device's own storage.
 */
public class StorageOverviewFragment extends ASCSFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout main = view.findViewById(R.id.main_layout);
        SyncData syncData = new SyncData(getParentContext());

        // A dummy file frees the size it had when it was uploaded.
        long freedByDummyFiles = 0;
        int dummyFiles = 0;
        // Each path is checked on the device at this moment, so a file that has got its bytes back
        // is not counted. The size comes from the sync records. For example, two dummy files
        // recorded at 3 MB and 5 MB give a count of 2 and 8 MB freed.
        for (String path : syncData.getAllPaths()) {
            if (ASCSGlobals.isDummyFile(getParentContext(), new File(path))) {
                freedByDummyFiles += syncData.getSizeOfPath(path);
                dummyFiles++;
            }
        }

        Card driveCard = new Card(getParentContext(), main);
        driveCard.addTitle(getString(R.string.storage_overview_drive));
        driveCard.addText(String.format(getString(R.string.storage_overview_on_drive), formatSize(syncData.getSizeOnDrive())));
        // The default of -1 means no maximum was saved. That value and zero both leave the line
        // out.
        long driveMaximum = UserData.getLong(UserData.TAG_DRIVE_MAXIMUM, -1);
        if (driveMaximum > 0)
            driveCard.addText(String.format(getString(R.string.storage_overview_drive_maximum), formatSize(driveMaximum)));

        // StatFs reads the file system that holds the root folder. getAvailableBytes counts only
        // what this app may still use, so it can be less than the raw free space.
        StatFs statFs = new StatFs(ASCSGlobals.ROOT_FOLDER.getPath());
        Card deviceCard = new Card(getParentContext(), main);
        deviceCard.addTitle(getString(R.string.storage_overview_device));
        deviceCard.addText(String.format(getString(R.string.storage_overview_device_free),
                formatSize(statFs.getAvailableBytes()), formatSize(statFs.getTotalBytes())));
        // The count picks the plural form and is also passed as the first format argument, with
        // the freed size as the second.
        deviceCard.addText(String.format(getResources().getQuantityString(R.plurals.storage_overview_dummy_files, dummyFiles),
                dummyFiles, formatSize(freedByDummyFiles)));
    }

    private String formatSize(long bytes) {
        // The size is turned into units for the context's locale.
        return Formatter.formatFileSize(getParentContext(), bytes);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.storage_overview));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
