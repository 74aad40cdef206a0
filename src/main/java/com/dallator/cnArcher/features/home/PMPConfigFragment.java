/*
 * Pushes a configuration to the device through a chain of asynchronous steps, each started from
 * the previous step's success callback. onCreate checks that a config is available, then login
 * runs, then postPMPFile, applyConfigFile and getConfigStatus. The status check either reads an
 * SNMP OID, for software at or above 16.1, or sends an HTTP query using a page index taken from
 * the software manifest. Every step reports through publishProgress or publishError to the
 * activity held in a weak reference, so callbacks that arrive while the fragment is detached are
 * only logged. The apply and status steps log out of the HTTP session before they finish.
 */
package com.dallator.cnArcher.features.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.download.ImageDownloadActivity;
import com.dallator.cnArcher.features.report.ReportBugScreen;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.PMPUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Fragment responsible for applying the PMP config file.
 *   - Read config file
 *   - Login to PMP
 *   - Upload config file
 *   - Apply config
 *   - Check config status
 */

public class PMPConfigFragment extends CambiumBaseFragment implements SNMPResponseListener {
    public static final String TAG = PMPConfigFragment.class.getSimpleName();

    /**
     * Compared with ComparableVersion in getConfigStatus: versions at or above this read the
     * result over SNMP; lower versions use the HTTP status query, which needs the manifest.
     */
    public static final String MIN_SW_VERSION_CONFIG_STATUS_OID = "16.1";

