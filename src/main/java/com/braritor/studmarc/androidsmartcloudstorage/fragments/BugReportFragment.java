/*
 * Builds the bug report page and sends what the user writes to the statistics server. The page is
 * a card with an explanation, an e-mail field prefilled from the stored address, a multi-line
 * report field and a send button. On a tap the report is checked, the address is saved, and a JSON
 * body with the user's id, address, report, SDK level and device model is posted to the server's
 * bug_report path. The server's reply re-enables the button and chooses the toast that is shown.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSEditText;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Internet;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user writes a bug report, with an e-mail address for an answer, and sends it to the
 * statistics server.
 */
public class BugReportFragment extends ASCSFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the shared base layout is inflated here; onViewCreated fills its main_layout with
        // the card, fields and button.
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout main = view.findViewById(R.id.main_layout);

        Card bugReportCard = new Card(getParentContext(), main);
        bugReportCard.addTitle(getString(R.string.bug_report));
        bugReportCard.addText(getString(R.string.bug_report_text));

        final EditText email = new ASCSEditText(getParentContext(), main, getString(R.string.bug_report_email_hint)).getEditText();
        email.setText(UserData.getString(UserData.TAG_USER_EMAIL, ""));
        final EditText report = new ASCSEditText(getParentContext(), main, getString(R.string.bug_report_hint), 150).getEditText();
        report.setSingleLine(false);

        final Button sendButton = new ASCSButton(getParentContext(), main, getString(R.string.bug_report_send)).getButton();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reportText = report.getText().toString().trim();
                // A report that is empty after trimming only shows a toast and sends nothing.
                if (reportText.isEmpty()) {
                    Toast.makeText(getParentContext(), getString(R.string.bug_report_empty_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address is saved before sending, so it is prefilled next time even if the
                // send fails; the value save returns is what goes into the body.
                String address = UserData.save(UserData.TAG_USER_EMAIL, email.getText().toString().trim());
                String body;
                try {
                    body = new JSONObject().put("uuid", ASCSGlobals.getUuid()).put("email", address).put("report", reportText)
                            .put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL).toString();
                } catch (JSONException e) {
                    Log.e("ASCS", "Could not build the bug report.", e);
                    return;
                }
                // Disabled so repeated taps cannot send the same report again while the request
                // runs; the callback enables it again whatever the reply.
                sendButton.setEnabled(false);
                new Internet(ASCSGlobals.getStatisticsServerUrl() + "/bug_report", body, getParentContext(), new Internet.OnPostExecuteListener() {
                    @Override
                    public void onPostExecute(String result) {
                        sendButton.setEnabled(true);
                        int message;
                        // An "OK" reply clears the report field, "error:1000" shows the offline
                        // message, and any other reply shows the connection error.
                        if (result.trim().equals("OK")) {
                            message = R.string.bug_report_sent;
                            report.setText("");
                        } else if (result.trim().equals("error:1000")) {
                            message = R.string.bug_report_offline_error;
                        } else {
                            message = R.string.bug_report_connection_error;
                        }
                        // The string comes from getParentContext rather than the fragment, so the
                        // reply can still be shown if the page was detached meanwhile.
                        Toast.makeText(getParentContext(), getParentContext().getString(message), Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the activity, so the title is set and the up arrow hidden each
        // time the page resumes.
        getActionBar().setTitle(getString(R.string.bug_report));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
