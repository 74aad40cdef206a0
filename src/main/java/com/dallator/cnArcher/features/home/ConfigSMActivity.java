/*
 * Runs the SM configuration step and shows each step in a ProgressAdapter list. The branch depends
 * on installSummary's config status. APPLIED adds a headless EPMP or PMP config fragment, which
 * reports back through publishProgress, stopProgress and stopProgressWithError. Other statuses
 * show the skipped state or an error right away. When progress ends with stopProgress or
 * stopProgressWithError, the Next button (to scan-list setup) and a help link appear. Back press
 * and a read-only SNMP permission change log the HTTP session out and finish the screen.
 */
package com.dallator.cnArcher.features.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.ConfigureRadioScanActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.model.ConfigStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;

public class ConfigSMActivity extends BaseDrawerActivity {


    /**
     * Tag of the headless config fragment, which is added without a container.
     */
    public static final String FRAG = "ConfigSMFragment";
    private TextView txtHelpSM;

    private ProgressAdapter adapter;
    /**
     * Passed unchanged to ConfigureRadioScanActivity on Next.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_sm);
        extras = getIntent().getExtras();
        RecyclerView recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        txtHelpSM = findViewById(R.id.txtHelpSM);

        switch (installSummary.getConfigStatus()) {
            case APPLIED:
                // ePMP gets EPMPConfigFragment; any other SM type gets PMPConfigFragment, built
                // with the MAC and software version.
                CambiumBaseFragment fragment = smType == SMType.ePMP ?
                        EPMPConfigFragment.newInstance()
                        : PMPConfigFragment.newInstance(installSummary.getMac(), installSummary.getSoftwareVersion());
                getSupportFragmentManager().beginTransaction().add(fragment, FRAG).commit();
                break;
            case SKIPPED:
                adapter.publishProgress(getString(R.string.config_skipped));
                // Calling stopProgress(true) right away shows success and reveals Next and the
                // help text.
                stopProgress(true);
                break;
            case NO_CONFIG:
                // This branch and the ones below publish an error without calling
                // enableBottomViews, so Next stays hidden.
                adapter.publishError("Config not found!");
                break;
            case NO_CN_MAESTRO:
                adapter.publishError("cnMaestro not enabled.");
                break;
            default:
                adapter.publishError("Configuration Failed! Unknown Error.");
                break;
        }

    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(R.string.configure_scan_list);
        // Next stays hidden until enableBottomViews runs at the end of progress.
        btnNext.setVisibility(View.GONE);
    }

    @Override
    protected void onNextButtonClicked(View v) {
        Intent intent = new Intent(this, ConfigureRadioScanActivity.class);
        intent.putExtras(this.extras);
        startActivity(intent);
    }


    @Override
    protected boolean handleBackPress() {
        // Passing false asks to drop the SM back to read-only SNMP. Cancel analytics are skipped
        // in demo mode.
        changeSNMPPermissionOnSM(false);
        if (!isDemoMode()) {
            Analytics.logInstallCancel(installSummary);
        }
        return false;
    }

    @Override
    public void onSNMPPermissionChanged(boolean isReadWritePermission) {
        InstallerLog.d(TAG, "onSNMPPermissionChanged: " + isReadWritePermission);
        // A read-only result logs out of the SM's HTTP session and clears the saved DHCP static
        // IP. Dismissing the dialog and finishing are posted to the UI thread.
        if (!isReadWritePermission) {
            PMPHttpHelper.getInstance().logout(null);
            getPrefManager().put("DHCPStaticIp", "");

            runOnUiThread(() -> {
                stopProgressDialog();
                finish();
            });
        }
    }

    @Override
    public void onSNMPPermissionError(boolean isReadWritePermission, String msg) {
        InstallerLog.e(TAG, "onSNMPPermissionError:(" + isReadWritePermission + "): " + msg);

        // A failure while switching to read-only is still handled as a completed switch, so
        // leaving the screen is never blocked by it.
        if (!isReadWritePermission) {
            InstallerLog.e(TAG, "ignoring SNMP Read-only error");
            onSNMPPermissionChanged(false);
        }

    }

    @Override
    public void publishProgress(String step) {
        // The config fragments call this from their callbacks, so the adapter update is posted to
        // the UI thread.
        runOnUiThread(() -> {
            adapter.publishProgress(step);
        });
    }

    @Override
    public void stopProgress(boolean success) {
        runOnUiThread(() -> {
            if (success) {
                adapter.publishSuccess();
            } else {
                // A null message still marks the summary as FAILED.
                handleConfigError(null);
            }
            enableBottomViews();
        });
    }

    @Override
    public void stopProgressWithError(String errorMsg) {
        runOnUiThread(() -> {
            handleConfigError(errorMsg);
            enableBottomViews();
        });
    }

    private void handleConfigError(String errorMsg) {
        adapter.publishError(errorMsg);
        // Recording FAILED on the install summary keeps the failure with the rest of the install
        // data.
        installSummary.setConfigStatus(ConfigStatus.FAILED);
    }


    private void enableBottomViews() {
        setupTextViewClicks();

         btnNext.setVisibility(View.VISIBLE);
         txtHelpSM.setVisibility(View.VISIBLE);
    }


    private void setupTextViewClicks() {
        // The link spans from length-10 to length-1. For a 50-character message that is [40, 49):
        // nine characters, with the final character left unlinked.
        String strMsg = getString(R.string.sm_help_msg);
        SpannableString spannableString = new SpannableString(strMsg);
        ClickableSpan contactSupport = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConfigSMActivity.this, CnArcherSettings.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        spannableString.setSpan(contactSupport, spannableString.length() - 10, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        txtHelpSM.setMovementMethod(LinkMovementMethod.getInstance());
        txtHelpSM.setText(spannableString);
    }

}
