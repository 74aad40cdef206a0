/*
 * Builds a form for creating or editing a work order, fills it from an incoming WorkOrder, stored
 * tables or a JSON file, checks the entries and hands the result to SaveWorkOrderTask. onCreate
 * binds the views, then fillData copies an order into the fields. Spinner and switch listeners
 * show or hide the sections that depend on device type, IP mode, security and auth choices. On
 * save, validateInputData runs the section validators, which write into the shared workOrder and
 * the staticConfig, mPPPPoEConfig, pskConfig and aaaConfig fields. fetchLocation then geocodes the
 * address, and selectAddress sets the coordinates and starts the save task, so validation must run
 * before selectAddress reads those fields.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.features.onboard.TemplateAdapter;
import com.dallator.cnArcher.features.onboard.VariableData;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.services.GeocodeService;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as the change listener for every switch and the choice listener for every labelled spinner
 * registered in initViews, and as click target for the save and add-variable buttons; each handler
 * dispatches on the view id.
 */
public class NewWorkOrderActivity extends CambiumBaseActivity implements CompoundButton.OnCheckedChangeListener, LabelledSpinner.OnItemChosenListener {

    private static final String TAG = "NewWorkOrder";

    private TextInputLayout tilCustomerID, tilCustomerName, tilSMName, tilSMHeight, tilServiceName, tilAccessConcentrator, tilPPPoEPassword, tilPPPoEUsername;
    private TextInputLayout titleHostName;
    private TextInputLayout tilPhone, tilAddress, tilIpAddress, tilSubnet, tilGateway, tilPrefDNS, tilAAAUsername, tilAAAPassword, tilIdentity, tilColorCode, tilEpmpApSsid;
    private LinearLayout newWorkOrderView;
    private EditText etCustomerID, etCustomerName, etPhone, etAddress, etComments, etSMHeight;
    private EditText etSMName, etIpAddress, etSubnet, etGateway, etPrefDNS, etVLAN, etVLANData, etCustomKey, etCustomKey256, etCustomWPA2, etAAAUsername, etAAAPassword, etIdentity, etRealm, etFirmware, etTemplate;
    private EditText etStagingConfig;
    private EditText etColorCode;
    private EditText etPPPoEAccessConcentrator, etPPPoEServiceName, etPPPoEUsername, etPPPoEPassword, etHostName;
    private EditText etEpmpApSsid;

    private SwitchCompat switchVLAN, switchVLANData, switchRealm, switchNAT, switchBridging;
    private LabelledSpinner spinIP, spinnerType, spinnerType256, spinnerTypeWPA2, spinnerAAAType, spinMode;
    private LabelledSpinner spinPhase1, spinPhase2, spinSecurity, spinAuthType, spinDeviceType;
    private View llPSK, llWPA2, llAAA, contentStatic, contentPPPoE;

