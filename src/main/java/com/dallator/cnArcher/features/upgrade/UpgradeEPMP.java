/*
 * Upgrades an ePMP SM as a chain of SNMP and HTTP callbacks. An SNMP reply for the connection OID
 * starts the HTTP image upload, and a successful upload starts a 5-second HTTP poll of the upgrade
 * status. When the upgrade succeeds, the fragment logs out, sends the SNMP reboot set, and then
 * polls cambiumHWInfo until the SM answers again, which counts as success. A status error that
 * follows the flash-and-reboot status is treated as the SM rebooting on its own, and the same
 * hardware-info poll is started instead. The single future field holds whichever poll is current,
 * and atomic flags keep callbacks from different threads from handling a step twice.
 */
package com.dallator.cnArcher.features.upgrade;

import android.os.Bundle;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.features.download.MultiSoftImage;
import com.dallator.cnArcher.utils.EPMPHTTPHelper;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Fragment to perform the software upgrade of ePMP
 */

public class UpgradeEPMP extends BaseUpgradeFragment implements EPMPHTTPHelper.LoginCallback,
        EPMPHTTPHelper.UploadCallback, EPMPHTTPHelper.SWUpgradeCallback {

    public static final String TAG = UpgradeEPMP.class.getSimpleName();

    /**
     * Holds the HTTP status poll first and the SNMP cambiumHWInfo poll later; each phase cancels
     * the previous poll before replacing it.
     */
    private Future future;

    /**
     * True only while the last reported status is exactly "Uploading firmware to flash & Reboot".
     * A later status error then means the SM is restarting, not that the upgrade failed.
     */
    private AtomicBoolean isFlashReboot = new AtomicBoolean(false);
    /**
     * Only ever set to true here, so the automatic-reboot path starts the hardware-info poll at
     * most once per fragment instance.
     */
    private AtomicBoolean isAutoRebootHandled = new AtomicBoolean(false);
    /**
     * Reset before each reboot poll starts, so that only the first cambiumHWInfo reply publishes
     * success.
     */
    private AtomicBoolean isRebootHandled = new AtomicBoolean(false);
    /**
     * Keeps at most one status request in flight: a poll tick is skipped while a request is
     * outstanding, and every status callback clears the flag.
     */
    private AtomicBoolean isStatusPending = new AtomicBoolean(false);

    public static UpgradeEPMP newInstance(String imgCode, MultiSoftImage bsi) {
        Bundle args = new Bundle();
        args.putString("SM_CODE", imgCode);
        args.putParcelable("EXTRA_IMG", bsi);

        UpgradeEPMP fragment = new UpgradeEPMP();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        begin();
    }

    @Override
    public void onDetach() {
        // The retained fragment keeps running across a configuration change, so the poll is
        // cancelled only when the activity is really going away.
        if (future != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            future.cancel(false);
        }
        super.onDetach();
    }

    @Override
    OID getConnectionOID() {
        return EPMPConstants.wirelessInterfaceConnectionState;
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vb) {
        OID oid = vb.get(0).getOid();
        String value = vb.get(0).getVariable().toString();

        if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            InstallerLog.i(TAG, "wirelessInterfaceConnectionState: " + value);
            uploadImage();
        } else if (oid.equals(EPMPConstants.cambiumpmp80211DeviceReboot)) {
            InstallerLog.i(TAG, "wirelessInterfaceConnectionState: " + value);

            publishProgress("Rebooting SM…");

            // Polls hardware info; the first reply after the SM comes back up is handled as
            // success below.
            future = getSnmpManager()
                    .getAtFixedRate(EPMPConstants.cambiumHWInfo, this, 5, 2);
        } else if (oid.equals(EPMPConstants.cambiumHWInfo)) {
            future.cancel(false);
            // Replies already in flight when the poll is cancelled still arrive, and compareAndSet
            // lets only one of them publish success.
            if (isRebootHandled.compareAndSet(false, true)) {
                publishProgress(getString(R.string.sw_upgrade_successful));
                publishSuccess();
            }
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vb, String error) {
        OID responseFor = vb.get(0).getOid();

        // Timeouts on cambiumHWInfo are expected while the SM is down. They are neither logged nor
        // reported, so the poll keeps trying.
        if (error.contains("Agent Timeout") && !responseFor.equals(EPMPConstants.cambiumHWInfo)) {
            logAgentTimeout(responseFor);
        }

        if (responseFor.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            publishError("Please reconnect to SM WiFi.");
        } else if (responseFor.equals(EPMPConstants.cambiumpmp80211DeviceReboot)) {
            publishError("SM Reboot Error: " + error);
        }
    }

    private void uploadImage() {
        publishProgress("Uploading image to SM…");

        MultiSoftImage bsi = (MultiSoftImage) this.bsi;

        // Takes the file name of the variant for imgCode and expects that file to be in
        // APP_FOLDER_PATH already.
        File file = new File(AppConfig.APP_FOLDER_PATH, bsi.getImgByVariant(imgCode).getFileName());
        if (!file.exists()) {
            publishError("File to upload does not exist!");
        } else {
            EPMPHTTPHelper.getInstance().uploadSWImg(file, this);
        }
    }

    private void scheduleStatusCalls() {
        // First status request goes out immediately, then one every 5 seconds, subject to the
        // isStatusPending gate.
        future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            if (isStatusPending.compareAndSet(false, true)) {
                EPMPHTTPHelper.getInstance().getSWUpgradeStatus(this);
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void onLogin() {
        uploadImage();
    }

    @Override
    public void onAuthFail() {
        // The password dialog receives this fragment as its login callback, so a successful login
        // goes through onLogin and retries the upload.
        EPMPUtils.showEPMPPasswordDialog(getActivity(), this);
    }

    @Override
    public void onLoginFail(String reason) {
        publishError(reason);
    }

    @Override
    public void onUploadSuccess() {
        scheduleStatusCalls();
    }

    @Override
    public void onUploadError(String msg) {
        // An expired session triggers a login, and onLogin then calls uploadImage again.
        if ("ERR_LOGIN".equals(msg)) {
            EPMPHTTPHelper.getInstance().login(this);
        } else {
            publishError(msg);
        }
    }

    @Override
    public void onUpgradeProgress(String status) {
        isStatusPending.set(false);
        // For example, the status "Uploading firmware to flash & Reboot" sets the flag to true,
        // and any other status sets it back to false.
        isFlashReboot.set("Uploading firmware to flash & Reboot".equals(status));
        publishProgress(status);
    }

    @Override
    public void onUpgradeSuccess() {
        isStatusPending.set(false);
        future.cancel(false);
        EPMPHTTPHelper.getInstance().logout();

        // Cleared before sending the reboot, so the post-reboot poll started in
        // onSNMPResponseReceived can publish success once.
        isRebootHandled.set(false);
        getSnmpManager().set(EPMPConstants.cambiumpmp80211DeviceReboot, 1, this);
    }

    @Override
    public void onUpgradeError(String msg) {
        isStatusPending.set(false);

        // After the flash-and-reboot status, status requests fail because the SM is restarting.
        // The HTTP poll is therefore swapped for the SNMP hardware-info poll instead of reporting
        // an error.
        if (isFlashReboot.get()) {
            if (isAutoRebootHandled.compareAndSet(false, true)) {
                InstallerLog.i(TAG, "Handling automatic reboot");
                publishProgress("Rebooting SM…");

                isRebootHandled.set(false);

                future.cancel(false);
                future = getSnmpManager().getAtFixedRate(EPMPConstants.cambiumHWInfo, this, 10, 2);
            }
        } else {
            future.cancel(false);
            publishError("Software upgrade error: " + msg);
        }
    }
}
