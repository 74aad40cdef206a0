/*
 * Shows the progress of a radio configuration run in a RecyclerView backed by a ProgressAdapter.
 * The run is done by a ConfigureRadioScanFragment that is added without a view container, and it
 * reports back through the overridden progress methods here, each of which hops onto the UI
 * thread. On success the Done button is enabled and, two seconds later, clicked if the screen is
 * visible. The click saves the install summary, either as an update or as an insert, and then
 * opens ReviewSettings. A frequency list error shows a clickable link to ListOfFrequenciesScreen,
 * and an OK result from that screen restarts the run with a fresh fragment and adapter. Back
 * presses and SNMP permission resets tear the session down only while nothing has been configured.
 */
package com.dallator.cnArcher.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.initialsetup.ListOfFrequenciesScreen;
import com.dallator.cnArcher.features.security.ReviewSettings;
import com.dallator.cnArcher.model.Range;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;

public class ConfigureRadioScanActivity extends BaseDrawerActivity implements ConfigureRadioScanFragment.Callback {

    /**
     * Request code for the frequency selection screen, matched in onActivityResult so its result
     * is not passed to the superclass.
     */
    private static final int REQ_FREQ = 10001;
// ------------------------------ FIELDS ------------------------------

    private ProgressAdapter adapter;
    /**
     * Kept as a field so onActivityResult can swap in a fresh adapter when the run restarts.
     */
    private RecyclerView recyclerView;

    /**
     * Hidden until onFreqListError fills it with the clickable link; hidden again after a
     * successful frequency selection.
     */
    private TextView txtError;

// ------------------------------ METHODS ------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configure_radio_scan_activity);

        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        txtError = findViewById(R.id.txtError);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // A fragment found under this tag outlives an earlier instance of this activity, so the
        // existing run is reused instead of starting a second one.
        ConfigureRadioScanFragment frag =
                (ConfigureRadioScanFragment) supportFragmentManager.findFragmentByTag(ConfigureRadioScanFragment.TAG);

