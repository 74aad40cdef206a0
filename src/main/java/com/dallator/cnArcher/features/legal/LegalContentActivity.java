/*
 * Shows either the terms and conditions or the software licences from bundled HTML assets in a web
 * view, chosen by the integer "Message" extra. When launched with "ACCEPT_TNC", an accept button
 * records acceptance in preferences, clears the image directory and moves the user on. If
 * "EXTRA_DATA" carries JSON, it goes to settings import or work-order creation; otherwise it goes
 * to the home or welcome screen, depending on whether the app is configured. Without that extra
 * the screen is read-only, and the action bar's up arrow goes back.
 */
package com.dallator.cnArcher.features.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.features.welcome.WelcomeActivity;
import com.dallator.cnArcher.features.workorder.WorkOrdersActivity;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalContentActivity extends PermissionActivity {

    private static final String TAG = LegalContentActivity.class.getSimpleName();
    private static final String TNC_FILENAME = "cn_archer_tnc.html";
    private static final String LICENSE_FILENAME = "software_licences.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPermission(4);
        addPermission(16);
        setContentView(R.layout.activity_legal_content);
        // The extra is mandatory: starting this screen without it fails at once instead of showing
        // an empty page.
        if (!getIntent().hasExtra("Message")) {
            throw new IllegalArgumentException("EXTRA_MSG must be passed to intent");
        }
        String filename = "";
        int message = getIntent().getIntExtra("Message", 0);
        int title = R.string.legal;
        // Message 1 selects the terms and 2 the licences; any other value leaves the filename
        // empty and keeps the generic legal title.
        switch (message) {
            case 1:
                filename = TNC_FILENAME;
                title = R.string.terms_and_conditions;
                break;
            case 2:
                filename = LICENSE_FILENAME;
                title = R.string.software_licences;
                break;
        }
        setTitle(title);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/" + filename);
        View btnAccept = findViewById(R.id.btnAccept);
        // Only the presence of ACCEPT_TNC matters, not its value. With it the user must accept to
        // continue; without it the screen is for reading and offers up navigation instead.
        if (getIntent().hasExtra("ACCEPT_TNC")) {
            btnAccept.setVisibility(View.VISIBLE);
            btnAccept.setOnClickListener(this);
        } else {
            btnAccept.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAccept) {
            // The image directory is cleared and both preference flags are written before the next
            // screen is chosen.
            deleteRecursive(Utility.getImageDirectory());
            getPrefManager().putBoolean("IS_TNC_ACCEPTED", true);
            getPrefManager().putBoolean("auto_disable_mobile_data", true);
            if (getIntent().hasExtra("EXTRA_DATA")) {
                handleImportFile(getIntent().getStringExtra("EXTRA_DATA"));
            } else if (NewUserHelper.INSTANCE.isAppConfigured()) {
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                startActivity(new Intent(this, WelcomeActivity.class));
            }
            // Finishing keeps this screen out of the back stack, so pressing back on the next
            // screen does not return to the acceptance prompt.
            finish();
        } else {
            super.onClick(v);
        }
    }

    private void handleImportFile(String data){
        try {
            // A missing "type" key and malformed JSON both raise JSONException, and an
            // unrecognised type is thrown as one too. All three cases therefore end in the same
            // log entry and toast.
            JSONObject jObject  = new JSONObject(data);
            if(jObject.getString("type").equals("cnArcherConf")){
                Intent intent = new Intent(this, CnArcherSettings.class);
                intent.setAction("com.dallator.cnArcher.actions.IMPORT_CONFIG");
                intent.putExtra("ScanResult",data);
                startActivity(intent);
            }else if(jObject.getString("type").equals("cnArcherWO")){
                Intent intent = new Intent(this, WorkOrdersActivity.class);
                intent.setAction("com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE");
                intent.putExtra("ScanResult",data);
                startActivity(intent);
            }else {
                throw new JSONException("Not a valid JSON for cnArcher");
            }
        } catch (JSONException e1) {
            InstallerLog.e(TAG, e1);
            Toast.makeText(LegalContentActivity.this,
                    "cnArcher cannot handle the contents of the file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Children are deleted before their directory, because File.delete only removes a directory
     * once it is empty. Failures are logged and not passed on to the caller.
     */
    private void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
        }
    }
}
