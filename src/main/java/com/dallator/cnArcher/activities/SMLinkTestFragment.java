/*
 * Runs a link test on the connected device over SNMP and stores each result as a row in
 * LinkTestResultTable, optionally first gathering device details into the host activity's
 * InstallSummary. The work proceeds as callback chains: each SNMPResponseListener matches the OID
 * of the first binding in a reply, records the value, and issues the next get or set with itself
 * as listener, so the branches fix the order of requests rather than a loop. SMType.ePMP devices
 * use ePMPListener and ePMPDataListener with EPMPConstants OIDs, while every other type uses
 * pmpListener and pmpDataListener with SnmpConstants OIDs. The chains share fields such as
 * linkTestType, model, the speed strings and the modulation codes, and the public getters read
 * them back. Results reach the screen only through the weakly held activity, and publishError,
 * publishSuccess and showWarning skip the UI call when that activity is gone.
 */
package com.dallator.cnArcher.activities;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.LinkTestResultModel;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.NATStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * onCreate retains the fragment across configuration changes, so one instance owns the whole chain
 * of SNMP requests while activities come and go. Writing the phone's location back to the device
 * is a separate chain, started by writeSMLocation.
 */
public class SMLinkTestFragment extends CambiumBaseFragment {

    public static final String TAG = SMLinkTestFragment.class.getSimpleName();
    /**
     * Log prefixes for the location OIDs used on SMType.ePMP devices, shared by the read, write
     * and error paths.
     */
    private static final String SYSM_DEVICE_LAT = "systemDeviceLocLatitude: ";
    private static final String SYSM_DEVICE_LONG = "systemDeviceLocLongitude: ";
    /**
     * Argument key holding the preferred link test index; onCreate reads it only for non-ePMP
     * types.
     */
    private static final String PREF_LINK_TEST = "PrefType";
    /**
     * Value written to linkTestDurationBox before each PMP-family run; nothing in the chain
     * changes it.
     */
    private static final int LINK_TEST_DURATION = 2;
    /**
     * linkTestType value that selects the longer PMP chain with SNR and efficiency reads;
     * startLinkTestByIndex maps any non-zero index to it.
     */
    private static final int LINK_TEST_START_VALUE = 1;
    private static final String LATITUDE = "latitude: ";
    private static final String LONGITUDE = "longitude: ";
    private static final String SPEED = " speed: ";
    /**
     * Starts empty, so the publish helpers do nothing until onAttach runs; a weak reference does
     * not keep a destroyed activity alive while SNMP replies are still arriving.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);
    /**
     * Written into every stored result row; stays 0 if the arguments carry no WorkOrderID.
     */
    private int workOrderID = 0;
    /**
     * Mode written to linkTestModeBox; it decides which branch each pmpListener reply takes and is
     * stored as TestMode. Like the other volatile result fields, writes made in listener callbacks
     * become visible to threads that read it later.
     */
    private volatile int linkTestType;
    private volatile String downLinkSpeed;
    private volatile String upLinkSpeed;
    /**
     * Holds SNR and efficiency readings. It is created lazily on the first downlink vertical SNR
     * reply, reused across runs, and set back to null when any SNR read fails.
     */
    private LinkTestResultModel model;
    /**
     * Phone location given to writeSMLocation; the location listener reads it again for the
     * longitude step, and the permission retry reuses it.
     */
    private Location location = null;
    /**
     * Assigned only by getSMDetails from the host activity; the data and location listeners write
     * into it.
     */
    private volatile InstallSummary installSummary;
    /**
     * Marks that the next linkTestLastRunTime reply is the pre-test read, which triggers
     * linkTestActionBox. The read issued after a result is saved finds it false and is only
     * logged.
     */
    private volatile boolean flagBegin;
    /**
     * Modulation code reported with results: on the PMP chain it comes from adaptRateLowPri, on
     * the ePMP chain from cambiumSTAUplinkMCSMode.
     */
    private volatile String uplinkCode;
    /**
     * Index passed to startLinkTestByIndex; stays 0 for SMType.ePMP because onCreate does not read
     * it there.
     */
    private int preferredLinkTestType = 0;
    private SMType smType;
    /**
     * Only the ePMP chain assigns it, so getDownlinkCode returns an empty string after a
     * PMP-family run.
     */
    private volatile String downlinkCode;
    /**
     * Becomes true only when a management-URL read returns a non-empty value.
     */
    private boolean isCnMaestroEnabled;
    /**
     * Tells onSNMPPermissionChanged whether a location write asked for the permission change. If
     * so, it repeats that write instead of restarting the link test.
     */
    private volatile boolean locationPermissionPending;

