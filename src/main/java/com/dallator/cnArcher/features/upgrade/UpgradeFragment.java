/*
 * Upgrades an SM that is not ePMP, using SNMP for control and FTP for the image. A reply to the
 * platformVer connection test leads to enabling SNMP permission on the SM. Once that is granted,
 * onSNMPPermissionChanged extracts manifest.json from the archive, resolves the image path for
 * imgCode, extracts the image, and uploads it over FTP on the shared executor. Each SNMP reply
 * then starts the next step: set updateDevice, poll updateStatus, set reboot, and poll
 * sessionStatus until the SM answers, which counts as success. The future field holds the current
 * poll, and publishError cancels it before any error is reported.
 */
package com.dallator.cnArcher.features.upgrade;

import android.os.Bundle;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.features.download.SingleSoftwareImage;
import com.dallator.cnArcher.features.login.PMPLoginException;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Fragment to perform the software upgrade directly on SM side
 */

public class UpgradeFragment extends BaseUpgradeFragment {

    public static final String TAG = UpgradeFragment.class.getSimpleName();

    /**
     * Holds the updateStatus poll and later the sessionStatus poll; publishError and the success
     * paths cancel it.
     */
    private Future future;

    public static UpgradeFragment newInstance(String imgCode, SingleSoftwareImage bsi) {
        Bundle args = new Bundle();
        args.putString("SM_CODE", imgCode);
        args.putParcelable("EXTRA_IMG", bsi);

        UpgradeFragment fragment = new UpgradeFragment();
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
        // The fragment is retained across configuration changes, so polling stops only when the
        // activity is not being recreated.
        if (future != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            future.cancel(false);
        }
        super.onDetach();
    }

    @Override
    OID getConnectionOID() {
        return SnmpConstants.platformVer;
    }

    private void extractUploadReboot() {
        try {
            publishProgress("Extracting manifest…");
            SingleSoftwareImage bsi = (SingleSoftwareImage) this.bsi;
            // Step one: the manifest inside the archive at bsi.getFilePath() maps each model code
            // to its image file.
            File file = ExtractHelper.extractFileToAppFolder("manifest.json", bsi.getFilePath());

            if (file == null || !file.exists()) {
                publishError("Could not extract manifest.json from file");
                return;
            }

            publishProgress("Processing Manifest…");
            String imgPath = null;
            // Every failure publishes an error and leaves imgPath null, and the check below then
            // stops the sequence.
            try {
                imgPath = ExtractHelper.getImgFileNameFromManifest(imgCode, file);
            } catch (JSONException e) {
                publishError("Error while parsing manifest: " + e.getMessage());
                InstallerLog.e(TAG, e);
            } catch (IllegalArgumentException e) {
                publishError(e.getMessage());
                InstallerLog.e(TAG, e);
            } catch (Exception e) {
                publishError("Error reading manifest: " + e.getMessage());
                InstallerLog.e(TAG, e);
            }

            if (imgPath == null) return;

            publishProgress("Extracting image for " + imgCode);
            InstallerLog.d(TAG, "imgPath: " + imgPath);
            try {
                File imgFile = ExtractHelper.extractFileToAppFolder(imgPath, bsi.getFilePath());
                if (!imgFile.exists()) {
                    publishError("Could not extract image from file,");
                    return;
                }

                publishProgress("Uploading image to SM…");

                // The FTP upload runs on the shared executor, and a successful upload sends the
                // SNMP updateDevice command from that thread.
                ScheduledExecutor.getInstance().execute(() -> {
                    try {
                        if (FTPHelper.uploadSWImg(Utility.readSMIP(), imgFile)) {
                            InstallerLog.d(TAG, "image successfully uploaded to SM");
                            updateDevice();
                        } else {
                            publishError("Could not upload file to SM.");
                        }
                    } catch (IOException e) {
                        publishError("FTP file upload error: " + e.getMessage());
                        InstallerLog.e(TAG, e);
                    } catch (PMPLoginException e) {
                        publishError(getStringValue(R.string.err_ftp_login));
                    }
                });

            } catch (IOException e) {
                publishError("Error extracting image from archive: " + e.getMessage());
                InstallerLog.e(TAG, e);
            }
        } catch (IOException e) {
            publishError("Error extracting manifest from archive: " + e.getMessage());
            InstallerLog.e(TAG, e);
        }
    }

