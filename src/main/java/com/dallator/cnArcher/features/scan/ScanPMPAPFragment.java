/*
 * Drives an access-point rescan on a subscriber module over SNMP as a chain of asynchronous
 * requests, where each success callback issues the next request. startSNMP clears the color code,
 * and the responses then lead to clearing AP evaluation data, starting a rescan and reading the
 * scan cycle count. The first count read sets a baseline and starts two fixed-rate polls, one for
 * the current bandwidth and one for session status. Each bandwidth reply adds any new bandwidth
 * for the screen and re-reads the count. Both polls stop once the count has risen by exactly two.
 * A reboot reply sets flags that later session-status replies use to resume the chain.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class ScanPMPAPFragment extends CambiumBaseFragment implements SNMPResponseListener {
    public static final String TAG = ScanPMPAPFragment.class.getSimpleName();

    //Activity holding the Fragment
    private WeakReference<ScanPMPAPScreen> mActivity = new WeakReference<>(null);
    /**
     * Baseline scan cycle count; -1 means no count has been read yet, so the next count reply
     * becomes the baseline instead of being compared.
     */
    private AtomicInteger scanCycleCount = new AtomicInteger(-1);
    /**
     * Screen state kept here only for the activity to read and write through getState and
     * setState.
     */
    private ScanPMPAPScreen.ScreenState state = ScanPMPAPScreen.ScreenState.STATE_TAG;
    private Vector<String> mCurrentBandwidths;
    private String[] mAllBandwidths;
    /**
     * Handle of the fixed-rate currentBandwidth poll; it is also checked to tell whether scanning
     * is still running.
     */
    private ScheduledFuture<?> future;
    /**
     * Handle of the fixed-rate sessionStatus poll, started after the baseline count or after a
     * reboot reply.
     */
    private ScheduledFuture<?> futureRegistrationStatus;
    /**
     * Set only when a reboot reply arrives while the screen is attached, so the next sessionStatus
     * reply can report the reboot as complete; volatile makes writes visible across threads.
     */
    private volatile boolean flagReboot = false;
    /**
     * Marks that a reboot was acknowledged, so the next unregistered sessionStatus reply resumes
     * by clearing AP evaluation data.
     */
    private AtomicBoolean isSMRebooting = new AtomicBoolean(false);
    int scanningState; //0: initial, 1: scan finished, 2: bandwidth found

    @Override
    public void onCreate(Bundle savedInstanceStat) {
        super.onCreate(savedInstanceStat);

        // Keeps a list that getBandwidths may already have created instead of replacing it.
        if (mCurrentBandwidths == null) {
            mCurrentBandwidths = new Vector<>();
        }
        // Bandwidth labels indexed from zero, while the device reports a one-based index.
        mAllBandwidths = getResources().getStringArray(R.array.bandwidth3);
        // Retained across activity recreation, so the bandwidth list and running polls survive;
        // onAttach rebinds the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a ScanPMPAPScreen or this cast throws.
        mActivity = new WeakReference<>((ScanPMPAPScreen) getActivity());
    }

    @Override
    public void onDetach() {
        // Clearing the reference makes publishState, showError and UI updates no-ops while
        // detached; both polls are then cancelled.
        mActivity = new WeakReference<>(null);
        stopScanBandwidthScheduler();
        stopRegistrationStatusCalls();
        super.onDetach();
    }

    /**
     * Starts the chain; the colorCode reply moves on to clearing the AP evaluation table.
     */
    public void startSNMP() {
        publishState("Initiating Scan..");
        clearColorCode();
    }

    protected Vector<String> getBandwidths() {
        if (mCurrentBandwidths == null) {
            mCurrentBandwidths = new Vector<>();
        }
        return mCurrentBandwidths;
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> errorMessage, String errorStatus) {
        // Only the first binding is examined to find out which request failed.
        OID returnedOID = errorMessage.get(0).getOid();
        if (returnedOID.equals(SnmpConstants.sessionStatus)) { //no need to handle error for sessionStatus request.
            return;
        }
        // Timeouts are logged separately and then still reported below.
        if (errorStatus.contains("Agent Timeout")) {
            logAgentTimeout(returnedOID);
        }
        if (returnedOID.equals(SnmpConstants.colorCode)) {
            showError("Color Code clear error: " + errorStatus);
        } else if (returnedOID.equals(SnmpConstants.rebootIfRequired)) {
            showError("Reboot check error: " + errorStatus);
        } else if (returnedOID.equals(SnmpConstants.reboot)) {
            showError("Reboot Failed! Error: " + errorStatus);
        } else if (returnedOID.equals(SnmpConstants.apEvalControl)) {
            showError("Evaluation data reset error: " + errorStatus);
        } else if (returnedOID.equals(SnmpConstants.rescan)) {
            showError("Scan initiate error: " + errorStatus);
        } else if (returnedOID.equals(SnmpConstants.scanCycleCount)) {
            InstallerLog.e(TAG, "scanCycleCount request error: " + errorStatus);
            // A failed count read is requested again right away instead of shown, so the
            // termination check keeps running.
            readScanCycleCount();
        } else if (returnedOID.equals(SnmpConstants.currentBandwidth)) {
            showError("Current Bandwidth read error: " + errorStatus);
        }
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
        OID returnedOID = response.get(0).getOid();
        // String concatenation turns the variable into its text form for the comparisons below.
        String value = response.get(0).getVariable() + "";

        if (returnedOID.equals(SnmpConstants.sessionStatus)) {
            InstallerLog.d(TAG, "sessionStatus request success : " + value);
            // Any sessionStatus reply after a reboot means the SM answers again, so the activity
            // is told the reboot finished, once.
            if (mActivity.get() != null && flagReboot) {
                flagReboot = false;
                mActivity.get().onRebootComplete();
            }
            // A registered SM during scanning restarts the rescan and cancels status polling until
            // a new baseline restarts it.
            if ("REGISTERED".equalsIgnoreCase(value)) {
                stopRegistrationStatusCalls();
                InstallerLog.i(TAG, "SM is accidentally registered.Initiating rescan : " + value);
                initiateRescanAP();
            } else if (isSMRebooting.get()) {
                InstallerLog.i(TAG, "SM is up after reboot " + value);
                isSMRebooting.set(false);
                stopRegistrationStatusCalls();
                clearAPEValTable();
            }
        } else if (returnedOID.equals(SnmpConstants.colorCode)) {
            InstallerLog.d(TAG, "clear colorCode request success." + value);
            clearAPEValTable();
        } else if (returnedOID.equals(SnmpConstants.rebootIfRequired)) {
            // "1" means the SM wants a reboot; any other value continues straight to clearing
            // evaluation data.
            if (value.equals("1")) {
                InstallerLog.d(TAG, "Reboot required by SM");
                rebootSM();
            } else {
                InstallerLog.d(TAG, "Reboot not required by SM");
                stopRegistrationStatusCalls();
                clearAPEValTable();
            }
        } else if (returnedOID.equals(SnmpConstants.reboot)) {
            isSMRebooting.set(true);
            if (mActivity.get() != null) {
                flagReboot = true;
                mActivity.get().onReboot();
            }
            // Status polling detects when the rebooted SM responds again.
            scheduleRegistrationStatusCalls();
        } else if (returnedOID.equals(SnmpConstants.apEvalControl)) {
            InstallerLog.d(TAG, "apEvalControl request success.AP Eval Data cleared." + value);
            initiateRescanAP();
        } else if (returnedOID.equals(SnmpConstants.rescan)) {
            InstallerLog.d(TAG, "rescan request success.AP Scan initiated.Reading scan cycle count.");
            readScanCycleCount();
        } else if (returnedOID.equals(SnmpConstants.scanCycleCount)) {
            InstallerLog.d(TAG, "scanCycleCount request success. scanCycleCount is " + value);
            int intScanCycleCount = Utility.parseStringToInt(value);
            // First read after a rescan: store the baseline and start both polls.
            if (scanCycleCount.get() == -1) {
                scanCycleCount.set(intScanCycleCount);
                scheduleScanBandwidth();
                scheduleRegistrationStatusCalls();
            } else if (intScanCycleCount == scanCycleCount.get() + 2) {
                InstallerLog.d(TAG, "Scan cycle increment by two.Stopping timer");
                // Stops only while the bandwidth poll is active, so overlapping count replies do
                // not stop it twice.
                if (future != null && !future.isCancelled()) {
                    stopScanBandwidthScheduler();
                    stopRegistrationStatusCalls();
                    if (mActivity.get() != null) {
                        mActivity.get().updateBandwidthOnUI(false);
                    }
                    // false tells the screen that scanning has finished.
                    scanningState = 1;
                } else {
                    InstallerLog.d(TAG, "Scan bandwidth call Scheduler already stopped #1.");
                }
            }
        } else if (returnedOID.equals(SnmpConstants.currentBandwidth)) {
            int bwIndex = Utility.parseStringToInt(value);
            // Zero, negative or unparsable values are treated as no bandwidth yet.
            if (bwIndex > 0) {
                InstallerLog.d(TAG, "currentBandwidth request success with value # " + value);
                // Example: value "3" gives bwIndex 3 and the label at mAllBandwidths[2].
                String bandwidth = mAllBandwidths[bwIndex - 1];
                // Each bandwidth is added once; the UI is refreshed only when the list grows.
                if (!mCurrentBandwidths.contains(bandwidth)) {
                    InstallerLog.d(TAG, "Adding Scan Bandwidth : " + bandwidth);
                    mCurrentBandwidths.add(bandwidth);
                    if (mActivity.get() != null) {
                        mActivity.get().updateBandwidthOnUI(true);
                    }
                    scanningState = 2;
                } else {
                    InstallerLog.d(TAG, "currentBandwidth request success value already exist on ui. # " + value);
                }
            } else {
                InstallerLog.d(TAG, "currentBandwidth request success invalid value # " + value);
            }
            // Every bandwidth reply triggers a count read, so the stop condition is checked at the
            // bandwidth poll rate.
            readScanCycleCount();
        }
    }

    private void clearColorCode() {
        getSnmpManager().setInt(SnmpConstants.colorCode, 0, this);
    }

    private void rebootSM() {
        publishState("Rebooting SM. Please wait...");
        getSnmpManager().setInt(SnmpConstants.reboot, 1, this);
    }

    private void checkReboot() {
        publishState("Checking reboot...");
        getSnmpManager().get(SnmpConstants.rebootIfRequired, this);
    }

    private void clearAPEValTable() {
        publishState("Clearing AP Statistics...");
        getSnmpManager().setInt(SnmpConstants.apEvalControl, 0, this);
    }

    private void initiateRescanAP() {
        publishState("Initiating AP Rescan...");
        getSnmpManager().setInt(SnmpConstants.rescan, 1, this);
    }

    private void readScanCycleCount() {
        getSnmpManager().get(SnmpConstants.scanCycleCount, this);
    }

    private void scheduleScanBandwidth() {
        InstallerLog.d(TAG, "Scheduling the scan bandwidth call.");
        // Bandwidth is read with no initial delay and then with a period of 2, in the units used
        // by the SNMP manager.
        future = getSnmpManager().getAtFixedRate(SnmpConstants.currentBandwidth, this, 0, 2);
    }

    private void scheduleRegistrationStatusCalls() {
        // Delayed by 2 with a period of 1 in the SNMP manager's units; each reply arrives in
        // onSNMPResponseReceived.
        futureRegistrationStatus = getSnmpManager().getAtFixedRate(SnmpConstants.sessionStatus, this, 2, 1);
    }

    private void stopScanBandwidthScheduler() {
        if (future != null && !future.isCancelled()) {
            InstallerLog.d(TAG, "Stopping the Scheduler for scan bandwidth call.");
            // cancel(true) also interrupts a read that is running.
            future.cancel(true);
        } else {
            InstallerLog.d(TAG, "Scan bandwidth call Scheduler already stopped #2");
        }

    }

    private void stopRegistrationStatusCalls() {
        if (futureRegistrationStatus != null && !futureRegistrationStatus.isCancelled()) {
            futureRegistrationStatus.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // Only the bandwidth poll is stopped here; onDetach also stops status polling.
        stopScanBandwidthScheduler();
        super.onDestroy();
    }

    public ScanPMPAPScreen.ScreenState getState() {
        return state;
    }

    public void setState(ScanPMPAPScreen.ScreenState state) {
        this.state = state;
    }

    /**
     * Progress text is dropped when no activity is attached.
     */
    private void publishState(String state) {
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(state);
        }
    }

    @Override
    public void showError(String error) {
        // The error is always logged, even when no screen is attached to show it.
        InstallerLog.e(TAG, error);
        if (mActivity.get() != null) {
            mActivity.get().showError(error);
        }
    }
}