    /**
     * Starts as an empty reference, so the publish helpers do nothing before onAttach or after
     * onDetach.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<CambiumBaseActivity>(null);

    private String macAddress;
    private String stagingConfigWOData;
    private String softwareVersion;

    public static PMPConfigFragment newInstance(String macAddress, String currentSwVersion) {
        return newInstance(macAddress, null, currentSwVersion);
    }

    /**
     * The staging config goes into the bundle only when it is non-null, so onCreate's containsKey
     * check tells work-order mode apart from file mode, which reads pmp.cfg.
     */
    public static PMPConfigFragment newInstance(String macAddress, String stagingConfigWOData, String currentSwVersion) {
        Bundle bundle = new Bundle();
        PMPConfigFragment fragment = new PMPConfigFragment();
        bundle.putString("ClaimedSMMacAddress", macAddress);
        bundle.putString("softwareVersion", currentSwVersion);
        if (stagingConfigWOData != null) {
            bundle.putString("stagingConfigWOData", stagingConfigWOData);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<CambiumBaseActivity>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<CambiumBaseActivity>(null);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment instance, and so the callbacks of the running chain, across
        // activity recreation; onAttach then points mActivity at the new activity.
        setRetainInstance(true);
        publishProgress(R.string.checking_config_files);
        macAddress = getArguments().getString("ClaimedSMMacAddress");
        softwareVersion = getArguments().getString("softwareVersion");
        if (getArguments().containsKey("stagingConfigWOData")) {
            stagingConfigWOData = getArguments().getString("stagingConfigWOData");
        }

        // Only emptiness matters here; postPMPFile chooses its source again. When the config is
        // empty, getConfig has already published the error, so the chain simply stops.
        boolean isConfigReady = !TextUtils.isEmpty(getConfig());

        if (isConfigReady) {
            login();
        }
    }

    @Nullable
    private String getConfig() {
        // Staging data takes precedence over the file. Results: null when the file is missing or
        // unreadable, or an empty string for an empty file. Each of these cases has already
        // published an error.
        String configStr = null;
        if (!TextUtils.isEmpty(stagingConfigWOData)) {
            configStr = stagingConfigWOData;
        } else {
            File file = new File(getActivity().getFilesDir(), "pmp.cfg");
            if (file.exists()) {
                try {
                    configStr = ExtractHelper.getStringFromFile(file);
                } catch (IOException e) {
                    publishError(getStringValue(R.string.err_config_file_read, e.getMessage()));
                    return null;
                }
                if (TextUtils.isEmpty(configStr)) {
                    publishError(R.string.err_config_file_empty);
                }
            } else {
                publishError(R.string.err_config_file_missing);
            }
        }
        return configStr;
    }

    /* Login to PMP */
    private void login() {
        publishProgress(R.string.logging_in);
        PMPHttpHelper.getInstance().login(new PMPHttpHelper.LoginCallback() {
            @Override
            public void onLogin() {
                InstallerLog.i(TAG, "Login success");
                postPMPFile();
            }

            @Override
            public void onAuthFailed() {
                // An authentication failure hands this same callback to the password dialog helper
                // instead of ending the chain.
                PMPUtils.showPMPPasswordErrorDialog(getActivity(), this);
            }

            @Override
            public void onLoginFail(String msg) {
                publishError(msg);
            }
        });
    }

    /*Upload the config file to PMP*/
    private void postPMPFile() {

        publishProgress(R.string.uploading_config);
        PMPHttpHelper.ConfigCallback configCallback = new PMPHttpHelper.ConfigCallback() {

            @Override
            public void onConfigSuccess() {
                InstallerLog.d(TAG, "Config file upload successful!");
                applyConfigFile();
            }

            @Override
            public void onConfigError(String msg) {
                publishError(getStringValue(R.string.err_config_upload, msg));
            }
        };
        // Same precedence as getConfig: non-empty work-order data is uploaded directly; otherwise
        // uploadConfig is called with only the callback.
        if (!TextUtils.isEmpty(stagingConfigWOData)) {
            PMPHttpHelper.getInstance().uploadWorkOrderConfig(stagingConfigWOData, configCallback);
        } else {
            PMPHttpHelper.getInstance().uploadConfig(configCallback);
        }
    }

    private void applyConfigFile() {
        // The progress text includes the config file name stored under "pmp_config_file_name".
        publishProgress(getStringValue(R.string.config_file_name,
                getPrefManager().getString("pmp_config_file_name")));

        PMPHttpHelper.getInstance().applyConfig(new PMPHttpHelper.ApplyConfigCallback() {
            @Override
            public void onConfigApplied() {
                getConfigStatus();
            }

            @Override
            public void onConfigNotApplied(String message) {
                // logout(null) ends the session without waiting for a result before the error is
                // shown.
                PMPHttpHelper.getInstance().logout(null);
                publishError(getStringValue(R.string.err_config_apply, message));
            }
        });
    }

    private void getConfigStatus() {
        // Example: softwareVersion "16.2" compares >= "16.1", so the SNMP branch runs; "15.1"
        // takes the manifest branch.
        ComparableVersion currentVersion = new ComparableVersion(softwareVersion);
        ComparableVersion minExpectedVersion = new ComparableVersion(MIN_SW_VERSION_CONFIG_STATUS_OID);
        InstallerLog.d(TAG, "current version: " + currentVersion + ", min required version: " + minExpectedVersion);
        publishProgress(R.string.config_status);

        if (currentVersion.compareTo(minExpectedVersion) >= 0) {
            // The HTTP session is closed before the SNMP get, because the result now arrives in
            // onSNMPResponseReceived.
            PMPHttpHelper.getInstance().logout(null);
            getSnmpManager().get(SnmpConstants.applyConfigStatus, PMPConfigFragment.this);
        } else {

            File file = new File(AppConfig.SOFTWARE_MANIFEST_PATH);
            if (!file.exists()) {
                publishError(R.string.err_config_manifest);
                PMPHttpHelper.getInstance().logout(null);
                // Besides the error, a snackbar action opens ImageDownloadActivity with SM_TYPE
                // set to PMP.
                showSnackbar(R.string.err_config_manifest, R.string.fix, view -> {
                    Intent intent = new Intent(getContext(), ImageDownloadActivity.class);
                    intent.putExtra("SM_TYPE", SMType.PMP);
                    getContext().startActivity(intent);
                });
            } else {
                // Removes every ASCII letter before the manifest lookup, e.g. "15.2.1b" becomes
                // "15.2.1".
                String currentSwVersion = softwareVersion.replaceAll("[a-z]|[A-Z]", "").trim();
                try {
                    int configPageSystemSettingIntVal = ExtractHelper.getConfigPageSystemSettingIndex(file, SMType.PMP, currentSwVersion);
                    // -1 from the manifest lookup means there is no config page index for this
                    // version, which is handled as an error below.
                    if (configPageSystemSettingIntVal != -1) {

                        PMPHttpHelper.getInstance().getConfigStatusConfig(macAddress, configPageSystemSettingIntVal, new PMPHttpHelper.ApplyConfigCallback() {
                            @Override
                            public void onConfigApplied() {
                                onPMPConfigAppliedSuccess();
                            }

                            @Override
                            public void onConfigNotApplied(String message) {
                                // Only a message equal to the manifest_file_err string adds a
                                // snackbar that opens ReportBugScreen with that text. Every
                                // failure still logs out and publishes the message.
                                if (message.equals(getStringValue(R.string.manifest_file_err))) {
                                    showSnackbar(R.string.err_manifest_file, R.string.report,
                                            view -> {
                                                String reportMessage = getStringValue(R.string.manifest_file_err);
                                                Intent reportIntent = new Intent(getContext(), ReportBugScreen.class);
                                                reportIntent.putExtra("SCREEN", "Initial Configuration");
                                                reportIntent.putExtra("Message", reportMessage);
                                                getContext().startActivity(reportIntent);
                                            });
                                }
                                PMPHttpHelper.getInstance().logout(null);
                                publishError(message);
                            }
                        });


                    } else {
                        PMPHttpHelper.getInstance().logout(null);
                        publishError(getStringValue(R.string.config_page_index_not_found));
                    }

                } catch (Exception e) {
                    PMPHttpHelper.getInstance().logout(null);
                    publishError(getStringValue(R.string.error_while_reading_manifest_file));
                }
            }
        }
    }


    /**
     * Reached from both the SNMP response handler and the HTTP status callback. It ends the
     * progress as successful and then logs out.
     */
    private void onPMPConfigAppliedSuccess() {
        publishProgress(R.string.config_success);
        stopProgressWithSuccess();
        PMPHttpHelper.getInstance().logout(null);
    }


    /**
     * Always logs, and updates the UI only while an activity is attached.
     */
    private void publishProgress(String progress) {
        InstallerLog.d(TAG, progress);
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(progress);
        }
    }

