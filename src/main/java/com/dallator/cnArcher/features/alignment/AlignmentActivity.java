/*
 * Runs the antenna-alignment screen. It polls the subscriber module over SNMP for receive level,
 * signal-to-noise and signal strength ratio, keeps the best level seen, and shows them as text, a
 * colored fill bar and a sliding line chart. ePMP and cnRanger get their readings from a headless
 * fragment through onAlignUpdate. PMP polls here: every 100 ms through ScheduledExecutor, or
 * through bhmListener at 500 ms when quick-align finds a PTP box in timing mode 1. Outside demo
 * and quick-align, PMP first backs up the SM's scan bandwidths and frequencies into prevBandwidths
 * and prevFrequencies, writes the AP's bandwidth and frequency onto the SM, and only then starts
 * polling. Leaving stores the wanted step in pendingAction, writes the backup back, and
 * handlePendingAction runs that step; each step is issued from the reply handler of the one before
 * it.
 */
package com.dallator.cnArcher.features.alignment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.ConfigureRadioScanFragment;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.snmp.PTPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.features.cnRanger.ILocationUpdateCallback;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.PMPUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Acts as the SNMP listener for the polling chain, the AP-settings writes and the device checks.
 * Replies to the backup and restore requests go to the separate listener fields below, which also
 * dispatch on the OID of the first binding.
 */
public class AlignmentActivity extends BaseDrawerActivity implements SNMPResponseListener, AlignmentFragment.AlignmentCallback, ILocationUpdateCallback {
    /**
     * Values of pendingAction. BACK_PRESS is also the request code for the link-test activity, and
     * an OK result from it finishes this screen too.
     */
    private static final int BACK_PRESS = 200;
    private static final int CANCEL_INSTALL = 300;
    private static final int RUN_LINK_TEST = 100;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BEST_DBM = "BEST_DBM";
    private static final String BANDWIDTH = "BANDWIDTH";
    private static final String FREQUENCY = "FREQUENCY";
    public static final String TAG = AlignmentActivity.class.getSimpleName();
    private static final String WITH_ERROR = " with error ";

    /**
     * Best receive level so far. It starts at -100 so that the first reading above it replaces it,
     * survives recreation, only rises in updateDbm, and is lowered only by the clear-best button.
     */
    private float bestDbm = -100;
    private TextView tvBest, tvCurrent, tvSnrV, tvSnrH, tvBestDc, tvCurrentDc;
    private ProgressBar pbSignal;
    private LinearLayout currentBg;
    private LinearLayout sfView;
    private LineChart chart;
    /**
     * Latest set of readings. The polling chains fill its fields one reply at a time and updateDbm
     * shows it; for ePMP and cnRanger onAlignUpdate replaces it whole.
     */
    private AlignUnits units = new AlignUnits();
    private APScanResultModel apObject;
    private String claimedSMMacAddress;
    private TextView specFrequency;
    private TextView signalVal;
    private String spectralFrequency;
    /**
     * Frequencies gathered from the database in the boxDeviceType branch, then removed from the
     * front one write at a time by checkAndWriteFrequency.
     */
    private ArrayList<Integer> mFrequencyList = new ArrayList<>();
    private String mBoxDeviceType;
    /**
     * Set by restoreSMScanList to RUN_LINK_TEST, BACK_PRESS or CANCEL_INSTALL; while it stays 0,
     * handlePendingAction only dismisses the progress dialog.
     */
    private int pendingAction = 0;
    /**
     * Checked on every scheduler tick, so no radioDbm request goes out after onPause.
     */
    private boolean isRunningForeground;
    /**
     * The SM's scan list as comma-separated text from before this screen changed it. Null means
     * there is nothing to restore, and each field is set back to null once its value has been
     * written back.
     */
    private String prevBandwidths;
    private String prevFrequencies;
    /**
     * Creation time in seconds; updateDbm logs the seconds elapsed since then.
     */
    private long start;
    /**
     * Handle of the running poll, which stopExecutor cancels.
     */
    private Future future;
    /**
     * Comma-terminated list of frequencies that the per-frequency restore could not write because
     * the SM answered "Wrong value"; it is only logged.
     */
    String restoreFailedFreqquencies = "";

    /**
     * Frequencies the SM holds just before restoring; the per-frequency restore does not write
     * these again.
     */
    HashSet<String> currentlySetFreequencySet = new HashSet<>();

    /**
     * During backup, collects the rfScanListFrequency column of the scan-list table into
     * prevFrequencies and, once the table is complete, starts writing the AP settings.
     */
    SNMPTableResponseListener rfScanListTableListener = new SNMPTableResponseListener() {
        boolean isError =false;
        @Override
        public void onRowReceived(int sessionId, Object[] objects) {
            InstallerLog.d(TAG, "Freequency received : " + objects[0]);

            // A value is appended only when its text is not already contained in prevFrequencies,
            // so rows 5490 and then 5500 give "5490,5500".
            if (prevFrequencies == null || !prevFrequencies.contains( ""+ objects[0])) {

                // The first row starts the list without a leading comma.
                if (prevFrequencies == null || TextUtils.isEmpty(prevFrequencies)) {
                    prevFrequencies = "" + objects[0];
                } else {
                    prevFrequencies = prevFrequencies + "," + objects[0];
                }
            }
        }

        @Override
        public void onTableRetrieveError(int i, String s) {
            isError = true;
            // The retry snackbar shown here lets the user start the reading again.
            stopProgressWithError("Unable to read existing SM frequencies.");
        }

        @Override
        public void onTableFinished(int sessionId) {
            // A finished table after a table error does not move on to writing the AP settings.
            // The flag is then cleared so a later read can move on.
            boolean failed = isError;
            isError = false;
            if(!failed){
                InstallerLog.d(TAG, "Table retrieval finished. frequencies : " + prevFrequencies);
                configApBandwidthOnSm();
            }
        }
    };

