/*
 * Shows a FileRequestsFragment as the whole window content: it initializes UserData first, then
 * swaps the fragment into the root content view under MainActivity's tag for it.
 */
package com.braritor.studmarc.androidsmartcloudstorage.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.braritor.studmarc.androidsmartcloudstorage.fragments.FileRequestsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

public class FileRequestsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserData.initialize(getBaseContext());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, new FileRequestsFragment(), MainActivity.FRAGMENT_FILE_REQUESTS);
        // commitAllowingStateLoss still commits if the state was already saved, but a restore
        // would then lose this transaction.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
