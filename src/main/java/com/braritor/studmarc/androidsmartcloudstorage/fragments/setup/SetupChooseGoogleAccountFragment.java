/*
 * Setup page that asks for a Google account. Its button opens the Play services account picker. An
 * OK result for request code 1004 saves the chosen account name, creates a GoogleDriveREST with
 * the current context and activity, and calls setupLoadNext(1).
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments.setup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.ASCSFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.google.android.gms.common.AccountPicker;

public class SetupChooseGoogleAccountFragment extends ASCSFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final LinearLayout layout = view.findViewById(R.id.main_layout);

        final Card card = new Card(getParentContext(), layout);
        card.addTitle(getString(R.string.setup_choose_account));
        card.addText(getString(R.string.setup_choose_account_text));

        new ASCSButton(getParentContext(), layout, getString(R.string.setup_choose_account)).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only accounts of type com.google are offered. The true argument makes the picker
                // appear even when only one such account exists.
                final Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, true, null, null, null, null);
                // The picker is started on the activity rather than the fragment. Its result
                // therefore goes to the activity's onActivityResult and reaches the method below
                // only if the activity passes it on.
                getActivity().startActivityForResult(intent, 1004);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves setup on this page.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // The name comes from the picker's KEY_ACCOUNT_NAME extra. It is stored before
            // GoogleDriveREST is constructed and before setup moves on.
            UserData.save(UserData.TAG_GOOGLE_ACCOUNT_NAME, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            new GoogleDriveREST(getParentContext(), getActivity());
            setupLoadNext(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.setup));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
