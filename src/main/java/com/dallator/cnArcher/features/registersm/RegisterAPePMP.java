/*
 * Runs the ePMP registration screen: it shows the progress of the step and then hands the
 * connected AP to the alignment step. A headless RegisterSMePMPFragment is added with no view,
 * under a tag, and calls back into this activity. It sends progress text, errors and completion,
 * and reports the AP through onAPConnected. Every progress callback is posted to the UI thread and
 * appended to a ProgressAdapter list. The Next button stays disabled until stopProgress runs. A
 * click then forwards the work order, the install summary, the SM type and the AP to
 * AlignmentActivity, or shows a dialog when no AP is known.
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
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.model.APePMPScanModel;

public class RegisterAPePMP extends BaseDrawerActivity implements RegisterSMePMPFragment.APConnectedCallback {

    private final String TAG = RegisterAPePMP.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressAdapter adapter;
    /**
     * Seeded from the intent's "AP" extra when present and overwritten by onAPConnected; while it
     * is null, Next cannot leave this screen.
     */
    private APePMPScanModel apObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_sm);

        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        if (getIntent().hasExtra("AP"))
            apObject = getIntent().getParcelableExtra("AP");

        // A fragment already held by the manager under the tag, for example after the activity is
        // recreated, is reused, so a second registration run is not started.
        FragmentManager fragmentManager = getSupportFragmentManager();
        RegisterSMePMPFragment smFragment =
                (RegisterSMePMPFragment) fragmentManager.findFragmentByTag(RegisterSMFragment.TAG);
        if (smFragment == null) {
            smFragment = RegisterSMePMPFragment.newInstance(apObject);
            fragmentManager.beginTransaction().add(smFragment, RegisterSMFragment.TAG).commit();
        }
    }

    @Override
    protected void onNextButtonInflated(Button button) {
        button.setText(R.string.check_alignment);
        // Enabled only from stopProgress, so the user cannot skip ahead before the fragment
        // finishes.
        button.setEnabled(false);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        Intent intent = new Intent(this, AlignmentActivity.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);

        // The extras are already put at this point, but on null the intent is dropped and the
        // screen stays after the dialog.
        if (apObject == null) {
            showDialog("Unable to determine connected AP");
            return;
        }

        intent.putExtra("AP", apObject);
        installSummary.updateInstallSummary(apObject);
        startActivity(intent);
    }

    @Override
    public void publishProgress(String state) {
        // Posted to the UI thread because the RecyclerView and adapter must be touched there; a
        // missing view drops the message, and a missing adapter is recreated first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null)
                    return;

                if (adapter == null) {
                    adapter = new ProgressAdapter();
                    recyclerView.setAdapter(adapter);
                }
                adapter.publishProgress(state);
            }
        });
    }

    @Override
    public void stopProgressWithError(String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.publishError(errorMsg);
            }
        });
    }

    @Override
    public void stopProgress(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs whatever value success holds: it marks the list as successful and enables
                // Next.
                adapter.publishSuccess();
                btnNext.setEnabled(true);
            }
        });
    }

    @Override
    public void onAPConnected(APePMPScanModel apObject) {
        // Called by the fragment; the most recent AP reported replaces any value from the intent.
        this.apObject = apObject;
    }
}