    /**
     * Order being edited or built; validateInputData creates it when no order came in, the
     * validators fill it field by field, and selectAddress passes it to the save task.
     */
    private WorkOrder workOrder;
    /**
     * Outputs of validateStaticData and validatePPPoE; validateIpData nulls whichever one does not
     * match the chosen IP mode, so at most one of the two reaches the save task.
     */
    private StaticIpConfig staticConfig;
    private PPPoEConfig mPPPPoEConfig;
    /**
     * PSK and AAA settings, either loaded by fillData or built by validateSecurityData; both are
     * nulled when security is None.
     */
    private PSKConfig pskConfig;
    private AAAConfig aaaConfig;
    /**
     * True when the order came from a scan or file, which makes fillData read the configs carried
     * inside the WorkOrder instead of looking them up by database id.
     */
    private boolean scanResult = false;
    /**
     * Coordinates the geocode outcomes: fetchLocation sets it false while a lookup runs, and the
     * first of response, failure or timeout to find it false sets it true and goes on to
     * selectAddress.
     */
    private AtomicBoolean isCompleted = new AtomicBoolean(true);
    private ImageView btnAddVariable;
    private RecyclerView tempVarRecyclerView;
    private LinearLayout addedConfig, onboardTemplate;
    private TemplateAdapter templateAdapter;
    /**
     * Request code matched in onActivityResult to recognise the place picker result.
     */
    private static final int REQ_CODE_PICK_PLACE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_work_order);
        setupToolbar();

        // Views must be bound before fillData or createWorkOrderFromFileData write into them.
        initViews();

        // An incoming WorkOrder extra prefills the form; a positive database id means the order is
        // already stored, so the screen is titled as an edit.
        if (getIntent().hasExtra("WorkOrder")) {
            workOrder = getIntent().getParcelableExtra("WorkOrder");
            // The mere presence of a ScanResult extra, whatever its value, switches fillData to
            // the configs carried inside the order.
            scanResult = getIntent().hasExtra("ScanResult");
            fillData(workOrder);

            if (workOrder.getDbID() > 0)
                setTitle(R.string.edit_work_order);
        } else {
            // A new order starts its template variable list with one blank row to type into.
            templateAdapter = new TemplateAdapter();
            tempVarRecyclerView.setAdapter(templateAdapter);
            templateAdapter.addEmptyVariable();
        }
        // File import path; it can finish the activity when the file data is empty, not JSON, or
        // of another type.
        if ("com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE".equals(getIntent().getAction())) {
            createWorkOrderFromFileData();
        }
        // Tapping the form background reruns validation only to refresh field errors; the returned
        // flag is ignored and nothing is saved.
        newWorkOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInputData();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation; only the discard button closes the screen, so a stray
        // back press does not drop unsaved edits.
        DialogUtil.alert(this, R.string.alert, R.string.warning_exit_wo, R.string.discard,
                android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Binds every field and section, registers this activity as listener for each spinner, switch
     * and button, and passes the password and key fields to PasswordUtil.setUp.
     */
    private void initViews() {
        tilCustomerID = findViewById(R.id.tilCustomerId);
        spinMode = findViewById(R.id.spinMode);
        tilColorCode = findViewById(R.id.tilColorCode);
        etColorCode = findViewById(R.id.etColorCode);
        tilEpmpApSsid = findViewById(R.id.titlePMPAPSSID);
        etEpmpApSsid = findViewById(R.id.etEpmpApSSID);
        spinDeviceType = findViewById(R.id.spinDeviceType);
        tilCustomerName = findViewById(R.id.tilCustomerName);
        tilPhone = findViewById(R.id.tilPhone);
        tilAddress = findViewById(R.id.tilAddress);
        etCustomerID = findViewById(R.id.etCustomerId);
        etCustomerName = findViewById(R.id.etCustomerName);
        etPhone = findViewById(R.id.etPhone);
        etAddress = findViewById(R.id.etAddress);
        switchNAT = findViewById(R.id.switchNAT);
        spinIP = findViewById(R.id.spinIP);
        contentStatic = findViewById(R.id.llStaticIpConfig);
        contentPPPoE = findViewById(R.id.llPPPoE);
        tilSMName = findViewById(R.id.tilSMName);
        tilSMHeight = findViewById(R.id.tilSMHeight);
        etSMName = findViewById(R.id.etSMName);
        etSMHeight = findViewById(R.id.etSMHeight);

        tilIpAddress = findViewById(R.id.tilIPAddress);
        tilSubnet = findViewById(R.id.tilSubnetMask);
        tilGateway = findViewById(R.id.tilGatewayIP);
        tilPrefDNS = findViewById(R.id.tilPrefDNS);

        tilIpAddress = findViewById(R.id.tilIPAddress);
        etIpAddress = findViewById(R.id.etIpAddress);
        etSubnet = findViewById(R.id.etSubnetMask);
        etGateway = findViewById(R.id.etGatewayIP);
        etPrefDNS = findViewById(R.id.etPrefDNS);

        tilAccessConcentrator = findViewById(R.id.tilAccessConcentrator);
        tilServiceName = findViewById(R.id.tilServiceName);
        etPPPoEAccessConcentrator = findViewById(R.id.etPPPoEAccessConcentrator);
        etPPPoEServiceName = findViewById(R.id.etPPPoEServiceName);
        spinAuthType = findViewById(R.id.spinnerAuthType);
        tilPPPoEUsername = findViewById(R.id.tilUserName);
        tilPPPoEPassword = findViewById(R.id.tilPassword);
        etPPPoEUsername = findViewById(R.id.etPPPoEUsername);
        etPPPoEPassword = findViewById(R.id.etPPPoEPassword);

        switchVLAN = findViewById(R.id.toggleVLAN);
        switchVLANData = findViewById(R.id.toggleVLANData);
        etVLAN = findViewById(R.id.etVLAN);
        etVLANData = findViewById(R.id.etVLANData);

        spinSecurity = findViewById(R.id.spinSecurity);
        llPSK = findViewById(R.id.llPSK);
        llWPA2 = findViewById(R.id.llWPA2);

        spinnerType = findViewById(R.id.spinnerType);
        spinnerType256 = findViewById(R.id.spinnerType256);
        spinnerTypeWPA2 = findViewById(R.id.spinnerTypeWPA2);
        etCustomKey = findViewById(R.id.etCustomKey);
        etCustomKey256 = findViewById(R.id.etCustomKey256);
        etCustomWPA2 = findViewById(R.id.etCustomWPA2);

        spinnerAAAType = findViewById(R.id.spinnerAAAType);
        llAAA = findViewById(R.id.llAAA);
        tilAAAUsername = findViewById(R.id.tilAAAUsername);
        etAAAUsername = findViewById(R.id.etAAAUsername);
        tilAAAPassword = findViewById(R.id.tilAAAPassword);
        etAAAPassword = findViewById(R.id.etAAAPassword);

        tilIdentity = findViewById(R.id.tilIdentity);
        etIdentity = findViewById(R.id.etIdentity);
        etRealm = findViewById(R.id.etRealm);
        spinPhase1 = findViewById(R.id.spinPhase1);
        spinPhase2 = findViewById(R.id.spinPhase2);
        switchRealm = findViewById(R.id.switchRealm);
        etStagingConfig = findViewById(R.id.etStagingConfig);
        addedConfig = findViewById(R.id.addedConfig);
        onboardTemplate = findViewById(R.id.onboardTemplate);
        etComments = findViewById(R.id.etComments);
        etFirmware = findViewById(R.id.etFirmware);
        etTemplate = findViewById(R.id.etTemplate);
        btnAddVariable = findViewById(R.id.btnAddVariable);
        newWorkOrderView = findViewById(R.id.newWorkOrderView);
        tempVarRecyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        tempVarRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        etHostName = findViewById(R.id.etHostName);
        titleHostName = findViewById(R.id.titleHostName);
        switchBridging = findViewById(R.id.switchBridging);

        // Save and add-variable clicks go to onClick below, which tells them apart by view id.
        findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).setOnClickListener(this);
        spinDeviceType.setOnItemChosenListener(this);
        switchNAT.setOnCheckedChangeListener(this);
        spinIP.setOnItemChosenListener(this);
        spinAuthType.setOnItemChosenListener(this);
        switchVLAN.setOnCheckedChangeListener(this);
        switchVLANData.setOnCheckedChangeListener(this);

        spinSecurity.setOnItemChosenListener(this);
        spinnerAAAType.setOnItemChosenListener(this);
        spinnerType.setOnItemChosenListener(this);
        spinnerType256.setOnItemChosenListener(this);
        spinnerTypeWPA2.setOnItemChosenListener(this);

        spinPhase1.setOnItemChosenListener(this);
        spinPhase2.setOnItemChosenListener(this);
        switchRealm.setOnCheckedChangeListener(this);
        btnAddVariable.setOnClickListener(this);

        PasswordUtil.setUp(etPPPoEPassword);
        PasswordUtil.setUp(etCustomKey);
        PasswordUtil.setUp(etCustomKey256);
        PasswordUtil.setUp(etCustomWPA2);
        PasswordUtil.setUp(etAAAPassword);

        // Suggest a gateway address in the same subnet once the IP field loses focus
        etIpAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when focus leaves the IP field, not when it arrives.
                if (hasFocus) {
                    return;
                }
                String ip = etIpAddress.getText().toString();
                try {
                    if (ValidationUtils.isValidIP(ip)) {
                        StringBuilder gatewayAddress = new StringBuilder(ip.substring(0, ip.lastIndexOf(".")));
                        int octet = Integer.valueOf(ip.substring(ip.lastIndexOf(".") + 1));
                        if (octet == 1) {
                            gatewayAddress.append(".0");
                        } else {
                            gatewayAddress.append(".1");
                        }
                        etGateway.setText(gatewayAddress.toString());
                    }
                } catch (Exception e) {
                    // If splitting or parsing the address throws, the gateway field just receives
                    // the raw IP text.
                    etGateway.setText(ip);
                }
            }
        });
    }

    /**
     * Copies an order into the form. Stored values are turned into spinner positions for mode,
     * device type, IP setting, security and auth type, and values that cannot be matched fall back
     * to position 0.
     */
    private void fillData(WorkOrder workOrder) {
        etCustomerID.setText(workOrder.getCustomerId());
        // AUTOMATED, in any letter case, maps to position 1 and anything else to 0, the reverse of
        // the mapping in validateInputData.
        boolean isAutomated = workOrder.getMode().equalsIgnoreCase("AUTOMATED");
        spinMode.setSelection(isAutomated ? 1 : 0);
        etCustomerName.setText(workOrder.getCustomerName());
        etPhone.setText(workOrder.getPhone());
        etAddress.setText(workOrder.getAddress());
        etEpmpApSsid.setText(workOrder.getEpmpApSsid());
        // A color code of 0 or less leaves the field empty rather than showing 0.
        if (workOrder.getColorCode() > 0)
            etColorCode.setText(String.valueOf(workOrder.getColorCode()));
        // Device positions mirror validateInputData: 1 for SMType.ePMP, 2 for SMType.cnRanger,
        // otherwise the spinner is left as is. The ePMP auth list is swapped in here so the auth
        // index found below refers to the right array.
        if (SMType.ePMP.toString().equals(workOrder.getProduct())) {
            spinDeviceType.getSpinner().setSelection(1);
            spinAuthType.setItemsArray(R.array.pppoe_auth_types_ePMP);
        } else if (SMType.cnRanger.toString().equals(workOrder.getProduct()))
            spinDeviceType.getSpinner().setSelection(2);
        etSMName.setText(workOrder.getSmName());
        // Height and both VLAN numbers are always written, so a stored 0 appears as the text 0.
        etSMHeight.setText(String.valueOf(workOrder.getSmHeight()));
        switchNAT.setChecked(workOrder.isNatEnabled());

        // The stored IP setting text is looked up in R.array.ip_settings_nat; a value not found
        // falls back to 0, and only positions 1 and 2 load static or PPPoE details.
        List<String> ipSettingsArrays = Arrays.asList(getResources().getStringArray(R.array.ip_settings_nat));
        int ipSetting = ipSettingsArrays.indexOf(workOrder.getIpSetting());
        if (ipSetting == -1)
            ipSetting = 0;
        spinIP.setSelection(ipSetting);
        if (ipSetting == 1) {
            StaticIpConfig staticIpConfig;
            // Scanned orders carry their own static config; stored ones look it up by the order's
            // database id.
            if (scanResult)
                staticIpConfig = workOrder.getScannedStaticConfig();
            else
                staticIpConfig = new StaticConfigTable().get(workOrder.getDbID());
            if (staticIpConfig != null) {
                etIpAddress.setText(staticIpConfig.getIp());
                etSubnet.setText(staticIpConfig.getSubnet());
                etGateway.setText(staticIpConfig.getGateway());
                etPrefDNS.setText(staticIpConfig.getPrefDns());
            } else {
                InstallerLog.e(TAG, "WorkOrder has static config but no data");
            }
        } else if (ipSetting == 2) {
            PPPoEConfig pppoeConfig;
            if (scanResult)
                pppoeConfig = workOrder.getScannedPPPoEConfig();
            else
                pppoeConfig = new PPPoEConfigTable().get(workOrder.getDbID());
            if (pppoeConfig != null) {
                etPPPoEAccessConcentrator.setText(pppoeConfig.getAccessConcentrator());
                etPPPoEServiceName.setText(pppoeConfig.getServiceName());
                // The stored auth type is a label, so it must be searched in the same
                // product-specific array the spinner shows for the index to line up.
                int resourceId = SMType.ePMP.toString().equals(workOrder.getProduct()) ? R.array.pppoe_auth_types_ePMP : R.array.pppoe_auth_types;
                List<String> authTypesArrays = Arrays.asList(getResources().getStringArray(resourceId));
                int index = authTypesArrays.indexOf(pppoeConfig.getAuthType());
                if (index == -1) {
                    InstallerLog.e(TAG, "Error: " + pppoeConfig.getAuthType() + " not found in array: " + authTypesArrays.toString());
                    index = 0;
                }
                spinAuthType.setSelection(index);

                etPPPoEUsername.setText(pppoeConfig.getUsername());
                etPPPoEPassword.setText(pppoeConfig.getPassword());
            } else {
                InstallerLog.e(TAG, "WorkOrder has PPPoE config but no data");
            }
        }
        switchVLAN.setChecked(workOrder.isManagementVLANEnabled());
        etVLAN.setText(String.valueOf(workOrder.getManagementVLAN()));
        switchVLANData.setChecked(workOrder.isDataVLANEnabled());
        etVLANData.setText(String.valueOf(workOrder.getDataVLAN()));

        // Security is stored as a digit string; a non-numeric value is logged and shows as
        // position 0.
        int security = 0;
        try {
            security = Integer.valueOf(workOrder.getSecurity());
        } catch (NumberFormatException e) {
            InstallerLog.e(TAG, e);
        }
        spinSecurity.setSelection(security);
        etStagingConfig.setText(workOrder.getStagingConfig());
        // Only "1" (PSK) and "2" (AAA) have extra settings to load; any other value leaves
        // pskConfig and aaaConfig as they were.
        switch (workOrder.getSecurity()) {
            case "1":
                if (scanResult)
                    pskConfig = workOrder.getScannedPSKConfig();
                else
                    pskConfig = new PSKTable().get("WORK_ORDER", workOrder.getDbID());
                fillPSKData();
                break;
            case "2":
                if (scanResult)
                    aaaConfig = workOrder.getScannedAAAConfig();
                else
                    aaaConfig = new AAATable().get("WORK_ORDER", workOrder.getDbID());
                fillAAAData();
                break;
        }

        etComments.setText(workOrder.getComments());
        etFirmware.setText(workOrder.getFirmware());
        etTemplate.setText(workOrder.getTemplate());
        // Stored template variables replace any adapter made in onCreate.
        if (workOrder.getTemplateVariables() != null) {
            Log.v(TAG, "TemplateVariables: " + workOrder.getTemplateVariables().toString());
            templateAdapter = new TemplateAdapter(workOrder.getTemplateVariables());
            tempVarRecyclerView.setAdapter(templateAdapter);
        }
    }

    /**
     * Shows PSK settings in the layout for the chosen device: position 1 uses the single WPA2
     * spinner and key, others use the spinnerType and spinnerType256 pair. PSK type 1 means a
     * custom key, so only then is the key field shown and filled.
     */
    private void fillPSKData() {
        if (pskConfig == null) {
            InstallerLog.e(TAG, "ERROR: WorkOrder's PSKConfig is null");
            return;
        }
        // Reads the device spinner position that fillData set just before, so fillData must set
        // the device type before calling this.
        if ((spinDeviceType.getSpinner().getSelectedItemPosition() == 1)) {
            spinnerTypeWPA2.getSpinner().setSelection(pskConfig.getPskType());
            if (pskConfig.getPskType() == 1) {
                etCustomWPA2.setVisibility(View.VISIBLE);
                etCustomWPA2.setText(pskConfig.getKey());
            } else
                etCustomWPA2.setVisibility(View.GONE);
        } else {
            spinnerType.setSelection(pskConfig.getPskType());
            spinnerType256.setSelection(pskConfig.getPskType256());
            if (pskConfig.getPskType() == 1) {
                etCustomKey.setVisibility(View.VISIBLE);
                etCustomKey.setText(pskConfig.getKey());
            } else
                etCustomKey.setVisibility(View.GONE);
            if (pskConfig.getPskType256() == 1) {
                etCustomKey256.setVisibility(View.VISIBLE);
                etCustomKey256.setText(pskConfig.getKey256());
            } else
                etCustomKey256.setVisibility(View.GONE);
        }
    }

    private void fillAAAData() {
        // Null means the scan or table had no AAA record; the form keeps its current values.
        if (aaaConfig == null) {
            InstallerLog.e(TAG, "ERROR: WorkOrder's AAAConfig is null");
            return;
        }
        spinnerAAAType.setSelection(aaaConfig.getAaaSecurityType());
        etAAAUsername.setText(aaaConfig.getUsername());
        etAAAPassword.setText(aaaConfig.getPassword());
        spinPhase2.setSelection(aaaConfig.getPhase2());
        spinPhase1.setSelection(aaaConfig.getPhase1());
        etIdentity.setText(aaaConfig.getIdentity());
        switchRealm.setChecked(aaaConfig.isRealmEnabled());
        etRealm.setText(aaaConfig.getRealm());
    }

    @Override
    public void onClick(View view) {
        // The add-variable button only acts once an adapter exists, set up by onCreate or
        // fillData; other ids go to the base class handler.
        switch (view.getId()) {
            case com.dallator.cnMaestro.installer.R.id.btnSave:
                onSaveButtonClicked();
                break;
            case R.id.btnAddVariable:
                if (templateAdapter != null)
                    templateAdapter.addEmptyVariable();
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Saving runs in three steps: validate, geocode the typed address if any, then selectAddress
     * starts the save. With no address the save starts at once with zero coordinates.
     */
    private void onSaveButtonClicked() {
        InstallerLog.d(TAG, "Save button clicked");
        startProgressDialog("Validating input...");
        // On failure the dialog closes and the field errors set during validation stay visible for
        // correction.
        if (!validateInputData()) {
            InstallerLog.e(TAG, "Data validation failed");
            stopProgressDialog();
            return;
        }

        InstallerLog.d(TAG, "Data validation passed");
        String address = etAddress.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            startProgressDialog("Geocoding address...");
            // fetchLocation ends in a selectAddress call from whichever of response, failure or
            // the ten-second timer finishes first.
            fetchLocation(address);
        } else {
            selectAddress(null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // PPPoE is offered only while NAT is on; turning NAT off rebuilds the list with just
            // DHCP and Static.
            case R.id.switchNAT:
                List<String> ipSettings = new ArrayList<>();
                ipSettings.add("DHCP");
                ipSettings.add("Static");
                if (isChecked)
                    ipSettings.add("PPPoE");
                spinIP.setItemsArray(ipSettings);
                break;
            case R.id.toggleVLAN:
                etVLAN.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.toggleVLANData:
                etVLANData.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.switchRealm:
                // A leftover realm error is cleared before the field is disabled, since a disabled
                // field could not be corrected.
                if (!isChecked)
                    etRealm.setError(null);
                etRealm.setEnabled(isChecked);
                break;
        }
    }

    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View view, int itemIndex, long id) {
        // Device type is read on every call to pick layouts. SMType.values() is indexed by spinner
        // position, so the spinner's entries must keep the enum's declaration order.
        SMType type = SMType.values()[spinDeviceType.getSpinner().getSelectedItemPosition()];
        switch (labelledSpinner.getId()) {
            case R.id.spinPhase1:
                // Position 0 unlocks phase 2, identity and realm; position 1 locks all three, and
                // validateSecurityData then skips identity and realm; position 2 pins phase 2 to
                // position 2 and locks it while identity and realm stay editable. The realm field
                // follows its switch whenever it is enabled.
                if (itemIndex == 0) {
                    spinPhase2.getSpinner().setEnabled(true);
                    tilIdentity.setEnabled(true);
                    switchRealm.setEnabled(true);
                    etRealm.setEnabled(switchRealm.isChecked());
                } else if (itemIndex == 1) {
                    spinPhase2.getSpinner().setEnabled(false);
                    tilIdentity.setEnabled(false);
                    switchRealm.setEnabled(false);
                    etRealm.setEnabled(false);
                } else if (itemIndex == 2) {
                    spinPhase2.setSelection(2);
                    spinPhase2.getSpinner().setEnabled(false);
                    tilIdentity.setEnabled(true);
                    switchRealm.setEnabled(true);
                    etRealm.setEnabled(switchRealm.isChecked());
                }
                break;
            case R.id.spinIP:
                // Position 1 shows the static block and 2 the PPPoE block; DHCP at 0 shows
                // neither.
                contentStatic.setVisibility(itemIndex == 1 ? View.VISIBLE : View.GONE);
                contentPPPoE.setVisibility(itemIndex == 2 ? View.VISIBLE : View.GONE);
                break;
            case R.id.spinSecurity:
                // PSK shows the WPA2 block for SMType.ePMP and the key-pair block otherwise, AAA
                // shows its own block, and anything else hides all three.
                switch (itemIndex) {
                    case 1:
                        //PSK
                        llAAA.setVisibility(View.GONE);
                        if (type == SMType.ePMP) {
                            llWPA2.setVisibility(View.VISIBLE);
                            llPSK.setVisibility(View.GONE);
                        } else {
                            llPSK.setVisibility(View.VISIBLE);
                            llWPA2.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        llPSK.setVisibility(View.GONE);
                        llWPA2.setVisibility(View.GONE);
                        llAAA.setVisibility(View.VISIBLE);
                        break;
                    default:
                        //None
                        llPSK.setVisibility(View.GONE);
                        llWPA2.setVisibility(View.GONE);
                        llAAA.setVisibility(View.GONE);
                        break;
                }
                break;
            case R.id.spinDeviceType:
                // Each change first restores the views that the last branch hides, then adjusts
                // per device. When PSK is already chosen, the PSK block is switched to the one
                // matching the new device.
                boolean isPSK = spinSecurity.getSpinner().getSelectedItemPosition() == 1;
                findViewById(R.id.tilSMName).setVisibility(View.VISIBLE);
                findViewById(R.id.titleCnMaestroOnboarding).setVisibility(View.VISIBLE);
                findViewById(R.id.tilFirmware).setVisibility(View.VISIBLE);
                tilSMHeight.setVisibility(View.VISIBLE);
                addedConfig.setVisibility(View.VISIBLE);
                onboardTemplate.setVisibility(View.VISIBLE);
                if (type == SMType.ePMP) {
                    if (isPSK) {
                        llWPA2.setVisibility(View.VISIBLE);
                        llPSK.setVisibility(View.GONE);
                    }
                    spinAuthType.setItemsArray(R.array.pppoe_auth_types_ePMP);
                    tilColorCode.setVisibility(View.GONE);
                    tilEpmpApSsid.setVisibility(View.VISIBLE);
                } else if (type == SMType.PMP) {
                    if (isPSK) {
                        llWPA2.setVisibility(View.GONE);
                        llPSK.setVisibility(View.VISIBLE);
                    }
                    spinAuthType.setItemsArray(R.array.pppoe_auth_types);
                    tilColorCode.setVisibility(View.VISIBLE);
                    tilEpmpApSsid.setVisibility(View.GONE);
                } else {
                    switchBridging.setVisibility(View.VISIBLE);
                    titleHostName.setVisibility(View.VISIBLE);
                    findViewById(R.id.tilSMName).setVisibility(View.GONE);
                    findViewById(R.id.titleCnMaestroOnboarding).setVisibility(View.GONE);
                    findViewById(R.id.tilFirmware).setVisibility(View.GONE);
                    tilSMHeight.setVisibility(View.GONE);
                    tilColorCode.setVisibility(View.GONE);
                    tilEpmpApSsid.setVisibility(View.GONE);
                    addedConfig.setVisibility(View.GONE);
                    onboardTemplate.setVisibility(View.GONE);
                }
                break;
            case R.id.spinnerAAAType:
                // Only AAA type position 3 asks for a username, as validateSecurityData expects.
                // Other types hide it and, when the password is blank, prefill a fixed value so
                // the required-password check passes.
                if (3 == itemIndex) {
                    tilAAAUsername.setVisibility(View.VISIBLE);
                } else {
                    tilAAAUsername.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(etAAAPassword.getText().toString())) {
                        etAAAPassword.setText("password");
                    }
                }
                break;
            case R.id.spinnerAuthType:
                // Username and password show for auth position 1, and always for SMType.ePMP, the
                // same rule validatePPPoE applies.
                int vi = itemIndex == 1 || type == SMType.ePMP ? View.VISIBLE : View.GONE;
                tilPPPoEUsername.setVisibility(vi);
                tilPPPoEPassword.setVisibility(vi);
                break;

            // Position 1 means a custom key, so only then is the matching key field shown; the 256
            // and WPA2 spinners below follow the same rule.
            case R.id.spinnerType:
                etCustomKey.setVisibility(itemIndex == 1 ? View.VISIBLE : View.GONE);
                break;
            case R.id.spinnerType256:
                etCustomKey256.setVisibility(itemIndex == 1 ? View.VISIBLE : View.GONE);
                break;
            case R.id.spinnerTypeWPA2:
                etCustomWPA2.setVisibility(itemIndex == 1 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Nothing to do when no item is chosen; layouts keep their last state.
     */
    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies the picked place's address into the address field; a cancelled pick only logs.
        if (requestCode == REQ_CODE_PICK_PLACE) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                InstallerLog.i(TAG, "Location selected from map: " + place.getLatLng());
                etAddress.setText(place.getAddress());
            } else {
                Log.e(TAG, "No location selected");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates every section and copies values into workOrder as it goes. Checks set valid to
     * false instead of returning, so all fields show their errors in one pass; in each combined
     * condition the section validator is called before valid is tested, so every validator always
     * runs.
     */
    private boolean validateInputData() {
        boolean valid = true;
        String custID = etCustomerID.getText().toString();
        // An order is created only on the first validation; later passes keep updating the same
        // object.
        if (workOrder == null)
            workOrder = new WorkOrder();

        if (TextUtils.isEmpty(custID)) {
            tilCustomerID.setError(getString(R.string.err_cust_id));
            valid = false;
        } else {
            tilCustomerID.setErrorEnabled(false);
            workOrder.setCustomerId(custID);
        }
        // Color code and SSID are copied only when typed, so an empty field keeps any earlier
        // value on the order.
        if (!TextUtils.isEmpty(etColorCode.getText().toString()))
            workOrder.setColorCode(Integer.parseInt(etColorCode.getText().toString()));
        if (!TextUtils.isEmpty(etEpmpApSsid.getText().toString())) {
            workOrder.setEpmpApSsid(etEpmpApSsid.getText().toString());
        }
        if (!TextUtils.isEmpty(etEpmpApSsid.getText().toString())) {
            workOrder.setEpmpApSsid(etEpmpApSsid.getText().toString());
        }

        String mode = spinMode.getSpinner().getSelectedItemPosition() == 1 ? "AUTOMATED" : "EDITABLE";
        workOrder.setMode(mode);
        workOrder.setCustomerName(etCustomerName.getText().toString());
        String phone = etPhone.getText().toString();
        // Phone is optional; when given, String.matches must accept the whole text against
        // Patterns.PHONE, not just a part of it.
        if (!TextUtils.isEmpty(phone) && !phone.matches(Patterns.PHONE.pattern())) {
            tilPhone.setError(getString(R.string.err_invalid_phone));
            valid = false;
        } else {
            tilPhone.setErrorEnabled(false);
            workOrder.setPhone(phone);
        }

        // The staging config is parsed only to prove it is a JSON object; the raw text is stored
        // either way.
        if (!TextUtils.isEmpty(etStagingConfig.getText())) {
            try {
                JSONObject jsonObject = new JSONObject(etStagingConfig.getText().toString());
            } catch (JSONException e) {
                showSnackbar("Staging config is not a valid json");
                valid = false;
            }
        }
        workOrder.setStagingConfig(etStagingConfig.getText().toString());

        workOrder.setAddress(etAddress.getText().toString());
        // Product is stored as the spinner's display text, and later checks compare it with
        // SMType.ePMP.toString(), so the two must spell the same.
        workOrder.setProduct(spinDeviceType.getSpinner().getSelectedItem().toString());


        // Device position 2 skips IP, security and onboarding checks: it needs only a host name,
        // stores it as the SM name and sets NAT as the opposite of bridging.
        if (spinDeviceType.getSpinner().getSelectedItemPosition() != 2) {
            if (!validateIpData() || !valid) {
                valid = false;
            }
            if (!validateSecurityData() || !valid) {
                valid = false;
            }

            if (!validateOnBoardingData() || !valid) {
                valid = false;
            }
        } else {
            String hostName = etHostName.getText().toString().trim();
            workOrder.setNatEnabled(!switchBridging.isChecked());
            workOrder.setSmName(hostName);
            if (TextUtils.isEmpty(hostName)) {
                titleHostName.setError("Please enter host name");
                valid = false;
            }
        }


        return valid;
    }

    /**
     * Checks SM name, height, IP mode and VLANs, and decides which IP config object survives for
     * the save.
     */
    private boolean validateIpData() {
        boolean valid = true;
        String smName = etSMName.getText().toString().trim();
        if (TextUtils.isEmpty(smName)) {
            tilSMName.setError(getString(R.string.err_sm_name));
            valid = false;
        } else {
            tilSMName.setErrorEnabled(false);
            workOrder.setSmName(smName);
        }
        // A blank height is an error; a number must lie in 0 to 500 inclusive, so 500 passes while
        // 501 or -1 fail, and text such as 12.5 fails parsing.
        if (TextUtils.isEmpty(etSMHeight.getText().toString())) {
            tilSMHeight.setError("Enter height from ground level");
            valid = false;
        } else if (etSMHeight.getText().toString().isEmpty()) {
            tilSMHeight.setErrorEnabled(false);
            workOrder.setSmHeight(0);
        } else {
            try {
                int smHeight = Integer.valueOf(etSMHeight.getText().toString());
                if (smHeight < 0 || smHeight > 500) {
                    tilSMHeight.setError("Height can be upto 500 meters");
                    valid = false;
                } else {
                    workOrder.setSmHeight(smHeight);
                    tilSMHeight.setErrorEnabled(false);
                }
            } catch (NumberFormatException e) {
                tilSMHeight.setError(getString(R.string.err_sm_height));
                valid = false;
            }
        }

        workOrder.setNatEnabled(switchNAT.isChecked());
        // Stores the IP mode as text and runs only that mode's validator; the other config is
        // nulled so an object from an earlier pass is not saved.
        switch (spinIP.getSpinner().getSelectedItemPosition()) {
            case 1:
                //Static
                workOrder.setIpSetting("Static");
                if (!validateStaticData() || !valid) {
                    valid = false;
                }
                mPPPPoEConfig = null;
                break;
            case 2:
                //PPPoE
                workOrder.setIpSetting("PPPoE");
                if (!validatePPPoE() || !valid) {
                    valid = false;
                }
                staticConfig = null;
                break;
            default:
                //DHCP
                workOrder.setIpSetting("DHCP");
                staticConfig = null;
                mPPPPoEConfig = null;
                break;
        }

        // An enabled VLAN switch needs a whole number, with no range check here. When off, the
        // VLAN is 0 for SMType.ePMP and 1 for other products; the data VLAN below follows the same
        // rule.
        if (switchVLAN.isChecked()) {
            try {
                int vlan = Integer.valueOf(etVLAN.getText().toString());
                workOrder.setManagementVLAN(vlan);
                etVLAN.setError(null);
            } catch (NumberFormatException e) {
                valid = false;
                etVLAN.setError(getString(R.string.err_vlan));
            }
        } else {
            if (SMType.ePMP.toString().equals(workOrder.getProduct())) {
                workOrder.setManagementVLAN(0);
            } else {
                workOrder.setManagementVLAN(1);
            }
        }

        if (switchVLANData.isChecked()) {
            try {
                int vlan = Integer.valueOf(etVLANData.getText().toString());
                workOrder.setDataVLAN(vlan);
                etVLANData.setError(null);
            } catch (NumberFormatException e) {
                valid = false;
                etVLANData.setError(getString(R.string.err_vlan_data));
            }
        } else {
            if (SMType.ePMP.toString().equals(workOrder.getProduct())) {
                workOrder.setDataVLAN(0);
            } else {
                workOrder.setDataVLAN(1);
            }
        }

        return valid;
    }

    /**
     * Builds a fresh StaticIpConfig on every pass, linked to the order's database id only when the
     * order is already stored. All four addresses must pass ValidationUtils.isValidIP, and fields
     * that fail are left unset on the config.
     */
    private boolean validateStaticData() {
        boolean valid = true;

        staticConfig = new StaticIpConfig();
        if (workOrder.getDbID() > 0)
            staticConfig.setWorkOrderId(workOrder.getDbID());

        //IP
        String ip = etIpAddress.getText().toString().trim();
        if (ValidationUtils.isValidIP(ip)) {
            tilIpAddress.setErrorEnabled(false);
            staticConfig.setIp(ip);
        } else {
            valid = false;
            tilIpAddress.setError(getString(R.string.err_invalid_ip));
        }

        //Subnet
        String subnet = etSubnet.getText().toString().trim();
        if (ValidationUtils.isValidIP(subnet)) {
            tilSubnet.setErrorEnabled(false);
            staticConfig.setSubnet(subnet);
        } else {
            valid = false;
            tilSubnet.setError(getString(R.string.err_invalid_subnet));
        }

        //Gateway
        String gateway = etGateway.getText().toString().trim();
        if (TextUtils.isEmpty(gateway) || !ValidationUtils.isValidIP(gateway)) {
            valid = false;
            tilGateway.setError(getString(R.string.err_invalid_gateway_ip));
        } else {
            tilGateway.setErrorEnabled(false);
            staticConfig.setGateway(gateway);
        }

        //DNS
        String prefDns = etPrefDNS.getText().toString().trim();
        if (TextUtils.isEmpty(prefDns) || !ValidationUtils.isValidIP(prefDns)) {
            valid = false;
            tilPrefDNS.setError(getString(R.string.err_pref_dns_ip));
        } else {
            tilPrefDNS.setErrorEnabled(false);
            staticConfig.setPrefDns(prefDns);
        }

        return valid;
    }

    /**
     * Builds a fresh PPPoEConfig. For SMType.ePMP the auth position maps to PAP at 1, CHAP at 2
     * and All otherwise, and credentials are required; other products require credentials only at
     * position 1, stored as chap/pap, and otherwise store none with blank credentials.
     */
    private boolean validatePPPoE() {
        boolean valid = true;
        mPPPPoEConfig = new PPPoEConfig();
        if (workOrder.getDbID() > 0)
            mPPPPoEConfig.setWorkOrderId(workOrder.getDbID());

        String accessConcentrator = etPPPoEAccessConcentrator.getText().toString().trim();
        String serviceName = etPPPoEServiceName.getText().toString().trim();

        mPPPPoEConfig.setAccessConcentrator(accessConcentrator);
        boolean isEpmp = SMType.ePMP.toString().equals(workOrder.getProduct());
        mPPPPoEConfig.setServiceName(serviceName);

        if (isEpmp || spinAuthType.getSpinner().getSelectedItemPosition() == 1) {
            if (isEpmp) {
                int authType = spinAuthType.getSpinner().getSelectedItemPosition();
                String authTypeString;
                switch (authType) {
                    case 1:
                        authTypeString = "PAP";
                        break;
                    case 2:
                        authTypeString = "CHAP";
                        break;
                    default:
                        authTypeString = "All";
                }
                mPPPPoEConfig.setAuthType(authTypeString);
            } else {
                mPPPPoEConfig.setAuthType("chap/pap");
            }

            // The username is trimmed but the password is kept as typed, so its spaces count.
            String username = etPPPoEUsername.getText().toString().trim();
            String password = etPPPoEPassword.getText().toString();

            if (TextUtils.isEmpty(username)) {
                valid = false;
                tilPPPoEUsername.setError(getString(R.string.err_username));
            } else {
                tilPPPoEUsername.setErrorEnabled(false);
                mPPPPoEConfig.setUsername(username);
            }

            if (TextUtils.isEmpty(password)) {
                valid = false;
                tilPPPoEPassword.setError(getString(R.string.err_password));
            } else {
                tilPPPoEPassword.setErrorEnabled(false);
                mPPPPoEConfig.setPassword(password);
            }
        } else {
            mPPPPoEConfig.setAuthType("none");
            mPPPPoEConfig.setUsername("");
            mPPPPoEConfig.setPassword("");
        }

        return valid;
    }

    /**
     * Stores security as "0", "1" or "2" from the spinner, the same strings fillData switches on,
     * and builds or updates pskConfig or aaaConfig.
     */
    protected boolean validateSecurityData() {
        boolean valid = true;


        switch (spinSecurity.getSpinner().getSelectedItemPosition()) {
            case 1:
                //PSK
                workOrder.setSecurity("1");

                // SMType.ePMP uses one WPA2 key: a custom key at position 1 must pass
                // isValidWP2Key, and the 256 type is forced to 0. The key text is copied even when
                // no custom key is chosen.
                if (SMType.values()[spinDeviceType.getSpinner().getSelectedItemPosition()] == SMType.ePMP) {
                    if (spinnerTypeWPA2.getSpinner().getSelectedItemPosition() == 1) {
                        if (!ValidationUtils.isValidWP2Key(etCustomWPA2.getText().toString())) {
                            valid = false;
                            etCustomWPA2.setError(getString(R.string.invalid_key));
                        } else {
                            etCustomWPA2.setError(null);
                        }
                    }
                    // An existing config, such as one loaded by fillData, is updated in place
                    // instead of replaced.
                    if (pskConfig == null)
                        pskConfig = new PSKConfig();
                    pskConfig.setPskType(spinnerTypeWPA2.getSpinner().getSelectedItemPosition());
                    pskConfig.setKey(etCustomWPA2.getText().toString());
                    pskConfig.setPskType256(0);
                } else {
                    // Other products check each custom key with isHexString separately, so either
                    // key can fail on its own.
                    if (spinnerType.getSpinner().getSelectedItemPosition() == 1) {
                        if (!ValidationUtils.isHexString(etCustomKey.getText().toString())) {
                            valid = false;
                            etCustomKey.setError(getString(R.string.invalid_key_128));
                        } else {
                            etCustomKey.setError(null);
                        }
                    }
                    if (spinnerType256.getSpinner().getSelectedItemPosition() == 1) {
                        if (!ValidationUtils.isHexString(etCustomKey256.getText().toString())) {
                            valid = false;
                            etCustomKey256.setError(getString(R.string.invalid_key_256));
                        } else {
                            etCustomKey256.setError(null);
                        }
                    }

                    if (pskConfig == null)
                        pskConfig = new PSKConfig();
                    pskConfig.setPskType(spinnerType.getSpinner().getSelectedItemPosition());
                    pskConfig.setKey(etCustomKey.getText().toString());
                    pskConfig.setPskType256(spinnerType256.getSpinner().getSelectedItemPosition());
                    pskConfig.setKey256(etCustomKey256.getText().toString());
                }


                break;
            case 2:
                //AAA
                workOrder.setSecurity("2");
                // The username is required only for type 3, the password always, identity only
                // when phase 1 is not position 1, and the realm only when its switch is on. The
                // config below is filled whether or not these checks passed.
                int type = spinnerAAAType.getSpinner().getSelectedItemPosition();
                if (3 == type) {
                    String username = etAAAUsername.getText().toString().trim();
                    if (TextUtils.isEmpty(username)) {
                        valid = false;
                        tilAAAUsername.setError(getString(R.string.invalid_radius_server_user_id));
                    } else {
                        tilAAAUsername.setErrorEnabled(false);
                    }
                } else {
                    tilAAAUsername.setErrorEnabled(false);
                }
                if (TextUtils.isEmpty(etAAAPassword.getText())) {
                    valid = false;
                    tilAAAPassword.setError(getString(R.string.invalid_radius_server_password));
                } else {
                    tilAAAPassword.setErrorEnabled(false);
                }

                if (spinPhase1.getSpinner().getSelectedItemPosition() != 1) {
                    String identity = etIdentity.getText().toString().trim();
                    if (TextUtils.isEmpty(identity)) {
                        valid = false;
                        tilIdentity.setError(getString(R.string.invalid_identity));
                    } else {
                        tilIdentity.setErrorEnabled(false);
                    }

                    if (switchRealm.isChecked()) {
                        String realm = etRealm.getText().toString().trim();
                        if (TextUtils.isEmpty(realm)) {
                            valid = false;
                            etRealm.setError(getString(R.string.invalid_realm));
                        }
                    }
                } else {
                    tilIdentity.setErrorEnabled(false);
                }

                if (aaaConfig == null)
                    aaaConfig = new AAAConfig();
                aaaConfig.setAaaSecurityType(type);
                aaaConfig.setUsername(etAAAUsername.getText().toString().trim());
                aaaConfig.setPassword(etAAAPassword.getText().toString());
                aaaConfig.setPhase1(spinPhase1.getSpinner().getSelectedItemPosition());
                aaaConfig.setPhase2(spinPhase2.getSpinner().getSelectedItemPosition());
                aaaConfig.setIdentity(etIdentity.getText().toString().trim());
                aaaConfig.setRealmEnabled(switchRealm.isChecked());
                aaaConfig.setRealm(etRealm.getText().toString().trim());

                break;
            default:
                //None
                workOrder.setSecurity("0");
                // None drops both security configs, so the save task receives nulls for them.
                pskConfig = null;
                aaaConfig = null;
                break;
        }

        return valid;
    }

    /**
     * Copies comments, firmware and template, then turns the template rows into one JSON object
     * keyed by label. A repeated label keeps only its last value, since JSONObject.put replaces an
     * existing name; if put throws for a row, a toast is shown and validation fails.
     */
    private boolean validateOnBoardingData() {
        workOrder.setComments(etComments.getText().toString().trim());
        workOrder.setFirmware(etFirmware.getText().toString());
        workOrder.setTemplate(etTemplate.getText().toString());
        if (templateAdapter != null) {
            List<VariableData> variableData = templateAdapter.getVariableData();
            JSONObject jsonObject = new JSONObject();
            for (VariableData vd : variableData) {
                try {
                    jsonObject.put(vd.getLabel(), vd.getValue());
                } catch (JSONException e) {
                    Toast.makeText(NewWorkOrderActivity.this, "Please check template data", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            workOrder.setTemplateVariables(jsonObject);
        } else {
            // Without an adapter the order gets an empty JSON object rather than null.
            workOrder.setTemplateVariables(new JSONObject());
        }
        return true;
    }

    /**
     * Geocodes the address over HTTP through Retrofit. Connect, read and write are each limited to
     * 5 seconds, and a separate 10-second timer cancels the call; the isCompleted flag decides
     * which of the three outcomes reaches selectAddress.
     */
    private void fetchLocation(String address) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://maps.googleapis.com/")
                .client(okHttpClient)
                .build();

        GeocodeService service = retrofit.create(GeocodeService.class);

        // Marks a lookup as running; the three outcomes below test this flag.
        isCompleted.set(false);
        final Call<ResponseBody> call = service.geocode(address);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                InstallerLog.d(TAG, "Geocode onResponse code:" + response.code());
                // A response that arrives after the timer fired is dropped, since the save already
                // started without coordinates.
                if (isCompleted.get()) {
                    InstallerLog.d(TAG, "Task timeout before. Returning...");
                    return;
                }
                isCompleted.set(true);
                // Any status other than 200 saves without coordinates.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    selectAddress(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Takes the first result's geometry.location; an empty results array or a
                    // missing key throws into the catch, which also saves without coordinates.
                    JSONObject location = jsonObject.getJSONArray("results")
                            .getJSONObject(0)
                            .getJSONObject("geometry")
                            .getJSONObject("location");
                    double lat = location.getDouble("lat");
                    double lng = location.getDouble("lng");
                    InstallerLog.i(TAG, "lat: " + lat);
                    InstallerLog.i(TAG, "lng: " + lng);

                    // Only latitude and longitude are set, the only parts selectAddress reads.
                    android.location.Address address1 = new Address(Locale.getDefault());
                    address1.setLatitude(lat);
                    address1.setLongitude(lng);
                    selectAddress(address1);
                } catch (Exception e) {
                    InstallerLog.e(TAG, "Geocode exception: " + e.getMessage());
                    selectAddress(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                InstallerLog.e(TAG, "Geocode failed: " + t.getMessage());
                // getAndSet claims completion and reports whether another outcome claimed it
                // first; a failure caused by the timer's cancel lands here and returns.
                if (isCompleted.getAndSet(true))
                    return;
                selectAddress(null);
            }
        });

        // Give up on geocoding after a fixed delay and save without a location
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InstallerLog.e(TAG, "Geocode task timed out.");
                // If the response or failure came first, the timer does nothing; otherwise it
                // cancels the call and saves without coordinates.
                if (isCompleted.get()) {
                    InstallerLog.d(TAG, "Task already completed. Returning...");
                    return;
                }
                isCompleted.set(true);
                InstallerLog.i(TAG, "Cancelling call...");
                call.cancel();
                selectAddress(null);
            }
        }, 10000L);
    }

    /**
     * Last step of a save: writes the coordinates, or zero coordinates and zero distance when none
     * were found, then runs SaveWorkOrderTask on the thread pool executor with the order and its
     * four config objects, any of which may be null. workOrder must exist here, which
     * validateInputData ensures.
     */
    private void selectAddress(android.location.Address address1) {
        if (address1 != null) {
            InstallerLog.d(TAG, "setting location for WorkOrder: LAT:" + address1.getLatitude() + " LNG:" + address1.getLongitude());
            workOrder.setLatitude(address1.getLatitude());
            workOrder.setLongitude(address1.getLongitude());
        } else {
            workOrder.setDistance(0f);
            workOrder.setLatitude(0);
            workOrder.setLongitude(0);
        }

        new SaveWorkOrderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workOrder, staticConfig, mPPPPoEConfig, pskConfig, aaaConfig);
    }

    /**
     * Reads the ScanResult extra as JSON and fills the form only when its type field equals
     * cnArcherWO. Empty text or another type closes the screen; invalid JSON or a missing type
     * field shows an Invalid data toast and closes it too.
     */
    private void createWorkOrderFromFileData() {
        String scanResult = getIntent().getStringExtra("ScanResult");
        if (!TextUtils.isEmpty(scanResult)) {
            // Marks the order as scanned so fillData uses the configs inside the parsed WorkOrder
            // rather than database lookups.
            this.scanResult = getIntent().hasExtra("ScanResult");
            try
            {
                JSONObject data = new JSONObject(scanResult);
                if(data.getString("type").equals("cnArcherWO"))
                {
                    WorkOrder workOrder = WorkOrder.createFromJSON(data);
                    fillData(workOrder);
                }
                else
                {
                    finish();
                }
            }
            catch (JSONException e)
            {
                Log.d(TAG,"Unable to create workorder from file "+e.getMessage());
                Toast.makeText(this, "Invalid data", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else {
            Log.d(TAG,"Unable to create workorder from file, No data found in file!");
            Toast.makeText(this,"No data found in file!",Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
