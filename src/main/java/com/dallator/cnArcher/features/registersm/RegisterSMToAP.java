/*
 * Runs the screen that registers an SM to a scanned AP. It hosts a headless RegisterSMFragment and
 * shows its reports in a ProgressAdapter list. On success it enables Next and, two seconds later,
 * clicks it itself when isVisible() holds, which opens alignment with the AP, work order, summary
 * and SM type. On error it asks the fragment whether AP authentication failed. If it did, a dialog
 * sends the user to ReviewSettings with AP_AUTH_FAILED and closes this screen; otherwise a retry
 * snackbar clears the list and restarts the fragment's color-code step.
 */
package com.dallator.cnArcher.features.registersm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.security.ReviewSettings;
import com.dallator.cnArcher.utils.DialogUtil;

public class RegisterSMToAP extends BaseDrawerActivity {
    private final String TAG = RegisterSMToAP.class.getSimpleName();
    private APScanResultModel apObject;
    private RecyclerView recyclerView;
    private ProgressAdapter adapter;
    /**
     * Kept so errors can query authFailed() and a retry can call registerColorCode().
     */
    private RegisterSMFragment smFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_sm);

        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        apObject = getIntent().getParcelableExtra("AP");

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reusing the retained fragment after recreation keeps the running registration rather
        // than starting a second one.
        smFragment = (RegisterSMFragment) fragmentManager.findFragmentByTag(RegisterSMFragment.TAG);
        if (smFragment == null) {
            smFragment = RegisterSMFragment.newInstance(apObject);
            fragmentManager.beginTransaction().add(smFragment, RegisterSMFragment.TAG).commit();
        }
    }

    @Override
    protected void onNextButtonInflated(Button button) {
        button.setText(R.string.check_alignment);
        button.setEnabled(false);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        Intent intent = new Intent(this, AlignmentActivity.class);
        intent.putExtra("AP", apObject);
        intent.putExtra("WorkOrderID", workOrderId);
        // The AP is recorded in the summary before the summary is attached to the intent.
        installSummary.updateInstallSummary(apObject);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }

    @Override
    public void publishProgress(String state) {
        // Moves work to the UI thread; a missing view drops the message, and a missing adapter is
        // recreated.
        runOnUiThread(() -> {
            if (recyclerView == null)
                return;

            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (adapter != null)
                adapter.publishProgress(state);
        });
    }

    @Override
    public void stopProgress(boolean success) {
        runOnUiThread(() -> {
            // Failures arrive through stopProgressWithError, so success false changes nothing
            // here.
            if (success && adapter != null) {
                adapter.publishSuccess();
                // The 2000 ms delay keeps the success row visible first; if isVisible() is false,
                // Next stays enabled for a manual press.
                btnNext.postDelayed(() -> {
                    btnNext.setEnabled(true);
                    if (isVisible())
                        btnNext.callOnClick();
                }, 2000);
            }
        });
    }

    @Override
    public void stopProgressWithError(String errorMsg) {
        runOnUiThread(() -> {
            if (adapter != null) {
                adapter.publishError(errorMsg);
                // Auth failure needs a settings change rather than a repeat, so it gets a dialog
                // instead of the retry snackbar.
                if (smFragment != null && smFragment.authFailed()) {
                    showAuthFailedDialog();
                } else
                    showRetrySnackBar(errorMsg);
            }
        });
    }

    private void showAuthFailedDialog() {
        DialogUtil.alert(RegisterSMToAP.this, R.string.ap_auth_failed,
                R.string.err_ap_auth_failed,
                android.R.string.ok, (dialog, id) -> {
                    Intent intent = new Intent(this, ReviewSettings.class);
                    intent.putExtra("AP", apObject);
                    intent.putExtra("AP_AUTH_FAILED", true);
                    intent.putExtra("WorkOrderID", workOrderId);
                    intent.putExtra("InstallSummary", installSummary);
                    intent.putExtra("SM_TYPE", smType);
                    dialog.dismiss();
                    // Finishing before starting ReviewSettings removes this screen from the back
                    // stack.
                    finish();
                    startActivity(intent);
                });
    }

    private void showRetrySnackBar(String errorMsg) {
        showSnackbar(errorMsg, getString(R.string.retry), view -> {
            // A fresh adapter clears the old rows and the error; registerColorCode then resets the
            // flags and starts the chain again.
            adapter = new ProgressAdapter();
            recyclerView.setAdapter(adapter);
            smFragment.registerColorCode();
        });
    }

}