    /**
     * Walks prevFrequencies during the per-frequency restore, one token per SNMP write;
     * updateFrequencyList takes tokens and onRestoreCompleted checks for more.
     */
    private StringTokenizer previousFreequencyTokenizer;
    /**
     * Receives each single-frequency write of the per-frequency restore and moves the walk on to
     * the next token.
     */
    private SNMPResponseListener freequencyRestoreListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            String freequency = ""+vector.get(0).getVariable();
            InstallerLog.i(TAG, "Restored frequency : " + freequency);
            onRestoreCompleted();

        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String errorMsg) {
            String freequency = ""+vector.get(0).getVariable();
            OID oid = vector.get(0).getOid();

            // Agent timeouts are logged with their OID before the error is handled.
            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            
            InstallerLog.e(TAG, "Error while restoring rfScanList using oid rfScanListFrequency. frequency " +freequency+ WITH_ERROR + errorMsg);

            // "Wrong value" counts as a rejected frequency: it is noted and the walk goes on. Any
            // other error stops the restore with a retry snackbar, leaving pendingAction undone.
            if (errorMsg.equals("Wrong value")){
                restoreFailedFreqquencies += freequency+ ",";
                onRestoreCompleted();

            } else {
                stopProgressWithError("Unable to restore SM frequencies " +freequency+ WITH_ERROR + errorMsg);

            }

        }
    };

    /**
     * Reads which frequencies the SM holds right before restoring, then starts restoreFrequencies
     * with that set filled in.
     */
    SNMPTableResponseListener currentlySetFreequencyListener = new SNMPTableResponseListener() {


        @Override
        public void onRowReceived(int sessionId, Object[] objects) {
            InstallerLog.d(TAG, "Fetching already set freequency before restoring : Freequency received : " + objects[0]);

            if(currentlySetFreequencySet != null) {
                currentlySetFreequencySet.add((String) objects[0]);
            }
        }

        @Override
        public void onTableRetrieveError(int i, String s) {
            InstallerLog.e(TAG, "Fetching already set freequency before restoring :  Unable to read existing SM frequencies with error : " + s);
            // A failed read stops here, so no frequency gets restored and the pending action does
            // not run.
            stopProgressWithError("Unable to read existing SM frequencies, " + s);
        }

        @Override
        public void onTableFinished(int sessionId) {
            InstallerLog.d(TAG, "Fetching already set freequency before restoring : Table retrieval finished. frequencies : " + currentlySetFreequencySet);

            restoreFrequencies();
        }
    };


    /**
     * Receives the backup replies. Reading the bandwidths starts the frequency table read, and a
     * reply for the frequencies leads on to configApBandwidthOnSm.
     */
    private SNMPResponseListener backupListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            final OID oid = vector.get(0).getOid();
            String result = "" + vector.get(0).getVariable();
            if (SnmpConstants.bandwidthScan.equals(oid)) {
                InstallerLog.d(TAG, "Saved existing bandwidths " + result);
                prevBandwidths = result;
                readCurrentFrequencies();
            }else if(SnmpConstants.rfScanListFrequency.equals(oid)){
                InstallerLog.d(TAG, "Saved existing frequencies : " + result);
                prevFrequencies = result;

                configApBandwidthOnSm();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, final String errorMsg) {
            final OID oid = vector.get(0).getOid();

            runOnUiThread(() -> stopProgressDialog());
            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }

            // Either failure leaves the backup unfinished, and no AP setting is written to the SM.
            if (SnmpConstants.bandwidthScan.equals(oid)) {
                stopProgressWithError("Unable to read existing SM bandwidths.");
            } else if(SnmpConstants.rfScanList.equals(oid)){
                stopProgressWithError("Unable to read existing SM frequencies.");
            }
        }
    };

    /**
     * Receives the two bulk restore writes. Bandwidths are written back first; the frequencies
     * follow when some were saved; the last write to succeed runs handlePendingAction.
     */
    private SNMPResponseListener restoreListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            OID oid= vector.get(0).getOid();

            if (SnmpConstants.bandwidthScan.equals(oid)) {
                InstallerLog.d(TAG, "Restored bandwidths");
                prevBandwidths = null;
                // Before rewriting frequencies, the SM's present list is read so the per-frequency
                // fallback can skip entries that are already set.
                if (prevFrequencies != null) {
                    getCurrentSetFreequencyList();
                } else {
                    handlePendingAction();
                }
            } else if(SnmpConstants.rfScanList.equals(oid)) {
                InstallerLog.d(TAG, "Restored frequencies");
                prevFrequencies = null;
                handlePendingAction();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String errorMsg) {
            OID oid = vector.get(0).getOid();

            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            if (SnmpConstants.bandwidthScan.equals(oid)) {
                InstallerLog.d(TAG, "Error while restoring bandwidthScan " + errorMsg);
                stopProgressWithError("Unable to restore SM bandwidths.");
            }else if(SnmpConstants.rfScanList.equals(oid)) {
                String freequency = ""+vector.get(0).getVariable();
                InstallerLog.d(TAG, "Error while restoring rfScanList using oid rfScanList. freequency " +freequency+ WITH_ERROR + errorMsg);
                if (errorMsg.equals("Wrong value")) {
                    // A whole-list write rejected with "Wrong value" falls back to one write per
                    // frequency when there is more than one entry, so "5490,5500" becomes two
                    // rfScanListFrequency writes.
                    previousFreequencyTokenizer = new StringTokenizer(prevFrequencies, ",");
                    if (previousFreequencyTokenizer.countTokens() > 1) {
                        updateFrequencyList();
                    } else {
                        //Clearing this value since restoring frequencyList failed, so no point in restoring again on error
                        prevFrequencies = null;
                        handlePendingAction();
                    }
                } else {
                    stopProgressWithError("Unable to restore SM frequencies: " + errorMsg);
                }
            }
        }
    };

    /**
     * Reading chain for PTP boxes in quick-align. Each reply stores one value and requests the
     * next OID: average power level, signal strength ratio, vertical SNR, horizontal SNR,
     * horizontal radio dBm, then vertical radio dBm, after which updateDbm shows the set.
     */
    private SNMPResponseListener bhmListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            final OID oid = vector.get(0).getOid();
            final String value = vector.get(0).getVariable().toString();
            if (PTPConstants.INSTANCE.getAvgPowerLevelInt().equals(oid)) {
                InstallerLog.i(TAG, "avgPowerLevelInt: " + value);
                units.currentDbm = Float.parseFloat(value);
                getSnmpManager().get(PTPConstants.INSTANCE.getLinkSignalStrengthRatio(), this);
            } else if (PTPConstants.INSTANCE.getLinkSignalStrengthRatio().equals(oid)) {
                InstallerLog.i(TAG, "linkSignalStrengthRatio: " + value);
                units.ssr = Float.parseFloat(value);
                getSnmpManager().get(PTPConstants.INSTANCE.getSignalToNoiseRatioVertical(), this);
            } else if (PTPConstants.INSTANCE.getSignalToNoiseRatioVertical().equals(oid)) {
                InstallerLog.i(TAG, "signalToNoiseRatioVertical: " + value);
                units.snrV = value;
                getSnmpManager().get(PTPConstants.INSTANCE.getSignalToNoiseRatioHorizontal(), this);
            } else if (PTPConstants.INSTANCE.getSignalToNoiseRatioHorizontal().equals(oid)) {
                InstallerLog.i(TAG, "signalToNoiseRatioHorizontal: " + value);
                units.snrH = value;
                getSnmpManager().get(PTPConstants.INSTANCE.getLinkRadioDbmHorizontal(), this);
            } else if (PTPConstants.INSTANCE.getLinkRadioDbmHorizontal().equals(oid)) {
                InstallerLog.i(TAG, "linkRadioDbmHorizontal: " + value);
                units.radioDbmHorizontal = Float.parseFloat(value);
                getSnmpManager().get(PTPConstants.INSTANCE.getLinkRadioDbmVertical(), this);
            } else if (PTPConstants.INSTANCE.getLinkRadioDbmVertical().equals(oid)) {
                InstallerLog.i(TAG, "linkRadioDbmVertical: " + value);
                units.radioDbmVertical = Float.parseFloat(value);
                updateDbm(units);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, final String errorMsg) {
            // An error only shows a snackbar; the chain does not go past the failed OID.
            showSnackbar(errorMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alignment);
        // Keeps the screen on while the installer aims the antenna.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvBest = (TextView) findViewById(R.id.tvBest);
        tvCurrent = (TextView) findViewById(R.id.tvCurrent);
        tvSnrV = (TextView) findViewById(R.id.tvSnrV);
        tvSnrH = (TextView) findViewById(R.id.tvSnrH);
        pbSignal = (ProgressBar) findViewById(R.id.verticalBar);
        tvBestDc = (TextView) findViewById(R.id.tvBestDc);
        tvCurrentDc = (TextView) findViewById(R.id.tvCurrentDc);
        currentBg = (LinearLayout) findViewById(R.id.currentBg);
        chart = (LineChart) findViewById(R.id.chart1);
        sfView = (LinearLayout) findViewById(R.id.sfView);
        specFrequency = (TextView) findViewById(R.id.spectralFrequency);
        signalVal = (TextView) findViewById(R.id.signalVal);

        findViewById(R.id.btnClearBest).setOnClickListener(this);
        // After recreation, the saved MAC address is used instead of the intent extra.
        if (savedInstanceState != null) {
            claimedSMMacAddress = savedInstanceState.getString("ClaimedSMMacAddress");
        } else {
            claimedSMMacAddress = getIntent().getStringExtra("ClaimedSMMacAddress");
        }

        start = System.currentTimeMillis() / 1000;
        // Only PMP uses the AP object, whose bandwidth and frequency are written to the SM.
        if (smType == SMType.PMP) {
            apObject = getIntent().getParcelableExtra("AP");
        }

        // With the backup fields restored here, onResume skips a new backup and only restarts
        // polling.
        if (savedInstanceState != null) {
            bestDbm = savedInstanceState.getFloat(BEST_DBM);
            prevBandwidths = savedInstanceState.getString(BANDWIDTH);
            prevFrequencies = savedInstanceState.getString(FREQUENCY);
        }

        // The spectral frequency row stays hidden unless isMumimoSector reads "1" and
        // spectralFrequency then answers.
        if(smType != SMType.cnRanger) {
            getSpectralFrequency();
        }

        if (!isDemoMode() && isQuickAlignMode()) {
            Analytics.logQAStart(smType);
        }

        initChart();
    }

    /**
     * The chart has no description, no right axis and no zooming, and its left axis steps in whole
     * dBm.
     */
    private void initChart() {
        chart.getDescription().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setEnabled(true);
        chart.setScaleEnabled(false);
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setGranularity(1f);
        yAxis.setGranularityEnabled(true);
    }

    /**
     * Sliding window of readings plotted by setChartData; updateDbm caps it at 100 entries for PMP
     * and 40 otherwise.
     */
    private ArrayList<AlignValues> list = new ArrayList<>();
    private long totalTime = 0;

    /**
     * Rebuilds both series from the window on every reading, using the index in the window as x.
     * The y range is fixed at -130 to -30 for cnRanger and -90 to -10 otherwise, and the x range
     * of 40 or 100 matches the window size.
     */
    private void setChartData() {
        chart.invalidate();
        chart.getXAxis().setDrawLabels(false);

        ArrayList<Entry> currentDbm = new ArrayList<>();
        Float cDbm = 0.0f;
        for (int i = 0; i < list.size(); i++) {
            cDbm = Float.valueOf(list.get(i).getCurrentDbm());
            currentDbm.add(new Entry(i, cDbm));
        }

        ArrayList<Entry> bestDbm = new ArrayList<>();
        Float bDbm = 0.0f;
        for (int j = 0; j < list.size(); j++) {
            bDbm = Float.valueOf(list.get(j).getBestDbm());
            bestDbm.add(new Entry(j, bDbm));
        }

        LineDataSet set1;
        LineDataSet set2;

        set1 = new LineDataSet(currentDbm, "Current dBm");
        set1.setFillAlpha(110);
        set1.setColor(Color.RED);
        set1.setLineWidth(3f);
        set1.setCircleRadius(4f);
        set1.setDrawValues(false);

        set2 = new LineDataSet(bestDbm, "Best dBm");
        set2.setFillAlpha(110);
        set2.setColor(Color.BLUE);
        set2.setLineWidth(3f);
        set2.setCircleRadius(4f);
        set2.setDrawValues(false);

        LineData lData = new LineData(set1, set2);
        chart.setData(lData);

        if (smType == SMType.cnRanger) {
            chart.getAxisLeft().setAxisMaximum(-30f);
            chart.getAxisLeft().setAxisMinimum(-130f);
        } else {
            chart.getAxisLeft().setAxisMaximum(-10f);
            chart.getAxisLeft().setAxisMinimum(-90f);
        }
        if (smType == SMType.ePMP || smType == SMType.cnRanger) {
            chart.getXAxis().setAxisMinimum(0f);
            chart.getXAxis().setAxisMaximum(40f);
        } else {
            chart.getXAxis().setAxisMinimum(0f);
            chart.getXAxis().setAxisMaximum(100f);
        }
    }

    /**
     * The headless ePMP or cnRanger fragment attached in onResume; onNextButtonClicked and
     * RetryClickListener call into it.
     */
    CambiumBaseFragment fragment;

    @Override
    public void onRangerLocationUpdated() {
        stopProgressDialog();
        proceedWithInstallerNoteScreen();
    }

    @Override
    public void onRangerLocationNotUpdated() {
        stopProgressDialog();
        Toast.makeText(this, "Location update failed", Toast.LENGTH_LONG).show();
        proceedWithInstallerNoteScreen();
    }

    /**
     * Copies the current reading, best level and signal strength ratio into the summary before
     * passing it to the notes screen.
     */
    private void proceedWithInstallerNoteScreen() {
        installSummary.updateInstallSummary(units.currentDbm, bestDbm, units.ssr);
        final Intent intent = new Intent(this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("isQuickAlignMode", getIntent().getBooleanExtra("isQuickAlignMode", false));
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }
    @Override
    public void onCBRSEnabled() {
        stopProgressDialog();
        installSummary.setCbrsEnabled(1);
        proceedWithInstallerNoteScreen();
    }

    @Override
    public void onClick(View v) {
        // Resets best to the current reading as displayed. tvCurrent holds only the whole part, so
        // -65.4 shows "-65" and best becomes -65.0; text that is not a number gives -100.
        if(v.getId() == R.id.btnClearBest) {
            Float float1;
            try {
                float1 = Float.valueOf(tvCurrent.getText().toString());
            } catch (NumberFormatException e) {
                float1 = -100f;
            }
            bestDbm = float1;
            splitString(float1, tvBest, tvBestDc);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the backup means a recreated activity restores it instead of backing up a list
        // this screen has already changed.
        outState.putFloat(BEST_DBM, bestDbm);
        outState.putString(BANDWIDTH, prevBandwidths);
        outState.putString(FREQUENCY, prevFrequencies);
        outState.putString("ClaimedSMMacAddress", claimedSMMacAddress);
        super.onSaveInstanceState(outState);
    }

    /**
     * ePMP keeps one headless AlignmentFragment, found by tag. cnRanger likewise keeps one
     * RangerAlignmentFragment. PMP outside quick-align backs up the scan list before anything is written.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isDemoMode()) {
            scheduleDeviceStatusCalls();
        } else if (smType == SMType.ePMP) {
            FragmentManager fm = getSupportFragmentManager();
            fragment = (AlignmentFragment) fm.findFragmentByTag(AlignmentFragment.TAG);
            if (fragment == null) {
                fragment = AlignmentFragment.newInstance(this);
                fm.beginTransaction().add(fragment, AlignmentFragment.TAG).commit();
            }
        } else if (smType == SMType.cnRanger) {
            FragmentManager fm = getSupportFragmentManager();
            fragment = (RangerAlignmentFragment) fm.findFragmentByTag("RangerAlignmentFragment");
            if (fragment == null) {
                fragment = RangerAlignmentFragment.Companion.newInstance(this, this, installSummary);
                fm.beginTransaction().add(fragment, "RangerAlignmentFragment").commit();
            }
        } else if (isQuickAlignMode()) {
            checkDeviceType();
        } else if (prevBandwidths != null || prevFrequencies != null) {
            //The scan list is already saved, so only the polling stopped in onPause starts again
            scheduleDeviceStatusCalls();
        } else {
            //Saves the current scan list first so it can be restored when the user presses back or cancels
            readCurrentBandwidths();
        }
    }

    @Override
    protected void onStart() {
        isRunningForeground = true;
        super.onStart();

    }

    @Override
    protected void onPause() {
        isRunningForeground = false;
        stopExecutor();
        super.onPause();
    }

    @Override
    protected boolean handleBackPress() {
        if (isQuickAlignMode() && !isDemoMode()) {
            Analytics.logQACancel(smType);
        }
        if (isDemoMode() || (smType == SMType.ePMP || smType == SMType.cnRanger) || isQuickAlignMode()) {
            //Allow to go back without any restoring
            return false;
        } else if (progressDialog == null || !progressDialog.isShowing()) {
            restoreSMScanList(BACK_PRESS);
            return true;
        }
        return true;
    }

    /**
     * Shows a float as its whole part and its fraction in two views, so -65.5 gives "-65" and
     * ".5".
     */
    private void splitString(Float float1, TextView tvBest2, TextView tvBestDc2) {
        String string = String.valueOf(float1);
        String[] split = string.split("\\.");
        if (split[1] == null) {
            tvBest2.setText(string);
            tvBestDc2.setText(".0");
        } else {
            tvBest2.setText(split[0]);
            tvBestDc2.setText("." + split[1]);
        }

    }

    /**
     * cancel(true) may interrupt a tick that is running; a future that is already cancelled is
     * left alone.
     */
    private void stopExecutor() {
        InstallerLog.d(TAG, "Trying to stop executer");
        if (future != null && !future.isCancelled()) {
            boolean cancelled = future.cancel(true);
            InstallerLog.d(TAG, "Executer returned value " + cancelled);
        }
    }

    /**
     * Entry to the quick-align path: the product type decides between the PTP chain and regular
     * polling.
     */
    final void checkDeviceType() {
        getSnmpManager().get(SnmpConstants.productTypeName, this);
    }

    /**
     * Enables Next, clears the dialog and requests radioDbm at once and then every 100 ms. Each
     * reply drives the rest of the chain in onSNMPResponseReceived.
     */
    private void scheduleDeviceStatusCalls() {
        btnNext.setEnabled(true);
        stopProgressDialog();
        ScheduledExecutor scheduler = ScheduledExecutor.getInstance();

        future = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isRunningForeground) {
                    getSnmpManager().get(SnmpConstants.radioDbm, AlignmentActivity.this);
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void getSpectralFrequency() {
        sfView.setVisibility(View.GONE);
        // The row is hidden until a spectral frequency value arrives.
        getSnmpManager().get(SnmpConstants.isMumimoSector, this);
    }

    private void setSpectralFrequency() {
        if(spectralFrequency != null){
            sfView.setVisibility(View.VISIBLE);
            specFrequency.setText(spectralFrequency);
        }else{
            sfView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces future, so stopExecutor cancels this poll as well.
     */
    private void scheduleBHMCalls() {
        future = getSnmpManager().getAtFixedRate(
                PTPConstants.INSTANCE.getAvgPowerLevelInt(), bhmListener, 0, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onNextButtonInflated(Button nextButton) {
        nextButton.setText(R.string.run_link_test);

        // ePMP starts with Next disabled; onAlignUpdate enables it when the first reading arrives.
        if (smType == SMType.ePMP) {
            nextButton.setEnabled(false);
        } else if (smType == SMType.cnRanger) {
            nextButton.setText(R.string.proceed);
        }
    }

    @Override
    protected void onNextButtonClicked(View v) {
        if (smType == SMType.cnRanger) {
            startProgressDialog("Updating device location");
            if(installSummary.getLatitude() != 0){
                ((RangerAlignmentFragment)fragment).isCBRSEnabled();
            } else {
                stopProgressDialog();
                proceedWithInstallerNoteScreen();
            }
        } else if (isDemoMode() || isQuickAlignMode() || smType == SMType.ePMP) {
            runLinkTest();
        } else {
            restoreSMScanList(RUN_LINK_TEST);
        }
    }

    private void runLinkTest() {
        final Intent intent = new Intent(this, SMLinkTest.class);
        intent.putExtra("WorkOrderID", workOrderId);
        installSummary.updateInstallSummary(units.currentDbm, bestDbm, units.ssr);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("ClaimedSMMacAddress", getIntent().getStringExtra("ClaimedSMMacAddress"));
        intent.putExtra("isQuickAlignMode", isQuickAlignMode());
        // Automated work orders return the link-test intent as this screen's result and finish
        // instead of launching it.
        if (workOrder != null && workOrder.isAutomated(this)) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivityForResult(intent, BACK_PRESS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the link test is passed up, and this screen finishes too.
        if (requestCode == BACK_PRESS && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Posts to the UI thread so that SNMP callbacks can call it.
     */
    private void updateDbm(final AlignUnits units) {
        runOnUiThread(() -> {
            Log.v(TAG, "current: " + units.currentDbm + " best: " + bestDbm);
            final long end = System.currentTimeMillis() / 1000;
            totalTime = end - start;
            InstallerLog.d(TAG, "totalTime : " + totalTime);

            if (units.currentDbm > bestDbm) {
                bestDbm = units.currentDbm;
                splitString(bestDbm, tvBest, tvBestDc);
            }
            splitString(units.currentDbm, tvCurrent, tvCurrentDc);
            // The fill is relative to best: a difference of 0 fills 100, and -3 dB gives a power
            // ratio of 50 and a fill of 33.
            float dbmDiff = units.currentDbm - bestDbm;
            int powerRatio = getPowerRatio(dbmDiff);
            int plot = getPlot(powerRatio);
            Log.v(TAG, "Diff: " + dbmDiff + " powerRatioWatts(%):" + powerRatio + " fill(%):" + plot);
            pbSignal.setProgress(plot);
            int colorId = ContextCompat.getColor(getApplicationContext(), R.color.color_red);
            // Color bands: -55 and above primary, -65 to below -55 accent, -75 to below -65
            // orange, below -75 red; for example -60 gives accent.
            if (units.currentDbm >= -55) {
                colorId = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
            } else if (units.currentDbm >= -65) {
                colorId = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
            } else if (units.currentDbm >= -75) {
                colorId = ContextCompat.getColor(getApplicationContext(), R.color.orange);
            }
            currentBg.setBackgroundColor(colorId);
            tvSnrV.setText(units.snrV);
            tvSnrH.setText(units.snrH);

            if(smType == SMType.cnRanger){
                findViewById(R.id.spectralFrequencyLabel).setVisibility(View.GONE);
                findViewById(R.id.titleSSR).setVisibility(View.GONE);
                signalVal.setVisibility(View.GONE);
            } else {
                signalVal.setText(" : " + units.ssr + " dBm");
            }

            int chartSize = 0;
            if (smType == SMType.PMP) {
                chartSize = 100;
            } else {
                chartSize = 40;
            }

            // Once the window is full, the oldest point is dropped before the new one is added.
            if (list.size() < chartSize) {
                list.add(new AlignValues(units.currentDbm, bestDbm));
                setChartData();

            } else {
                list.remove(0);
                list.add(new AlignValues(units.currentDbm, bestDbm));
                setChartData();
            }
        });
    }

    /**
     * Runs after each single-frequency write or skip. It continues with the next token; at the end
     * it clears prevFrequencies, logs any rejected frequencies and runs the pending action.
     */
    public void onRestoreCompleted() {
        if (previousFreequencyTokenizer.hasMoreTokens()) {
            updateFrequencyList();
        } else {
            prevFrequencies = null;
            if (restoreFailedFreqquencies != null && !TextUtils.isEmpty(restoreFailedFreqquencies)) {
                InstallerLog.d(TAG, "Couldn't restore some of the freequencies due to wrong value error " + restoreFailedFreqquencies);
            } else {
                InstallerLog.d(TAG, "Restored all frequencies");
            }
            handlePendingAction();
        }
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vb) {
        final OID oid = vb.get(0).getOid();
        final String value = "" + vb.get(0).getVariable();
        if (oid.equals(SnmpConstants.radioDbm)) {
            InstallerLog.d(TAG, "radioDbm: " + value);
            units.currentDbm = Float.parseFloat(value);
            getSnmpManager().get(SnmpConstants.signalToNoiseRatioSMHorizontal, this);
        } else if (oid.equals(SnmpConstants.signalToNoiseRatioSMHorizontal)) {
            InstallerLog.d(TAG, "signalToNoiseRatioSMHorizontal: " + value);
            units.snrH = value;
            getSnmpManager().get(SnmpConstants.signalToNoiseRatioSMVertical, this);
        } else if (oid.equals(SnmpConstants.signalToNoiseRatioSMVertical)) {
            InstallerLog.d(TAG, "signalToNoiseRatioSMVertical: " + value);
            units.snrV = value;
            getSnmpManager().get(SnmpConstants.radioDbmHorizontal, this);
        }
        else if (oid.equals(SnmpConstants.radioDbmHorizontal)) {
            InstallerLog.d(TAG, "radioDbmHorizontal: " + value);
            units.radioDbmHorizontal = Float.parseFloat(value);
            getSnmpManager().get(SnmpConstants.radioDbmVertical, this);
        }
        else if (oid.equals(SnmpConstants.radioDbmVertical)) {
            InstallerLog.d(TAG, "radioDbmVertical: " + value);
            units.radioDbmVertical = Float.parseFloat(value);
            getSnmpManager().get(SnmpConstants.signalStrengthRatio, this);
        }
        else if (oid.equals(SnmpConstants.signalStrengthRatio)) {
            InstallerLog.d(TAG, "signalStrengthRatio: " + value);
            units.ssr = Float.parseFloat(value);
            updateDbm(units);
        }
        else if (oid.equals(SnmpConstants.bandwidthScan)) {
            // Reply to a bandwidth write from configApBandwidthOnSm or the boxDeviceType branch;
            // both go on to write the AP frequency.
            InstallerLog.d(TAG, "bandwidthScan`: " + value);
            this.configApFrequencyOnSM();
        }
        else if (oid.equals(SnmpConstants.rfScanList)) {
            InstallerLog.d(TAG, "rfScanList: " + value);
            scheduleDeviceStatusCalls();
        } else if (oid.equals(SnmpConstants.productTypeName)) {
            InstallerLog.d(TAG, "boxDeviceType: " + value);
            // A product type containing "PTP" leads to a timing-mode check; any other type polls
            // normally.
            if (value.contains("PTP")) {
                getSnmpManager().get(PTPConstants.INSTANCE.getBhTimingMode(), this);
            } else {
                scheduleDeviceStatusCalls();
            }

        } else if (PTPConstants.INSTANCE.getBhTimingMode().equals(oid)) {
            InstallerLog.d(TAG, "bhTimingMode: " + value);
            // Timing mode "1" uses the PTP chain at 500 ms; any other value uses regular polling.
            if ("1".equals(value)) {
                scheduleBHMCalls();
            } else {
                scheduleDeviceStatusCalls();
            }

        } else if (oid.equals(SnmpConstants.boxDeviceType)) {
            InstallerLog.d(TAG, "boxDeviceType: " + value);
            mBoxDeviceType = value;
            // Collects the bandwidths of every band mapped to this device type and that band's
            // enabled frequencies from the database, then writes the bandwidths joined with
            // commas.
            ArrayList<String> bandTables = ConfigureRadioScanFragment.getBands(mBoxDeviceType);
            final ArrayList<String> bandNames = new ArrayList<>();

            mFrequencyList.clear();
            for (String name : bandTables) {
                ConfigureRadioScanFragment.fetchBandwidthsFromDB(name, bandNames);
                fetchFrequencyListFromDB(name);
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (String bandName : bandNames) {
                stringBuilder.append(bandName);
                stringBuilder.append(",");
            }

            // Drops the trailing comma, so "10,20," becomes "10,20".
            String writableBandwidth = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
            InstallerLog.i(TAG, "Writing user bandwidths: " + writableBandwidth);
            getSnmpManager().setString(SnmpConstants.bandwidthScan, writableBandwidth, this);

        } else if (oid.equals(SnmpConstants.rfScanListFrequency)) {
            InstallerLog.i(TAG, "rfScanListFrequency request success: " + value);
            // Each successful frequency write sends the next queued frequency.
            checkAndWriteFrequency();
        }else if (oid.equals(SnmpConstants.isMumimoSector)) {
            InstallerLog.i(TAG, "isSM450m request success: " + value);
            // The spectral frequency is requested only when this reads "1".
            if(value.equals("1"))
                getSnmpManager().get(SnmpConstants.spectralFrequency, this);
        }else if (oid.equals(SnmpConstants.spectralFrequency)) {
            InstallerLog.i(TAG, "spectralFrequency request success: " + value);
            // 2048 is shown as "Unknown"; the leading space separates the value from its label.
            spectralFrequency = " " +((value.equals("2048"))?"Unknown":value);
            setSpectralFrequency();
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vb, final String errorMsg) {
        final OID oid = vb.get(0).getOid();
        if (errorMsg.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }

        if (oid.equals(SnmpConstants.rfScanList)) {
            InstallerLog.e(TAG, "Error: rfScanList : " + errorMsg);
        } else if (oid.equals(SnmpConstants.bandwidthScan)) {
            InstallerLog.e(TAG, "Error: bandwidthScan : " + errorMsg);
            //Grant SNMP write permission on the SM and configure again
            if (errorMsg.equals("Not writable")) {
                changeSNMPPermissionOnSM(true);
                return;
            }
        } else if (oid.equals(SnmpConstants.rfScanListFrequency)) {
            // A failed frequency write is skipped and the next one is sent, so one bad frequency
            // does not stop the rest.
            InstallerLog.e(TAG, "Error: rfScanListFrequency : " + errorMsg);
            checkAndWriteFrequency();
            return;
        }
        else if (oid.equals(SnmpConstants.boxDeviceType)) {
            InstallerLog.e(TAG, "Error: boxDeviceType : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.radioDbm)) {
            InstallerLog.e(TAG, "Error: radioDbm : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.signalToNoiseRatioSMHorizontal)) {
            InstallerLog.e(TAG, "Error: signalToNoiseRatioSMHorizontal : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.signalToNoiseRatioSMVertical)) {
            InstallerLog.e(TAG, "Error: signalToNoiseRatioSMVertical : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.radioDbmHorizontal)) {
            InstallerLog.e(TAG, "Error: radioDbmHorizontal : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.radioDbmVertical)) {
            InstallerLog.e(TAG, "Error: radioDbmVertical : " + errorMsg);
        }
        else if (oid.equals(SnmpConstants.signalStrengthRatio)) {
            InstallerLog.e(TAG, "Error: signalStrengthRatio : " + errorMsg);
        }else if (oid.equals(SnmpConstants.isMumimoSector)) {
            InstallerLog.e(TAG, "Error: isSM450m : " + errorMsg);
        }else if (oid.equals(SnmpConstants.spectralFrequency)) {
            InstallerLog.e(TAG, "Error: spectralFrequency : " + errorMsg);
        }
        runOnUiThread(() -> stopProgressDialog());
        showSnackbar("Error: " + errorMsg);
    }

    @Override
    public void onAlignUpdate(AlignUnits units) {
        btnNext.setEnabled(true);
        this.units = units;
        updateDbm(this.units);

    }
    /**
     * Maps the power-ratio percent to the bar fill: 25 gives 0, 50 gives 33 and 100 gives 100,
     * while values below 25 give negatives.
     */
    private int getPlot(int p) {
         return (int) Math.round(p * 1.3333 - 33.333);
    }
    /**
     * Converts dB below best into percent of best power, 10^(diff/10)×100: -3 gives 50 and -10
     * gives 10.
     */
    private int getPowerRatio(float dbmDiff) {
        return (int) Math.round(Math.pow(10, dbmDiff / 10) * 100);
    }

    /**
     * Writes the AP bandwidth with its spaces removed, so "10, 20" becomes "10,20". The reply
     * reaches onSNMPResponseReceived, which writes the frequency next.
     */
    private void configApBandwidthOnSm() {
        runOnUiThread(() -> startProgressDialog("Setting AP's bandwidth and frequency on SM"));
        InstallerLog.d(TAG, "Setting current APs bandwidth on SM");
        String apBandwidth = apObject.getApBandwidth().replaceAll(" ", "");
        getSnmpManager().setString(SnmpConstants.bandwidthScan, apBandwidth, this);
    }

    /**
     * Takes the first word of the AP frequency, removes commas, multiplies by 1000 and keeps the
     * whole part, so "2.5" gives "2500". If parsing fails, nothing is written and polling starts
     * directly.
     */
    private void configApFrequencyOnSM() {
        String freq = "";
        try {
            String frequency = apObject.getApFrequency().split(" ")[0].replaceAll(",", "");
            freq = String.valueOf(Float.valueOf(frequency) * 1000).split("\\.")[0];
        } catch (Exception e) {
            InstallerLog.e(TAG, "configApFrequencyOnSM failed! " + e.getMessage());
        } finally {
            if (!TextUtils.isEmpty(freq)) {
                InstallerLog.d(TAG, "Setting current APs frequency on SM: " + freq);
                getSnmpManager().set(SnmpConstants.rfScanList, freq, this);
            } else {
                scheduleDeviceStatusCalls();
            }
        }
    }

    private void restoreSMScanList(int pendingAction) {
        // Does nothing for ePMP or in demo mode, so pendingAction is not run there.
        if (smType != SMType.ePMP && !isDemoMode()) {
            InstallerLog.d(TAG, "Restoring user's scan list on SM");
            stopExecutor();
            this.pendingAction = pendingAction;
            // With bandwidths saved, they are restored first and restoreListener chains the
            // frequencies if those are saved too. With neither saved, the action runs at once.
            if (prevBandwidths != null) {
                startProgressDialog("Restoring scan list...");
                restoreBandwidths();
            } else if (prevFrequencies != null) {
                startProgressDialog("Restoring scan list...");
                getCurrentSetFreequencyList();
            } else {
                handlePendingAction();
            }
        }
    }

    public void handleCancelInstall() {
        restoreSMScanList(CANCEL_INSTALL);
    }

    /**
     * Adds each enabled (status = 1) frequency of the band to mFrequencyList as an int after
     * multiplying by 1000, so "2.5" gives 2500. Rows that fail to parse are logged and skipped,
     * and the cursor is closed in every case.
     */
    private void fetchFrequencyListFromDB(String bandName) {
        float frequency;
        FrequencyTable frequencyTable = new FrequencyTable();
        Cursor frequencyCursor = frequencyTable.query("bands = ? AND status = 1",
                new String[]{bandName});
        if (frequencyCursor != null && frequencyCursor.moveToFirst()) {
            do {
                try {
                    String frequencyMhz = frequencyCursor.getString(frequencyCursor.getColumnIndex("frequencies"));
                    frequency = Float.parseFloat(frequencyMhz) * 1000;
                    mFrequencyList.add((int) frequency);
                } catch (Exception e) {
                    e.printStackTrace();
                    InstallerLog.e(TAG, e.getMessage());
                }
            } while (frequencyCursor.moveToNext());
        }
        DbUtil.closeCursor(frequencyCursor);
    }

    /**
     * Removes and writes the head of mFrequencyList; once the list is empty, runs the pending
     * action.
     */
    private void checkAndWriteFrequency() {
        if(mFrequencyList != null && mFrequencyList.size() > 0 ) {
            int freq = mFrequencyList.remove(0);
            InstallerLog.d(TAG, "checkAndWriteFrequency: " + freq);
            getSnmpManager().setInt(SnmpConstants.rfScanListFrequency, freq, this);

        }else {
            InstallerLog.d(TAG, "Selected frequencies are configured successfully.");
            handlePendingAction();
        }
    }

    private void handlePendingAction() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (pendingAction) {
            case RUN_LINK_TEST:
                runLinkTest();
                break;
            case BACK_PRESS:
                finish();
                break;
            case CANCEL_INSTALL:
                // Cancel install ends by calling changeSNMPPermissionOnSM with false, the
                // counterpart of the true call made when the bandwidth was not writable.
                changeSNMPPermissionOnSM(false);
                break;
        }
    }

    @Override
    public void onSNMPPermissionChanged(boolean isReadChange) {
        // A true change follows the "Not writable" case, so the AP bandwidth write starts again
        // from the beginning.
        if (isReadChange) {
            InstallerLog.d(TAG, "onSNMPPermissionChanged: true");
            configApBandwidthOnSm();
        } else {
            super.onSNMPPermissionChanged(false);
        }
    }

    @Override
    public void onSNMPPermissionError(boolean isReadChange, String message) {
        if (isReadChange) {
            InstallerLog.e(TAG, "onSNMPPermissionError:(true): " + message);
            // On this message a password dialog opens. A successful login retries the permission
            // change, a failed authentication reopens the dialog with the same callback, and a
            // login failure shows the retry snackbar.
            if ("Invalid user, authentication failed.".equals(message)) {
                PMPUtils.showPMPPasswordErrorDialog(this, new PMPHttpHelper.LoginCallback() {
                    @Override
                    public void onLogin() {
                        changeSNMPPermissionOnSM(true);
                    }

                    @Override
                    public void onAuthFailed() {
                        PMPUtils.showPMPPasswordErrorDialog(AlignmentActivity.this, this);
                    }

                    @Override
                    public void onLoginFail(String msg) {
                        stopProgressWithError(msg);
                    }
                });
            } else {
                stopProgressWithError(message);
            }
        } else {
            super.onSNMPPermissionError(false, message);
        }
    }

    private void readCurrentBandwidths() {
        // First backup step; the reply goes to backupListener.
        startProgressDialog("Saving current scan list");
        getSnmpManager().get(SnmpConstants.bandwidthScan, backupListener);
    }

    private void readCurrentFrequencies(){

        final OID oids[] = new OID[1];

        oids[0] = SnmpConstants.rfScanListFrequency;

        // The table rows report to rfScanListTableListener.
        getSnmpManager().getTable(SnmpConstants.RF_SCAN_LIST_TABLE_ID, oids, rfScanListTableListener);
    }

    private void restoreBandwidths() {
        getSnmpManager().setString(SnmpConstants.bandwidthScan, prevBandwidths, restoreListener);
    }

    private void restoreFrequencies() {

        InstallerLog.d(TAG, "restore freequency list : "+ prevFrequencies);

        previousFreequencyTokenizer = new StringTokenizer(prevFrequencies, ",");

        // Up to 100 saved frequencies go back in one rfScanList write; more than 100 go one at a
        // time, so 120 saved means up to 120 single writes, fewer when some are already set.
        if(previousFreequencyTokenizer.countTokens() > 100 ){
            updateFrequencyList();

        } else {
            getSnmpManager().setString(SnmpConstants.rfScanList, prevFrequencies, restoreListener);
        }

        restoreFailedFreqquencies = "";
    }

    private void updateFrequencyList(){
        // Takes the next token. A frequency the SM already holds is not written and goes straight
        // to onRestoreCompleted.
        if(previousFreequencyTokenizer.hasMoreTokens()) {
            String freequency = previousFreequencyTokenizer.nextToken();
            if (!currentlySetFreequencySet.contains(freequency)) {
                InstallerLog.d(TAG, "Setting freequency : " + freequency);
                getSnmpManager().setInt(SnmpConstants.rfScanListFrequency, Integer.parseInt(freequency), freequencyRestoreListener);
            } else {
                InstallerLog.d(TAG, "Skiping ap freequency " + freequency);
                onRestoreCompleted();
            }
        }
    }

    @Override
    public void stopProgressWithError(final String message) {
        // Runs on the UI thread: dismisses the dialog and shows a snackbar whose RETRY action uses
        // RetryClickListener.
        runOnUiThread(() -> {
            stopProgressDialog();
            showSnackbar(message, "RETRY", new RetryClickListener(AlignmentActivity.this));
        });

    }

    private void getCurrentSetFreequencyList() {

        // A fresh set each time, so frequencies from an earlier restore attempt do not carry over.
        currentlySetFreequencySet = new HashSet<>();

        final OID oids[] = new OID[1];

        oids[0] = SnmpConstants.rfScanListFrequency;

        getSnmpManager().getTable(SnmpConstants.RF_SCAN_LIST_TABLE_ID, oids, currentlySetFreequencyListener);
    }

}
