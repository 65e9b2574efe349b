/*
 * Setup page for runtime permissions. If every permission from
 * ASCSGlobals.getRequiredPermissions() is already held, it moves on at once. Otherwise it shows
 * three explanation cards and a button that requests the whole set with code 1007. The permission
 * result goes to RuntimePermissionHelper. loadNextSetupPage, annotated with the same code, is the
 * method that calls setupLoadNext(0).
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.ASCSFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.AfterPermissionGranted;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

public class SetupRequestPermissionsFragment extends ASCSFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Checked each time the view is created, so a return to this page with everything granted
        // moves on without building the cards.
        if (RuntimePermissionHelper.hasPermissions(getParentContext(),
                ASCSGlobals.getRequiredPermissions())) {
            loadNextSetupPage();
        } else {
            final LinearLayout layout = view.findViewById(R.id.main_layout);

            // The three cards are fixed texts and do not follow the contents of the
            // required-permission list.
            final Card contactsCard = new Card(getParentContext(), layout);
            contactsCard.addTitle(getString(R.string.setup_contacts));
            contactsCard.addText(getString(R.string.request_permission_contacts));

            final Card readExternalStorageCard = new Card(getParentContext(), layout);
            readExternalStorageCard.addTitle(getString(R.string.setup_read_external_storage));
            readExternalStorageCard.addText(getString(R.string.request_permission_read_external_storage));

            final Card writeExternalStorageCard = new Card(getParentContext(), layout);
            writeExternalStorageCard.addTitle(getString(R.string.setup_write_external_storage));
            writeExternalStorageCard.addText(getString(R.string.request_permission_write_external_storage));

            final ASCSButton button = new ASCSButton(getParentContext(), layout, getString(R.string.setup_grant_permissions));
            button.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The whole list is requested in one call, with the rationale string passed
                    // along to the helper.
                    RuntimePermissionHelper.requestPermissions(getActivity(),
                            ASCSGlobals.getRequiredPermissions(),
                            1007,
                            getString(R.string.setup_permissions_rationale));
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The helper receives the raw result and this fragment. 1007 is the code used both by the
        // request above and by the annotation below.
        RuntimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.setup));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Reached directly when the permissions are already held. It carries 1007, the request code
     * used by the button.
     */
    @AfterPermissionGranted(1007)
    private void loadNextSetupPage() {
        setupLoadNext(0);
    }
}
