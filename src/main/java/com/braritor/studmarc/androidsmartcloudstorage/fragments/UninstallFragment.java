/*
 * Lets the user bring dummy files back from Google Drive and then uninstall the app. When the view
 * is created, the synced paths that are dummy files on the device are collected. The restore
 * button puts each of them on the download queue and starts the download service. The uninstall
 * button hands the app's package to the system's delete screen. Nothing here waits for the
 * downloads before the uninstall can start.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DownloadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;

import java.io.File;
import java.util.ArrayList;

/**
 * Dummy files hold no bytes on the device, so removing the app would leave them empty. This page
 * offers to bring them back from Google Drive, then opens the system's uninstall for the app.
 */
public class UninstallFragment extends ASCSFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout main = view.findViewById(R.id.main_layout);

        // The list is fixed when the view is made. The count text and the restore handler both use
        // this snapshot.
        final ArrayList<String> dummyFiles = new ArrayList<>();
        for (String path : new SyncData(getParentContext()).getAllPaths()) {
            if (ASCSGlobals.isDummyFile(getParentContext(), new File(path)))
                dummyFiles.add(path);
        }

        Card uninstallCard = new Card(getParentContext(), main);
        uninstallCard.addTitle(getString(R.string.settings_uninstall));
        uninstallCard.addText(getString(R.string.uninstall_text));
        uninstallCard.addText(String.format(getResources().getQuantityString(R.plurals.uninstall_n_dummy_files, dummyFiles.size()), dummyFiles.size()));

        ASCSButton restoreButton = new ASCSButton(getParentContext(), main, getString(R.string.uninstall_restore_dummy_files));
        restoreButton.getButton().setEnabled(!dummyFiles.isEmpty());
        restoreButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap on this view queues nothing more.
                v.setEnabled(false);
                DownloadQueueData downloadQueueData = new DownloadQueueData(getParentContext());
                for (String path : dummyFiles)
                    downloadQueueData.insertPath(path);
                // The intent carries nothing; the paths reach the service only through the
                // download queue filled just above.
                RESTDownloadService.enqueueWork(getParentContext(), new Intent());
                Toast.makeText(getParentContext(), getString(R.string.uninstall_restore_started), Toast.LENGTH_LONG).show();
            }
        });

        new ASCSButton(getParentContext(), main, getString(R.string.uninstall_now)).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DELETE with a "package:" URI asks the system to uninstall the named
                // package. The user confirms in the system's own screen.
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getParentContext().getPackageName())));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.settings_uninstall));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
