/*
 * Runs the screen where an installer onboards a device, or updates a managed device's
 * configuration, and then moves on to installer notes. The device arrives as JSON in the intent,
 * and the helper fetches lists in a fixed chain: the software list comes first, and its callback
 * requests templates, whose callback enables the onboard button. Button clicks build a Config or
 * variable update and pass it to the helper. The helper reports progress through the callback
 * methods here, which update status text, adjust the template name kept in configBean and reveal
 * the next button. The selected indexes and configBean are shared by the click handlers, the
 * callbacks and the summary written on leaving.
 */
package com.dallator.cnArcher.features.onboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.Info;
import com.dallator.cnArcher.model.TemplateData;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.google.gson.Gson;
import com.satsuware.usefulviews.LabelledSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that also acts as the helper's callback, so every network result lands in one of the
 * overridden methods below and changes the views.
 */
public class OnboardDevice extends BaseDrawerActivity implements OnboardCallback {

    private static final String TAG = OnboardDevice.class.getSimpleName();

    /**
     * tvOnboardStatus shows the short title, while tvOnboardingDetailedStatus shows the multi-line
     * detail built by displayUpdateStatus or a job message.
     */
    private TextView tvDeviceMac, tvOnboardingDetailedStatus, tvOnboardStatus, tvFetchingStatus;
    private LabelledSpinner spinnerSoftware, spinnerTemplate;
    private EditText edComments;
    private Button btnOnBoard, btnConfigure;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout variablePort, commentsSoftView, statusLayout, statusView;

    /**
     * templates holds a leading "No change" entry followed by the names from templateData, so a
     * template spinner position p maps to templateData index p - 1.
     */
    private List<String> software, templates;
    private List<TemplateData.DataBean.TemplatesBean> templateData;
    /**
     * Both indexes start at 0, which onBoardNow treats as "no change" for software and template
     * alike.
     */
    private int selectedSoftware = 0, selectedTemplatePosition = 0;

    private Device device;

    private OnboardHelper onboardHelper;

    /**
     * Built from the chosen template and its variables, and rewritten with a "not applied" prefix
     * when a config state or job reports failure; it is written into the install summary when the
     * user leaves.
     */
    private Config.ConfigBean configBean;

    /**
     * isDeviceManaged comes from the intent and switches the screen into status/configure mode;
     * canUpdateConfig is decided from the server type and also keeps the template spinner enabled
     * in disableOnBoardOptions.
     */
    private boolean canUpdateConfig = false, isDeviceManaged = false;

    /**
     * Prefix put in front of a template name whenever the configuration was not applied, e.g. "T1"
     * becomes "Template not applied : T1".
     */
    private static final String TEMP_NOT_APPLIED = "Template not applied : ";

    /**
     * Rebuilds the variable list each time a template is picked, using the work order's variables
     * when the pick matches the work order template and the template's own variable names
     * otherwise.
     */
    private LabelledSpinner.OnItemChosenListener onTemplateItemChosenListener = new LabelledSpinner.OnItemChosenListener() {
        @Override
        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
            // Stored before the checks below so the click handlers and
            // getWorkOrderTemplatePositionInTemplateArray see the current pick.
            selectedTemplatePosition = position;
            //update status as SM is already onboarded with the CnMaestro
            if (isDeviceManaged) {

                //make others option disable once user is selected template
                updateOnBoardingDetails("SM is already onboarded in cnMaestro");
                // For a managed device any pick locks the onboarding inputs and shows the next
                // button, because onboarding is not offered for it.
                disableOnBoardOptions();
                enableNextScreenOption("Already OnBoarded");
            }
            // Position 0 is "No change": the panel is hidden but the previous adapter stays on the
            // list.
            if (position == 0) {
                variablePort.setVisibility(View.GONE);
            } else {
                //if template is work order's selected template then variable need to take from the work order API.
                if (selectedTemplatePosition == getWorkOrderTemplatePositionInTemplateArray()) {
                    // Work order values take priority because they carry values as well as names;
                    // when absent, the code falls through to the template's own variable list.
                    final JSONObject templateVariables = workOrder.getTemplateVariables();
                    if (templateVariables != null) {
                        final OnBoardVariableAdapter adapter = new OnBoardVariableAdapter(templateVariables);
                        recyclerView.setAdapter(adapter);
                        variablePort.setVisibility(View.VISIBLE);
                    } else {
                        //Update from template list
                        final List<String> variableList = templateData.get(position - 1).getVars();
                        if (variableList.size() > 0) {
                            variablePort.setVisibility(View.VISIBLE);
                            recyclerView.setAdapter(new OnBoardVariableAdapter(variableList));
                        } else {
                            variablePort.setVisibility(View.GONE);
                            // An empty adapter is still set so later getAdapter casts and
                            // getVariableData calls have an adapter to read.
                            recyclerView.setAdapter(new OnBoardVariableAdapter());
                        }
                    }
                } else {
                    //Update from template list
                    final List<String> variableList = templateData.get(position - 1).getVars();
                    if (variableList.size() > 0) {
                        variablePort.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(new OnBoardVariableAdapter(variableList));
                    } else {
                        variablePort.setVisibility(View.GONE);
                        recyclerView.setAdapter(new OnBoardVariableAdapter());
                    }
                }
            }
        }

