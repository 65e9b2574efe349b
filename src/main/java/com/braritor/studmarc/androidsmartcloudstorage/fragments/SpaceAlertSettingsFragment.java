/*
 * Builds a settings screen with two cards. The first launches SpaceAlertActivity with a target
 * chosen on a seek bar in 100 MiB steps. The second holds a switch that turns off space alerts,
 * asking for confirmation first when it is turned on. A pending confirmation is tracked by
 * areYouSureDialog and dialogDismissed: onPause hides the dialog, and onResume shows it again
 * while it is unanswered.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.SpaceAlertActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast.IconToast;

public class SpaceAlertSettingsFragment extends ASCSFragment {
    private MaterialDialog areYouSureDialog;
    /**
     * 100 MiB, matching the seek bar's starting progress of 1.
     */
    private long spaceToBeFreedUp = 100 * 1024 * 1024;
    /**
     * False while a confirmation dialog is waiting, and true once it is confirmed or cancelled.
     */
    private boolean dialogDismissed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout main = view.findViewById(R.id.main_layout);

        Card spaceAlert = new Card(getParentContext(), main).setClickable(true);
        spaceAlert.addTitle(getString(R.string.start_specific_space_alert));

        final TextView specificSpaceAlertText = spaceAlert.addText(String.format(getString(R.string.space_alert_free_up), 100));
        SeekBar specificSpaceAlertSeekBar = spaceAlert.addSeekBar(10);
        specificSpaceAlertSeekBar.setProgress(1);
        specificSpaceAlertSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress times 100, so progress 3 reads 300.
                specificSpaceAlertText.setText(String.format(getString(R.string.space_alert_free_up), progress * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored only when the touch ends. Progress 3 gives 3 * 100 * 1024 * 1024 =
                // 314572800 bytes.
                spaceToBeFreedUp = seekBar.getProgress() * 100 * 1024 * 1024;
            }
        });

        spaceAlert.getCard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("ASCS", "Triggering space alert manually.");
                Intent spaceAlert = new Intent(getParentContext(), SpaceAlertActivity.class);
                // Sent under the key that SpaceAlertFragment reads from its activity's intent as
                // the target to free.
                spaceAlert.putExtra(ASCSGlobals.SPACE_ALERT_SIZE, spaceToBeFreedUp);
                getParentContext().startActivity(spaceAlert);
            }
        });

        Card alertSettings = new Card(getParentContext(), main);
        alertSettings.addBooleanTitle(getString(R.string.suppress_space_alert),
                UserData.getBoolean(UserData.TAG_SUPPRESS_SPACE_ALERT, false), true, new Card.OnSwitchListener() {
                    @Override
                    public void onSwitch(boolean isChecked, final Switch suppressSwitch) {
                        // Turning the switch on only opens the dialog. The setting is saved on the
                        // positive button, and a cancel turns the switch back off.
                        if (isChecked) {
                            areYouSureDialog = new MaterialDialog.Builder(getParentContext())
                                    .title(getString(R.string.suppress_space_alert))
                                    .content(getString(R.string.suppress_space_alert_warning))
                                    .negativeText(getString(R.string.space_alert_cancel))
                                    .positiveText(getString(R.string.suppress_space_alert_activate))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            setSpaceAlertSuppressed(true);

                                            // Force cancellation of current notification
                                            new Notification(getParentContext(), 2004).cancel();

                                            dialogDismissed = true;
                                        }
                                    })
                                    .cancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            suppressSwitch.setChecked(false);

                                            dialogDismissed = true;
                                        }
                                    }).build();

                            areYouSureDialog.show();

                            // Marks the confirmation as pending so onPause and onResume can hide
                            // it and show it again.
                            dialogDismissed = false;
                        } else {
                            // Turning the switch off saves the setting at once and restarts the
                            // standard space alert notification.
                            setSpaceAlertSuppressed(false);

                            ASCSGlobals.startStandardSpaceAlertNotification(getParentContext());
                        }
                    }

                    private void setSpaceAlertSuppressed(boolean suppress) {
                        // Does nothing if the stored value already matches, so no toast appears
                        // for an unchanged setting.
                        if (UserData.getBoolean(UserData.TAG_SUPPRESS_SPACE_ALERT, false) == suppress) {
                            return;
                        }

                        UserData.save(UserData.TAG_SUPPRESS_SPACE_ALERT, suppress);

                        IconToast.makeText(getParentContext(), getString(R.string.settings_updated),
                                R.drawable.ic_action_save, Toast.LENGTH_SHORT).show();
                    }

                });
        alertSettings.addText(getString(R.string.suppress_space_alert_description));

        // When this instance rebuilds its view while a confirmation is still open, the switch is
        // checked again to match the dialog.
        Switch suppressSwitch = alertSettings.getBool();
        if (suppressSwitch != null) {
            if (areYouSureDialog != null && !dialogDismissed) {
                suppressSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActionBar().setTitle(getString(R.string.settings_space_alert));
        getActionBar().setDisplayHomeAsUpEnabled(false);

        // Shows again a dialog that onPause hid before it was answered.
        if (areYouSureDialog != null && !dialogDismissed) {
            areYouSureDialog.show();
        }
    }

    @Override
    public void onPause() {
        // dismiss does not run the cancel listener, so dialogDismissed stays false and onResume
        // shows the dialog again.
        if (areYouSureDialog != null) {
            areYouSureDialog.dismiss();
        }

        super.onPause();
    }
}
