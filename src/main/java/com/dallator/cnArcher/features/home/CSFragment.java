/*
 * Finds a working way to reach the SM at Utility.readSMIP() and reports which device type
 * answered. A repeating task launches a round of probes each period: SNMP gets with the default
 * strings "Canopy" and "private", the same gets with the user's saved "UserCommunityString", and
 * an HTTP connection check. The probes reply asynchronously on their own listeners. The first
 * reply that is neither noSuchObject nor noSuchInstance cancels the task, sets the shared success
 * flag and reports an SMType through CSCallback. Pausing clears the callback and cancels the task,
 * and only checkCommunityString starts probing again.
 */
package com.dallator.cnArcher.features.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;

import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.snmp4j.smi.VariableBinding;

public class CSFragment extends CambiumBaseFragment {

    public static final String TAG = CSFragment.class.getSimpleName();

    /**
     * SNMP4J prints a missing OID as one of these strings, so such a reply means the agent
     * answered under that community string but the object is absent, and it does not count as a
     * match.
     */
    private static final String NO_SUCH_OBJECT = "noSuchObject";
    private static final String NO_SUCH_INSTANCE = "noSuchInstance";
    /**
     * Hosting activity. It is null from onPause until the next onResume or checkCommunityString,
     * so each use checks it first.
     */
    private CSCallback callback;
    private volatile String workingCommunityString;
    /**
     * Handle of the repeating probe task; stopExecutor cancels it and sets it back to null.
     */
    private ScheduledFuture<?> future;
    /**
     * Shared by the scheduled task and every probe listener. Each response handler returns at once
     * when it is set, so a later reply in the same round cannot report a second device type.
     */
    private AtomicBoolean success = new AtomicBoolean(false);

    /**
     * Handles the productTypeName get sent with "Canopy". A name containing "PTP" (for example
     * "PTP 450") maps to SMType.PTP, and any other real name maps to PMP.
     */
    private SNMPResponseListener pmpDefault = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            if (success.get()) {
                return;
            }
            // Each probe requests a single OID, so only the first binding is read.
            String productTypeName = vector.get(0).getVariable().toString();
            InstallerLog.i(TAG, "pmpDefault PASS: " + productTypeName);
            if (!NO_SUCH_OBJECT.equals(productTypeName) && !NO_SUCH_INSTANCE.equals(productTypeName)) {
                // Cancelling the task and setting the flag together stop new rounds and make every
                // other listener ignore its reply.
                stopExecutor();
                success.set(true);
                SnmpManager snmpManager = SnmpManager.getInstance(Utility.readSMIP(), "Canopy");
                if (callback != null) {
                    SMType smType = SMType.PMP;
                    if(productTypeName.contains("PTP")){
                        smType = SMType.PTP;
                    }
                    callback.onCommunityStringDetected(smType);
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String s) {
            InstallerLog.e(TAG, "pmpDefault FAIL: " + s);
        }
    };
    /**
     * Same productTypeName check as pmpDefault, but the request went out with the user's saved
     * community string.
     */
    private SNMPResponseListener pmpCustom = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            if (success.get()) {
                return;
            }
            String productTypeName = vector.get(0).getVariable().toString();
            InstallerLog.i(TAG, "pmpCustom PASS: " + productTypeName);
            if (!NO_SUCH_OBJECT.equals(productTypeName) && !NO_SUCH_INSTANCE.equals(productTypeName)) {
                stopExecutor();
                success.set(true);
                String communityString = getPrefManager().getString("UserCommunityString");
                SnmpManager snmpManager = SnmpManager.getInstance(Utility.readSMIP(), communityString);
                if (callback != null) {
                    SMType smType = SMType.PMP;
                    if(productTypeName.contains("PTP")){
                        smType = SMType.PTP;
                    }
                    callback.onCommunityStringDetected(smType);
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String s) {
            // Unlike the default listeners, this one stops logging failures once another probe has
            // succeeded.
            if (success.get()) {
                return;
            }
            InstallerLog.e(TAG, "pmpCustom FAIL: " + s);
        }
    };
    /**
     * Handles the cambiumHWInfo get sent with "private"; any real value reports SMType.ePMP.
     */
    private SNMPResponseListener ePMPDefault = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            if (success.get()) {
                return;
            }
            String productTypeName = vector.get(0).getVariable().toString();
            InstallerLog.i(TAG, "ePMPDefault PASS: " + productTypeName);
            if (!NO_SUCH_OBJECT.equals(productTypeName) && !NO_SUCH_INSTANCE.equals(productTypeName)) {
                stopExecutor();
                success.set(true);
                SnmpManager snmpManager = SnmpManager.getInstance(Utility.readSMIP(), "private");
                if (callback != null) {
                    callback.onCommunityStringDetected(SMType.ePMP);
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String s) {
            InstallerLog.e(TAG, "ePMPDefault FAIL: " + s);
        }
    };
    /**
     * Handles the wirelessInterfaceConnectionState get sent with the saved community string; any
     * real value reports SMType.ePMP.
     */
    private SNMPResponseListener ePMPCustom = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            if (success.get()) {
                return;
            }