        @Override
        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

        }
    };

    /**
     * Only records the chosen software index; onBoardNow and onNextButtonClicked read it later.
     */
    private LabelledSpinner.OnItemChosenListener onSoftwareItemChosenListener = new LabelledSpinner.OnItemChosenListener() {
        @Override
        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
            selectedSoftware = position;
        }

        @Override
        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_board_device, true);
        // Must be read before initUI's results are adjusted, since it decides whether the status
        // view or the comments view is shown.
        isDeviceManaged = getIntent().getBooleanExtra("IsDeviceManaged", false);
        initUI();
        if (isDeviceManaged) {
            statusView.setVisibility(View.VISIBLE);
            commentsSoftView.setVisibility(View.GONE);
        }

        // A null or unparsable extra ends in IllegalStateException: Gson returns null for null
        // input, so getMac then throws and the catch converts it.
        final String deviceJSON = getIntent().getStringExtra("device");
        try {
            final Gson gson = new Gson();
            device = gson.fromJson(deviceJSON, Device.class);
            tvDeviceMac.setText(device.getMac());
        } catch (Exception e) {
            throw new IllegalStateException("No Device found to on-board");
        }
        // Starts the fetch chain; onSoftWaresFetched is the next step and in turn requests
        // templates.
        onboardHelper = new OnboardHelper(this, device);
        onboardHelper.getSoftware(smType);
        //Configure button is shown only for managed devices when the cnMaestro version supports config update.
        canUpdateConfig = OnboardHelper.doesCnMaestroVersionSuitsForConfigUpdate(installSummary.getServerType());

        // Managed devices on a supporting server get the Configure button in place of the onboard
        // button.
        if (isDeviceManaged && canUpdateConfig) {
            makeConfigureButtonVisible();
        }
    }

    private void initUI() {
        btnOnBoard = findViewById(R.id.btnOnBoard);
        btnConfigure = findViewById(R.id.btnConfigure);
        statusLayout = findViewById(R.id.statusLayout);
        variablePort = findViewById(R.id.variablePort);
        tvFetchingStatus = findViewById(R.id.tvFetchingStatus);
        tvOnboardStatus = findViewById(R.id.tvCurrentStatus);
        tvOnboardingDetailedStatus = findViewById(R.id.tvStatus);
        tvDeviceMac = findViewById(R.id.tvDeviceMac);
        spinnerSoftware = findViewById(R.id.spinnerSoftware);
        spinnerTemplate = findViewById(R.id.spinnerTemplate);
        edComments = findViewById(R.id.edComments);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        commentsSoftView = findViewById(R.id.commentsSoftView);
        statusView = findViewById(R.id.statusView);

        // The layout manager must be set before any adapter so the variable rows can be laid out.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Kept disabled until onTemplateFetched, so onboarding cannot start before both lists
        // exist.
        btnOnBoard.setEnabled(false);

        // Validates every variable when a template is chosen; one empty value shows an error and
        // returns before any input is locked, so the user can correct it.
        btnOnBoard.setOnClickListener(v -> {

            statusView.setVisibility(View.VISIBLE);

            //Field Validation. Check the mandatory fields before on boarding now.
            if (selectedTemplatePosition > 0) {
                // The cast relies on the template listener having installed an
                // OnBoardVariableAdapter for any position above 0.
                final OnBoardVariableAdapter onBoardVariableAdapter = (OnBoardVariableAdapter) recyclerView.getAdapter();
                final List<VariableData> variableData = onBoardVariableAdapter.getVariableData();
                for (final VariableData data : variableData) {
                    if (TextUtils.isEmpty(data.getValue())) {
                        showErrorCalled("Please enter value for " + data.getLabel());
                        return;
                    }
                }
            }

            disableOnBoardOptions();
            // Disabled here explicitly because disableOnBoardOptions leaves the template spinner
            // enabled when canUpdateConfig is true.
            spinnerTemplate.getSpinner().setEnabled(false);
            onBoardNow();
        });
        // Starts the managed-device configuration flow: it locks the inputs, rebuilds configBean,
        // then asks the helper to update variables, whose callback applies the template.
        btnConfigure.setOnClickListener(v -> {

            statusView.setVisibility(View.VISIBLE);
            //Field Validation. Check the mandatory fields before on boarding now.
            if (selectedTemplatePosition > 0) {
                // The next button stays hidden until the job ends or an update step reports
                // failure.
                btnNext.setVisibility(View.GONE);

                //Make config button disable
                spinnerTemplate.getSpinner().setEnabled(false);
                recyclerView.setEnabled(false);
                btnConfigure.setEnabled(false);
                disableOnBoardOptions();

                //Update the config bean.
                updateConfigBean();

                // Collects label-to-value pairs; the helper call below is given the list itself.
                Map<String, String> variable = null;
                final OnBoardVariableAdapter onBoardVariableAdapter = (OnBoardVariableAdapter) recyclerView.getAdapter();
                final List<VariableData> variableData = onBoardVariableAdapter.getVariableData();
                if (variableData != null && variableData.size() != 0) {
                    variable = new HashMap<>();
                    for (int i = 0; i < variableData.size(); i++) {
                        variable.put(variableData.get(i).getLabel(), variableData.get(i).getValue());
                    }
                }
                updateConfigConfigUpdateUI("Updating variables", "In progress..");
                // The device MAC is preferred and the install summary's MAC is used only when the
                // device MAC is empty.
                onboardHelper.updateVariable(installSummary.getLatitude(), installSummary.getLongitude(), !TextUtils.isEmpty(device.getMac()) ? device.getMac() : installSummary.getMac(), variableData);
            } else {
                // Without a template there is nothing to configure, so only a prompt is shown.
                showSnackbar(getString(R.string.select_a_template));
            }
        });
    }

    @Override
    protected void onNextButtonInflated(final Button btnNext) {
        // Hidden until onboarding or configuration reaches a final state, when
        // enableNextScreenOption or enableNextButton reveals it.
        btnNext.setText(getString(R.string.installer_notes));
        btnNext.setVisibility(View.GONE);
    }

    @Override
    protected void onNextButtonClicked(final View view) {
        final Intent intent = new Intent(this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        // Overwrites any detail text that updateOnBoardingDetails stored earlier in the same
        // summary fields.
        installSummary.setInstallerComment(isDeviceManaged ? "" : edComments.getText().toString());
        if (isDeviceManaged) {
            if (configBean != null) {
                // For managed devices the software is never changed here, so only the
                // configuration outcome is recorded.
                installSummary.setConfigurationUpgrade(configBean.toString());
            } else {
                installSummary.setConfigurationUpgrade("Not Configured");
            }
            installSummary.setSoftwareUpgrade("Not Configured");
        } else {
            if (software != null && selectedSoftware >= 0) {
                // Records the version at the stored spinner index, which is the list's first entry
                // when the user made no choice.
                installSummary.setSoftwareUpgrade("Applied software version : " + software.get(selectedSoftware));
            } else {
                installSummary.setSoftwareUpgrade("Not Configured");
            }
            if (configBean != null && selectedTemplatePosition >= 0) {
                installSummary.setConfigurationUpgrade(configBean.toString());
            } else {
                installSummary.setConfigurationUpgrade("Not Configured");
            }
        }
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);

        //If its automated work order then we need to go for one more step.
        if (workOrder == null || !workOrder.isAutomated(this)) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Builds the onboarding request from the inputs, leaving out description, software and
     * template when unchanged so the request only carries what the user set.
     */
    private void onBoardNow() {
        final Config config = new Config();
        if (!TextUtils.isEmpty(edComments.getText().toString())) {
            config.setDesc(edComments.getText().toString());
        }
        if (selectedSoftware != 0) {
            config.setNewSv(software.get(selectedSoftware));
        }
        if (selectedTemplatePosition != 0) {
            //Update the config bean.
            updateConfigBean();
            config.setConfig(configBean);
        } else {
            // Cleared so a configBean from an earlier pick is not reported as applied when "No
            // change" was chosen.
            configBean = null;
        }
        onboardHelper.onBoardNow(config);
    }

    /**
     * Replaces configBean with the current template name and, when variables exist, a
     * label-to-value map; duplicate labels keep the last value.
     */
    private void updateConfigBean() {
        configBean = new Config.ConfigBean();
        configBean.setTName(this.templates.get(this.selectedTemplatePosition));

        Map<String, String> variable = null;
        final OnBoardVariableAdapter onBoardVariableAdapter = (OnBoardVariableAdapter) recyclerView.getAdapter();
        final List<VariableData> variableData = onBoardVariableAdapter.getVariableData();
        if (variableData != null && variableData.size() != 0) {
            variable = new HashMap<>();
            for (int i = 0; i < variableData.size(); i++) {
                variable.put(variableData.get(i).getLabel(), variableData.get(i).getValue());
            }
            configBean.setVars(variable);
        }
    }

    /**
     * Maps a polled device state to the UI: a managed device at state 5 counts as onboarded;
     * states 1 to 4 show progress titles, 4 also shows update detail, and other values clear the
     * detail text.
     */
    @Override
    public void displayStatus(final Device device) {
        if (device != null) {
            boolean isOnboarded = false;
            // Missing info or onboarding objects make the chain throw; the catch treats that as
            // not onboarded so the null checks below can report what is missing.
            try {
                if (device.isIsMgd() && device.getInfo().getOnboarding().getState() == 5) {
                    isOnboarded = true;
                }
            } catch (Exception e) {
                isOnboarded = false;
            }

            if (isOnboarded) {
                InstallerLog.i(TAG, "Device is already onboarded in cnMaestro.");
                enableNextScreenOption("OnBoarded");

                final Info info = device.getInfo();
                if (info != null) {
                    final Info.Sys sysInfo = info.getSys();
                    final Info.Onboarding onboarding = info.getOnboarding();
                    if (onboarding != null) {
                        displayUpdateStatus(sysInfo, onboarding);
                    }
                }
            } else {
                final Info info = device.getInfo();
                if (info != null) {
                    final Info.Sys sysInfo = info.getSys();
                    final Info.Onboarding onboarding = info.getOnboarding();
                    if (onboarding != null) {
                        final int moduleStatus = onboarding.getState();
                        switch (moduleStatus) {
                            // Each case sets the title inside its block and then logs the raw
                            // state.
                            case 1: {

                                updateOnBoardStatus("OnBoarding");
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: ONBOARDING. Web Response ::" + moduleStatus);
                            break;

                            case 2: {
                                updateOnBoardStatus("Waiting for device");
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: WAITING_FOR_DEVICE. Web Response ::" + moduleStatus);
                            break;

                            case 3: {
                                updateOnBoardStatus("Waiting for approval");
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: WAITING_FOR_APPROVAL. Web Response ::" + moduleStatus);
                            break;

                            case 4: {
                                updateOnBoardStatus("Updating");
                                displayUpdateStatus(sysInfo, onboarding);
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: UPDATING. Web Response ::" + moduleStatus);
                            break;

                            case 5: {
                                enableNextScreenOption("OnBoarded");
                                displayUpdateStatus(sysInfo, onboarding);
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: ONBOARDED. Web Response ::" + moduleStatus);
                            break;

                            default: {
                                updateOnBoardingDetails("");
                            }
                            InstallerLog.d(TAG, "OnBoarding State :: Default. Web Response ::" + moduleStatus);
                        }
                    } else {
                        showErrorCalled("Unable to get the device onBoarding Data.");
                    }
                } else {
                    showErrorCalled("Unable to get the device Info Data.");
                }
            }
        } else {
            showErrorCalled("Unable to get the device Data.");
        }
    }

    @Override
    public void onStatusReceived() {
        btnNext.setVisibility(View.GONE);
        tvFetchingStatus.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSoftWaresFetched(final List<String> software) {
        this.software = software;
        spinnerSoftware.setItemsArray(software);
        if (workOrder != null) {
            final String firmware = workOrder.getFirmware();
            if (!TextUtils.isEmpty(firmware) && software.contains(firmware)) {
                for (int i = 0; i < software.size(); i++) {
                    if (firmware.equals(software.get(i))) {
                        spinnerSoftware.setSelection(i);
                        break;
                    }
                }
            } else {
                InstallerLog.d(TAG, "version:" + firmware + " not found in software list for work order");
            }
        }
        spinnerSoftware.setOnItemChosenListener(onSoftwareItemChosenListener);
        onboardHelper.getTemplates(smType);
    }

    @Override
    public void showErrorCalled(final String errorMessage, final IOException exception) {
        InstallerLog.e(TAG, errorMessage, exception);
        showSnackbar(errorMessage);
    }

    /**
     * Builds multi-line detail text from software and configuration states, compared by string
     * form; config states are matched with and without ".0", e.g. "2" or "2.0" both give
     * "Configuration update Complete.".
     */
    private void displayUpdateStatus(final Info.Sys sysInfo, final Info.Onboarding onboarding) {
        final StringBuilder statusBuilder = new StringBuilder();
        final Object cfgStatus = onboarding.getCfgState();
        if (onboarding.getSwState() != null) {
            Log.d(TAG, "SW state :: " + onboarding.getSwState() + "  SW Message :: " + onboarding.getSwMsg());
            // A software state that matches none of these strings adds no line, though its message
            // is still appended.
            if (onboarding.getSwState().toString().equals("1.0")) {
                statusBuilder.append("\nSoftware upgrade is in Progress.");
            } else if (onboarding.getSwState().toString().equals("2.0")) {
                statusBuilder.append("\nSoftware upgrade Complete.");
            } else if (onboarding.getSwState().toString().equals("-2.0")) {
                statusBuilder.append("\nSoftware upgrade Failure.");
            } else if (onboarding.getSwState().toString().equals("3.0")) {
                statusBuilder.append("\nSoftware upgrade Complete.");
            } else if (onboarding.getSwState().toString().equals("-3.0")) {
                statusBuilder.append("\nSoftware upgrade Skipped as device is offline.");
            }
            if (onboarding.getSwMsg() != null) {
                statusBuilder.append("\n" + onboarding.getSwMsg());
            }
        } else {
            statusBuilder.append("\nNo software configuration find to update.");
        }
        if (cfgStatus != null) {
            Log.d(TAG, "CFG state :: " + onboarding.getCfgState() + " CFG Message :: " + onboarding.getCfgMsg());
            final String cfgState = onboarding.getCfgState().toString();
            // Each failure branch below (-2, -2.0, -3, -3.0) marks the template as not applied and
            // ends polling through enableNextScreenOption.
            if (cfgState.equals("1.0") || onboarding.getCfgState().toString().equals("1")) {
                statusBuilder.append("\nConfiguration update is in Progress.");
            } else if (cfgState.equals("2.0") || onboarding.getCfgState().toString().equals("2")) {
                statusBuilder.append("\nConfiguration update Complete.");
            } else if (cfgState.equals("-2")) {
                // Onboarded with errors if state is -2.
                // Mark the template name in configBean as not applied.
                if (configBean != null && configBean.getTName() != null) {
                    // With a template "T1" and state "-2", the name becomes "Template not applied
                    // : T1" and the next button is shown.
                    configBean.setTName(TEMP_NOT_APPLIED + configBean.getTName());
                }
                statusBuilder.append("\nOnboarded With Errors.");
                enableNextScreenOption("OnBoarded With Errors");
            } else if (cfgState.equals("-2.0")) {
                //Onboarded with errors if state is -2.0
                if (configBean != null && configBean.getTName() != null) {
                    configBean.setTName(TEMP_NOT_APPLIED + configBean.getTName());
                }
                statusBuilder.append("\nOnboarded With Errors.");
                enableNextScreenOption("OnBoarded With Errors");
            } else if (cfgState.equals("3.0") || onboarding.getCfgState().toString().equals("3")) {
                statusBuilder.append("\nConfiguration update Complete.");
            } else if (cfgState.equals("-3.0") || onboarding.getCfgState().toString().equals("-3")) {
                // Configuration update skipped if state is -3.0 or -3
                if (configBean != null && configBean.getTName() != null) {
                    configBean.setTName(TEMP_NOT_APPLIED + configBean.getTName());
                }
                statusBuilder.append("\nConfiguration update skipped.");
                enableNextScreenOption("OnBoarded With Errors");
            }
            if (onboarding.getCfgMsg() != null) {
                statusBuilder.append("\n" + onboarding.getCfgMsg());
            }
        } else {
            statusBuilder.append("\nNo SM configuration find to update.");
        }
        updateOnBoardingDetails(statusBuilder.toString());
    }

    /**
     * Sets the short title and stores it as the summary's onboarding status.
     */
    private void updateOnBoardStatus(final String status) {
        tvOnboardStatus.setText(status);
        //saving the onboard status
        installSummary.setOnBoardingStatus(status);
    }

    @Override
    public void updateOnBoardingDetails(final String status) {
        // Stores the detail text as the summary's configuration result; onNextButtonClicked later
        // overwrites it.
        tvOnboardingDetailedStatus.setText(status);
        //saving the onboard details status.
        installSummary.setConfigurationUpgrade(status);
    }

    @Override
    public void onApprovalDone() {
        if (CommonUtility.isNetworkAvailable(this)) {
            onboardHelper.startStatusScheduler();
        } else {
            enableOnBoardOptions();
            showErrorCalled("Get Status schedule Error :: " + getString(R.string.no_internet));
        }
    }

    @Override
    public void onVariableUpdated() {
        // Second step of the configure flow: once variables are saved, the selected template is
        // applied, leading to onJobCreated or onJobNotCreated.
        onboardHelper.applyTemplateConfiguration(templates.get(selectedTemplatePosition), smType);
    }

    @Override
    public void onVariableNotUpdated(String message) {
        // A failed step shows the next button so the user can continue without configuration.
        enableNextButton();
        if (!TextUtils.isEmpty(message)) {
            showSnackbar(message);
        }
    }

    @Override
    public void onJobCreated(long jobId) {
        updateConfigConfigUpdateUI("Config update started", "In progress..");
        onboardHelper.startJobStatusScheduler();
    }

    @Override
    public void onJobNotCreated(String message) {
        enableNextButton();
        if (!TextUtils.isEmpty(message)) {
            showSnackbar(message);
        }
    }

    @Override
    public void onLocationNotUpdated(String message) {
        InstallerLog.d(TAG, "Location not update " + message);
    }

    @Override
    public void onLocationUpdated() {
        InstallerLog.d(TAG, "Location updated");
    }

    @Override
    public void onJobNotStarted() {

    }

    @Override
    public void onJobStarted() {
        updateConfigConfigUpdateUI("Config update started", "In progress..");
    }

    @Override
    public void onJobStopped(String status, String message) {
        InstallerLog.d(TAG, "onJobStopped : Configuration update stopped - " + status + " " + message);
        updateConfigConfigUpdateUI(getString(R.string.config_update_completed), message);
    }

    @Override
    public void onJobSuccess(String status, String message) {
        InstallerLog.d(TAG, "onJobSuccess : Configuration update success - " + status + " " + message);
        updateConfigConfigUpdateUI(getString(R.string.config_update_completed), message);
        onboardHelper.stopStatusScheduler();
        enableNextButton();
    }

    @Override
    public void onJobFailure(String status, String message) {
        // Failure and skip both stop polling, mark the template as not applied with the status and
        // message, and show the next button.
        InstallerLog.d(TAG, "onJobFailure : Configuration update failed - " + status + " " + message);
        updateConfigConfigUpdateUI("Config update failed", message);
        updateFailureForConfigTemplate(status, message);
        onboardHelper.stopStatusScheduler();
        enableNextButton();
    }

    @Override
    public void onJobComplete(final String status, final String message) {
        InstallerLog.d(TAG, " onJobComplete , Configuration update completed - " + status + " " + message);
        updateConfigConfigUpdateUI(getString(R.string.config_update_completed), message);
    }

    @Override
    public void onJobSkipped(final String status, final String message) {
        InstallerLog.d(TAG, "Configuration update skipped - " + status + " " + message);
        updateConfigConfigUpdateUI("Config update skipped", message);
        updateFailureForConfigTemplate(status, message);
        onboardHelper.stopStatusScheduler();
        enableNextButton();
    }

    /**
     * Requires a non-null configBean, which the Configure handler sets via updateConfigBean before
     * a job can start. Example: name "T1", status "FAILED", message "timeout" gives "Template not
     * applied : T1\nFAILED, timeout".
     */
    private void updateFailureForConfigTemplate(final String status, final String message) {
        final StringBuilder builder = new StringBuilder(TEMP_NOT_APPLIED);
        builder.append(configBean.getTName());
        builder.append("\n");
        builder.append(status);
        builder.append(", ");
        builder.append(message);
        configBean.setTName(builder.toString());
    }

    private void updateConfigConfigUpdateUI(String title, String message) {
        tvOnboardingDetailedStatus.setText(message);
        tvOnboardStatus.setText(title);
    }

    /**
     * Final state for the onboarding flow: stops polling, records the status title, hides progress
     * indicators and shows the next button.
     */
    private void enableNextScreenOption(final String status) {
        onboardHelper.stopStatusScheduler();
        updateOnBoardStatus(status);
        tvOnboardStatus.setVisibility(View.VISIBLE);
        tvFetchingStatus.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the inputs while a request runs; the template spinner stays usable when
     * canUpdateConfig is true so a configuration can still be chosen.
     */
    private void disableOnBoardOptions() {
        edComments.setEnabled(false);
        spinnerSoftware.getSpinner().setEnabled(false);
        if (!(canUpdateConfig)) {
            spinnerTemplate.getSpinner().setEnabled(false);
        }
        final OnBoardVariableAdapter onBoardVariableAdapter = (OnBoardVariableAdapter) recyclerView.getAdapter();
        if (onBoardVariableAdapter != null) {
            onBoardVariableAdapter.disableEditTexts();
        }
        btnOnBoard.setEnabled(false);
    }

    @Override
    public void enableOnBoardOptions() {
        onboardHelper.stopStatusScheduler();
        tvFetchingStatus.setVisibility(View.GONE);
        edComments.setEnabled(true);
        spinnerSoftware.getSpinner().setEnabled(true);
        spinnerTemplate.getSpinner().setEnabled(true);

        final OnBoardVariableAdapter onBoardVariableAdapter = (OnBoardVariableAdapter) recyclerView.getAdapter();
        if (onBoardVariableAdapter != null) {
            onBoardVariableAdapter.enableEditTexts();
        }
        btnOnBoard.setEnabled(true);
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        if (workOrder != null) {
            //Setting Work Order comments
            edComments.setText(workOrder.getComments());
            //Setting Work Order Templates variables
            final JSONObject templateVariables = workOrder.getTemplateVariables();
            if (templateVariables != null) {
                final OnBoardVariableAdapter adapter = new OnBoardVariableAdapter(templateVariables);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void publishError(final String message) {
        showErrorCalled(message);
    }

    @Override
    public void showErrorCalled(String message) {
        showErrorCalled(message, null);
    }

    @Override
    public void showErrorCalled(String message, Throwable e) {
        if (e != null) {
            InstallerLog.e(TAG, message, e);
        }
        showSnackbar(message);
    }

    @Override
    public void onTemplateFetched(List<TemplateData.DataBean.TemplatesBean> templateData) {
        this.templateData = templateData;
        this.templates = new ArrayList<>();

        //Adding no change in template option
        this.templates.add("No change");
        for (TemplateData.DataBean.TemplatesBean bean : templateData) {
            this.templates.add(bean.getName());
        }

        spinnerTemplate.setItemsArray(this.templates);
        final int workOrderTemplatePositionInTemplateArray = getWorkOrderTemplatePositionInTemplateArray();
        if (workOrderTemplatePositionInTemplateArray > -1) {
            spinnerTemplate.setSelection(workOrderTemplatePositionInTemplateArray);
        }
        spinnerTemplate.setOnItemChosenListener(onTemplateItemChosenListener);
        btnOnBoard.setEnabled(true);
    }

    /**
     * Returns the index of the work order template in templates, or -1 when there is no work
     * order, no template name or no match; templates must already be set.
     */
    private int getWorkOrderTemplatePositionInTemplateArray() {
        if (workOrder != null) {
            final String template = workOrder.getTemplate();
            if (!TextUtils.isEmpty(template) && templates.contains(template)) {
                for (int i = 0; i < templates.size(); i++) {
                    if (template.equals(templates.get(i))) {
                        return i;
                    }
                }
            } else {
                InstallerLog.d(TAG, "Template:" + template + " Not found in templates list for work order");
            }
        }
        return -1;
    }

    private void makeConfigureButtonVisible() {
        btnOnBoard.setVisibility(View.GONE);
        btnConfigure.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        onboardHelper.stopStatusScheduler();
        super.onDestroy();
    }

    /**
     * Unlike enableNextScreenOption, this leaves polling and status text as they are and only
     * reveals the button.
     */
    private void enableNextButton() {
        btnNext.setVisibility(View.VISIBLE);
    }
}
