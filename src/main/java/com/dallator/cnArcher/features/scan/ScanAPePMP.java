/*
 * Runs the access-point evaluation scan for an ePMP subscriber module inside a drawer activity.
 * The next or proceed button calls proceedWithScan, which compares the currently selected
 * bandwidths and frequencies with the set saved in preferences. On a change it first adds
 * ConfigureRadioScanFragment; otherwise it starts ScanAPePMPFragment. These fragments report back
 * through publishProgress, stopProgressWithError and stopProgress. stopProgress chains the
 * configuration step into the scan, then either opens the scan results in quick-align mode or
 * returns the evaluation tag to the caller, and mFragment tracks the fragment in use.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.ConfigureRadioScanFragment;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.base.ui.DonutProgress;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.scanresult.ScanResultAPePMP;
import com.dallator.cnArcher.features.security.WriteSettingsFragment;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.Arrays;
import java.util.List;

public class ScanAPePMP extends BaseDrawerActivity {
    private final String TAG = ScanAPePMP.class.getSimpleName();
    private WriteSettingsFragment wsf;
    private static final String FRAGMENT_TAG = ScanAPePMP.class.getSimpleName() + "_fragment";
    private CambiumBaseFragment mFragment;
    private ViewFlipper flipper;
    private ViewFlipper nearbyFlipper;
    private TextView txtProgress;
    private DonutProgress progress;
    private TextView txtScanTip;
    private int tagValue;
    /**
     * Last state received in onSMStateChanged; the skip button works only while this equals
     * REGISTERED.
     */
    private volatile String currentSMState;
    private EditText etTagValue;
    private RecyclerView listNearbyAPs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_epmp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        etTagValue = (EditText) findViewById(com.dallator.cnMaestro.installer.R.id.etTagValue);
        flipper = (ViewFlipper) findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        nearbyFlipper = (ViewFlipper) findViewById(R.id.nearbyFlipper);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        progress = (DonutProgress) findViewById(R.id.donutProgress);
        txtScanTip = (TextView) findViewById(R.id.txtScanTip);
        listNearbyAPs = (RecyclerView) findViewById(R.id.listNearbyAPs);
        listNearbyAPs.setLayoutManager(new LinearLayoutManager(this));
        listNearbyAPs.setNestedScrollingEnabled(false);
        // The default tag is the stored counter plus one, so a stored 4 shows "Eval 5". The
        // counter is written back only in getTagValue.
        tagValue = getPrefManager().getInt("TAG_VALUE", 0) + 1;
        etTagValue.setText("Eval " + tagValue);
        findViewById(R.id.nearbyFlipper).setVisibility(View.GONE);
        if(isQuickAlignMode()){
            setupQuickAlignMode();
        }
    }

    /**
     * Quick-align mode relabels the bottom bar and shows the second child of nextFlipper, whose
     * proceed button reaches onNextButtonClicked through onClick.
     */
    private void setupQuickAlignMode() {
        txtNext.setText(R.string.ap_evaluation);
        btnProceed.setText(R.string.start);
        nextFlipper.setDisplayedChild(1);
    }

    @Override
    protected void onNextButtonInflated(Button button) {
        button.setText(getString(R.string.btn_start_ap_evaluation));
    }

    @Override
    protected void onNextButtonClicked(View button) {
        proceedWithScan();
    }

    public void proceedWithScan() {
        // A leftover write-settings fragment is removed before the scan begins.
        if (wsf != null) {
            getSupportFragmentManager().beginTransaction().remove(wsf).commitAllowingStateLoss();
            wsf = null;
        }
        nearbyFlipper.setDisplayedChild(1);
        List<BandwidthModel> list = getBandwidthList();
        // Each model's toString is followed by a comma, so the two builders together form one
        // string key describing the current selection.
        StringBuilder bandwidthText = new StringBuilder();
        for (BandwidthModel abm : list) {
            bandwidthText.append(abm);
            bandwidthText.append(",");
        }
        List<FrequencyModel> frequencyList = getFrequencyList();
        StringBuilder frequencyText = new StringBuilder();
        for (FrequencyModel flm : frequencyList) {
            frequencyText.append(flm);
            frequencyText.append(",");
        }
        // Reconfigure the radio scan list only when the selection changed since the last scan
        String selectedBandwidthFrequencyDataList = bandwidthText.toString() + frequencyText.toString();
        // The new key is saved right after the configuration fragment is added, and stopProgress
        // then starts the scan. When the key is unchanged, the scan starts directly.
        if (!selectedBandwidthFrequencyDataList.equals(getPrefManager().getString("scan_list_data_for_ePMP"))) {
            Toast.makeText(ScanAPePMP.this, "Scan list updated", Toast.LENGTH_SHORT).show();
            updateScanList();
            getPrefManager().putString("scan_list_data_for_ePMP", selectedBandwidthFrequencyDataList);
        } else {
            startAPScan();
        }
    }

    private void updateScanList() {
        // smType comes from the base activity and is refreshed by onSMStateChanged. The fragment
        // is added by tag only, without a container view.
        mFragment = ConfigureRadioScanFragment.newInstance(smType, null);
        getSupportFragmentManager().beginTransaction().add(mFragment, TAG).commitAllowingStateLoss();
    }

    private List<BandwidthModel> getBandwidthList() {
        BandwidthTable bt = new BandwidthTable();
        return bt.getSelectedBandwidths(SMType.ePMP);
    }

    private List<FrequencyModel> getFrequencyList() {
        // Selected frequencies are filtered by the ePMP band list from resources.
        List<String> bandFilterValues = Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.bands_epmp));
        FrequencyTable fqt = new FrequencyTable();
        return fqt.getSelectedFrequencies(bandFilterValues, SMType.ePMP);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.dallator.cnMaestro.installer.R.id.btnSkip:
                // Skipping straight to alignment is allowed only for a registered SM, compared
                // without regard to case.
                if ("REGISTERED".equalsIgnoreCase(currentSMState)) {
                    startAlignmentActivity();
                } else {
                    showSnackbar("SM is not registered. Unable to skip ap evaluation");
                }
                break;
            case R.id.btnProceed:
                onNextButtonClicked(v);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected boolean handleBackPress() {
        // Automated work orders report RESULT_CANCELED on back. A scan fragment that is still in
        // progress gets the back press first, and then the base class handles it.
        if (workOrder != null && workOrder.isAutomated(this)) {
            setResult(RESULT_CANCELED);
        }
        if (mFragment != null && mFragment instanceof ScanAPePMPFragment) {
            ScanAPePMPFragment fragment = (ScanAPePMPFragment) mFragment;
            if (fragment.inProgress()) {
                fragment.handleBackPress();
            }
        }
        return super.handleBackPress();
    }

    private void startAPScan() {
        // An existing scan fragment is restarted rather than added twice. A new one gets the
        // install-summary database id and the tag, and getTagValue also saves the counter.
        ScanAPePMPFragment fragment = (ScanAPePMPFragment) getSupportFragmentManager().findFragmentByTag(ScanAPePMPFragment.TAG);
        mFragment = fragment;
        if (mFragment == null) {
            mFragment = ScanAPePMPFragment.newInstance(installSummary.getDbID(), getTagValue());
            getSupportFragmentManager().beginTransaction().add(mFragment, ScanAPePMPFragment.TAG).commitAllowingStateLoss();
        } else {
            fragment.startProcess();
        }

    }


    @Override
    public void publishProgress(final String progressMsg) {
        // Updates are posted to the UI thread, and the null check skips calls made before the
        // views are bound.
        runOnUiThread(() -> {
            if (progress == null) {
                return;
            }
            nextFlipper.setVisibility(View.GONE);
            etTagValue.setEnabled(false);
            flipper.setDisplayedChild(1);
            try {
                progress.setVisibility(View.VISIBLE);
                // A numeric message such as "40" fills the ring to 40 and shows "40%". Any other
                // text raises NumberFormatException and is shown as the status line instead.
                int msg = Integer.valueOf(progressMsg);
                progress.setProgress(msg);
                progress.setText(msg + "%");
                txtProgress.setText(R.string.scanning_APs);
            } catch (NumberFormatException ex) {
                txtProgress.setText(progressMsg);
            }
        });
    }

    @Override
    public void stopProgressWithError(final String progressMsg) {
        // The input state is restored: the bottom bar is visible, the tag is editable and the
        // flipper is back on its first child, and then the message is shown.
        runOnUiThread(() -> {
            if (progress == null) {
                return;
            }
            nextFlipper.setVisibility(View.VISIBLE);
            etTagValue.setEnabled(true);
            flipper.setDisplayedChild(0);
            showSnackbar(progressMsg);
        });
    }

    @Override
    public void stopProgress(boolean isFinished) {
        // While the write-settings fragment is present, completion goes back through
        // proceedWithScan, which removes it and rechecks the scan list.
        if (wsf != null) {
            proceedWithScan();
        } else {
            runOnUiThread(() -> {
                // When configuration finishes, its fragment is removed and the AP scan starts. The
                // scan's own completion returns to this method and takes the other branch.
                if (mFragment instanceof ConfigureRadioScanFragment) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(mFragment);
                    transaction.commitAllowingStateLoss();
                    startAPScan();
                } else {
                    // The tag is read once, so the results button and the automatic opening use
                    // the same value.
                    final String tag = getTagValue();
                    if (isQuickAlignMode()) {
                        btnNext.setText(getString(R.string.btn_show_scan_results));
                        nextFlipper.setDisplayedChild(0);
                        nextFlipper.setVisibility(View.VISIBLE);
                        btnNext.setOnClickListener(view -> readScanAPResult(tag));
                        // Results open automatically only while the activity is visible. Otherwise
                        // the button lets the user open them later.
                        if(isVisible()){
                            readScanAPResult(tag);
                        }
                    } else {
                        // Outside quick-align mode, the tag is returned to the caller as TowerTag
                        // with RESULT_OK, and the activity closes.
                        Intent data = new Intent().putExtra("TowerTag", tag);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Reading the tag also saves the counter, so the next launch proposes the following number.
     * Empty input falls back to "Eval" plus the counter.
     */
    public String getTagValue() {
        InstallerLog.d(TAG, "Saving tag value: " + tagValue);
        getPrefManager().putInt("TAG_VALUE", tagValue);
        String inputText = etTagValue.getText().toString();
        return inputText.isEmpty() ? "Eval " + tagValue : inputText;
    }


    private void readScanAPResult(String tag) {
        Intent intent = new Intent(this, ScanResultAPePMP.class);
        intent.putExtra("TowerTag", tag);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }

    /**
     * The SM type and state are cached for building later intents and for checking the skip
     * button.
     */
    @Override
    public void onSMStateChanged(String smState, SMType smType) {
        super.onSMStateChanged(smState, smType);
        this.smType = smType;
        this.currentSMState = smState;
    }

    protected void startAlignmentActivity() {
        // A positive database id means the summary is already stored, so it is updated. Otherwise
        // it is inserted, and the last path segment of the insert result is parsed as its new id.
        // Integer.valueOf throws NumberFormatException if that segment is not numeric.
        if (installSummary.getDbID() > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
            new InstallSummaryTable().updateByDbId(installSummary);
        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
            String lastSegment = new InstallSummaryTable().insert(installSummary).getLastPathSegment();
            int dbId = Integer.valueOf(lastSegment);
            installSummary.setDbID(dbId);
        }
        // The alignment screen receives the saved summary with its id and is always opened in
        // quick-align mode.
        Intent intent = new Intent(this, AlignmentActivity.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("isQuickAlignMode", true);
        startActivity(intent);
    }
}
