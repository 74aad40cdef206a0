/*
 * Starts a quick-align session: the install summary is marked QUICK_ALIGN, and the next button
 * picks a path by smType. For ePMP, three SNMP gets (AP MAC, then frequency, then bandwidth) are
 * chained, each response issuing the next, before ScanAPePMP opens. cnRanger and PTP go directly
 * to AlignmentActivity. Any other type reads the SNMP scan-AP table and opens ScanPMPAPScreen with
 * the first row. Before each hand-off the summary is saved by initializeDb and passed in the
 * intent with the work order id and isQuickAlignMode set to true. SNMP errors go through
 * showError, which logs them and shows a snackbar on the UI thread.
 */
package com.dallator.cnArcher.features.quickalign;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.SmInfoFragment;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.home.CSCallback;
import com.dallator.cnArcher.features.initialsetup.SplashActivity;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.ConfigStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.Utility;

import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class QuickAlignActivity extends HomeActivity implements
        SmInfoFragment.ISMInfoCollected,
        PMPHttpHelper.PingTestCallback,
        CompoundButton.OnCheckedChangeListener,
        CSCallback,
        SNMPTableResponseListener {

    private static final String TAG = QuickAlignActivity.class.getSimpleName();
    /**
     * Created fresh when the AP MAC response arrives, then filled in by the frequency and
     * bandwidth responses that follow.
     */
    public APePMPScanModel aPePMPScanModel;
    /**
     * Reset before each table request and set by the first row, so later rows of the same table
     * are ignored. Being volatile, a write made on one thread is seen by reads on another.
     */
    private volatile boolean apEvaluationStarted;
    /*
     * SNMP listener for getting the attached AP of an ePMP SM
     * */
    private SNMPResponseListener epmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {

            // Only the first binding is read. Its OID is matched against the three ePMP OIDs to
            // tell which step of the chain answered.
            String responseString = response.get(0).toValueString();
            OID oid = response.get(0).getOid();

            if (EPMPConstants.cambiumConnectedAPMACAddress.equals(oid)) {
                InstallerLog.d(TAG, "cambiumConnectedAPMACAddress: " + responseString);


                aPePMPScanModel = new APePMPScanModel();
                aPePMPScanModel.setBSSID(responseString);
                // The next get reuses this same listener, so the chain runs MAC, then frequency,
                // then bandwidth, then startAPEvaluationEPMP.
                getSnmpManager().get(EPMPConstants.cambiumSTAConnectedRFFrequency, epmpListener);

            } else if (EPMPConstants.cambiumSTAConnectedRFFrequency.equals(oid)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedRFFrequency: " + responseString);

                // Relies on the MAC step having already created aPePMPScanModel.
                aPePMPScanModel.setFrequency(responseString);
                getSnmpManager().get(EPMPConstants.cambiumSTAConnectedRFBandwidth, epmpListener);
            } else if (EPMPConstants.cambiumSTAConnectedRFBandwidth.equals(oid)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedRFBandwidth: " + responseString);

                aPePMPScanModel.setBandwidth(responseString);

                //Now Start the ePMP AP Evaluation
                startAPEvaluationEPMP(aPePMPScanModel);

            }

        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            // The error message names the step that failed. An OID other than the three produces
            // no message.
            OID oid = response.get(0).getOid();
            if (EPMPConstants.cambiumConnectedAPMACAddress.equals(oid)) {
                showError("AP MAC read error: " + error);
            } else if (EPMPConstants.cambiumSTAConnectedRFFrequency.equals(oid)) {
                showError("AP frequency read error: " + error);
            } else if (EPMPConstants.cambiumSTAConnectedRFBandwidth.equals(oid)) {
                showError("AP bandwidth read error: " + error);
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);

        // If the terms are not accepted, the task is cleared and restarted at SplashActivity.
        // finish() does not return early, so the rest of onCreate still runs.
        if (!NewUserHelper.INSTANCE.isTNCAccepted()) {
            Intent intent = new Intent(QuickAlignActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            Toast.makeText(this, "Please accept T&C first", Toast.LENGTH_LONG).show();
            startActivity(intent);
        }
        // installSummary may still be null at this point, so it is only marked when present.
        if (installSummary != null) {
            installSummary.setMode("QUICK_ALIGN");
        }

    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
    }

    @Override
    protected void onNextButtonInflated(Button nextBtn) {
        nextBtn.setText("NEXT");
        nextBtn.setEnabled(false);

    }

    @Override
    protected void onNextButtonClicked(View view) {

        // Quick Align...
        installSummary.setMode("QUICK_ALIGN");
        // Clears earlier link-test results for this work order so the new session starts without
        // them; the deleted count is logged.
        int deleted = new LinkTestResultTable().delete(workOrderId);

        InstallerLog.i(TAG, "WorkOrder:" + workOrderId + " Deleted Link Tests:" + deleted);

        if ("3".equals(CNMaestroUtils.getServerType())) {
            installSummary.setConfigStatus(ConfigStatus.NO_CN_MAESTRO);
        } else {
            installSummary.setConfigStatus(ConfigStatus.NO_CONFIG);
        }

        switch (smType) {
            case ePMP:
                readScanAPResultFromSMePMP();
                break;
            case cnRanger:
                // The start time is recorded and the summary saved even when no SIM is found, but
                // alignment only starts when the summary has an IMSI.
                long startTimeStamp = System.currentTimeMillis();
                installSummary.setStartTimeStamp(startTimeStamp);
                initializeDb();
                if (TextUtils.isEmpty(installSummary.getImsi()))
                    showSnackbar("No SIM card found.");
                else
                    startAlignmentOfCnRanger();

                break;


            case PTP:
                InstallerLog.d(TAG, "Creating new Install Summary for PTP");
                installSummary.setStartTimeStamp(System.currentTimeMillis());
                initializeDb();
                Intent intent = new Intent(QuickAlignActivity.this, AlignmentActivity.class);
                intent.putExtra("WorkOrderID", workOrderId);
                intent.putExtra("InstallSummary", installSummary);
                // PTP sends the constant SMType.PTP, while the other paths send the current smType
                // field.
                intent.putExtra("SM_TYPE", SMType.PTP);
                intent.putExtra("isQuickAlignMode", true);
                startActivity(intent);

                break;
            default:
                // Every SM type not listed above uses the PMP scan table read.
                readScanAPResultFromSM();
        }
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();  // Call to super class method
        // Customer details are copied only when a work order was loaded; otherwise the summary
        // keeps its existing values.
        if (workOrder != null) {
            installSummary.setCustomerId(workOrder.getCustomerId());
            installSummary.setCustomerName(workOrder.getCustomerName());
            installSummary.setAddress(workOrder.getAddress());
            installSummary.setPhone(workOrder.getPhone());
            installSummary.setMode("QUICK_ALIGN");

        }
    }

    /*
     * Read ePMP Scanned AP Details from SM
     * */
    private void readScanAPResultFromSMePMP() {
        getSnmpManager().get(EPMPConstants.cambiumConnectedAPMACAddress, epmpListener);
    }

    /*
   * Read Scanned AP Details from SM
   * */
    private void readScanAPResultFromSM() {
        OID[] colOIDs = {
                SnmpConstants.evalFrequency,
                SnmpConstants.evalESN,
                SnmpConstants.evalBeaconReceivePowerCombined,
                SnmpConstants.evalColorCode,
                SnmpConstants.evalSectorUserCount,
                SnmpConstants.evalAuthentication,
                SnmpConstants.evalAuthFail,
                SnmpConstants.evalChannelBandwidth
        };
        // Cleared so the first row of this new table read can open the evaluation screen.
        apEvaluationStarted = false;
        // This activity is the table listener: onRowReceived is called per row, then
        // onTableFinished or onTableRetrieveError.
        getSnmpManager().getTable(SnmpConstants.SCAN_AP_RESULT_TABLE_ID, colOIDs, this);
    }

    /*
         * Called for each row of the scanned AP table.
         * */
    @Override
    public void onRowReceived(int requestId, Object[] cols) {

        InstallerLog.d(TAG, "onRowReceived with columns count " + cols.length);
        // Only the first non-empty row opens the evaluation screen.
        if (cols.length > 0 && !apEvaluationStarted) {
            apEvaluationStarted = true;
            APScanResultModel apScanResultModel = new APScanResultModel();
            // Columns arrive in colOIDs order, so index 1 (evalESN) is stored as the AP MAC
            // address. Each value is made text with + "" before parsing.
            apScanResultModel.setApFrequencyInFloat(cols[0] + "");
            apScanResultModel.setApMacAddress(cols[1] + "");
            apScanResultModel.setDlRSSI(Utility.parseStringToFloat(cols[2] + ""));
            apScanResultModel.setColorCode(Utility.parseStringToInt(cols[3] + ""));
            apScanResultModel.setRegisteredSMCount(Utility.parseStringToInt(cols[4] + ""));

            int authEnabledinInt = Utility.parseStringToInt(cols[5] + "");
            // Authentication counts as enabled only when the column parses to exactly 1; "0" or
            // "2" gives false.
            apScanResultModel.setApAuthEnabled(authEnabledinInt == 1);

            apScanResultModel.setApAuthFailCount(Utility.parseStringToInt(cols[6] + ""));
            apScanResultModel.setApBandwidthByBand(Utility.parseStringToInt(cols[7] + ""));
            apScanResultModel.setTowerName("eval1");
            InstallerLog.d(TAG, "AP Objects details --- " + apScanResultModel.toString());
            long startTimeStamp = System.currentTimeMillis();
            // The session start time is taken when the first scanned AP is chosen, just before the
            // evaluation screen opens.
            installSummary.setStartTimeStamp(startTimeStamp);
            startAPEvaluation(apScanResultModel);
        }
    }

    /*
      *If retrieve table request cannot be completed.
      * */
    @Override
    public void onTableRetrieveError(int requestId, String error) {
        // Both table outcomes stop the progress indicator; only the error path also shows a
        // message.
        stopProgress(true);
        InstallerLog.e(TAG, "onTableRetrieveError :: Scan AP Result." + error);
        showError(error);
    }

    /*
     * If retrieve table request is completed.
     * */
    @Override
    public void onTableFinished(int requestId) {
        stopProgress(true);
        InstallerLog.d(TAG, "onTableFinished :: Scan AP Result.");
    }

    private void showError(String error) {
        InstallerLog.e(TAG, error);
        // Posting to the UI thread lets showError be called from any thread, including SNMP
        // callbacks.
        runOnUiThread(() -> {
            stopProgress(false);
            showSnackbar(error);
        });
    }

    @Override
    protected void onDestroy() {
        // Quick-align mode is cleared before the base class tears down.
        setQuickAlignMode(false);
        super.onDestroy();
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Null locations are ignored, and coordinates are stored only when a summary exists.
        if (location == null)
            return;

        if (installSummary != null) {
            installSummary.setLongitude(location.getLongitude());
            installSummary.setLatitude(location.getLatitude());

        }
    }


    @Override
    public void onCommunityStringFailed() {
        // After the SM is reported as not detected, any running status updates are stopped.
        onSMNotDetected("Community string failed!");
        if (null != statusFragment) {
            statusFragment.stopStatusUpdates();
        }
    }

    private void startAPEvaluation(APScanResultModel apScanResultModel) {

        initializeDb();
        Intent intent = new Intent(QuickAlignActivity.this, ScanPMPAPScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("AP", apScanResultModel);
        // The summary takes the chosen AP's details before it is added to the intent, so the next
        // screen receives them.
        installSummary.updateInstallSummary(apScanResultModel);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("isQuickAlignMode", true);

        // Both AP evaluation paths reset these two preferences in the same way before opening the
        // scan screen.
        getPrefManager().putInt("TAG_VALUE", 0);
        getPrefManager().putBoolean("FIRST_TIME_LINK_TEST", true);

        startActivity(intent);
    }


    /**
     * Start ePMP AP Evaluation
     */
    private void startAPEvaluationEPMP(APePMPScanModel apePMPScanModel) {
        // The ePMP path zeroes both VLAN ids before the summary is saved.
        installSummary.setManagementVLAN(0);
        installSummary.setDataVLAN(0);
        initializeDb();
        Intent intent = new Intent(QuickAlignActivity.this, ScanAPePMP.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("AP", apePMPScanModel);
        installSummary.updateInstallSummary(apePMPScanModel);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("isQuickAlignMode", true);


        getPrefManager().putInt("TAG_VALUE", 0);
        getPrefManager().putBoolean("FIRST_TIME_LINK_TEST", true);

        startActivity(intent);


    }

    @Override
    public void onClick(View view) {
        // btnProceed is handled the same way as the next button; other views go to the base class.
        if (view.getId() == R.id.btnProceed)
            onNextButtonClicked(view);
        else
            super.onClick(view);
    }

    private void startAlignmentOfCnRanger() {
        Intent intent = new Intent(QuickAlignActivity.this, AlignmentActivity.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("isQuickAlignMode", true);
        startActivity(intent);
    }

    private void initializeDb() {
        // A dbID above 0 means the summary is already stored, so it is updated in place. Otherwise
        // it is inserted, and the new row id is taken from the last path segment of the returned
        // Uri. Keeping that id means a second call updates the row instead of inserting again.
        if (installSummary.getDbID() > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
            new InstallSummaryTable().updateByDbId(installSummary);

        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
            int iD = Integer.valueOf(new InstallSummaryTable().insert(installSummary).getLastPathSegment());
            installSummary.setDbID(iD);
        }

    }


}
