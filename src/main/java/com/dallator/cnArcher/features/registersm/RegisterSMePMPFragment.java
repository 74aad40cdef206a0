/*
 * Configures a preferred access point on the device over SNMP, then polls until the radio reports
 * it is registered and reads the connected AP's details. Each SNMP reply arrives in
 * onSNMPResponseReceived, which picks the next request by the reply's OID: index, SSID, security,
 * key, configuration state, then save, apply or reboot as the state bits require. The polling
 * future, the apply and reboot flags and the host activity reference are shared between the
 * lifecycle methods and these callbacks. Quick-align mode skips the AP writes and ends after a
 * configuration-state read, and the host activity must implement APConnectedCallback.
 */
package com.dallator.cnArcher.features.registersm;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;

import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class RegisterSMePMPFragment extends CambiumBaseFragment implements SNMPResponseListener {

    public static final String TAG = RegisterSMePMPFragment.class.getSimpleName();
    private static final OID index = new OID(".1.3.6.1.4.1.17713.21.3.8.3.1.1.1.1");
    private static final OID SSID = new OID(".1.3.6.1.4.1.17713.21.3.8.3.1.1.2.1");
    private static final OID key = new OID(".1.3.6.1.4.1.17713.21.3.8.3.1.1.3.1");
    private static final OID security = new OID(".1.3.6.1.4.1.17713.21.3.8.3.1.1.4.1");
    /**
     * Weak so a detached activity can be collected; every use checks get() for null because
     * replies can arrive after onDetach.
     */
    private WeakReference<BaseDrawerActivity> mActivity = new WeakReference<>(null);
    private APePMPScanModel prefAP;
    private APConnectedCallback callback;
    private Future<?> future;
    /**
     * Set in onDetach when polling was still running, so the next onAttach restarts it.
     */
    private boolean resumeSessionCheck;
    private InstallationDetailsCallback installationDetailsCallback;
    /**
     * Filled from the configuration-state reply and read by later save and apply replies; volatile
     * so a write in one callback is seen in the next, which may run on another thread.
     */
    private volatile boolean flagApply, flagReboot;

    /**
     * The AP is passed through the arguments bundle, so onCreate can read it back after the
     * fragment is recreated.
     */
    public static RegisterSMePMPFragment newInstance(APePMPScanModel prefAP) {
        RegisterSMePMPFragment fragment = new RegisterSMePMPFragment();
        Bundle args = new Bundle();
        args.putParcelable("AP", prefAP);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, so this setup runs
        // once while onAttach and onDetach may run again.
        setRetainInstance(true);

        prefAP = getArguments().getParcelable("AP");
        // With an AP, the SNMP write chain starts (skipped in quick-align mode); without one, the
        // fragment only waits for registration.
        if (prefAP != null) {
            turnOnInProgressFlag();
            if (isQuickAlignMode()) {
                startSessionCheck();
            } else {
                setPreferredAP();
            }
        } else {
            startSessionCheck();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast runs before the interface check, so a context that is not a BaseDrawerActivity
        // throws ClassCastException here.
        mActivity = new WeakReference<>((BaseDrawerActivity) context);

        if (context instanceof APConnectedCallback) {
            this.callback = (APConnectedCallback) context;
        } else {
            throw new IllegalArgumentException("Activity must implement APConnectedCallback");
        }
        try {
            // Optional: if the cast fails the field stays null, getSMSecurity returns null and an
            // empty key is written.
            installationDetailsCallback = (InstallationDetailsCallback) context;
        } catch (Exception e) {
            InstallerLog.d(TAG, "installationDetailsCallback not found");
        }
        if (resumeSessionCheck) {
            resumeSessionCheck = false;
            // Restart only if no poll is live, so two pollers are not left running.
            if (future == null || future.isCancelled()) startSessionCheck();
        }
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        if (future != null && !future.isCancelled()) resumeSessionCheck = true;
        // Cancels after noting whether polling was live, since cancelling first would make the
        // check above always false.
        stopSessionCheck();
        callback = null;
        super.onDetach();
    }

    private void setPreferredAP() {
        publishProgress("Configuring Preferred AP.");
        // Writing the index starts the chain; its reply triggers the SSID write in
        // onSNMPResponseReceived.
        getSnmpManager().set(index, 1, this);
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
        OID oid = vector.get(0).getOid();
        String variableBinding = vector.get(0).getVariable().toString();

        // Poll replies: on REGISTERED polling stops before the table read so no further polls
        // start the read again.
        if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            InstallerLog.i(TAG, "wirelessInterfaceConnectionState: " + variableBinding);
            if ("REGISTERED".equals(EPMPUtils.getSessionStatus(variableBinding))) {
                stopSessionCheck();
                readConnectedAPTable();
            } else {
                publishProgress("Waiting for AP connection.");
            }
        } else if (oid.equals(index)) {
            InstallerLog.i(TAG, "index: " + variableBinding);
            getSnmpManager().set(SSID, prefAP.getSSID(), this);

        } else if (oid.equals(SSID)) {
            InstallerLog.i(TAG, "SSID: " + variableBinding);
            getSnmpManager().set(security, EPMPUtils.getWritableSecurityValue(prefAP.getAuthMethod()), this);

        } else if (oid.equals(security)) {
            InstallerLog.i(TAG, "security: " + variableBinding);
            PSKConfig smSecurity = getSMSecurity();
            if (smSecurity != null) {
                String pskKey = smSecurity.getKey();
                getSnmpManager().set(key, pskKey, this);
            } else {
                // No PSK details mean an empty key is written, so the chain still reaches the
                // configuration-state read.
                getSnmpManager().set(key, "", this);
            }
        } else if (oid.equals(key)) {
            InstallerLog.i(TAG, "key success");
            getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, this);

        } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationState)) {
            InstallerLog.i(TAG, "cambiumpmp80211ConfigurationState: " + variableBinding);
            // Each state bit selects a step; for 6 (binary 110) bit 1 and bit 2 are set, so
            // changes are saved, the save reply calls apply, and the apply reply starts polling
            // since bit 3 is clear.
            BigInteger bigInteger = BigInteger.valueOf(Long.valueOf(variableBinding));
            boolean isUnsavedFlag = bigInteger.testBit(1);
            flagApply        = bigInteger.testBit(2);
            flagReboot       = bigInteger.testBit(3);

            // In quick-align mode the flow ends here, without save, apply, reboot or polling.
            if (isQuickAlignMode()) {
                proceedWithSuccess();
            } else {
                if (isUnsavedFlag) {
                    InstallerLog.d(TAG, "Saving changes...");
                    getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, 1, this);
                } else if (flagApply) {
                    apply();
                } else if (flagReboot) {
                    rebootSM();
                } else {
                    startSessionCheck();
                }
            }

        } else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211ConfigurationSave: " + variableBinding);
            // The apply and reboot flags take precedence over the save result, so the save value
            // is checked only when neither is set.
            if      (flagApply ) apply();
            else if (flagReboot) rebootSM();
            else if ("1".equals(variableBinding)) startSessionCheck();
            else showError("Error: Config not saved!");

        } else if (EPMPConstants.cambiumpmp80211ConfigurationApply.equals(oid)) {
            InstallerLog.i(TAG, "cambiumpmp80211ConfigurationApply: " + variableBinding);
            if (flagReboot) rebootSM();
            else startSessionCheck();

        } else if (EPMPConstants.cambiumpmp80211DeviceReboot.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211DeviceReboot: " + variableBinding);
            // The activity is told about the reboot before polling resumes, so the device can
            // register again afterwards.
            if (mActivity.get() != null) mActivity.get().onReboot();
            startSessionCheck();
        }
    }

    private void proceedWithSuccess() {
        turnOffInProgressFlag();
        if (mActivity.get() != null) mActivity.get().stopProgress(true);
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, final String errorMessage) {
        OID oid = vector.get(0).getOid();
        if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            // A failed poll is ignored, leaving the periodic check to retry instead of ending the
            // flow with an error.
            return;
        }

        showError(errorMessage);

        if (errorMessage.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }
    }

    /**
     * Walks the connected-AP columns in its own SNMP session, run as a task on the shared
     * executor.
     */
    private void readConnectedAPTable() {
        InstallerLog.i(TAG, "Reading Connected AP Table...");
        ScheduledExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Snmp snmp = null;
                try {
                    snmp = new Snmp(new DefaultUdpTransportMapping());
                    snmp.listen();
                    TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory(-91));

                    List<TableEvent> response = tableUtils.getTable(SnmpManager.getCommunityTarget(),
                            new OID[]{EPMPConstants.connectedAPFrequency,
                                    EPMPConstants.connectedAPBandwidth,
                                    EPMPConstants.connectedAPBSSID
                            }
                            , null, null);

                    snmp.close();
                    InstallerLog.i(TAG, "Pref AP Table Events: " + response.size());
                    APePMPScanModel apeMPModel = new APePMPScanModel();

                    if (response.size() > 0) {
                        // Each row overwrites the same model, so the values from the last row are
                        // the ones passed to the callback.
                        for (TableEvent event : response) {
                            Log.v(TAG, event.toString());
                            String frequency = event.getColumns()[0].getVariable().toString();
                            String bandwidth = event.getColumns()[1].getVariable().toString();
                            String BSSID = event.getColumns()[2].getVariable().toString();

                            apeMPModel.setBandwidth(EPMPUtils.getBandwidthCodeHT(bandwidth));
                            apeMPModel.setFrequency(frequency);
                            apeMPModel.setBSSID(BSSID);

                            InstallerLog.i(TAG, "Bandwidth: " + bandwidth);
                            InstallerLog.i(TAG, "Frequency: " + frequency);
                            InstallerLog.i(TAG, "MAC: " + BSSID);
                        }

                        publishProgress("SM connected to AP.");
                        if (callback != null) callback.onAPConnected(apeMPModel);
                        turnOffInProgressFlag();
                        if (mActivity.get() != null) mActivity.get().stopProgress(true);

                    } else {
                        showError("Unable to read connected AP data.");
                    }

                } catch (Exception e) {
                    // Closes the session on failure as well, since the close above is skipped when
                    // getTable or listen throws.
                    if (snmp != null) {
                        try {
                            snmp.close();
                        } catch (Exception ignored) {
                        }
                    }
                    showError("Unable to read connected AP data.");
                    e.printStackTrace();
                }
            }
        });
    }

    private void apply() {
        InstallerLog.d(TAG, "Applying...");
        getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, 1, this);
    }

    private void rebootSM() {
        publishProgress("Rebooting SM. Please wait...");
        getSnmpManager().setInt(EPMPConstants.cambiumpmp80211DeviceReboot, 1, this);
    }

    private void startSessionCheck() {
        publishProgress("Waiting for AP connection.");
        // Each run sends one connection-state get; replies come back through
        // onSNMPResponseReceived until stopSessionCheck cancels this future.
        future = ScheduledExecutor.getInstance().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getSnmpManager().get(EPMPConstants.wirelessInterfaceConnectionState, RegisterSMePMPFragment.this);
            }
        }, 0L, 2L);
    }

    private void stopSessionCheck() {
        if (future != null && !future.isCancelled()) {
            // Cancels with interrupt, so a poll that is already running may be stopped
            // mid-request.
            future.cancel(true);
        }
    }

    private void publishProgress(String text) {
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(text);
        }
    }

    @Override
    public void showError(final String error) {
        InstallerLog.e(TAG, error);
        turnOffInProgressFlag();
        if (mActivity.get() != null)
            mActivity.get().stopProgressWithError(error);
    }

    private PSKConfig getSMSecurity() {
        PSKConfig pskConfig = null;
        // A PSK config is built only when the security type is "1"; any other type, or no
        // callback, yields null.
        if (installationDetailsCallback != null && "1".equals(installationDetailsCallback.getSecurityType())) {
            pskConfig = new PSKConfig();
            pskConfig.setKey(installationDetailsCallback.getPSKKValue());
        }
        return pskConfig;
    }

    public interface InstallationDetailsCallback {
        String getPSKKValue();

        String getSecurityType();
    }

    public interface APConnectedCallback {
        void onAPConnected(APePMPScanModel apeMPModel);
    }

}
