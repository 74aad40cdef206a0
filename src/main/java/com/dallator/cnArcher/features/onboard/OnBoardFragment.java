/*
 * Drives one device onboarding run and reports its progress to the host activity. onCreate builds
 * a Config from the bundle arguments made by newInstance, then starts one of two chains through
 * OnboardHelper, which is given this fragment as its OnboardCallback. For unmanaged devices the
 * firmware is checked, then the template, then the device is onboarded, and status polling started
 * in onApprovalDone reports through displayStatus. For managed devices the template variables are
 * updated, the template is applied and the resulting job is followed. Runs end in publishSuccess
 * or publishError, which clear the in-progress flag and stop the activity's progress display.
 */
package com.dallator.cnArcher.features.onboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.Info;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.model.TemplateData;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardFragment extends CambiumBaseFragment implements OnboardCallback {
    public static final String TAG = OnBoardFragment.class.getSimpleName();
    private static final String ARG_MAC = "mac";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_FIRMWARE = "firmware";
    private static final String ARG_TEMPLATE = "template";
    private static final String ARG_IS_MANAGED = "isManaged";
    private static final String ARG_VARIABLES = "variables";
    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";
    private static final String ARG_SM_TYPE = "smtype";
    /**
     * Equals 120000 milliseconds; it is not read within this class.
     */
    public static final long STATUS_SERVICE_TIME_OUT = 2 * 60 * 1000; //2 minutes
    private Device device;
    private Config config;
    private String firmware;
    private String template;
    private boolean isDeviceManaged;
    private FragmentCallback fragmentCallback;
    protected SMType smType = SMType.UNKNOWN;
    private OnboardHelper onboardHelper;
    private String variables;
    /**
     * Starts empty so the publish helpers find null and do nothing until onAttach stores the
     * activity.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);

    /**
     * Packs everything onCreate needs into the arguments bundle, which survives fragment
     * recreation. installResult must not be null, because its coordinates are always read. Its MAC
     * is used only when the device's MAC is empty; an empty device MAC makes the stored value the
     * install result's MAC.
     */
    public static OnBoardFragment newInstance(Device device, String comment, String firmware, String template, String variables, SMType smType, boolean isDeviceManaged, InstallSummary installResult) {
        Bundle args = new Bundle();
        // The device is stored as Gson JSON under a literal key and turned back into a Device in
        // onCreate, so the two keys must match.
        args.putString("device", new Gson().toJson(device));
        args.putString(ARG_COMMENT, comment);
        args.putString(ARG_FIRMWARE, firmware);
        args.putString(ARG_TEMPLATE, template);
        args.putString(ARG_VARIABLES, variables);
        args.putSerializable(ARG_SM_TYPE, smType);
        args.putBoolean(ARG_IS_MANAGED, isDeviceManaged);
        args.putDouble(ARG_LATITUDE, installResult.getLatitude());
        args.putDouble(ARG_LONGITUDE, installResult.getLongitude());
        String macAddress;
        if (!TextUtils.isEmpty(device.getMac())) {
            macAddress = device.getMac();
        } else {
            macAddress = installResult.getMac();
        }
        args.putString(ARG_MAC, macAddress);
        OnBoardFragment fragment = new OnBoardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must implement FragmentCallback, since status, detail and config updates are
        // sent there.
        if (!(getActivity() instanceof FragmentCallback)) {
            throw new IllegalStateException("Activity must implement " + FragmentCallback.class.getSimpleName());
        }
        // A retained instance is not recreated with the activity, so onCreate and this whole flow
        // run once, while onAttach rebinds each new activity.
        setRetainInstance(true);

        fragmentCallback = (FragmentCallback) getActivity();
        String deviceJson = getArguments().getString("device");
        device = new Gson().fromJson(deviceJson, Device.class);

        String comment = getArguments().getString(ARG_COMMENT);
        firmware = getArguments().getString(ARG_FIRMWARE);
        template = getArguments().getString(ARG_TEMPLATE);
        isDeviceManaged = getArguments().getBoolean(ARG_IS_MANAGED);
        variables = getArguments().getString(ARG_VARIABLES);
        smType = (SMType) getArguments().getSerializable(ARG_SM_TYPE);
        onboardHelper = new OnboardHelper(this, device);
        // Paired with turnOffInProgressFlag, which publishSuccess and publishError call.
        turnOnInProgressFlag();
        // Only non-empty work order fields are copied into the config; the others stay unset.
        config = new Config();
        if (!TextUtils.isEmpty(comment)) {
            config.setDesc(comment);
        }
        if (!TextUtils.isEmpty(firmware)) {
            config.setNewSv(firmware);
        }

        if (!TextUtils.isEmpty(template)) {
            Config.ConfigBean configBean = new Config.ConfigBean();
            configBean.setTName(template);
            // Variables are a JSON object of name to value, and getString turns non-string values
            // into text, so {"vlan":10} gives "10".
            if (!TextUtils.isEmpty(variables)) {
                try {
                    JSONObject jsonObject = new JSONObject(variables);
                    Map<String, String> vars = new HashMap<>();
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        vars.put(key, value);
                    }
                    configBean.setVars(vars);
                } catch (Exception e) {
                    publishError("Error parsing Template Variables.");
                    InstallerLog.e(TAG, e);
                    return;
                }
            }
            config.setConfig(configBean);
        }

        // Managed devices skip firmware and template verification. Without a template, there is
        // nothing to apply and the flow ends in success.
        if (isDeviceManaged) {
            if (!TextUtils.isEmpty(template)) {

                // Null means the variables failed to parse and publishError already ran; an empty
                // list still goes to updateVariable.
                List<VariableData> variableDataList = getTemplateVariables();
                if (variableDataList != null) {
                    // Coordinates and MAC come from the install result captured in newInstance.
                    double latitude = getArguments().getDouble(ARG_LATITUDE);
                    double longitude =  getArguments().getDouble(ARG_LONGITUDE);
                    String mac = getArguments().getString(ARG_MAC);
                    publishProgress("Variable update in progress..");
                    onboardHelper.updateVariable(latitude, longitude, mac, variableDataList);
                }
            } else {
                publishSuccess();
            }
        } else {
            // Unmanaged devices are verified in a fixed order: firmware first, then the template
            // in onSoftWaresFetched, then onboarding in onTemplateFetched, skipping any step whose
            // field is empty.
            if (!TextUtils.isEmpty(firmware)) {
                InstallerLog.i(TAG, "fetching firmware list to verify");
                onboardHelper.getSoftware(smType);
            } else if (!TextUtils.isEmpty(template)) {
                InstallerLog.i(TAG, "No firmware in WorkOrder");
                InstallerLog.i(TAG, "fetching template list to verify");
                onboardHelper.getTemplates(smType);
            } else {
                InstallerLog.i(TAG, "No firmware & template in WorkOrder.");
                onboardHelper.onBoardNow(config);
            }
        }
    }

    public Config getConfig() {
        return config;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so progress calls made in onCreate already reach the
        // activity; the cast throws if the host is not the base activity type.
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
        if (getActivity() instanceof FragmentCallback) {
            // Rebinding matters for the retained fragment, whose old callback would otherwise
            // still point at a destroyed activity.
            fragmentCallback = (FragmentCallback) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a detached fragment holds no activity and later results skip the UI.
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    private void publishProgress(final String text) {
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(text);
        }
    }

    private void publishSuccess() {
        turnOffInProgressFlag();
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    /**
     * Ends the run as a failure: it logs, clears the in-progress flag and replaces the progress
     * display with the error if an activity is attached.
     */
    @Override
    public void publishError(final String error) {
        InstallerLog.e(TAG, error);
        turnOffInProgressFlag();
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(error);
        }
    }

    @Override
    public void enableOnBoardOptions() {

    }

    /**
     * Unlike publishError, this does not call turnOffInProgressFlag itself.
     */
    @Override
    public void showErrorCalled(String error) {
        showError(error);
    }

    @Override
    public void displayStatus(Device updatedDevice) {
        // A null status is treated as a failed poll and ends the run.
        if (updatedDevice == null) {
            publishError("Unable to get the device Data.");
            return;
        }
        boolean onBoarded = false;
        // Missing info or onboarding data throws inside the try and leaves onBoarded false, so
        // control falls to the checks below.
        try {
            // state 5 means the device is onboarded
            onBoarded = updatedDevice.isIsMgd() && updatedDevice.getInfo().getOnboarding().getState() == 5;
        } catch (Exception e) {
            /*NOP*/
        }
        if (onBoarded) {
            InstallerLog.i(TAG, "Device is already onboarded in cnMaestro.");
            // Polling stops before the details are shown. displayUpdateStatus may already publish
            // success for a -2 or -3 config state, in which case publishSuccess runs twice.
            onboardHelper.stopStatusScheduler();
            updateOnBoardStatus("OnBoarded");
            Info info = updatedDevice.getInfo();
            if (info != null) {
                info.getSys();
                Info.Onboarding mOnboarding = info.getOnboarding();
                if (mOnboarding != null) {
                    displayUpdateStatus(mOnboarding);
                }
            }
            publishSuccess();
        } else {
            // Not yet onboarded: only the label and the logs change and polling goes on, unless
            // displayUpdateStatus reaches a -2 or -3 config state, which ends the run. State 5 can
            // still arrive here when isIsMgd is false.
            Info info = updatedDevice.getInfo();
            if (info != null) {
                info.getSys();
                Info.Onboarding mOnboarding = info.getOnboarding();
                if (mOnboarding != null) {
                    int mOnboardingState = mOnboarding.getState();
                    switch (mOnboardingState) {
                        case 1:
                            updateOnBoardStatus("OnBoarding");
                            InstallerLog.d(TAG, "OnBoarding State :: ONBOARDING. Web Response ::" + mOnboardingState);
                            break;
                        case 5:
                            updateOnBoardStatus("OnBoarded");
                            displayUpdateStatus(mOnboarding);
                            InstallerLog.d(TAG, "OnBoarding State :: ONBOARDED. Web Response ::" + mOnboardingState);
                            break;
                        case 4:
                            updateOnBoardStatus("Updating");
                            displayUpdateStatus(mOnboarding);
                            InstallerLog.d(TAG, "OnBoarding State :: UPDATING. Web Response ::" + mOnboardingState);
                            break;
                        case 3:
                            updateOnBoardStatus("Waiting for approval");
                            InstallerLog.d(TAG, "OnBoarding State :: WAITING_FOR_APPROVAL. Web Response ::" + mOnboardingState);
                            break;
                        case 2:
                            updateOnBoardStatus("Waiting for device");
                            InstallerLog.d(TAG, "OnBoarding State :: WAITING_FOR_DEVICE. Web Response ::" + mOnboardingState);
                            break;
                        default:
                            InstallerLog.d(TAG, "OnBoarding State :: Default. Web Response ::" + mOnboardingState);
                    }
                } else {
                    // Missing data only shows an error; polling is not stopped here.
                    showError("Unable to get the device onBoarding Data.");
                }
            } else {
                showError("Unable to get the device Info Data.");
            }
        }
    }

    @Override
    public void onStatusReceived() {

    }

    @Override
    public void onSoftWaresFetched(List<String> softwareVersions) {
        // Exact string match against the fetched versions; a miss ends the run before templates
        // are checked.
        if (softwareVersions.contains(firmware)) {
            if (!TextUtils.isEmpty(template)) {
                onboardHelper.getTemplates(smType);
            } else {
                InstallerLog.i(TAG, "No template in WorkOrder.");
                onboardHelper.onBoardNow(config);
            }
        } else {
            publishError("Work Order's firmware version not found in cnMaestro.");
        }
    }

    @Override
    public void showErrorCalled(String error, IOException e) {
        InstallerLog.e(TAG, e);
        showError(error);
    }

    @Override
    public void showErrorCalled(String error, Throwable throwable) {
        InstallerLog.e(TAG, throwable);
        showError(error);
    }

    @Override
    public void startProgressDialog(String msg) {
        publishProgress(msg);
    }

    @Override
    public void stopProgressDialog() {

    }

    @Override
    public void onTemplateFetched(List<TemplateData.DataBean.TemplatesBean> dataBeanList) {
        List<String> templateList = new ArrayList<>();
        // "No change" is always accepted, so a work order template of exactly "No change" passes
        // even when no fetched template has that name.
        templateList.add("No change");
        for (TemplateData.DataBean.TemplatesBean dataBean : dataBeanList) {
            templateList.add(dataBean.getName());
        }
        if (templateList.contains(template)) {
            onboardHelper.onBoardNow(config);
        } else {
            publishError("Work Order's template not found in cnMaestro.");
        }
    }

    private void updateOnBoardStatus(final String status) {
        if (mActivity.get() != null) {
            // Posted so the activity callback runs on the UI thread, whichever thread reports the
            // status; the lambda reads fragmentCallback when it runs, so it reaches the most
            // recently attached activity.
            mActivity.get().runOnUiThread(() -> fragmentCallback.onUpdateOnBoardStatus(status));
        }
    }

    @Override
    public void updateOnBoardingDetails(final String details) {
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> fragmentCallback.onUpdateOnBoardDetail(details));
        }
    }

    public void updateConfigDetails(final String details) {
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> fragmentCallback.onConfigUpdate(details));
        }
    }

    @Override
    public void onApprovalDone() {
        // Polling starts only with a network connection; otherwise the run ends with the
        // no-internet message.
        if (CommonUtility.isNetworkAvailable(getActivity())) {
            publishProgress("Getting device status from cnMaestro.");
            onboardHelper.startStatusScheduler();
        } else {
            publishError("Get Status schedule Error: " + getString(R.string.no_internet));
        }
    }

    @Override
    public void onVariableUpdated() {
        // Second step of the managed chain, reached after updateVariable succeeds.
        onboardHelper.applyTemplateConfiguration(template, smType);
    }

    @Override
    public void onVariableNotUpdated(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            publishError(reason);
        } else {
            publishError("Unable to update variable");
        }
    }

    @Override
    public void onJobCreated(long jobId) {
        InstallerLog.d(TAG, "onJobCreated : " + jobId);
        publishProgress("Config update in progress..");
        // Of the job outcomes, success, failure and skipped end the run; started, stopped and
        // complete only log or show progress.
        onboardHelper.startJobStatusScheduler();
    }

    @Override
    public void onJobNotCreated(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            publishError(reason);
        } else {
            publishError("Unable to create job");
        }
    }

    @Override
    public void onJobNotStarted() {
        InstallerLog.d(TAG, "onJobNotStarted : Configuration update not started");
    }

    @Override
    public void onLocationNotUpdated(String reason) {
        // The location result is only logged and does not change the flow.
        InstallerLog.d(TAG, "Location not update " + reason);
    }

    @Override
    public void onLocationUpdated() {
        InstallerLog.d(TAG, "Location updated");
    }

    @Override
    public void onJobStarted() {
        InstallerLog.d(TAG, "onJobStarted : Configuration update started - ");
        publishProgress("Config update in progress..");
    }

    @Override
    public void onJobStopped(String jobId, String message) {
        InstallerLog.d(TAG, "onJobStopped : Configuration update stopped - " + jobId + " " + message);
    }

    @Override
    public void onJobSuccess(String jobId, String message) {
        InstallerLog.d(TAG, "onJobSuccess : Configuration update success - " + jobId + " " + message);
        updateConfigDetails("Configuration update completed");
        onboardHelper.stopStatusScheduler();
        publishSuccess();
    }

    @Override
    public void onJobFailure(String jobId, String message) {
        InstallerLog.d(TAG, "onJobFailure : Configuration update failed - " + jobId + " " + message);
        updateConfigDetails("Configuration update failed, " + message);
        // A failure still ends with publishSuccess, so the progress display closes normally; the
        // failure shows only in the config details and in the marked template name.
        updateFailureForConfigTemplate(jobId, message);
        onboardHelper.stopStatusScheduler();
        publishSuccess();
    }

    @Override
    public void onJobComplete(String jobId, String message) {
        InstallerLog.d(TAG, " onJobComplete , Configuration update completed - " + jobId + " " + message);
    }

    @Override
    public void onJobSkipped(String jobId, String message) {
        InstallerLog.d(TAG, "Configuration update skipped - " + jobId + " " + message);
        updateConfigDetails("Configuration update skipped, " + message);
        // Handled like a failure: the details are shown, the template is marked not applied and
        // the run ends with success.
        updateFailureForConfigTemplate(jobId, message);
        onboardHelper.stopStatusScheduler();
        publishSuccess();
    }

    /**
     * Builds a text summary of the software and config state and sends it to the activity. States
     * are compared as text; a number held as a Double prints as "2.0", and config states also
     * accept integer spellings. Config states -2 and -3, in either spelling, end the run: the
     * template is marked not applied, polling stops and success is published.
     */
    private void displayUpdateStatus(Info.Onboarding mOnboarding) {
        StringBuilder installationDetails = new StringBuilder();
        installationDetails.append("\n");
        Object mCFGSTATE = mOnboarding.getCfgState();
        if (mOnboarding.getSwState() != null) {
            InstallerLog.d(TAG, "SW state :: " + mOnboarding.getSwState() + "  SW Message :: " + mOnboarding.getSwMsg());
            // Unlisted software states add no text, and both 2.0 and 3.0 read as complete.
            if (mOnboarding.getSwState().toString().equals("1.0")) {
                installationDetails.append("Software upgrade is in Progress.");
            } else if (mOnboarding.getSwState().toString().equals("2.0")) {
                installationDetails.append("Software upgrade Complete.");
            } else if (mOnboarding.getSwState().toString().equals("-2.0")) {
                installationDetails.append("Software upgrade Failure.");
            } else if (mOnboarding.getSwState().toString().equals("3.0")) {
                installationDetails.append("Software upgrade Complete.");
            } else if (mOnboarding.getSwState().toString().equals("-3.0")) {
                installationDetails.append("Software upgrade Skipped as device is offline.");
            }

            if (mOnboarding.getSwMsg() != null) {
                installationDetails.append("\n");
                installationDetails.append(mOnboarding.getSwMsg());
            }
        } else {
            installationDetails.append("No software configuration find to update.");
        }

        if (mCFGSTATE != null) {
            installationDetails.append("\n");
            Log.d(TAG, "CFG state: " + mOnboarding.getCfgState() + " CFG Message: " + mOnboarding.getCfgMsg());
            // A state of 1 or 1.0 reads as in progress; an unlisted value such as 4 adds only the
            // newline above.
            if (mOnboarding.getCfgState().toString().equals("1.0") || mOnboarding.getCfgState().toString().equals("1")) {
                installationDetails.append("Configuration update is in Progress.");
            } else if (mOnboarding.getCfgState().toString().equals("2.0") || mOnboarding.getCfgState().toString().equals("2")) {
                installationDetails.append("Configuration update Complete.");
            } else if (mOnboarding.getCfgState().toString().equals("-2")) {
                updateFailureForConfigTemplate();
                installationDetails.append("Onboarded With Errors.");
                updateOnBoardStatus("OnBoarded With Errors");
                onboardHelper.stopStatusScheduler();
                publishSuccess();
            } else if (mOnboarding.getCfgState().toString().equals("-2.0")) {
                updateFailureForConfigTemplate();
                installationDetails.append("Onboarded With Errors.");
                updateOnBoardStatus("OnBoarded With Errors");
                onboardHelper.stopStatusScheduler();
                publishSuccess();
            } else if (mOnboarding.getCfgState().toString().equals("3.0") || mOnboarding.getCfgState().toString().equals("3")) {
                installationDetails.append("Configuration update Complete.");
            } else if (mOnboarding.getCfgState().toString().equals("-3.0") || mOnboarding.getCfgState().toString().equals("-3")) {
                updateFailureForConfigTemplate();
                installationDetails.append("Configuration update skipped.");
                installationDetails.append("Onboarded With Errors.");
                updateOnBoardStatus("OnBoarded With Errors");
                onboardHelper.stopStatusScheduler();
                publishSuccess();
            }

            if (mOnboarding.getCfgMsg() != null) {
                installationDetails.append("\n");
                installationDetails.append(mOnboarding.getCfgMsg());
            }
        } else {
            installationDetails.append("\n");
            installationDetails.append("No SM configuration find to update.");
        }
        // Sent even when a branch above has already published success.
        updateOnBoardingDetails(installationDetails.toString());
    }

    /**
     * Prefixes the template name to show it was not applied. For example, name "T1", job "7" and
     * message "timeout" become "Template not applied : T1\n7,timeout", while a null message adds
     * only the prefix. Each call adds the prefix again, and nothing changes when no template was
     * set.
     */
    private void updateFailureForConfigTemplate(String jobId, String resultMessage) {
        if (config != null && config.getConfig() != null && config.getConfig().getTName() != null) {
            config.getConfig().setTName("Template not applied : " + config.getConfig().getTName() +
                    (resultMessage != null ? ("\n" + jobId + "," + resultMessage) : ""));
        }
    }

    /**
     * Used from status polling, where no job id or message is known.
     */
    private void updateFailureForConfigTemplate() {
        updateFailureForConfigTemplate(null, null);
    }

    /**
     * Parses the variables JSON into name/value pairs for updateVariable. Returns an empty list
     * when no variables were given, and null after publishing an error on bad JSON.
     */
    private List<VariableData> getTemplateVariables() {
        List<VariableData> result = new ArrayList<>();
        if (!TextUtils.isEmpty(variables)) {
            try {
                JSONObject jsonObject = new JSONObject(variables);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String variable = jsonObject.getString(key);
                    result.add(new VariableData(key, variable));
                }
            } catch (JSONException e) {
                publishError("JsonException while parsing Template Variables.");
                InstallerLog.e(TAG, e);
                return null;
            }
        }
        return result;
    }

    /**
     * Implemented by the host activity, which onCreate checks; every call to it is posted with
     * runOnUiThread.
     */
    public interface FragmentCallback {
        void onUpdateOnBoardStatus(String updateStatus);

        void onUpdateOnBoardDetail(String details);

        void onConfigUpdate(String details);
    }
}
