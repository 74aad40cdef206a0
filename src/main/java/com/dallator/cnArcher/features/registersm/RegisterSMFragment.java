/*
 * Drives the registration of an SM to a chosen AP over SNMP as a chain of asynchronous requests.
 * First it sets the color code from the AP scan result, then reads rebootIfRequired; on "1" it
 * writes reboot, otherwise it starts a repeating sessionStatus poll, which also begins after a
 * reboot is acknowledged. Every SNMP reply arrives in onSNMPResponseReceived and is routed by its
 * OID to the next step. While polling, and once the SM has answered, it also reads the auth-fail
 * table and compares the count with the one stored in the scan result. Atomic flags make success,
 * auth failure and reboot completion fire once per attempt. Progress, errors and success go to the
 * attached activity through a weak reference.
 */
package com.dallator.cnArcher.features.registersm;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * This fragment is responsible for connecting SM with selected AP
 */
public class RegisterSMFragment extends CambiumBaseFragment implements SNMPResponseListener, SNMPTableResponseListener {

    public static final String TAG = RegisterSMFragment.class.getSimpleName();
    /**
     * Weak so the retained fragment does not keep a destroyed activity alive; replaced in onAttach
     * and cleared in onDetach.
     */
    private WeakReference<CambiumBaseActivity> activity = new WeakReference<>(null);
    private Future<?> future;
    private APScanResultModel apToRegister;
    private AtomicBoolean isRegisterHandled = new AtomicBoolean(false);
    /**
     * False during a reboot; the first sessionStatus reply sets it, triggers onRebootComplete, and
     * from then on each poll tick also reads the auth table.
     */
    private AtomicBoolean isRebootHandled = new AtomicBoolean(false);
    /**
     * Once set, sessionStatus replies are ignored and the activity shows the auth dialog instead
     * of a retry.
     */
    private AtomicBoolean authFailed = new AtomicBoolean(false);
    private int apAuthFailCount;
    /**
     * Remembers that a poll was running when the fragment detached, so onAttach can resume it.
     */
    private boolean sessionCheckPaused;


    public static RegisterSMFragment newInstance(APScanResultModel apObject) {
        RegisterSMFragment smFragment = new RegisterSMFragment();
        Bundle args = new Bundle();
        args.putParcelable("AP", apObject);
        smFragment.setArguments(args);
        return smFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the in-flight SNMP chain and its flags survive activity recreation; the
        // activity finds this instance again by TAG.
        setRetainInstance(true);
        apToRegister = getArguments().getParcelable("AP");
        registerColorCode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = new WeakReference<>((CambiumBaseActivity) context);
        if (sessionCheckPaused) {
            sessionCheckPaused = false;
            startSessionCheck();
        }
    }

