/*
 * Shows three information cards with nothing to act on, one each for deletions, dummy files and
 * uninstalling, followed by a finish button. Only the button does anything: it hands the number 5
 * to setupLoadNext from ASCSFragment, which continues the setup.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.ASCSFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;

/**
 * Last setup page: what the user should know before mirroring runs. Finishing continues with setup
 * step 5, after which the settings show.
 */
public class SetupWarningsFragment extends ASCSFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final LinearLayout layout = view.findViewById(R.id.main_layout);

        final Card deletionsCard = new Card(getParentContext(), layout);
        deletionsCard.addTitle(getString(R.string.setup_warning_deletions));
        deletionsCard.addText(getString(R.string.setup_warning_deletions_text));

        final Card dummyFilesCard = new Card(getParentContext(), layout);
        dummyFilesCard.addTitle(getString(R.string.tutorial_dummy_files));
        dummyFilesCard.addText(getString(R.string.setup_warning_dummy_files_text));

        final Card uninstallCard = new Card(getParentContext(), layout);
        uninstallCard.addTitle(getString(R.string.settings_uninstall));
        uninstallCard.addText(getString(R.string.setup_warning_uninstall_text));

        new ASCSButton(getParentContext(), layout, getString(R.string.setup_finish)).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The step number goes to setupLoadNext unchanged; this page keeps no state of its
                // own.
                setupLoadNext(5);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume, so the title is right again whenever this page comes back into view.
        getActionBar().setTitle(getString(R.string.setup_warnings));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