    private void publishProgress(int stringId) {
        publishProgress(getStringValue(stringId));
    }

    private void publishError(@StringRes int stringId) {
        publishError(getStringValue(stringId));
    }

    /**
     * Errors end the activity's progress display, so the first published error ends the visible
     * run.
     */
    private void publishError(String error) {
        InstallerLog.e(TAG, error);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(error);
        }
    }

    private void stopProgressWithSuccess() {
        InstallerLog.d(TAG, "stopProgressWithSuccess");
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    /**************************** SNMPResponseListener METHODS ****************************/

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {

        // Only the first binding is read, so the response vector must not be empty.
        String variableBinding = vbs.get(0).toValueString();
        OID currentOid = vbs.get(0).getOid();

        if (SnmpConstants.applyConfigStatus.equals(currentOid)) {
            InstallerLog.d(TAG, "result :" + variableBinding);
            // Success needs an exact match with this status text; any other text, even a small
            // difference, is published as the error.
            if (variableBinding.equals("Configuration file \"pmp\",  triggered from Web GUI, successfully imported.")) {
                onPMPConfigAppliedSuccess();
            } else {
                publishError(variableBinding);
            }
        } else {
            InstallerLog.d(TAG, "No oid match found");
        }

    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vbs, String error) {
        // SNMP errors are reported only for the config status OID; errors for other OIDs are
        // ignored.
        OID currentOid = vbs.get(0).getOid();
        if (SnmpConstants.applyConfigStatus.equals(currentOid)) {
            InstallerLog.d(TAG, "errorStatus :" + error);
            publishError(error);
        }
    }

}