    /**
     * Drives the PMP-family link test. It sets the mode, then (type 1 only)
     * linkTestSNRCalculationBox, then the duration, reads adaptRateLowPri and linkTestLastRunTime,
     * and sets linkTestActionBox to start the test. Afterwards type 1 reads downLinkRateBox, four
     * SNR values, two efficiencies and upLinkRateBox; other types read the two extrapolated rates
     * and the four SNR values. The final reply of either path inserts a row and reports success.
     */
    private SNMPResponseListener pmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            // Only the first binding is read; its OID picks the branch, since every request in the
            // chain names this listener.
            String result = response.get(0).toValueString();
            OID oid = response.get(0).getOid();
            if (SnmpConstants.linkTestModeBox.equals(oid)) {
                InstallerLog.d(TAG, "linkTestModeBox: " + result);
                // Type 1 also sets linkTestSNRCalculationBox to 1 before the duration; other types
                // go straight to the duration.
                if (linkTestType == LINK_TEST_START_VALUE) {
                    getSnmpManager().setInt(SnmpConstants.linkTestSNRCalculationBox, 1, pmpListener);
                } else {
                    getSnmpManager().setInt(SnmpConstants.linkTestDurationBox, LINK_TEST_DURATION, pmpListener);
                }

            } else if (SnmpConstants.linkTestSNRCalculationBox.equals(oid)) {
                InstallerLog.d(TAG, "linkTestSNRCalculationBox: " + result);
                getSnmpManager().setInt(SnmpConstants.linkTestDurationBox, LINK_TEST_DURATION, pmpListener);
            } else if (SnmpConstants.linkTestDurationBox.equals(oid)) {
                InstallerLog.d(TAG, "linkTestDurationBox: " + result);
                // The duration reply moves on to reading the modulation code, which is captured
                // before the test begins.
                getSnmpManager().get(SnmpConstants.adaptRateLowPri, pmpListener);
            } else if (SnmpConstants.adaptRateLowPri.equals(oid)) {
                InstallerLog.d(TAG, "adaptRateLowPri: " + result);
                uplinkCode = result;
                // Arms the next linkTestLastRunTime reply as the pre-test read.
                flagBegin = true;
                getSnmpManager().get(SnmpConstants.linkTestLastRunTime, pmpListener);
            } else if (SnmpConstants.linkTestLastRunTime.equals(oid)) {
                if (flagBegin) {
                    InstallerLog.d(TAG, "linkTestLastRunTime before: " + result);
                    flagBegin = false;
                    // Writing 1 to linkTestActionBox is the step that starts the test run.
                    getSnmpManager().setInt(SnmpConstants.linkTestActionBox, 1, pmpListener);
                } else {
                    InstallerLog.d(TAG, "linkTestLastRunTime after: " + result);
                }
            } else if (SnmpConstants.linkTestActionBox.equals(oid)) {
                InstallerLog.d(TAG, "linkTestActionBox: " + result);
                // On the first run recorded in preferences, the flag is cleared and
                // startLinkTestByType restarts the whole sequence after a delay of 3 with the same
                // linkTestType, without reading results. Later runs go straight to the result
                // reads.
                if (getPrefManager().getBoolean("FIRST_TIME_LINK_TEST")) {
                    InstallerLog.d(TAG, "FIRST_TIME_LINK_TEST, waiting…");
                    getPrefManager().putBoolean("FIRST_TIME_LINK_TEST", false);
                    ScheduledExecutor.getInstance().scheduleAfterDelay(() -> startLinkTestByType(linkTestType), 3);
                } else {
                    if (linkTestType == LINK_TEST_START_VALUE) {
                        // Results are read after a delay of 3: type 1 reads the measured downlink
                        // rate, other types the extrapolated one.
                        getSnmpManager().getAfterDelay(SnmpConstants.downLinkRateBox, pmpListener, 3);
                    } else {
                        getSnmpManager().getAfterDelay(SnmpConstants.downLinkRateExtrapolatedBox, pmpListener, 3);
                    }
                }
            } else if (SnmpConstants.downLinkRateBox.equals(oid)) {
                downLinkSpeed = Utility.getSpeedInMbps(result).toPlainString();
                InstallerLog.d(TAG, "downLinkRateBox: " + result + SPEED + downLinkSpeed);
                // After the downlink rate, type 1 goes on to SNR reads; any other type jumps to
                // the uplink rate.
                if (linkTestType == LINK_TEST_START_VALUE) {
                    getSnmpManager().get(SnmpConstants.signalToNoiseRatioDownLinkVerticalBox, pmpListener);
                } else {
                    getSnmpManager().get(SnmpConstants.upLinkRateBox, pmpListener);
                }
            } else if (SnmpConstants.signalToNoiseRatioDownLinkVerticalBox.equals(oid) && linkTestType == LINK_TEST_START_VALUE) {
                InstallerLog.d(TAG, "signalToNoiseRatioDownLinkVerticalBox: " + result);
                // The first SNR reply of a run creates the model if an earlier run did not leave
                // one.
                if (model == null) {
                    model = new LinkTestResultModel();
                }
                model.setDownlinkSNRV(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioDownLinkHorizontalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioDownLinkHorizontalBox.equals(oid) && linkTestType == LINK_TEST_START_VALUE) {
                InstallerLog.d(TAG, "signalToNoiseRatioDownLinkHorizontalBox: " + result);
                model.setDownlinkSNRH(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioUpLinkVerticalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioUpLinkVerticalBox.equals(oid) && linkTestType == LINK_TEST_START_VALUE) {
                InstallerLog.d(TAG, "signalToNoiseRatioUpLinkVerticalBox: " + result);
                model.setUplinkSNRV(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioUpLinkHorizontalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioUpLinkHorizontalBox.equals(oid) && linkTestType == LINK_TEST_START_VALUE) {
                InstallerLog.d(TAG, "signalToNoiseRatioUpLinkHorizontalBox: " + result);
                model.setUplinkSNRH(result);
                getSnmpManager().get(SnmpConstants.actDwnLinkIndexBox, pmpListener);
            } else if (SnmpConstants.actDwnLinkIndexBox.equals(oid)) {
                // Utility.getEfficiency turns the raw index reply into the stored downlink
                // efficiency.
                model.setDownlinkEfficiency(Utility.getEfficiency(result));
                InstallerLog.d(TAG, "downlinkeficiency request success with result : " + result);
                getSnmpManager().get(SnmpConstants.upLinkEffBox, pmpListener);
            } else if (SnmpConstants.upLinkEffBox.equals(oid)) {
                model.setUplinkEfficiency(Utility.getEfficiency(result));
                InstallerLog.d(TAG, "uplinkeficiency request success with result : " + result);
                getSnmpManager().get(SnmpConstants.upLinkRateBox, pmpListener);
            } else if (SnmpConstants.upLinkRateBox.equals(oid)) {
                // Final step of the type 1 path: the row is built from the fields the earlier
                // replies filled in.
                upLinkSpeed = Utility.getSpeedInMbps(result).toPlainString();
                InstallerLog.d(TAG, "upLinkRateBox: " + result + SPEED + upLinkSpeed);
                ContentValues contentValues = new ContentValues();
                contentValues.put("WorkOrderID", workOrderID);
                contentValues.put("TestMode", linkTestType);
                contentValues.put("DownlinkThroughput", downLinkSpeed);
                contentValues.put("UplinkThroughput", upLinkSpeed);
                // PMP-family rows store an empty downlink modulation, because this chain reads
                // only the uplink code.
                contentValues.put("DownlinkModulation", "");
                contentValues.put("UplinkModulation", uplinkCode);
                // SNR and efficiency columns are added only for type 1 and only when model exists;
                // otherwise the row holds just the speeds and modulation.
                if (linkTestType == LINK_TEST_START_VALUE) {
                    if (model != null) {
                        contentValues.put("SNR_H_DOWN", model.getDownlinkSNRH());
                        contentValues.put("SNR_H_UP", model.getUplinkSNRH());
                        contentValues.put("SNR_V_DOWN", model.getDownlinkSNRV());
                        contentValues.put("SNR_V_UP", model.getUplinkSNRV());
                        contentValues.put("DOWN_LINK_EFFICIENCY", model.getDownlinkEfficiency());
                        contentValues.put("UP_LINK_EFFICIENCY", model.getUplinkEfficiency());
                    }
                }
                LinkTestResultTable linkTestTable = new LinkTestResultTable();
                linkTestTable.insert(contentValues);
                // Post-test linkTestLastRunTime read; flagBegin is false by now, so its reply is
                // only logged. Success is published without waiting for that reply.
                getSnmpManager().get(SnmpConstants.linkTestLastRunTime, pmpListener);
                publishSuccess();
            } else if (SnmpConstants.downLinkRateExtrapolatedBox.equals(oid)) {
                // Extrapolated path for types other than 1: downlink rate, then uplink rate, then
                // the four SNR values.
                downLinkSpeed = Utility.getSpeedInMbps(result).toPlainString();
                InstallerLog.d(TAG, "downLinkRateExtrapolatedBox: " + result + SPEED + downLinkSpeed);
                getSnmpManager().get(SnmpConstants.upLinkRateExtrapolatedBox, pmpListener);
            } else if (SnmpConstants.upLinkRateExtrapolatedBox.equals(oid)) {
                upLinkSpeed = Utility.getSpeedInMbps(result).toPlainString();
                InstallerLog.d(TAG, "upLinkRateExtrapolatedBox: " + result + SPEED + upLinkSpeed);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioDownLinkVerticalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioDownLinkVerticalBox.equals(oid)) {
                InstallerLog.d(TAG, "signalToNoiseRatioDownLinkVerticalBox: " + result);
                if (model == null) {
                    model = new LinkTestResultModel();
                }
                model.setDownlinkSNRV(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioDownLinkHorizontalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioDownLinkHorizontalBox.equals(oid)) {
                InstallerLog.d(TAG, "signalToNoiseRatioDownLinkHorizontalBox: " + result);
                model.setDownlinkSNRH(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioUpLinkVerticalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioUpLinkVerticalBox.equals(oid)) {
                InstallerLog.d(TAG, "signalToNoiseRatioUpLinkVerticalBox: " + result);
                model.setUplinkSNRV(result);
                getSnmpManager().get(SnmpConstants.signalToNoiseRatioUpLinkHorizontalBox, pmpListener);
            } else if (SnmpConstants.signalToNoiseRatioUpLinkHorizontalBox.equals(oid)) {
                InstallerLog.d(TAG, "signalToNoiseRatioUpLinkHorizontalBox: " + result);
                model.setUplinkSNRH(result);
                // Final step of the extrapolated path. The row has the same columns as the type 1
                // row except the two efficiencies.
                ContentValues contentValues = new ContentValues();
                contentValues.put("WorkOrderID", workOrderID);
                contentValues.put("TestMode", linkTestType);
                contentValues.put("DownlinkThroughput", downLinkSpeed);
                contentValues.put("UplinkThroughput", upLinkSpeed);
                contentValues.put("DownlinkModulation", "");
                contentValues.put("UplinkModulation", uplinkCode);
                if (model != null) {
                    contentValues.put("SNR_H_DOWN", model.getDownlinkSNRH());
                    contentValues.put("SNR_H_UP", model.getUplinkSNRH());
                    contentValues.put("SNR_V_DOWN", model.getDownlinkSNRV());
                    contentValues.put("SNR_V_UP", model.getUplinkSNRV());
                }
                LinkTestResultTable linkTestTable = new LinkTestResultTable();
                linkTestTable.insert(contentValues);
                getSnmpManager().get(SnmpConstants.linkTestLastRunTime, pmpListener);
                publishSuccess();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
            OID oid = response.get(0).getOid();
            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            if (SnmpConstants.linkTestModeBox.equals(oid)) {
                // A Not writable reply to the mode write asks the base class to change SNMP
                // permission; onSNMPPermissionChanged then repeats the mode write.
                if (errorMsg.endsWith("Not writable")) {
                    changeSNMPPermissionOnSM(true);
                } else {
                    publishError("Error setting Link Test Mode: " + errorMsg);
                }
            } else if (SnmpConstants.linkTestDurationBox.equals(oid)) {
                publishError("Error setting Link Test Duration: " + errorMsg);
            } else if (SnmpConstants.linkTestActionBox.equals(oid)) {
                publishError("Error settingLink Test Action: " + errorMsg);
            } else if (SnmpConstants.downLinkRateBox.equals(oid)) {
                publishError("Error getting downLinkRateBox : " + errorMsg);
            } else if (SnmpConstants.upLinkRateBox.equals(oid)) {
                publishError("Error getting upLinkRateBox : " + errorMsg);
            } else if (SnmpConstants.downLinkRateExtrapolatedBox.equals(oid)) {
                publishError("Error getting downLinkRateExtrapolatedBox : " + errorMsg);
            } else if (SnmpConstants.upLinkRateExtrapolatedBox.equals(oid)) {
                publishError("Error getting upLinkRateExtrapolatedBox : " + errorMsg);
            } else if (SnmpConstants.linkTestLastRunTime.equals(oid)) {
                publishError("Error getting linkTestLastRunTime : " + errorMsg);
            } else if (SnmpConstants.adaptRateLowPri.equals(oid)) {
                publishError("Error getting adaptRateLowPri : " + errorMsg);
            } else if (SnmpConstants.linkTestSNRCalculationBox.equals(oid)) {
                publishError("Error setting linkTestSNRCalculationBox: " + errorMsg);
            } else if (SnmpConstants.signalToNoiseRatioDownLinkHorizontalBox.equals(oid)) {
                publishError("Error getting signalToNoiseRatioDownLinkHorizontalBox: " + errorMsg);
                // Dropping the model makes getLinkTestResult return null after a failed SNR read,
                // until a later downlink vertical reply creates a new one.
                model = null;
            } else if (SnmpConstants.signalToNoiseRatioDownLinkVerticalBox.equals(oid)) {
                publishError("Error getting signalToNoiseRatioDownLinkVerticalBox: " + errorMsg);
                model = null;
            } else if (SnmpConstants.signalToNoiseRatioUpLinkHorizontalBox.equals(oid)) {
                publishError("Error getting signalToNoiseRatioUpLinkHorizontalBox: " + errorMsg);
                model = null;
            } else if (SnmpConstants.signalToNoiseRatioUpLinkVerticalBox.equals(oid)) {
                publishError("Error getting signalToNoiseRatioUpLinkVerticalBox: " + errorMsg);
                model = null;
            } else {
                // Failures for OIDs not listed above, such as actDwnLinkIndexBox or upLinkEffBox,
                // end with this generic message.
                publishError("No OID match found");
            }
        }
    };

    /**
     * Drives the ePMP link test. It sets the duration, packet size 1500 and force antenna 0, reads
     * the connected AP MAC address and writes it to cambiumLinkTestStartForMAC. After 6000 ms it
     * reads the status, then the uplink and downlink results and both MCS modes, and saves one
     * row.
     */
    private SNMPResponseListener ePMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            String result = response.get(0).toValueString();
            OID oid = response.get(0).getOid();
            if (EPMPConstants.cambiumLinkTestDuration.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestDuration: " + result);
                getSnmpManager().set(EPMPConstants.cambiumLinkTestPckSize, 1500, ePMPListener);
            } else if (EPMPConstants.cambiumLinkTestPckSize.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestPckSize: " + result);
                getSnmpManager().set(EPMPConstants.cambiumLinkTestForceAnt, 0, ePMPListener);
            } else if (EPMPConstants.cambiumLinkTestForceAnt.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestForceAnt: " + result);
                getSnmpManager().get(EPMPConstants.cambiumConnectedAPMACAddress, ePMPListener);
            } else if (EPMPConstants.cambiumConnectedAPMACAddress.equals(oid)) {
                InstallerLog.d(TAG, "cambiumConnectedAPMACAddress: " + result);
                // The MAC string read in the previous step is written unchanged to start the test.
                getSnmpManager().set(EPMPConstants.cambiumLinkTestStartForMAC, result, ePMPListener);
            } else if (EPMPConstants.cambiumLinkTestStartForMAC.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestStartForMAC: " + result);
                // The status is read once after a fixed 6000 ms wait, with no further polling.
                getSnmpManager().getAfterDelay(EPMPConstants.cambiumLinkTestStatus, ePMPListener, 6000L, TimeUnit.MILLISECONDS);
            } else if (EPMPConstants.cambiumLinkTestStatus.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestStatus: " + result);
                int status = Integer.valueOf(result);
                // Only statuses 3 and 4 lead on to reading results; any other value ends the run
                // with an error carrying the raw status.
                if (status == 3 || status == 4) {
                    getSnmpManager().get(EPMPConstants.cambiumLinkTestResultUL, ePMPListener);
                } else {
                    String msg = "Link Test error: " + result;
                    InstallerLog.e(TAG, msg);
                    publishError(msg);
                }
            } else if (EPMPConstants.cambiumLinkTestResultUL.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestResultUL: " + result);
                // The uplink result is read before the downlink result here, the reverse of the
                // PMP chain.
                upLinkSpeed = Utility.getSpeedInMb(result).toPlainString();
                getSnmpManager().get(EPMPConstants.cambiumLinkTestResultDL, ePMPListener);
            } else if (EPMPConstants.cambiumLinkTestResultDL.equals(oid)) {
                InstallerLog.d(TAG, "cambiumLinkTestResultDL: " + result);
                downLinkSpeed = Utility.getSpeedInMb(result).toPlainString();
                getSnmpManager().get(EPMPConstants.cambiumSTADownlinkMCSMode, ePMPListener);
            } else if (EPMPConstants.cambiumSTADownlinkMCSMode.equals(oid)) {
                InstallerLog.d(TAG, "cambiumSTADownlinkMCSMode: " + result);
                downlinkCode = result;
                getSnmpManager().get(EPMPConstants.cambiumSTAUplinkMCSMode, ePMPListener);
            } else if (EPMPConstants.cambiumSTAUplinkMCSMode.equals(oid)) {
                InstallerLog.d(TAG, "cambiumSTAUplinkMCSMode: " + result);
                uplinkCode = result;
                ContentValues contentValues = new ContentValues();
                contentValues.put("WorkOrderID", workOrderID);
                // ePMP rows carry the fixed TestMode value 100 instead of linkTestType, and store
                // both modulation codes but no SNR columns.
                contentValues.put("TestMode", 100);
                contentValues.put("DownlinkThroughput", downLinkSpeed);
                contentValues.put("UplinkThroughput", upLinkSpeed);
                contentValues.put("UplinkModulation", uplinkCode);
                contentValues.put("DownlinkModulation", downlinkCode);
                LinkTestResultTable linkTestTable = new LinkTestResultTable();
                linkTestTable.insert(contentValues);
                publishSuccess();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
            OID oid = response.get(0).getOid();
            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            if (EPMPConstants.cambiumLinkTestDuration.equals(oid)) {
                publishError("Link test duration config error: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestPckSize.equals(oid)) {
                publishError("Packet size config error: " + errorMsg);
            } else if (EPMPConstants.cambiumESN.equals(oid)) {
                publishError("ESN config error: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestStartForMAC.equals(oid)) {
                publishError("MAC config error: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestForceAnt.equals(oid)) {
                publishError("Force antenna config error: " + errorMsg);
            } else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid)) {
                publishError("Error in saving config: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestStatus.equals(oid)) {
                publishError("Link test status read error: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestResultUL.equals(oid)) {
                publishError("Link test uplink result read error: " + errorMsg);
            } else if (EPMPConstants.cambiumLinkTestResultDL.equals(oid)) {
                publishError("Link test downlink result read error: " + errorMsg);
            } else if (EPMPConstants.cambiumSTADownlinkMCSMode.equals(oid)) {
                publishError("Downlink MSC mode read error: " + errorMsg);
            } else if (EPMPConstants.cambiumSTAUplinkMCSMode.equals(oid)) {
                publishError("Uplink MSC mode read error: " + errorMsg);
            } else {
                publishError(errorMsg);
            }
        }
    };

    /**
     * Writes the phone location into the device: the latitude first, then the longitude from the
     * latitude's success reply. On SMType.ePMP the longitude reply also triggers
     * cambiumpmp80211ConfigurationSave and then ConfigurationApply. Each success copies the
     * phone's value, not the device's echoed result, into installSummary.
     */
    private SNMPResponseListener locationSNMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID oid = response.get(0).getOid();
            String result = response.get(0).toValueString();
            if (SnmpConstants.latitude.equals(oid)) {
                InstallerLog.i(TAG, LATITUDE + result);
                installSummary.setLatitude(location.getLatitude());
                // Passing this keeps the follow-up write on the same listener, so its reply lands
                // in the next branch.
                getSnmpManager().setString(SnmpConstants.longitude, String.valueOf(location.getLongitude()), this);
            } else if (SnmpConstants.longitude.equals(oid)) {
                InstallerLog.i(TAG, LONGITUDE + result);
                installSummary.setLongitude(location.getLongitude());
                showToast("SM location updated");
            } else if (EPMPConstants.systemDeviceLocLatitude.equals(oid)) {
                InstallerLog.i(TAG, SYSM_DEVICE_LAT + result);
                installSummary.setLatitude(location.getLatitude());
                getSnmpManager().setString(EPMPConstants.systemDeviceLocLongitude, String.valueOf(location.getLongitude()), this);
            } else if (EPMPConstants.systemDeviceLocLongitude.equals(oid)) {
                InstallerLog.i(TAG, SYSM_DEVICE_LONG + result);
                installSummary.setLongitude(location.getLongitude());
                getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, 1, this);
            } else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid)) {
                InstallerLog.i(TAG, "cambiumpmp80211ConfigurationSave: " + result);
                getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, 1, this);
                // The toast is shown as soon as the apply request is issued; the apply reply
                // matches no success branch.
                showToast("SM location updated");
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
            OID oid = response.get(0).getOid();
            if (errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            if (SnmpConstants.latitude.equals(oid)) {
                InstallerLog.e(TAG, LATITUDE + errorMsg);
                // Only a Not writable latitude write triggers a permission change.
                // locationPermissionPending then makes onSNMPPermissionChanged repeat
                // writeSMLocation with the stored location.
                if(errorMsg.endsWith("Not writable")) {
                    locationPermissionPending = true;
                    changeSNMPPermissionOnSM(true);
                } else {
                    showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
                }
            } else if (SnmpConstants.longitude.equals(oid)) {
                InstallerLog.e(TAG, LONGITUDE + errorMsg);
                showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
            } else if (EPMPConstants.systemDeviceLocLatitude.equals(oid)) {
                InstallerLog.e(TAG, SYSM_DEVICE_LAT + errorMsg);
                showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
            } else if (EPMPConstants.systemDeviceLocLongitude.equals(oid)) {
                InstallerLog.e(TAG, SYSM_DEVICE_LONG + errorMsg);
                showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
            }else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid)) {
                InstallerLog.e(TAG, "cambiumpmp80211ConfigurationSave: " + errorMsg);
                showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
            } else if (EPMPConstants.cambiumpmp80211ConfigurationApply.equals(oid)) {
                InstallerLog.e(TAG, "cambiumpmp80211ConfigurationApply: " + errorMsg);
                showWarning(getStringValue(R.string.unable_to_set_lat, errorMsg));
            }
        }
    };