            String deviceTotalTxDropTx = vector.get(0).getVariable().toString();
            InstallerLog.i(TAG, "ePMPCustom PASS: " + deviceTotalTxDropTx);
            if (!NO_SUCH_OBJECT.equals(deviceTotalTxDropTx) && !NO_SUCH_INSTANCE.equals(deviceTotalTxDropTx)) {
                stopExecutor();
                success.set(true);
                String communityString = getPrefManager().getString("UserCommunityString");
                SnmpManager snmpManager = SnmpManager.getInstance(Utility.readSMIP(), communityString);
                if (callback != null) {
                    callback.onCommunityStringDetected(SMType.ePMP);
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String s) {
            InstallerLog.e(TAG, "ePMPCustom FAIL: " + s);
        }
    };


    public static CSFragment newInstance() {
        Bundle args = new Bundle();
        CSFragment fragment = new CSFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(getActivity() instanceof CSCallback)) {
            throw new IllegalArgumentException("Activity must implement CSCallback");
        }
        callback = (CSCallback) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        checkCommunityString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This restores the callback that onPause cleared, but it does not restart probing.
        callback = (CSCallback) getActivity();
    }

    @Override
    public void onPause() {
        InstallerLog.d(TAG, "onPause");
        callback = null;
        stopExecutor();
        super.onPause();
    }

    /**
     * Resets success, announces the start, replaces any running schedule and launches rounds at
     * once. It is public so the host can retry after onCommunityStringFailed.
     */
    public void checkCommunityString() {
        workingCommunityString = null;
        success.set(false);
        // This re-acquires the callback when onPause cleared it.
        if (this.callback == null) {
            this.callback = (CSCallback) getActivity();
        }
        // A local copy keeps a concurrent onPause from nulling the field between the check and the
        // call.
        CSCallback callback = this.callback;
        if (callback != null) {
            callback.onCommunityStringCheckStart();
        }
        // The old task is cancelled before future is overwritten; otherwise it would keep running
        // with no handle left to stop it.
        stopExecutor();
        // Every round after the first reports onCommunityStringFailed before its probes are sent,
        // because the previous round found no device.
        AtomicBoolean firstRound = new AtomicBoolean(true);
        // The initial delay is 0 and the period is 3, in the executor's unit. Replies from one
        // round can land after the next round fires, so each run first checks success.
        future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            if (success.get()) {
                InstallerLog.i(TAG, "CS detected. Stopping executor");
                stopExecutor();
            } else {
                InstallerLog.i(TAG, "Checking all CS/IP configs...");
                CSCallback currentCallback = this.callback;
                // Run 1: getAndSet returns true, so nothing is reported. From run 2 on it returns
                // false, so each run reports a failure.
                if (!firstRound.getAndSet(false) && currentCallback != null) {
                    currentCallback.onCommunityStringFailed();
                }

                // The defaults go out first and the custom strings follow. All probes are
                // asynchronous, so the order of sending does not decide which reply arrives first.
                checkDefaultCSPMP();
                checkDefaultCSePMP();

                checkCustomCSPMP();
                checkCustomCSePMP();

                checkCNRanger();

            }
        }, 0L, 3L);
    }

    /**
     * Asks the HTTP helper for the connection state. The reply loses its first and last
     * characters, so a reply like "[CONNECTED]" becomes CONNECTED, which is matched without regard
     * to case and reports SMType.cnRanger.
     */
    private void checkCNRanger() {
        if (success.get()) {
            return;
        }
        RangerHttpHelper.Companion.getInstance().checkConnection(str -> {
            String state = str.substring(1, str.length() - 1);
            if (state.equalsIgnoreCase("CONNECTED")) {
                stopExecutor();
                success.set(true);
                CSCallback callback = this.callback;
                if (callback != null) {
                    callback.onCommunityStringDetected(SMType.cnRanger);
                }
            }
            // The Kotlin callback type returns Unit, so the Java lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    /**
     * cancel(false) lets a round that is already running finish. This is called from listener
     * threads, the scheduled task itself and onPause.
     */
    private void stopExecutor() {
        if (future != null && !future.isDone()) {
            future.cancel(false);
            future = null;
        }
    }

    /**
     * Skipped when no string is saved or when it equals "Canopy", because the default probe
     * already covers that case.
     */
    private void checkCustomCSPMP() {
        String communityString = getPrefManager().getString("UserCommunityString");
        if (!TextUtils.isEmpty(communityString)
                && !"Canopy".equals(communityString)) {
            SnmpManager manager = SnmpManager.newInstance(Utility.readSMIP(), communityString);
            manager.get(SnmpConstants.productTypeName, pmpCustom);
        }
    }

    private void checkDefaultCSPMP() {
        SnmpManager manager = SnmpManager.newInstance(Utility.readSMIP(), "Canopy");
        manager.get(SnmpConstants.productTypeName, pmpDefault);
    }

    /**
     * Skipped when the saved string is empty or is "private", the default ePMP string.
     */
    private void checkCustomCSePMP() {
        String communityString = getPrefManager().getString("UserCommunityString");
        if (!TextUtils.isEmpty(communityString)
                && !"private".equals(communityString)) {
            SnmpManager manager = SnmpManager.newInstance(Utility.readSMIP(), communityString);
            manager.get(EPMPConstants.wirelessInterfaceConnectionState, ePMPCustom);
        }
    }

    private void checkDefaultCSePMP() {
        SnmpManager manager = SnmpManager.newInstance(Utility.readSMIP(), "private");
        manager.get(EPMPConstants.cambiumHWInfo, ePMPDefault);
    }

}