    private void updateDevice() {
        InstallerLog.d(TAG, "Sending start sw upgrade command to SM");
        // The reply to this set is handled in onSNMPResponseReceived, which then starts polling
        // updateStatus.
        SnmpManager.getInstance(Utility.readSMIP()).setInt(SnmpConstants.updateDevice, 1, this);
    }

    private void getUpdateStatus() {
        future = SnmpManager.getInstance(Utility.readSMIP()).getAtFixedRate(SnmpConstants.updateStatus, this, 2);
    }

    private void rebootSM() {
        SnmpManager.getInstance(Utility.readSMIP()).setInt(SnmpConstants.reboot, 1, this);
    }

    private void getSessionStatus() {
        future = SnmpManager.getInstance(Utility.readSMIP()).getAtFixedRate(SnmpConstants.sessionStatus, this, 5, 2);
    }

    @Override
    protected void publishError(String error) {
        // cancel(true) may interrupt a running poll tick, so polling stops before the error is
        // shown.
        if (future != null) {
            future.cancel(true);
        }
        super.publishError(error);
    }

    @Override
    public void onSNMPPermissionChanged(boolean state) {
        super.onSNMPPermissionChanged(state);

        // Only a successful enable moves on to extraction and upload; disabling does not.
        if (state) {
            extractUploadReboot();
        }
    }

    @Override
    public void onSNMPPermissionError(boolean state, String msg) {
        super.onSNMPPermissionError(state, msg);

        // Only a failure while enabling permission aborts the upgrade.
        if (state) {
            publishError(msg);
        }
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vb) {
        OID responseFor = vb.get(0).getOid();
        String value = vb.get(0).getVariable() + "";

        if (responseFor.equals(SnmpConstants.updateDevice)) {
            InstallerLog.d(TAG, "updateDevice success: " + value);
            getUpdateStatus();
        } else if (responseFor.equals(SnmpConstants.platformVer)) {
            InstallerLog.d(TAG, "SM connection test passed. platformVer: " + value);
            publishProgress(getStringValue(R.string.enabling_snmp_msg));
            changeSNMPPermissionOnSM(true);
        } else if (responseFor.equals(SnmpConstants.updateStatus)) {
            InstallerLog.d(TAG, "updateStatus success: " + value);
            // Status 1 means done and triggers the reboot, 200 and above is an error, and 100 to
            // 199 means in progress. Other values, such as 0, are ignored and the poll continues.
            // For example, 150 shows progress, while 205 stops the poll and reports error code
            // 205.
            int updateStatus = Integer.valueOf(value);
            if (updateStatus == 1) {
                future.cancel(true);
                publishProgress("Upgrade complete. Rebooting SM…");
                rebootSM();
            } else if (updateStatus >= 200) {
                future.cancel(true);
                publishError("Error upgrading the SM software. Error Code: " + value);
            } else if (updateStatus >= 100) {
                publishProgress("Software upgrade in progress…");
            }
        } else if (responseFor.equals(SnmpConstants.reboot)) {
            InstallerLog.d(TAG, "reboot success: " + value);
            getSessionStatus();
        } else if (responseFor.equals(SnmpConstants.sessionStatus)) {
            // Ignored unless inProgress() still reports true. Otherwise the first reply cancels
            // the poll and reports success.
            if (!inProgress()) {
                return;
            }
            future.cancel(true);
            InstallerLog.d(TAG, "sessionStatus success: " + value);
            publishProgress(getStringValue(R.string.sw_upgrade_successful));
            publishSuccess();
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vb, String error) {
        OID responseFor = vb.get(0).getOid();

        // Failures here are expected while the SM reboots; the poll keeps running and only the
        // message changes.
        if (responseFor.equals(SnmpConstants.sessionStatus)) {
            if (inProgress()) {
                publishProgress("Waiting for SM reboot…");
            }
        } else {
            if (responseFor.equals(SnmpConstants.platformVer)) {
                InstallerLog.e(TAG, "SM connection test failed " + error);
                publishError("Please reconnect to SM WiFi.");
            } else if (responseFor.equals(SnmpConstants.updateDevice)) {
                publishError("Unable to initiate SM software upgrade. " + error);
            } else if (responseFor.equals(SnmpConstants.updateStatus)) {
                publishError("Unable to initiate SM software upgrade. " + error);
            } else if (responseFor.equals(SnmpConstants.reboot)) {
                publishError("Unable to reboot SM. " + error);
            }

            // Agent timeouts on any OID other than sessionStatus are logged in addition to the
            // error shown above.
            if (error.contains("Agent Timeout")) {
                logAgentTimeout(responseFor);
            }
        }
    }
}