        if (frag == null) {
            frag = ConfigureRadioScanFragment.newInstance(smType, this);
            supportFragmentManager.beginTransaction()
                    .add(frag, ConfigureRadioScanFragment.TAG)
                    .commit();
        } else if (frag.isRadioConfigurationSuccess()) {
            stopProgress(true);
        } else if (frag.isError()) {
            stopProgressWithError(frag.getProgressStatusMsg());
        } else {
            publishProgress(frag.getProgressStatusMsg());
        }
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        // Done stays disabled until stopProgress(true) enables it, so the summary cannot be saved
        // before configuration succeeds.
        btnNext.setText(getString(R.string.btn_done));
        btnNext.setEnabled(false);
    }

    @Override
    protected void onNextButtonClicked(View btnNext) {
        // A null or UNKNOWN type is rejected with a toast, and nothing is saved or opened.
        if (smType == null || smType == SMType.UNKNOWN) {
            Toast.makeText(this, "Error: SM Type Unknown", Toast.LENGTH_SHORT).show();
            return;
        }

        // here we have acceptable SMType !
        installSummary.setSmType(smType);

        // A dbID above zero means the row already exists. Otherwise the row is inserted, and the
        // id parsed from the last segment of the returned Uri is stored, so a second click updates
        // that row instead of inserting a duplicate.
        if (installSummary.getDbID() > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
            InstallSummaryTable summaryTable = new InstallSummaryTable();
            summaryTable.updateByDbId(installSummary);
        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
            InstallSummaryTable summaryTable = new InstallSummaryTable();
            Uri uri = summaryTable.insert(installSummary);
            int id = Integer.valueOf(uri.getLastPathSegment());
            installSummary.setDbID(id);
        }

        final Intent intent = new Intent(this, ReviewSettings.class);
        // The Antenna is forwarded unchanged from the Intent that started this activity.
        Antenna antenna = getIntent().getParcelableExtra("Antenna");
        intent.putExtra("Antenna", antenna);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("InstallSummary", installSummary);
        startActivity(intent);
    }

    @Override
    public void publishProgress(final String message) {
        // The fragment may call in from a background thread, so adapter work is marshalled to the
        // UI thread. The call is skipped if the adapter does not exist yet.
        runOnUiThread(() -> {
            if (adapter == null) return;
            adapter.publishProgress(message);
            // The scroll is posted so it runs after the new row is laid out; otherwise it would
            // stop short of the last line.
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void stopProgressWithError(final String message) {
        runOnUiThread(() -> {
            if (adapter == null) return;
            adapter.publishError(message);

            // The error row is always added, but a snackbar is shown only for a non-empty message.
            if (!TextUtils.isEmpty(message)) {
                showSnackbar(message);
            }
        });
    }

    @Override
    public void stopProgress(final boolean success) {
        runOnUiThread(() -> {
            if (adapter == null) return;

            if (success) {
                adapter.publishSuccess();

                // After 2000 ms the button is enabled, and if the screen is still visible its
                // click listener is triggered, so the flow moves on without a tap.
                btnNext.postDelayed(() -> {
                    btnNext.setEnabled(true);
                    if (isVisible()) {
                        btnNext.callOnClick();
                    }
                }, 2000);
            } else {
                adapter.publishError();
            }
        });
    }

    @Override
    public void publishWarning(String warning) {
        runOnUiThread(() -> {
            adapter.publishWarningWithProgress(warning);
        });
    }

    @Override
    protected boolean handleBackPress() {
        // For NO_CONFIG and NO_CN_MAESTRO, the SNMP permission on the SM is reset and, outside
        // demo mode, a cancel is logged. Other statuses do nothing here. The method returns false
        // in every case.
        switch (installSummary.getConfigStatus()) {
            case NO_CONFIG:
            case NO_CN_MAESTRO:
                changeSNMPPermissionOnSM(false);

                if (!isDemoMode()) {
                    Analytics.logInstallCancel(installSummary);
                }
                break;
            case FAILED:
            case APPLIED:
            case SKIPPED:
                break;
        }

        return false;
    }

    @Override
    public void onSNMPPermissionChanged(boolean state) {

        // Only a reset (state false) is handled. In the unconfigured states it logs out, blanks
        // the stored DHCPStaticIp and finishes the activity on the UI thread. The other statuses
        // defer to the superclass.
        if (!state) {
            switch (installSummary.getConfigStatus()) {
                case NO_CONFIG:
                case NO_CN_MAESTRO:
                    // logout
                    PMPHttpHelper.getInstance().logout(null);
                    getPrefManager().put("DHCPStaticIp", "");
                    runOnUiThread(() -> {
                        stopProgressDialog();
                        finish();
                    });
                    break;
                case FAILED:
                case APPLIED:
                case SKIPPED:
                    super.onSNMPPermissionChanged(false);
                    break;
            }
        }
    }

    @Override
    public void onSNMPPermissionError(boolean state, String errMessage) {
        InstallerLog.e(TAG, "onSNMPPermissionError:(" + state + "): " + errMessage);

        // ignore errors on SNMP reset
        if (!state) {
            InstallerLog.e(TAG, "ignoring SNMP Read-only error");
            onSNMPPermissionChanged(false);
        }
    }

    @Override
    public void onFreqListError(Range range, int maxFreqCount) {
        runOnUiThread(() -> setupTextClicks(range));
    }

    private void setupTextClicks(final Range range) {
        // The string resource must contain the exact phrase "Select Frequencies". If it does not,
        // indexOf returns -1 and setSpan is given a negative start.
        SpannableString ss = new SpannableString(getString(R.string.err_frequency_restart));
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                InstallerLog.i(TAG, "Select Frequencies clicked");

                Intent intent = new Intent(ConfigureRadioScanActivity.this, ListOfFrequenciesScreen.class);
                intent.putExtra("RANGE", range);
                // The band is always the three_ghz string, whatever range was reported.
                intent.putExtra("SelectedBand", getString(R.string.three_ghz));
                intent.putExtra("SM_TYPE", smType);
                // The result comes back to onActivityResult under REQ_FREQ.
                startActivityForResult(intent, REQ_FREQ);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        int start = ss.toString().indexOf("Select Frequencies");
        // 18 is the length of "Select Frequencies", so the span covers exactly that phrase.
        int end = start + 18;

        ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtError.setVisibility(View.VISIBLE);
        txtError.setText(ss);
        // Without LinkMovementMethod the span would draw but never receive clicks.
        txtError.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Frequency List resolution
        if (requestCode == REQ_FREQ) {
            if (resultCode == Activity.RESULT_OK) {
                txtError.setVisibility(View.GONE);

                // The restart is posted to run after the visibility change. A new adapter drops
                // the old rows, and the old fragment is removed and a new one added under the same
                // tag in one transaction, so onCreate's tag lookup finds only the new run.
                txtError.post(() -> {
                    adapter = new ProgressAdapter();
                    recyclerView.setAdapter(adapter);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment backgroundTaskFragment = fragmentManager.findFragmentByTag(ConfigureRadioScanFragment.TAG);
                    fragmentManager.beginTransaction()
                            .remove(backgroundTaskFragment)
                            .add(ConfigureRadioScanFragment.newInstance(smType, this), ConfigureRadioScanFragment.TAG)
                            .commit();
                });
            } else {
                // On cancel the error link stays visible, so the user can try the selection again.
                Toast.makeText(getApplicationContext(), "Selection cancelled", Toast.LENGTH_SHORT).show();
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