    @Override
    public void onDetach() {
        activity = new WeakReference<>(null);
        // Checked before stopSessionCheck, because after the cancel isCancelled would report true
        // and the pause would be lost.
        if (future != null && !future.isCancelled())
            sessionCheckPaused = true;
        stopSessionCheck();
        super.onDetach();
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
        // Only the first binding is inspected; each request here carries a single OID, so the OID
        // identifies which step replied.
        OID oid = response.get(0).getOid();
        String result = "" + response.get(0).getVariable();
        if (oid.equals(SnmpConstants.sessionStatus)) {
            InstallerLog.d(TAG, "sessionStatus: " + result);
            // Poll replies can still arrive after success or auth failure has been handled; these
            // are dropped.
            if (isRegisterHandled.get() || authFailed.get())
                return;

            // compareAndSet lets only the first reply of an attempt report reboot completion.
            if (isRebootHandled.compareAndSet(false, true) && isAdded())
                ((BaseDrawerActivity) activity.get()).onRebootComplete();
            // Case-insensitive, so "registered" also counts; any other status only repeats the
            // connecting message while polling continues.
            if ("REGISTERED".equalsIgnoreCase(result)) {
                if (isRegisterHandled.compareAndSet(false, true)) {
                    stopSessionCheck();
                    publishSuccess();
                }
            } else {
                publishProgress(R.string.connecting_to_ap);
            }
        } else if (oid.equals(SnmpConstants.colorCode)) {
            InstallerLog.d(TAG, "colorCode: " + result);
            checkReboot();
        } else if (oid.equals(SnmpConstants.rebootIfRequired)) {
            InstallerLog.d(TAG, "rebootIfRequired: " + result);
            // "1" takes the reboot path, as the log lines state; any other value goes straight to
            // polling.
            if (result.equals("1")) {
                InstallerLog.d(TAG, "Reboot required by SM");
                rebootSM();
            } else {
                InstallerLog.d(TAG, "Reboot not required by SM");
                publishProgress(R.string.connecting_to_ap);
                startSessionCheck();
            }
        } else if (oid.equals(SnmpConstants.reboot)) {
            InstallerLog.d(TAG, "reboot:" + result);
            // Cleared so the first sessionStatus reply after the reboot counts as reboot
            // completion; polling starts immediately, and failed polls are only logged.
            isRebootHandled.set(false);
            startSessionCheck();
            if (activity.get() != null && isAdded())
                ((BaseDrawerActivity) activity.get()).onReboot();
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMessage) {
        OID oid = response.get(0).getOid();
        // sessionStatus is left out of the timeout log because the poll repeats it every tick.
        if (errorMessage.contains("Agent Timeout") && (!oid.equals(SnmpConstants.sessionStatus)))
            logAgentTimeout(oid);
        // sessionStatus errors only log and let the poll continue; errors in the other steps end
        // the chain with a message the activity can offer to retry.
        if (oid.equals(SnmpConstants.sessionStatus)) {
            InstallerLog.e(TAG, "Error sessionStatus: "+errorMessage);
        } else if (oid.equals(SnmpConstants.colorCode)) {
            InstallerLog.e(TAG, "Error colorCode: " + errorMessage);
            publishError(getStringValue(R.string.err_color_code, errorMessage));
        } else if (oid.equals(SnmpConstants.rebootIfRequired)) {
            InstallerLog.e(TAG, "Error rebootIfRequired: " + errorMessage);
            publishError(getStringValue(R.string.err_sm_reboot, errorMessage));
        } else if (oid.equals(SnmpConstants.reboot)) {
            InstallerLog.e(TAG, "Error reboot: " + errorMessage);
            publishError(getStringValue(R.string.err_sm_reboot, errorMessage));
        }
    }


    /**
     * Entry point for the first run and for retries; resetting the flags lets a new attempt report
     * reboot, success or auth failure again.
     */
    public void registerColorCode() {
        isRegisterHandled.set(false);
        isRebootHandled.set(false);
        authFailed.set(false);
        publishProgress(R.string.updating_color_code);
        getSnmpManager().setInt(SnmpConstants.colorCode, apToRegister.getColorCode(), this);
    }

    private void checkReboot() {
        getSnmpManager().get(SnmpConstants.rebootIfRequired, this);
    }

    private void rebootSM() {
        publishProgress(R.string.rebooting_sm_please_wait);
        getSnmpManager().setInt(SnmpConstants.reboot, 1, this);
    }

    private void startSessionCheck() {
        // Delay 0 and period 1, in the units ScheduledExecutor uses; each tick only sends
        // requests, and the results arrive through the listener methods.
        future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            getSnmpManager().get(SnmpConstants.sessionStatus, this);
            // The auth table is read only after the SM has answered a sessionStatus poll in this
            // attempt.
            if (isRebootHandled.get()) {
                OID[] ids = {SnmpConstants.evalAuthFail};
                getSnmpManager().getTable(SnmpConstants.EVAL_AUTH_TABLE_ID, ids, this);
            }
        }, 0L, 1L);
    }

    private void stopSessionCheck() {
        // Does nothing when no poll exists or it was already cancelled, so several paths can call
        // it.
        if (future != null && !future.isCancelled())
            future.cancel(true);
    }

    @Override
    public void onRowReceived(int nRow, Object[] col) {
        // Only the first column is used; with several rows the last one wins, and an empty row
        // leaves the previous count.
        if (col.length > 0) {
            apAuthFailCount = Utility.parseStringToInt(col[0].toString());
            InstallerLog.d(TAG, "apAuthFailCount: " + apAuthFailCount);
        }
    }

    @Override
    public void onTableRetrieveError(int tID, String errorMessage) {
        // A table error ends polling, so registration can only continue through registerColorCode.
        stopSessionCheck();
        publishError(getStringValue(R.string.err_ap_auth_table, errorMessage));
    }

    @Override
    public void onTableFinished(int tID) {
        InstallerLog.d(TAG, "prevFailCount:"+ apToRegister.getApAuthFailCount() + " newFailCount:"+apAuthFailCount);
        // Example: the scan recorded 3 failures; a table count of 4 fails the attempt, while 3
        // keeps polling. The flag makes the error appear once.
        if (apAuthFailCount > apToRegister.getApAuthFailCount()) {
            if (authFailed.compareAndSet(false, true)) {
                stopSessionCheck();
                publishError(getStringValue(R.string.ap_auth_failed));
            }
        }
    }

    private void publishProgress(int msg) {
        publishProgress(getStringValue(msg));
    }

    private void publishProgress(String msg) {
        InstallerLog.i(TAG, msg);
        // Without an attached activity the message is logged and dropped.
        if (isAdded() && activity.get() != null)
            activity.get().publishProgress(msg);
    }

    private void publishError(String msg) {
        InstallerLog.e(TAG, msg);
        if (isAdded() && activity.get() != null)
            activity.get().stopProgressWithError(msg);
    }

    private void publishSuccess() {
        InstallerLog.i(TAG, "SM Registered to AP.");
        if (isAdded() && activity.get() != null)
            activity.get().stopProgress(true);
    }

    /**
     * Lets the activity choose the auth-failed dialog over a retry prompt.
     */
    public boolean authFailed() {
        return authFailed.get();
    }
}
