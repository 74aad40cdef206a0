/*
 * Shows a bug-report form, prefilled from the intent's "SCREEN" and "Message" extras, and sends it
 * by email with the cnArcher log file attached. initViews shows the log file name, or hides that
 * line when the file is absent, and wires the Send button. On Send, sendEmail checks the same log
 * path again, builds the message body from the non-empty fields and starts an ACTION_SEND_MULTIPLE
 * intent. Without the log file no intent is sent; a snackbar explains why.
 */
package com.dallator.cnArcher.features.report;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;
import java.util.ArrayList;

public class ReportBugScreen extends CambiumBaseActivity {

    public static final String TAG = ReportBugScreen.class.getSimpleName();
    private EditText etFeature;
    private EditText etComments;
    private EditText etSupportTicket;
    private TextView txtFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bug_screen);
        initViews();

        Bundle arg = getIntent().getExtras();
        // Extras are optional; without them both fields start empty.
        if (arg != null) {
            String feature = arg.getString("SCREEN");
            String message = arg.getString("Message");
            etFeature.setText(feature);
            etComments.setText(message);
        }
    }

    private void initViews() {
        etFeature = (EditText) findViewById(R.id.etfeatureScreen);
        etComments = (EditText) findViewById(R.id.etComments);
        etSupportTicket = (EditText) findViewById(R.id.etSupportTicket);
        txtFile = (TextView) findViewById(R.id.txtFile);

        setupToolbar();
        // This path must match the one in sendEmail, because the name shown here is the file that
        // is attached.
        File bugLog = new File(Environment.getExternalStorageDirectory()
                + File.separator + "cnArcher" + File.separator + "cnArcher_logs.txt");
        if (bugLog.exists()) {
            String fileName = bugLog.getName();
            txtFile.setText(fileName);
        } else {
            txtFile.setVisibility(View.GONE);
        }

        // The activity is the listener, so clicks reach onClick, which handles Send and passes
        // other views to the base class.
        findViewById(R.id.btnSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSend) {
            sendEmail();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Empty fields are left out; for feature "Align", no comments and ticket "42" the body is two
     * lines, the ticket line using " : " rather than ": ".
     */
    private String getReadableFormat() {
        StringBuilder message = new StringBuilder();
        String featureScreen = etFeature.getText().toString();
        String comments = etComments.getText().toString();
        String supportTicket = etSupportTicket.getText().toString();

        if (!TextUtils.isEmpty(featureScreen)) {
            InstallerLog.d(TAG, "Feature-screen: " + featureScreen);
            message.append(getString(R.string.feature_screen));
            message.append(": ");
            message.append(featureScreen);
            message.append("\n");
        }
        if (!TextUtils.isEmpty(comments)) {
            InstallerLog.d(TAG, "Comments: " + comments);
            message.append(getString(R.string.comments));
            message.append(": ");
            message.append(comments);
            message.append("\n");
        }
        if (!TextUtils.isEmpty(supportTicket)) {
            InstallerLog.d(TAG, "SupportTicket#: " + supportTicket);
            message.append(getString(R.string.support_ticket));
            message.append(" : ");
            message.append(supportTicket);
            message.append("\n");
        }

        return message.toString();
    }

    private void sendEmail() {
        File bugLog = new File(Environment.getExternalStorageDirectory()
                + File.separator + "cnArcher" + File.separator + "cnArcher_logs.txt");
        // The file is checked again at send time because it may have been removed since the screen
        // was built.
        if (bugLog.exists()) {
            // SEND_MULTIPLE with a list in EXTRA_STREAM lets the chosen app receive the log as an
            // attachment.
            Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "cnArcher bug report")
                    .putExtra(Intent.EXTRA_TEXT, getReadableFormat());
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(Uri.fromFile(bugLog));
            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            try {
                startActivity(mailIntent);
            } catch (ActivityNotFoundException ex) {
                showSnackbar("No Email Client Found.");
            } catch (Exception ignored) {
                showSnackbar("Error in opening Email Client.");
            }
        } else {
            showSnackbar("Bug file is not present on the SD Card.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
