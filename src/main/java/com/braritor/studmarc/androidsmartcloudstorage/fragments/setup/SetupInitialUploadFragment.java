/*
 * Setup page with an explanation card, a switch for mobile network use and a start button. The
 * switch saves its state as soon as it changes. The button disables itself, swaps the text for a
 * loading view and, on a background thread, sets the collector's dirty flag, starts the garbage
 * collector and the background services, and then calls setupLoadNext(4).
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments.setup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.ASCSFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast.IconToast;

public class SetupInitialUploadFragment extends ASCSFragment {

    /**
     * Static, so a view rebuilt while the start is running shows the loading view. It is cleared
     * only after setupLoadNext(4) has returned on the background thread.
     */
    private static boolean isTaskRunning = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final LinearLayout layout = view.findViewById(R.id.main_layout);

        final Card firstUploadCard = new Card(getParentContext(), layout);
        firstUploadCard.addTitle(getString(R.string.setup_initial_upload));

        final TextView initialUploadText =
                firstUploadCard.addText(getString(R.string.setup_initial_upload_text), !isTaskRunning);
        final LinearLayout loadingText =
                firstUploadCard.addLoadingText(getString(R.string.setup_please_wait), isTaskRunning);

        final Card mobileNetworkCard = new Card(getParentContext(), layout);
        mobileNetworkCard.addBooleanTitle(getString(R.string.settings_allow_use_of_mobile_network),
                UserData.getBoolean(UserData.TAG_ALLOW_USE_OF_MOBILE_NETWORK, false), true, new Card.OnSwitchListener() {
                    @Override
                    public void onSwitch(final boolean isChecked, final Switch theSwitch) {
                        UserData.save(UserData.TAG_ALLOW_USE_OF_MOBILE_NETWORK, isChecked);
                        IconToast.makeText(getParentContext(), getString(R.string.settings_updated),
                                R.drawable.ic_action_save, Toast.LENGTH_SHORT).show();
                    }
                });
        mobileNetworkCard.addText(getString(R.string.settings_allow_use_of_mobile_network_description));

        final ASCSButton button = new ASCSButton(getParentContext(), layout, getString(R.string.setup_start_upload));
        button.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                isTaskRunning = true;
                // Disabling the button keeps a second tap from starting the collector and services
                // again.
                v.setEnabled(false);
                firstUploadCard.exchange(initialUploadText, loadingText);

                // AsyncTask.execute runs the runnable on AsyncTask's serial background executor.
                // The service starts and setupLoadNext(4) therefore happen off the UI thread, in
                // the order written.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Set dirty flag.
                        GarbageCollectorService.setDirtyFlag(true);

                        // Start garbage collection.
                        ASCSGlobals.startGarbageCollector(getParentContext());

                        // Start background services.
                        ASCSGlobals.startBackgroundServices(getParentContext());

                        // Continue setup.
                        setupLoadNext(4);
                        isTaskRunning = false;
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.setup));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
