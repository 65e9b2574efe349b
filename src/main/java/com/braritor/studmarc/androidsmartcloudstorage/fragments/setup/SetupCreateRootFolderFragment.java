/*
 * Setup page that creates the root folder on Google Drive. If a root folder name is already saved,
 * it skips straight to setupLoadNext(2). Otherwise it shows a name field and a button. A click
 * validates the name, swaps the prompt for a loading view and hands the creation to
 * TaskAttemptsWithTimeout, together with one runnable that moves on and one that restores the
 * page. A static flag remembers a running creation, so a rebuilt view starts with the loading view
 * shown.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.ASCSFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSEditText;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.TaskAttemptsWithTimeout;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

public class SetupCreateRootFolderFragment extends ASCSFragment {

    /**
     * Static, so it outlives this instance: a view rebuilt while creation runs shows the loading
     * view instead of the prompt. Both follow-up runnables reset it.
     */
    private static boolean isTaskRunning = false;
    /**
     * Created lazily by getGoogleDriveRESTHandle; read it through that method rather than
     * directly.
     */
    private GoogleDriveREST googleDriveREST;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Called before the early return, so the handle exists even when this page is skipped.
        getGoogleDriveRESTHandle();
        if (UserData.getString(UserData.TAG_GDRIVE_ROOT_FOLDER_NAME, null) != null) {
            setupLoadNext(2);
            return;
        }

        final LinearLayout layout = view.findViewById(R.id.main_layout);

        final Card folderCreateCard = new Card(getParentContext(), layout);
        folderCreateCard.addTitle(getString(R.string.setup_create_root_folder_title));

        // isTaskRunning is passed inverted to the prompt and unchanged to the loading view;
        // exchange() swaps the two later.
        final TextView folderCreateText = folderCreateCard.addText(getString(R.string.setup_choose_gdrive_folder_name), !isTaskRunning);
        final LinearLayout loadingText = folderCreateCard.addLoadingText(getString(R.string.setup_root_folder_loading_text), isTaskRunning);

        final ASCSEditText rootFolderNameEditText = new ASCSEditText(getParentContext(), layout, getString(R.string.setup_root_folder_name_hint));
        rootFolderNameEditText.getEditText().requestFocus();
        final ASCSButton button = new ASCSButton(getParentContext(), layout, getString(R.string.setup_create_root_folder));
        final String errorText = getString(R.string.setup_root_folder_error_text);

        // The activity is an argument of TaskAttemptsWithTimeout below. Without one, a toast is
        // shown and the button gets no click listener.
        if (getActivity() == null) {
            Toast.makeText(getParentContext(), getString(R.string.setup_root_folder_error_no_activity_text), Toast.LENGTH_LONG).show();
            return;
        }

        button.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String rootFolderName = rootFolderNameEditText.getEditText().getText().toString();
                // Empty input passes here and later falls back to the hint text. Otherwise the
                // whole name must be ASCII letters and digits: Backup2 is accepted, while My
                // Folder (space) and a_b (underscore) are rejected.
                if (!rootFolderName.isEmpty() && !rootFolderName.matches("[a-zA-Z0-9]+")) {
                    Toast.makeText(getParentContext(), getString(R.string.setup_root_folder_name_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // The flag is set and the button disabled before the task starts, so a second tap
                // cannot start another creation.
                isTaskRunning = true;
                v.setEnabled(false);
                folderCreateCard.exchange(folderCreateText, loadingText);

                new TaskAttemptsWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        // The name checked above is used, even if the field is edited meanwhile.
                        String folderName = rootFolderName;
                        if (folderName.isEmpty())
                            folderName = getString(R.string.setup_root_folder_name_hint);
                        // A false result becomes an exception, so the name is saved only after
                        // createRootAndDropFolder has returned true.
                        if (!getGoogleDriveRESTHandle().createRootAndDropFolder(folderName))
                            throw new RuntimeException("Root folder creation unsuccessful.");
                        UserData.save(UserData.TAG_GDRIVE_ROOT_FOLDER_NAME, folderName);
                    }
                },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Clears the flag and calls setupLoadNext(2). The next runnable
                                // also clears it, then shows the error toast, swaps the prompt
                                // back and re-enables the button for another try.
                                isTaskRunning = false;
                                setupLoadNext(2);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                isTaskRunning = false;
                                Toast.makeText(getParentContext(), errorText, Toast.LENGTH_LONG).show();
                                folderCreateCard.exchange(loadingText, folderCreateText);
                                v.setEnabled(true);
                            }
                        }, getActivity(), 3, 7500L).start();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes lead to a new connect attempt when the result is RESULT_OK. A non-OK
        // result for 1005 shows the Play services error; for 1003 it is ignored.
        switch (requestCode) {
            case 1003:
                if (resultCode == Activity.RESULT_OK)
                    getGoogleDriveRESTHandle().tryConnectToGoogleDrive();
                break;

            case 1005:
                if (resultCode != Activity.RESULT_OK)
                    Toast.makeText(getParentContext(),
                            getString(R.string.google_drive_rest_play_services_error), Toast.LENGTH_LONG).show();
                else
                    getGoogleDriveRESTHandle().tryConnectToGoogleDrive();
                break;
        }
    }

    private GoogleDriveREST getGoogleDriveRESTHandle() {
        // Created on first use with the context and activity of that moment. onViewCreated, the
        // creation task and onActivityResult then reuse the same instance.
        if (googleDriveREST == null)
            googleDriveREST = new GoogleDriveREST(getParentContext(), getActivity());
        return googleDriveREST;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.setup));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