    /**
     * Collects device details for the install summary in a fixed order: siteName, latitude,
     * longitude, antennaGain and naptEnable. Then it reads natConnectionType when NAT is on, or
     * landhcpstate (plus lanipsm when not DHCP) when NAT is off. It finishes with managementVID,
     * ingressVID and cnMaestroEnable, reading cnMaestroUrl only when the enable flag is 1. Every
     * path ends in startLinkTestByIndex, so the link test starts once the details are in.
     */
    private SNMPResponseListener pmpDataListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID oid = response.get(0).getOid();
            String result = "" + response.get(0).getVariable();
            if (oid.equals(SnmpConstants.siteName)) {
                InstallerLog.i(TAG, "siteName: " + result);
                installSummary.setSmName(result);
                getDeviceLatitude();
            } else if (oid.equals(SnmpConstants.latitude)) {
                InstallerLog.i(TAG, LATITUDE + result);
                installSummary.setLatitude(Double.parseDouble(result));
                getDeviceLongitude();
            } else if (oid.equals(SnmpConstants.longitude)) {
                InstallerLog.i(TAG, LONGITUDE + result);
                installSummary.setLongitude(Double.parseDouble(result));
                getExternalAntennaGain();
            } else if (oid.equals(SnmpConstants.antennaGain)) {
                InstallerLog.i(TAG, "antennaGain: " + result);
                installSummary.setAntennaGain(Integer.parseInt(result));
                // Security is recorded as fixed text, not read from the device.
                installSummary.setSecurity("Not changed by cnArcher");
                checkNAT();
            } else if (oid.equals(SnmpConstants.naptEnable)) {
                InstallerLog.i(TAG, "naptEnable: " + result);
                // NAT counts as enabled only for the exact reply 1, and that choice picks which
                // address-setting OID is read next.
                installSummary.setNatEnabled("1".equals(result));
                if (installSummary.isNatEnabled()) {
                    checkNATConnectionType();
                } else {
                    checkDHCPStatus();
                }
            } else if (oid.equals(SnmpConstants.landhcpstate)) {
                InstallerLog.i(TAG, "landhcpstate: " + result);
                // For landhcpstate, 1 means DHCP and anything else Static. Static addresses also
                // read lanipsm, whose value is only logged.
                if ("1".equals(result)) {
                    installSummary.setIpSetting("DHCP");
                    checkMgmtVLAN();
                } else {
                    installSummary.setIpSetting("Static");
                    getConfiguredIp();
                }
            } else if (oid.equals(SnmpConstants.lanipsm)) {
                InstallerLog.i(TAG, "lanipsm: " + result);
                checkMgmtVLAN();
            } else if (oid.equals(SnmpConstants.managementVID)) {
                InstallerLog.i(TAG, "managementVID: " + result);
                installSummary.setManagementVLAN(Integer.parseInt(result));
                checkDataVLAN();
            } else if (oid.equals(SnmpConstants.ingressVID)) {
                InstallerLog.i(TAG, "ingressVID: " + result);
                // A non-numeric data VLAN reply leaves the value at 0 and the chain continues.
                int dataVlan = 0;
                try {
                    dataVlan = Integer.parseInt(result);
                } catch (NumberFormatException ignored) {
                }
                installSummary.setDataVLAN(dataVlan);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(SnmpConstants.natConnectionType)) {
                InstallerLog.i(TAG, "natConnectionType: " + result);
                // Connection type 1 maps to DHCP, 2 to PPPoE and any other value to Static; the
                // management VLAN is read in every case.
                if ("1".equals(result)) {
                    installSummary.setIpSetting("DHCP");
                } else if ("2".equals(result)) {
                    installSummary.setIpSetting("PPPoE");
                } else {
                    installSummary.setIpSetting("Static");
                }
                checkMgmtVLAN();
            } else if (SnmpConstants.cnMaestroEnable.equals(oid)) {
                InstallerLog.i(TAG, "cnMaestroEnable: " + result);
                // Only 1 leads to reading the URL; any other value starts the link test straight
                // away.
                if (result.equals("1")) {
                    getSMCnMaestroUrl();
                } else {
                    startLinkTestByIndex(preferredLinkTestType);
                }
            } else if (SnmpConstants.cnMaestroUrl.equals(oid)) {
                InstallerLog.i(TAG, "cnMaestroUrl: " + result);
                // An empty URL leaves the server URL and isCnMaestroEnabled untouched, but the
                // link test still starts.
                if (!TextUtils.isEmpty(result)) {
                    installSummary.setServerURL(result);
                    isCnMaestroEnabled = true;
                }
                startLinkTestByIndex(preferredLinkTestType);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
            OID oid = response.get(0).getOid();
            String result = response.get(0).toValueString();
            if (oid.equals(SnmpConstants.siteName)) {
                InstallerLog.e(TAG, "siteName: " + result);
                installSummary.setSmName("read-error");
                getDeviceLatitude();
            } else if (oid.equals(SnmpConstants.latitude)) {
                InstallerLog.e(TAG, LATITUDE + result);
                installSummary.setLatitude(0);
                getDeviceLongitude();
            } else if (oid.equals(SnmpConstants.longitude)) {
                InstallerLog.e(TAG, LONGITUDE + result);
                installSummary.setLongitude(0);
                getExternalAntennaGain();
            } else if (oid.equals(SnmpConstants.antennaGain)) {
                InstallerLog.e(TAG, "antennaGain: " + result);
                installSummary.setAntennaGain(-1);
                checkNAT();
            } else if (oid.equals(SnmpConstants.naptEnable)) {
                InstallerLog.e(TAG, "naptEnable: " + result);
                installSummary.setNatEnabled(NATStatus.ERROR);
                installSummary.setIpSetting("read-error");
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(SnmpConstants.landhcpstate)) {
                InstallerLog.e(TAG, "landhcpstate: " + result);
                installSummary.setIpSetting("read-error");
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(SnmpConstants.lanipsm)) {
                InstallerLog.e(TAG, "lanipsm: " + result);
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(SnmpConstants.managementVID)) {
                InstallerLog.e(TAG, "managementVID: " + result);
                installSummary.setManagementVLAN(-1);
                checkDataVLAN();
            } else if (oid.equals(SnmpConstants.ingressVID)) {
                InstallerLog.e(TAG, "ingressVID: " + result);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(SnmpConstants.natConnectionType)) {
                InstallerLog.e(TAG, "natConnectionType: " + result);
                installSummary.setIpSetting("read-error");
                checkMgmtVLAN();
            } else if (SnmpConstants.cnMaestroEnable.equals(oid)) {
                InstallerLog.e(TAG, "Couldn't fetch cnMaestroEnable enable status " + errorMsg);
                startLinkTestByIndex(preferredLinkTestType);
            } else if (SnmpConstants.cnMaestroUrl.equals(oid)) {
                InstallerLog.e(TAG, "Couldn't fetch cnMaestroUrl " + errorMsg);
                startLinkTestByIndex(preferredLinkTestType);
            }
        }
    };

    /**
     * Plays the role of pmpDataListener for SMType.ePMP. It reads the device name, latitude,
     * longitude, effective antenna gain and networkMode, then the WAN or bridge IP address mode
     * and, for static setups, the matching IP address. It ends with cambiumDeviceAgentEnable and,
     * when that is 1, cambiumDeviceAgentCNSURL, then calls startLinkTestByIndex. No VLAN OIDs are
     * read, so on success the VLAN fields of installSummary keep their earlier values.
     */
    private SNMPResponseListener ePMPDataListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            String result = response.get(0).toValueString();
            OID oid = response.get(0).getOid();

            if (oid.equals(EPMPConstants.systemConfigDeviceName)) {
                InstallerLog.i(TAG, "systemConfigDeviceName: " + result);
                installSummary.setSmName(result);
                getDeviceLatitudeEPMP();
            } else if (oid.equals(EPMPConstants.systemDeviceLocLatitude)) {
                InstallerLog.i(TAG, SYSM_DEVICE_LAT + result);
                // A latitude that does not parse as a number skips the longitude read and goes
                // straight to antenna gain, leaving both coordinates as they were in
                // installSummary.
                try {
                    installSummary.setLatitude(Double.parseDouble(result));
                    getDeviceLongitudeEPMP();
                } catch (NumberFormatException e) {
                    getExternalAntennaGainEPMP();
                }
            } else if (oid.equals(EPMPConstants.systemDeviceLocLongitude)) {
                InstallerLog.i(TAG, SYSM_DEVICE_LONG + result);
                installSummary.setLongitude(Double.parseDouble(result));
                getExternalAntennaGainEPMP();
            } else if (oid.equals(EPMPConstants.cambiumEffectiveAntennaGain)) {
                InstallerLog.i(TAG, "cambiumEffectiveAntennaGain: " + result);
                installSummary.setAntennaGain(Integer.parseInt(result));
                installSummary.setSecurity("Not changed by cnArcher");
                checkNetworkMode();
            } else if (oid.equals(EPMPConstants.networkMode)) {
                InstallerLog.i(TAG, "networkMode: " + result);
                // networkMode 1 is recorded as NAT and leads to the WAN address mode; any other
                // value is treated as bridge mode.
                if (result.equals("1")) {
                    installSummary.setNatEnabled(true);
                    checkDHCPStatusNAT();
                } else {
                    installSummary.setNatEnabled(false);
                    checkDHCPStatusBridge();
                }
            } else if (oid.equals(EPMPConstants.networkBridgeIPAddressMode)) {
                InstallerLog.i(TAG, "networkBridgeIPAddressMode: " + result);
                // Here 1 means Static and anything else DHCP, the reverse of the PMP landhcpstate
                // mapping; the static IP read is only logged.
                if (result.equals("1")) {
                    installSummary.setIpSetting("Static");
                    getConfiguredIpBridge();
                } else {
                    installSummary.setIpSetting("DHCP");
                    isCnMaestroEnabledInSM();
                }
            } else if (oid.equals(EPMPConstants.networkWanIPAddressMode)) {
                InstallerLog.i(TAG, "networkWanIPAddressMode: " + result);
                if (result.equals("1")) {
                    installSummary.setIpSetting("Static");
                    getConfiguredIpNat();
                } else {
                    installSummary.setIpSetting("DHCP");
                    isCnMaestroEnabledInSM();
                }
            } else if (oid.equals(EPMPConstants.networkBridgeIPAddr)) {
                InstallerLog.i(TAG, "networkBridgeIPAddr: " + result);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(EPMPConstants.networkWanIPAddr)) {
                InstallerLog.i(TAG, "networkWanIPAddr: " + result);
                isCnMaestroEnabledInSM();
            } else if (EPMPConstants.cambiumDeviceAgentEnable.equals(oid)) {
                if (result.equals("1")) {
                    getSMCnMaestroUrl();
                } else {
                    startLinkTestByIndex(preferredLinkTestType);
                }
            } else if (EPMPConstants.cambiumDeviceAgentCNSURL.equals(oid)) {
                if (!TextUtils.isEmpty(result)) {
                    installSummary.setServerURL(result);
                    isCnMaestroEnabled = true;
                }
                startLinkTestByIndex(preferredLinkTestType);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
            OID oid = response.get(0).getOid();
            String result = response.get(0).toValueString();

            if (oid.equals(EPMPConstants.systemConfigDeviceName)) {
                InstallerLog.e(TAG, "systemConfigDeviceName: " + result);
                installSummary.setSmName("read-error");
                getDeviceLatitudeEPMP();
            } else if (oid.equals(EPMPConstants.systemDeviceLocLatitude)) {
                InstallerLog.e(TAG, SYSM_DEVICE_LAT + result);
                installSummary.setLatitude(0);
                getDeviceLongitudeEPMP();
            } else if (oid.equals(EPMPConstants.systemDeviceLocLongitude)) {
                InstallerLog.e(TAG, SYSM_DEVICE_LONG + result);
                installSummary.setLongitude(0);
                getExternalAntennaGainEPMP();
            } else if (oid.equals(EPMPConstants.cambiumEffectiveAntennaGain)) {
                InstallerLog.e(TAG, "cambiumEffectiveAntennaGain: " + result);
                installSummary.setAntennaGain(-1);
                checkNetworkMode();
            } else if (oid.equals(EPMPConstants.networkMode)) {
                InstallerLog.e(TAG, "networkMode: " + result);
                installSummary.setNatEnabled(NATStatus.ERROR);
                installSummary.setIpSetting("read-error");
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(EPMPConstants.networkBridgeIPAddressMode)) {
                InstallerLog.e(TAG, "networkBridgeIPAddressMode: " + result);
                installSummary.setIpSetting("read-error");
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(EPMPConstants.networkWanIPAddressMode)) {
                InstallerLog.e(TAG, "networkWanIPAddressMode: " + result);
                installSummary.setIpSetting("read-error");
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(EPMPConstants.networkBridgeIPAddr)) {
                InstallerLog.e(TAG, "networkBridgeIPAddr: " + result);
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (oid.equals(EPMPConstants.networkWanIPAddr)) {
                InstallerLog.e(TAG, "networkWanIPAddr: " + result);
                installSummary.setManagementVLAN(-1);
                installSummary.setDataVLAN(-1);
                isCnMaestroEnabledInSM();
            } else if (EPMPConstants.cambiumDeviceAgentEnable.equals(oid)) {
                InstallerLog.e(TAG, "Couldn't fetch cambiumDeviceAgentEnable enable status " + errorMsg);
                startLinkTestByIndex(preferredLinkTestType);
            } else if (EPMPConstants.cambiumDeviceAgentCNSURL.equals(oid)) {
                InstallerLog.e(TAG, "Couldn't fetch cambiumDeviceAgentCNSURL " + errorMsg);
                startLinkTestByIndex(preferredLinkTestType);
            }
        }
    };

    /**
     * Packs the arguments that onCreate reads. quickAlignMode decides whether device details are
     * collected before the test, and linkTestType is the index that startLinkTestByIndex later
     * maps, not a raw mode value.
     */
    public static SMLinkTestFragment newInstance(SMType smType, int workOrderId, int linkTestType, boolean quickAlignMode) {

        SMLinkTestFragment smLinkTestFragment = new SMLinkTestFragment();
        Bundle args = new Bundle();
        args.putInt("WorkOrderID", workOrderId);
        args.putInt(PREF_LINK_TEST, linkTestType);
        args.putSerializable("SM_TYPE", smType);
        args.putSerializable("isQuickAlignMode", quickAlignMode);
        smLinkTestFragment.setArguments(args);
        return smLinkTestFragment;
    }

    /**
     * Starts the SNMP work as soon as the fragment is created, so a caller only has to add the
     * fragment. setRetainInstance(true) keeps this instance, with its listeners and shared fields,
     * when the activity is recreated, and onAttach then points mActivity at the new activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        workOrderID = getArguments().getInt("WorkOrderID");
        smType = (SMType) getArguments().getSerializable("SM_TYPE");
        if (smType != SMType.ePMP) {
            preferredLinkTestType = getArguments().getInt(PREF_LINK_TEST, 0);
        }
        // Quick-align mode collects device details first; the data listeners call
        // startLinkTestByIndex at the end of that chain.
        if (getArguments().getBoolean("isQuickAlignMode")) {
            getSMDetails();
        } else {
            startLinkTestByIndex(preferredLinkTestType);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    /**
     * Returns null before the first SNR reply and after any SNR read error; only PMP-family runs
     * fill the model.
     */
    public LinkTestResultModel getLinkTestResult() {
        return model;
    }

    /**
     * Null until the chain has read a downlink result.
     */
    public String getDownLinkSpeed() {
        return downLinkSpeed;
    }

    public String getUpLinkSpeed() {
        return upLinkSpeed;
    }

    /**
     * Entry point used by onCreate and by every end of the detail chains. SMType.ePMP ignores the
     * index and starts by writing duration 4. Other types map index 0 to mode 3 and any other
     * index to mode 1 (index 2 gives 1), then write that mode, which starts pmpListener.
     */
    public void startLinkTestByIndex(int index) {
        InstallerLog.i(TAG, "startLinkTestByIndex(): " + index);
        if (smType == SMType.ePMP) {
            getSnmpManager().set(EPMPConstants.cambiumLinkTestDuration, 4, ePMPListener);
        } else {
            linkTestType = index == 0 ? 3 : 1;
            getSnmpManager().setInt(SnmpConstants.linkTestModeBox, linkTestType, pmpListener);
        }
    }

    /**
     * Writes the given mode without the index mapping. The first-run restart in pmpListener passes
     * the current linkTestType, so the retry keeps the same mode.
     */
    public void startLinkTestByType(int workAdvLinkTest) {
        linkTestType = workAdvLinkTest;
        getSnmpManager().setInt(SnmpConstants.linkTestModeBox, workAdvLinkTest, pmpListener);
    }

    /**
     * Formats the code for display: for ePMP a reply of 7 becomes "MCS 7", for other types 4
     * becomes "4X"; a null or empty code gives an empty string.
     */
    public String getUplinkCode() {
        if (TextUtils.isEmpty(uplinkCode))
            return "";
        if (smType == SMType.ePMP) {
            return "MCS " + uplinkCode;
        } else {
            return uplinkCode + "X";
        }
    }

    /**
     * Same formatting as getUplinkCode, applied to the downlink code.
     */
    public String getDownlinkCode() {
        if (TextUtils.isEmpty(downlinkCode))
            return "";
        if (smType == SMType.ePMP) {
            return "MCS " + downlinkCode;
        } else {
            return downlinkCode + "X";
        }
    }

    /**
     * Logs the message even when no activity is attached; only the UI call is skipped.
     */
    private void publishError(String errorMsg) {
        InstallerLog.e(TAG, errorMsg);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(errorMsg);
        }
    }

    /**
     * Ends the progress display with success. Without an attached activity, the stored row and the
     * getters still hold the result.
     */
    private void publishSuccess() {
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    /**
     * Warnings go to publishWarning and do not end the progress the way publishError does.
     */
    private void showWarning(String warning) {
        InstallerLog.e(TAG, warning);
        if (mActivity.get() != null) {
            mActivity.get().publishWarning(warning);
        }
    }

    /**
     * Starts the location write chain, choosing the latitude OID by smType. location must be
     * non-null, because its latitude is read here and its longitude later in the listener.
     */
    public void writeSMLocation(Location location) {
        this.location = location;
        getSnmpManager().setString(smType == SMType.ePMP ? EPMPConstants.systemDeviceLocLatitude : SnmpConstants.latitude, String.valueOf(location.getLatitude()), locationSNMPListener);
    }

    /**
     * Posts the toast through the activity's UI thread so listener callbacks can call it; nothing
     * is shown when no activity is attached.
     */
    private void showToast(String message) {
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> Toast.makeText(getCambiumApplication(), message, Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onSNMPPermissionChanged(boolean isChanged) {
        super.onSNMPPermissionChanged(isChanged);
        if(isChanged) {
            if (locationPermissionPending) {
                // Repeats the location write that asked for the permission change.
                locationPermissionPending = false;
                writeSMLocation(location);
            } else {
                getSnmpManager().setInt(SnmpConstants.linkTestModeBox, linkTestType, pmpListener);
            }
        }
    }

    @Override
    public void onSNMPPermissionError(boolean isError, String errorMsg) {
        super.onSNMPPermissionError(isError, errorMsg);
        if(isError) {
            locationPermissionPending = false;
            publishError("Unable to run Link Test: SNMP permission error.");
        }
    }

    /**
     * Takes installSummary from the host activity, which must be a BaseDrawerActivity, then starts
     * the detail chain that matches smType.
     */
    private void getSMDetails() {
        installSummary = ((BaseDrawerActivity) getActivity()).installSummary;

        if (smType == SMType.ePMP) {
            getSnmpManager().get(EPMPConstants.systemConfigDeviceName, ePMPDataListener);
        } else {
            getSnmpManager().get(SnmpConstants.siteName, pmpDataListener);
        }
    }

    /**
     * Each helper from here issues one read answered by ePMPDataListener; the listener calls them
     * in sequence.
     */
    private void getDeviceLatitudeEPMP() {
        getSnmpManager().get(EPMPConstants.systemDeviceLocLatitude, ePMPDataListener);
    }

    private void getDeviceLongitudeEPMP() {
        getSnmpManager().get(EPMPConstants.systemDeviceLocLongitude, ePMPDataListener);
    }

    private void getExternalAntennaGainEPMP() {
        getSnmpManager().get(EPMPConstants.cambiumEffectiveAntennaGain, ePMPDataListener);
    }

    private void checkNetworkMode() {
        getSnmpManager().get(EPMPConstants.networkMode, ePMPDataListener);
    }

    private void checkDHCPStatusNAT() {
        getSnmpManager().get(EPMPConstants.networkWanIPAddressMode, ePMPDataListener);
    }

    private void checkDHCPStatusBridge() {
        getSnmpManager().get(EPMPConstants.networkBridgeIPAddressMode, ePMPDataListener);
    }

    private void getConfiguredIpBridge() {
        getSnmpManager().get(EPMPConstants.networkBridgeIPAddr, ePMPDataListener);
    }

    private void getConfiguredIpNat() {
        getSnmpManager().get(EPMPConstants.networkWanIPAddr, ePMPDataListener);
    }


    /**
     * PMP-family counterparts of the helpers above, each answered by pmpDataListener.
     */
    private void getDeviceLatitude() {
        getSnmpManager().get(SnmpConstants.latitude, pmpDataListener);
    }

    private void getDeviceLongitude() {
        getSnmpManager().get(SnmpConstants.longitude, pmpDataListener);
    }

    private void getExternalAntennaGain() {
        getSnmpManager().get(SnmpConstants.antennaGain, pmpDataListener);
    }

    private void checkDHCPStatus() {
        getSnmpManager().get(SnmpConstants.landhcpstate, pmpDataListener);
    }

    private void checkNAT() {
        getSnmpManager().get(SnmpConstants.naptEnable, pmpDataListener);
    }

    private void checkNATConnectionType() {
        getSnmpManager().get(SnmpConstants.natConnectionType, pmpDataListener);
    }

    private void checkMgmtVLAN() {
        getSnmpManager().get(SnmpConstants.managementVID, pmpDataListener);
    }

    private void checkDataVLAN() {
        getSnmpManager().get(SnmpConstants.ingressVID, pmpDataListener);
    }

    private void getConfiguredIp() {
        getSnmpManager().get(SnmpConstants.lanipsm, pmpDataListener);
    }


    /**
     * Shared last detail step for both families; its reply decides whether to read the URL or
     * start the test.
     */
    public void isCnMaestroEnabledInSM() {

        if (smType == SMType.ePMP) {
            getSnmpManager().get(EPMPConstants.cambiumDeviceAgentEnable, ePMPDataListener);
        } else {
            getSnmpManager().get(SnmpConstants.cnMaestroEnable, pmpDataListener);
        }
    }

    /**
     * Called only when the enable-flag reply is 1.
     */
    public void getSMCnMaestroUrl() {

        if (smType == SMType.ePMP) {
            getSnmpManager().get(EPMPConstants.cambiumDeviceAgentCNSURL, ePMPDataListener);
        } else {
            getSnmpManager().get(SnmpConstants.cnMaestroUrl, pmpDataListener);
        }
    }

    /**
     * True only if a detail chain found a non-empty URL; a plain link test without quick-align
     * mode leaves it false.
     */
    public boolean isCnMaestroEnabled() {
        return isCnMaestroEnabled;
    }
}
