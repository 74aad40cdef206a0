/*
 * Headless fragment that pushes a configuration to an ePMP SM and reports each step to the hosting
 * CambiumBaseActivity. onCreate picks the config, either a work-order staging config from the
 * arguments or epmp.json in the app's files directory. It then uploads through EPMPHTTPHelper,
 * logging in first when there is no session, and onLogin resumes the upload. After onConfigSuccess
 * it reads cambiumFullCfgRestoreError over SNMP, and the text "No error" ends progress with
 * success. Progress and errors go through a weak reference to the activity and are dropped while
 * detached.
 */
package com.dallator.cnArcher.features.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.utils.EPMPHTTPHelper;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class EPMPConfigFragment extends CambiumBaseFragment implements SNMPResponseListener, EPMPHTTPHelper.ConfigCallback, EPMPHTTPHelper.LoginCallback {

    /**
     * Text the restore-error OID must hold exactly for the restore to count as successful.
     */
    private static final String NO_ERR = "No error";
    /**
     * When non-empty, it replaces epmp.json and is sent with uploadWorkOrderConfig instead of
     * configSM.
     */
    private String stagingConfigWOData;

    public static final String TAG = EPMPConfigFragment.class.getSimpleName();
    /**
     * Starts as a reference to null, so publishing before attach or after detach does nothing.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);

    public static EPMPConfigFragment newInstance() {
        return newInstance(null);
    }

    public static EPMPConfigFragment newInstance(String stagingConfig) {
        Bundle args = new Bundle();
        EPMPConfigFragment fragment = new EPMPConfigFragment();
        // The key is stored only for a non-null config, so onCreate can test for it with
        // containsKey.
        if (stagingConfig != null) {
            args.putString("stagingConfigWOData", stagingConfig);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a CambiumBaseActivity.
        this.mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        this.mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the upload from being started again when the activity is
        // recreated.
        setRetainInstance(true);

        if (getArguments().containsKey("stagingConfigWOData")) {
            stagingConfigWOData = getArguments().getString("stagingConfigWOData");
        }
        publishState("Checking config file..");
        // checkConfig has already published any error. An empty file publishes "Config file empty"
        // and returns "", which also stops here.
        if (TextUtils.isEmpty(checkConfig())) {
            return;
        }
        publishState("Uploading config file..");
        // With a session, upload directly; otherwise log in first, and onLogin performs the same
        // upload.
        if (EPMPHTTPHelper.isLoggedIn()) {
            if (!TextUtils.isEmpty(stagingConfigWOData)) {
                EPMPHTTPHelper.getInstance().uploadWorkOrderConfig(stagingConfigWOData, this);
            } else {
                EPMPHTTPHelper.getInstance().configSM(this);
            }
        } else {
            EPMPHTTPHelper.getInstance().login(this);
        }

    }

    /**
     * The staging config wins when it is non-empty. Otherwise epmp.json is read, and a missing or
     * unreadable file yields null after an error is published.
     */
    private String checkConfig() {
        String config = null;

        if(!TextUtils.isEmpty(stagingConfigWOData)){
            config = stagingConfigWOData;
            return config;
        }

        File configFile = new File(getActivity().getFilesDir(), "epmp.json");
        if (!configFile.exists()) {
            publishError("Config File not found!");
            return null;
        }
        try {
            config = ExtractHelper.getStringFromFile(configFile);
        } catch (IOException e) {
            e.printStackTrace();
            publishError("File Read Error: " + e.getMessage());
            return null;
        }
        if (TextUtils.isEmpty(config)) {
            publishError("Config file empty");
        }
        return config;
    }


    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
        OID oid = response.get(0).getOid();
        String value = "" + response.get(0).getVariable();
        if (oid.equals(EPMPConstants.cambiumFullCfgRestoreError)) {
            InstallerLog.i(TAG, "cambiumFullCfgRestoreError: " + value);
            if (NO_ERR.equals(value)) {
                stopProgressWithSuccess();
            } else {
                publishError("Error: " + value);
            }
        } else if (oid.equals(EPMPConstants.cambiumFullCfgRestoreStatus)) {
            InstallerLog.i(TAG, "cambiumFullCfgRestoreStatus: " + value);
            if ("0".equals(value)) {
                stopProgressWithSuccess();
            }
        }
    }


    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {
        OID oid = response.get(0).getOid();
        if (oid.equals(EPMPConstants.cambiumFullCfgRestoreError)) {
            InstallerLog.e(TAG, "cambiumFullCfgRestoreError: " + errorMsg);
            publishError("SM Config Restore check failed: " + errorMsg);
        }
        if (errorMsg.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }
    }

    @Override
    public void onLogin() {
        InstallerLog.i(TAG, "Login success");
        if (!TextUtils.isEmpty(stagingConfigWOData)) {
            EPMPHTTPHelper.getInstance().uploadWorkOrderConfig(stagingConfigWOData, this);
        } else {
            EPMPHTTPHelper.getInstance().configSM(this);
        }
    }

    @Override
    public void onAuthFail() {
        // Asks for the ePMP password in a dialog and passes this fragment to it.
        EPMPUtils.showEPMPPasswordDialog(getActivity(), this);
    }

    @Override
    public void onLoginFail(String msg) {
        publishError(msg);
    }

    @Override
    public void onConfigSuccess() {
        publishState("Checking Status...");
        String epmpConfigFileName = getPrefManager().getString("epmp_config_file_name");
        publishState(getStringValue(R.string.config_file_name, epmpConfigFileName));

        getSnmpManager().get(EPMPConstants.cambiumFullCfgRestoreError, this);

    }

    @Override
    public void onConfigError(String msg) {
        // ERR_LOGIN starts a new login instead of publishing an error. onLogin then runs the upload
        // again.
        if ("ERR_LOGIN".equals(msg)) {
            EPMPHTTPHelper.getInstance().login(this);
            return;
        }
        publishError(msg);
    }


    private void publishState(String state) {
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(state);
        }
    }

    private void publishError(String errorMsg) {
        InstallerLog.e(TAG, errorMsg);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(errorMsg);
        }
    }

    private void stopProgressWithSuccess() {
        InstallerLog.d(TAG, "stopProgressWithSuccess");
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }
}
