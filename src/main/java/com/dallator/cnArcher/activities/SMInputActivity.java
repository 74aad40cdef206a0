/*
 * Collects a subscriber module's install settings: name, height, NAT and IP mode (DHCP, static or
 * PPPoE), VLANs, security (none, pre-shared key or AAA) and the access point to join. Fields are
 * prefilled from shared preferences when there is no work order, or from the work order once
 * onBaseDataLoaded fires. AP choices arrive in onActivityResult from the scan, selection and
 * nearby-AP screens, matched by request code. On Next, validateInputData must pass before
 * createInstallSummary writes the summary, its IP config and its security rows to the database.
 * moveToNextScreen then hands the summary to the PMP or ePMP configuration screen.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProviders;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.features.ipconfig.CBRSViewModel;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.features.scan.NearByAPonMaps;
import com.dallator.cnArcher.features.scan.NearbyAPAdapter;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.scanresult.ScanPMPAPResultScreen;
import com.dallator.cnArcher.features.scanresult.ScanResultAPePMP;
import com.dallator.cnArcher.features.settings.CnMaestroSettings;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.ResultState;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both listener interfaces are served by one method each: switches route through onCheckedChanged
 * and labelled spinners through onItemChosen, and each method dispatches on the view ID. Much of
 * the behaviour forks on smType: ePMP gets an SSID field, a single WPA2 key and its own PPPoE auth
 * list, while PMP gets a color code, 128/256-bit keys and CBRS handling.
 */
public class SMInputActivity extends BaseDrawerActivity implements CompoundButton.OnCheckedChangeListener, LabelledSpinner.OnItemChosenListener {

    private static final String TAG = SMInputActivity.class.getSimpleName();
    // AP scan
    private static final int REQ_PMP_AP_SCAN = 2;
    private static final int REQ_EPMP_AP_SCAN = 4;
    // Nearby AP
    private static final int REQ_EPMP_NEARBY_AP = 8;
    private static final int REQ_PMP_NEARBY_AP = 16;

    // AP selection
    private static final int REQ_EPMP_AP_SELECTION = 32;
    private static final int REQ_PMP_AP_SELECTION = 64;

    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";

    //Sm
    private EditText etSMName;
    private EditText etSMHeight;
    private SwitchCompat switchNAT;
    private LabelledSpinner spinIP;
    private View systemUIView;


    // PMP Views
    private EditText etColorCode;
    private TextInputLayout tilColorcode;

    // ePMP
    private EditText etEpmpAPssid;
    private TextInputLayout tilEpmpSSID;

    // IP Settings
    private View contentStatic;
    private View contentPPPoE;
    // Static
    private TextInputLayout tilPrefDNS;
    private EditText etIpAddress;
    private EditText etSubnet;
    private EditText etGateway;
    private EditText etPrefDNS;

    //PPPoE
    private EditText etPPPoEAccessConcentrator;
    private EditText etPPPoEServiceName;
    private LabelledSpinner spinAuthType;
    private TextInputLayout tilPPPoEUsername;
    private TextInputLayout tilPPPoEPassword;
    private EditText etPPPoEUsername;
    private EditText etPPPoEPassword;

    // vlan
    private SwitchCompat switchVLAN;
    private SwitchCompat switchVLANData;
    private EditText etVLAN;
    private EditText etVLANData;

    // security
    private RadioGroup securityRadioGroup;
    private RadioButton noneRadioButton;
    private RadioButton aaaRadioButton;
    private RadioButton pskRadioButton;
    // PSK
    private View llPSK;
    private View llWPA2;
    private EditText etCustomKey;
    private EditText etCustomKey256;
    private EditText etCustomWPA2;

    // AAA
    private LabelledSpinner spinnerAAAType;
    private View llAAA;
    private TextInputLayout tilAAAUsername;
    private EditText etAAAUsername;
    private TextInputLayout tilAAAPassword;
    private EditText etAAAPassword;
    private TextInputLayout tilIdentity;
    private EditText etIdentity;
    private EditText etRealm;
    private LabelledSpinner spinPhase1;
    private LabelledSpinner spinPhase2;
    private SwitchCompat switchRealm;


    // Static IP input layouts
    private TextInputLayout inputLayoutIPAddress;
    private TextInputLayout inputLayoutSubnetMask;
    private TextInputLayout inputLayoutGatewayIP;

    // AAA Advance
    private LinearLayout linearLayoutAAAAdvanced;

    /**
     * The ePMP AP chosen on the nearby-AP or selection screen. validateSecurityData checks it
     * against the configured security, and moveToNextScreen passes it as the "AP" extra. It stays
     * null until an AP is chosen.
     */
    private APePMPScanModel mSelectedEpmpAP;

    /**
     * The IP spinner position: 0 is DHCP, 1 is Static and 2 is PPPoE. This matches the list order
     * built for the NAT switch in onCheckedChanged. validateIpData and
     * saveIpSettingInInstallSummary switch on this value, and any other value is treated as DHCP.
     */
    private int selectedIPConfig;

    /**
     * These security configs are held in memory between validation and saving. Each is null
     * whenever its security type is not the selected one; the none branches of the validate, save
     * and restore methods clear both.
     */
    private AAAConfig aaaConfig;
    private PSKConfig pskConfig;

    /**
     * The PMP AP returned by the selection screen. Its color code fills the color code field, and
     * PMPUtils checks its security against the configured one before Next is allowed.
     */
    private APScanResultModel pmpApScanModel;

    private TextInputLayout tilSMName;
    private TextInputLayout tilSMHeight;

    /**
     * Used whenever a VLAN switch is off or its text is not a number. initViews overwrites it from
     * smType: 0 for ePMP, 1 otherwise.
     */
    private int defaultVLAN = 1;
    /**
     * Ensures the work order fills the fields only the first time base data loads, so a later
     * onBaseDataLoaded call cannot overwrite the user's edits.
     */
    private boolean isBaseDataLoadedOnce;
    /**
     * On the first "scan for AP" tap, the selection screen opens on results read from the SM.
     * Later taps run startAPScan, which scans again first.
     */
    private boolean isScanForAPBtnClickedOnce;
    /**
     * Holds -1 until a PMP AP is picked on the nearby-AP map. It then holds the "AUTH_TYPE" extra,
     * and validateSecurityData compares it with the chosen security only when it is above -1.
     */
    protected int nearByApAuthType = -1;
    private boolean isTransactionPending = false;
    /**
     * The tower tag from the last successful scan. While it is empty, showAPSelection falls back
     * to the "Eval 1" tag and asks for results to be read from the SM.
     */
    private String screenTag = "";

    private ImageButton imgBtnColorCodeMenu;
    private ImageButton imgBtnPskCustomKey128;
    private ImageButton imgBtnPskCustomKey256;
    private ImageButton imgBtnCustomKeyWPA2;

    /**
     * A key field showing the default label is cleared on its first touch, and this listener then
     * detaches itself so later touches keep typed text. The field is then switched to masked
     * entry. Returning false lets the touch carry on to the EditText, so it still gets focus and a
     * cursor. The "reset to default" menus reattach this listener after restoring the label.
     */
    View.OnTouchListener editTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ((EditText) v).setText("");
            ((EditText) v).setOnTouchListener(null);
            switch (v.getId()) {
                case R.id.etCustomKey:
                    PasswordUtil.setUp(etCustomKey);
                    PasswordUtil.doVisible(etCustomKey, false);
                    break;
                case R.id.etCustomKey256:
                    PasswordUtil.setUp(etCustomKey256);
                    PasswordUtil.doVisible(etCustomKey256, false);
                    break;
                case R.id.etCustomWPA2:
                    // The reset menu leaves this field as plain text so the default label is
                    // readable. Here it becomes a password field again before PasswordUtil sets it
                    // up.
                    etCustomWPA2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    PasswordUtil.setUp(etCustomWPA2);
                    PasswordUtil.doVisible(etCustomWPA2, false);
                    break;

            }

            return false;
        }
    };
    private TextInputLayout tilPSKCustomKey128;
    private TextInputLayout tilPSKCustomKey256;
    private TextInputLayout tilCustomWPA2;

    /**
     * setContentView must run before initViews, because every findViewById there needs the
     * inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sminput);
        // Cached here because hideSystemUI uses it, and hideSystemUI is called just below and
        // again from the visibility listener and onResume.
        systemUIView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A visibility of 0 means no system UI flags are set, so the bars have
                            // come back; they are hidden again.
                            if (visibility == 0) {
                                hideSystemUI();
                            }
                        }
                    });
        }
        hideSystemUI();
        initViews();

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
    }

    /**
     * Looks up every view and wires the listeners, then applies smType-dependent defaults and
     * visibility. This method reads smType and installSummary, so both must already be set when
     * onCreate runs. Color code, SSID and key fields also get their popup menus here.
     */
    private void initViews() {
        switchNAT = findViewById(R.id.switchNAT);
        spinIP = findViewById(R.id.spinIP);
        //PMP specific
        etColorCode = findViewById(R.id.etColorCode);
        tilColorcode = findViewById(R.id.tilColorcode);
        // ePMP
        etEpmpAPssid = findViewById(R.id.etEpmpApSSID);
        tilEpmpSSID = findViewById(R.id.titlePMPAPSSID);


        contentStatic = findViewById(R.id.llStaticIpConfig);
        contentPPPoE = findViewById(R.id.llPPPoE);
        tilSMName = findViewById(R.id.tilSMName);
        tilSMHeight = findViewById(R.id.tilSMHeight);
        etSMName = findViewById(R.id.etSMName);
        etSMName.setOnFocusChangeListener(onFocusChangeListener);

        etSMHeight = findViewById(R.id.etSMHeight);
        etSMHeight.setOnFocusChangeListener(onFocusChangeListener);

        // Static
        tilPrefDNS = findViewById(R.id.tilPrefDNS);
        etIpAddress = findViewById(R.id.etIpAddress);
        etSubnet = findViewById(R.id.etSubnetMask);
        etSubnet.setOnFocusChangeListener(onFocusChangeListener);

        etGateway = findViewById(R.id.etGatewayIP);
        etGateway.setOnFocusChangeListener(onFocusChangeListener);

        etPrefDNS = findViewById(R.id.etPrefDNS);
        etPrefDNS.setOnFocusChangeListener(onFocusChangeListener);
        //PPPoE
        etPPPoEAccessConcentrator = findViewById(R.id.etPPPoEAccessConcentrator);
        etPPPoEAccessConcentrator.setOnFocusChangeListener(onFocusChangeListener);
        etPPPoEServiceName = findViewById(R.id.etPPPoEServiceName);
        etPPPoEServiceName.setOnFocusChangeListener(onFocusChangeListener);
        spinAuthType = findViewById(R.id.spinnerAuthType);
        tilPPPoEUsername = findViewById(R.id.tilUserName);
        tilPPPoEPassword = findViewById(R.id.tilPassword);
        //PPPoE UserName and Password
        etPPPoEUsername = findViewById(R.id.etPPPoEUsername);
        etPPPoEUsername.setOnFocusChangeListener(onFocusChangeListener);
        etPPPoEPassword = findViewById(R.id.etPPPoEPassword);
        etPPPoEPassword.setOnFocusChangeListener(onFocusChangeListener);
        // vlan
        switchVLAN = findViewById(R.id.toggleVLAN);
        switchVLANData = findViewById(R.id.toggleVLANData);
        etVLAN = findViewById(R.id.etVLAN);
        etVLAN.setOnFocusChangeListener(onFocusChangeListener);
        etVLANData = findViewById(R.id.etVLANData);
        etVLANData.setOnFocusChangeListener(onFocusChangeListener);

        // security
        securityRadioGroup = findViewById(R.id.radioGroupSecurity);
        noneRadioButton = findViewById(R.id.radioButtonNone);
        aaaRadioButton = findViewById(R.id.radioButtonAAA);
        pskRadioButton = findViewById(R.id.radioButtonPreSharedKey);
        //PSK
        llPSK = findViewById(R.id.llPSK);
        llWPA2 = findViewById(R.id.llWPA2);
        etCustomKey = findViewById(R.id.etCustomKey);
        etCustomKey.setOnFocusChangeListener(onFocusChangeListener);
        etCustomKey256 = findViewById(R.id.etCustomKey256);
        etCustomKey256.setOnFocusChangeListener(onFocusChangeListener);
        etCustomWPA2 = findViewById(R.id.etCustomWPA2);
        etCustomWPA2.setOnFocusChangeListener(onFocusChangeListener);
        // AAA

        spinnerAAAType = findViewById(R.id.spinnerAAAType);
        llAAA = findViewById(R.id.llAAA);
        tilAAAUsername = findViewById(R.id.tilAAAUsername);
        etAAAUsername = findViewById(R.id.etAAAUsername);
        etAAAUsername.setOnFocusChangeListener(onFocusChangeListener);
        tilAAAPassword = findViewById(R.id.tilAAAPassword);
        etAAAPassword = findViewById(R.id.etAAAPassword);
        etAAAPassword.setOnFocusChangeListener(onFocusChangeListener);

        tilIdentity = findViewById(R.id.tilIdentity);

        etIdentity = findViewById(R.id.etIdentity);
        etIdentity.setOnFocusChangeListener(onFocusChangeListener);
        etRealm = findViewById(R.id.etRealm);
        etRealm.setOnFocusChangeListener(onFocusChangeListener);
        spinPhase1 = findViewById(R.id.spinPhase1);
        spinPhase2 = findViewById(R.id.spinPhase2);
        switchRealm = findViewById(R.id.switchRealm);

        switchNAT.setOnCheckedChangeListener(this);
        spinIP.setOnItemChosenListener(this);
        spinAuthType.setOnItemChosenListener(this);
        switchVLAN.setOnCheckedChangeListener(this);
        switchVLANData.setOnCheckedChangeListener(this);
        securityRadioGroup = findViewById(R.id.radioGroupSecurity);
        spinnerAAAType.setOnItemChosenListener(this);
        spinPhase1.setOnItemChosenListener(this);
        spinPhase2.setOnItemChosenListener(this);
        switchRealm.setOnCheckedChangeListener(this);
        // Text Input Layout for basic validation
        inputLayoutIPAddress = findViewById(R.id.tilIPAddress);
        inputLayoutSubnetMask = findViewById(R.id.tilSubnetMask);
        inputLayoutGatewayIP = findViewById(R.id.tilGatewayIP);

        linearLayoutAAAAdvanced = findViewById(R.id.aaaAdvancedView);

        imgBtnColorCodeMenu = findViewById(R.id.colorCodeMenuOptions);
        imgBtnPskCustomKey128 = findViewById(R.id.etCustomKey128MenuOptions);
        imgBtnPskCustomKey256 = findViewById(R.id.etCustomKey256MenuOptions);
        imgBtnCustomKeyWPA2 = findViewById(R.id.etCustomWPA2MenuOptions);

        tilPSKCustomKey128 = findViewById(R.id.etCustomKeyTextInputLayout);
        tilPSKCustomKey256 = findViewById(R.id.etCustomKey256TextInputLayout);
        tilCustomWPA2 = findViewById(R.id.etCustomWPA2TextInputLayout);


        // Shows the panel for the checked security type. On ePMP, pre-shared key uses the single
        // WPA2 panel; otherwise it uses the 128/256-bit key panel. Any other ID, including the
        // None button, hides all three panels.
        securityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonAAA:
                        llPSK.setVisibility(View.GONE);
                        llWPA2.setVisibility(View.GONE);
                        llAAA.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radioButtonPreSharedKey:
                        llAAA.setVisibility(View.GONE);
                        if (smType == SMType.ePMP) {
                            llWPA2.setVisibility(View.VISIBLE);
                            llPSK.setVisibility(View.GONE);
                        } else {
                            llPSK.setVisibility(View.VISIBLE);
                            llWPA2.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        llPSK.setVisibility(View.GONE);
                        llWPA2.setVisibility(View.GONE);
                        llAAA.setVisibility(View.GONE);
                        break;
                }
            }
        });

        PasswordUtil.setUp(etPPPoEPassword);
        PasswordUtil.setUp(etAAAPassword);
        // The default VLAN is 0 for ePMP and 1 for other SM types, as on the IP configuration screen.
        defaultVLAN = smType == SMType.ePMP ? 0 : 1;
        if (smType == SMType.ePMP) {
            tilColorcode.setVisibility(View.GONE);
            tilEpmpSSID.setVisibility(View.VISIBLE);
        } else {
            tilColorcode.setVisibility(View.VISIBLE);
            tilEpmpSSID.setVisibility(View.GONE);
        }

        // Suggest a gateway in the same subnet once the IP address field loses focus
        etIpAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                String ip = etIpAddress.getText().toString();
                try {
                    if (ValidationUtils.isValidIP(ip)) {
                        StringBuilder gateWay = new StringBuilder(ip.substring(0, ip.lastIndexOf(".")));
                        String lastPartGW = ip.substring(ip.lastIndexOf(".") + 1);
                        int lastDigit = Integer.valueOf(lastPartGW);
                        if (lastDigit == 1) {
                            gateWay.append(".0");
                        } else {
                            gateWay.append(".1");
                        }
                        etGateway.setText(gateWay.toString());
                    }
                } catch (Exception e) {
                    // If parsing the last octet throws, the IP text itself is copied into the
                    // gateway field.
                    etGateway.setText(ip);
                }
            }
        });


        // CBRS state is observed only for PMP. When CBRS is enabled, the height field shows a
        // label and is disabled. Both height parsers then fail on that label and skip it:
        // validateIpData raises no error, createInstallSummary keeps the previous height, and
        // saveIpSettingInInstallSummary stores 0. installSummary must be non-null when a result
        // arrives.
        if (smType == SMType.PMP) {
            CBRSViewModel cbrsViewModel = ViewModelProviders.of(SMInputActivity.this).get(CBRSViewModel.class);
            cbrsViewModel.isCBRSEnabled().observe(SMInputActivity.this, state -> {
                InstallerLog.i(TAG, "CBRS: " + state.toString());
                if (state instanceof ResultState.Success) {
                    boolean cbrsEnabled = (boolean) ((ResultState.Success) state).getData();
                    if (cbrsEnabled) {
                        installSummary.setCbrsEnabled(1);
                        InstallerLog.i(TAG, "CBRS: Enabled");
                        etSMHeight.setText(R.string.set_by_cpi);
                        etSMHeight.setEnabled(false);
                    } else {
                        installSummary.setCbrsEnabled(0);
                        InstallerLog.i(TAG, "CBRS: Disabled");
                    }
                } else if (state instanceof ResultState.Error) {
                    InstallerLog.e(TAG, "CBRS: Error");
                    showSnackbar(R.string.err_cbrs);
                }
            });
        }
        // Preferences are restored only without a work order (ID 0). With a work order,
        // onBaseDataLoaded fills the security fields instead.
        if (workOrderId == 0 && installSummary != null) {
            updateSecurityViewFromPrefs();
        }

        etCustomKey.setOnTouchListener(editTextTouchListener);
        etCustomKey256.setOnTouchListener(editTextTouchListener);
        etCustomWPA2.setOnTouchListener(editTextTouchListener);

        // Color code menu: the nearby-AP option is refused when the server type is "3" outside
        // demo mode. Both options first call createInstallSummary, so the summary passed to the
        // next screen already has a database ID and the current field values.
        imgBtnColorCodeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(SMInputActivity.this, v);
                // Called before inflating so the popup shows its menu icons. If the reflection
                // fails, the menu still opens, without icons.
                setForceShowIcon(popup);
                popup.getMenuInflater().inflate(R.menu.menu_color_code_option, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_nearbyAp:
                                if ("3".equals(CNMaestroUtils.getServerType()) && !isDemoMode()) {
                                    showSnackbar("cnMaestro is not enabled. Please modify your cloud settings");
                                } else {
                                    createInstallSummary();
                                    showNearByAP();
                                }
                                break;
                            case R.id.item_scan_for_ap:
                                createInstallSummary();
                                if (!isScanForAPBtnClickedOnce) {
                                    isScanForAPBtnClickedOnce = true;
                                    showAPSelection(screenTag);
                                } else {
                                    startAPScan();
                                }
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        // These reset menus do not check which item was tapped, so any item restores the default
        // label. Each one shows the label as plain uppercase text and reattaches the touch
        // listener, so the next touch clears it again. validateSecurityData and the save method
        // treat that exact label as the "default key" case.
        imgBtnPskCustomKey128.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(SMInputActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.menu_reset_to_default, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        etCustomKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        etCustomKey.setText(getString(R.string.label_default));
                        PasswordUtil.doVisible(etCustomKey, true);
                        etCustomKey.setOnTouchListener(editTextTouchListener);
                        return false;
                    }
                });
                popup.show();
            }
        });
        imgBtnPskCustomKey256.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(SMInputActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.menu_reset_to_default, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        etCustomKey256.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
                        etCustomKey256.setText(getString(R.string.label_default));
                        PasswordUtil.doVisible(etCustomKey256, true);
                        etCustomKey256.setOnTouchListener(editTextTouchListener);
                        return false;
                    }
                });
                popup.show();
            }
        });
        imgBtnCustomKeyWPA2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(SMInputActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.menu_reset_to_default, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        etCustomWPA2.setText(getString(R.string.label_default));
                        etCustomWPA2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                        PasswordUtil.doVisible(etCustomWPA2, true);
                        etCustomWPA2.setOnTouchListener(editTextTouchListener);
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Finds the field named "mPopup" among the popup's own declared fields and opens it up through
     * reflection. It then calls setForceShowIcon(true) on the helper object that field holds.
     * getDeclaredFields does not include inherited fields, so if the field is absent the loop ends
     * quietly. Any exception is caught and printed.
     */
    public void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        if (workOrder != null && !isBaseDataLoadedOnce) {
            isBaseDataLoadedOnce = true;
            populateFieldWithWorkOrderData();
        }
    }

    /**
     * A key type of 1 means a custom key: its field is shown and filled. Otherwise the field is
     * hidden. ePMP and other non-PMP types use only the WPA2 key and return early; PMP handles the
     * 128- and 256-bit keys independently. When there is no config, only an error is logged and
     * the views are left unchanged.
     */
    private void fillPSKData() {
        if (pskConfig == null) {
            InstallerLog.e(TAG, "ERROR: WorkOrder's PSKConfig is null");
            return;
        }

        if (smType != SMType.PMP) {
            if (pskConfig.getPskType() == 1) {
                etCustomWPA2.setVisibility(View.VISIBLE);
                etCustomWPA2.setText(pskConfig.getKey());
            } else {
                etCustomWPA2.setVisibility(View.GONE);
            }
            return;
        }
        if (pskConfig.getPskType() == 1) {
            etCustomKey.setVisibility(View.VISIBLE);
            etCustomKey.setText(pskConfig.getKey());
        } else {
            etCustomKey.setVisibility(View.GONE);
        }
        if (pskConfig.getPskType256() == 1) {
            etCustomKey256.setVisibility(View.VISIBLE);
            etCustomKey256.setText(pskConfig.getKey256());
        } else {
            etCustomKey256.setVisibility(View.GONE);
        }
    }

    /**
     * The AAA type and phase values are stored as raw spinner positions. The order of items in
     * those spinner arrays therefore has to stay aligned with the values saved in the database and
     * preferences.
     */
    private void fillAAAData() {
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

    /**
     * Turning NAT on adds "PPPoE" as position 2 of the IP list; turning it off rebuilds the list
     * with only DHCP and Static. The VLAN switches show or hide their entry fields. Turning the
     * realm switch off also clears any realm error, because validation only checks the realm while
     * the switch is on.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        List<String> list;
        switch (compoundButton.getId()) {
            case R.id.switchNAT:
                list = new ArrayList<>();
                list.add("DHCP");
                list.add("Static");
                if (isChecked) {
                    list.add("PPPoE");
                }
                spinIP.setItemsArray(list);
                break;
            case R.id.toggleVLAN:
                etVLAN.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.toggleVLANData:
                etVLANData.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;

            case R.id.switchRealm:
                if (!isChecked) etRealm.setError(null);
                etRealm.setEnabled(isChecked);
                break;
        }
    }

    /**
     * isCpe is true only for ePMP; it decides whether the WPA2 panel and the always-visible PPPoE
     * credentials apply.
     */
    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        boolean isCpe = smType == SMType.ePMP;
        switch (labelledSpinner.getId()) {
            case R.id.spinIP:

                // Kept in a field because validateIpData and saveIpSettingInInstallSummary read it
                // later. Positions 1 and 2 show the static and PPPoE panels respectively.
                selectedIPConfig = spinIP.getSpinner().getSelectedItemPosition();
                contentStatic.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                contentPPPoE.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                break;
            // Position 1 is pre-shared key and position 2 is AAA, mirroring the radio group
            // listener's panel choices.
            case R.id.spinSecurity:
                switch (position) {
                    case 1:
                        llAAA.setVisibility(View.GONE);
                        if (isCpe) {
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
                        llPSK.setVisibility(View.GONE);
                        llWPA2.setVisibility(View.GONE);
                        llAAA.setVisibility(View.GONE);
                        break;
                }
                break;
            case R.id.spinnerType:
                etCustomKey.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                break;
            case R.id.spinnerType256:
                etCustomKey256.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                break;
            case R.id.spinnerTypeWPA2:
                etCustomWPA2.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                break;

            case R.id.spinnerAAAType:
                // Position 3 is the only AAA type that shows the username field, and also the only
                // one whose username validateSecurityData requires. For every other type, an empty
                // password is filled with "password", which satisfies the non-empty password
                // check.
                if (3 == position) {
                    tilAAAUsername.setVisibility(View.VISIBLE);
                } else {
                    tilAAAUsername.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(etAAAPassword.getText().toString())) {
                        etAAAPassword.setText("password");
                    }
                }
                break;

            case R.id.spinPhase1:
                // Position 1 disables phase 2, identity and realm, and validateSecurityData skips
                // the identity and realm checks in that case. Position 2 forces phase 2 to
                // position 2 and locks it. For positions 0 and 2, the realm field follows the
                // realm switch.
                switch (position) {
                    case 0:
                        spinPhase2.getSpinner().setEnabled(true);
                        tilIdentity.setEnabled(true);
                        switchRealm.setEnabled(true);
                        etRealm.setEnabled(switchRealm.isChecked());
                        break;
                    case 1:
                        spinPhase2.getSpinner().setEnabled(false);
                        tilIdentity.setEnabled(false);
                        switchRealm.setEnabled(false);
                        etRealm.setEnabled(false);
                        break;
                    case 2:
                        spinPhase2.setSelection(2);
                        spinPhase2.getSpinner().setEnabled(false);
                        tilIdentity.setEnabled(true);
                        switchRealm.setEnabled(true);
                        etRealm.setEnabled(switchRealm.isChecked());
                        break;
                }
                break;
            case R.id.spinnerAuthType:
                // ePMP always shows the PPPoE credentials, matching validatePPPoE, which always
                // requires them there. For PMP they appear only at position 1, which is saved as
                // "chap/pap".
                tilPPPoEUsername.setVisibility((position == 1 || isCpe) ? View.VISIBLE : View.GONE);
                tilPPPoEPassword.setVisibility((position == 1 || isCpe) ? View.VISIBLE : View.GONE);
                break;

            case R.id.spinDeviceType:

                // Switching the device type swaps the pre-shared key panel only when pre-shared
                // key is selected. It always reloads the PPPoE auth list, since ePMP and PMP use
                // different arrays.
                boolean isPsk = (securityRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonPreSharedKey);
                if (isCpe) {
                    if (isPsk) {
                        llWPA2.setVisibility(View.VISIBLE);
                        llPSK.setVisibility(View.GONE);
                    }
                    spinAuthType.setItemsArray(R.array.pppoe_auth_types_ePMP);
                } else {
                    if (isPsk) {
                        llWPA2.setVisibility(View.GONE);
                        llPSK.setVisibility(View.VISIBLE);
                    }
                    spinAuthType.setItemsArray(R.array.pppoe_auth_types);
                }

                break;
        }
    }

    @Override
    public void onNothingChosen(View adapterView, AdapterView<?> adapterView1) {
    }


    /**
     * Only checks that the field is not empty. It is called for PMP only, and getColorCode turns
     * the text into a number.
     */
    private boolean validateColorCode() {
        boolean result = true;
        if (TextUtils.isEmpty(etColorCode.getText())) {
            tilColorcode.setError("Please provide color code");
            result = false;
        }
        return result;
    }

    /**
     * Sets the summary's security code ("0", "1" or "2") and copies the form into the in-memory
     * configs without saving them. Each branch sets the result, and later failed checks can only
     * lower it. AAA requires a password; it also requires a username for type 3, and an identity
     * unless phase 1 is position 1. A realm is required while its switch is on. Last, the chosen
     * AP's security must match.
     */
    protected boolean validateSecurityData() {
        boolean result = false;
        switch (securityRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radioButtonAAA:
                installSummary.setSecurity("2");
                int aaaSecurityType = spinnerAAAType.getSpinner().getSelectedItemPosition();
                if (3 == aaaSecurityType) {
                    if (TextUtils.isEmpty(etAAAUsername.getText().toString().trim())) {
                        tilAAAUsername.setError(getString(R.string.invalid_radius_server_user_id));
                        result = false;
                    } else {
                        tilAAAUsername.setErrorEnabled(false);
                        result = true;
                    }
                } else {
                    tilAAAUsername.setErrorEnabled(false);
                    result = true;
                }

                if (TextUtils.isEmpty(etAAAPassword.getText())) {
                    tilAAAPassword.setError(getString(R.string.invalid_radius_server_password));
                    result = false;
                } else {
                    tilAAAPassword.setErrorEnabled(false);

                }

                if (spinPhase1.getSpinner().getSelectedItemPosition() != 1) {
                    if (TextUtils.isEmpty(etIdentity.getText().toString().trim())) {
                        tilIdentity.setError(getString(R.string.invalid_identity));
                        result = false;
                    } else {
                        tilIdentity.setErrorEnabled(false);

                    }
                    if (switchRealm.isChecked()) {
                        if (TextUtils.isEmpty(etRealm.getText().toString().trim())) {
                            // Unlike the other fields, the realm error goes on the EditText rather
                            // than a TextInputLayout, so onCheckedChanged clears it there.
                            etRealm.setError(getString(R.string.invalid_realm));
                            result = false;
                        }
                    }
                } else {
                    tilIdentity.setErrorEnabled(false);
                }

                // Hold temp, not going to be persisted yet
                if (aaaConfig == null) {
                    aaaConfig = new AAAConfig();
                }
                aaaConfig.setAaaSecurityType(aaaSecurityType);
                aaaConfig.setUsername(etAAAUsername.getText().toString().trim());
                aaaConfig.setPassword(etAAAPassword.getText().toString());
                aaaConfig.setPhase1(spinPhase1.getSpinner().getSelectedItemPosition());
                aaaConfig.setPhase2(spinPhase2.getSpinner().getSelectedItemPosition());
                aaaConfig.setIdentity(etIdentity.getText().toString().trim());
                aaaConfig.setRealmEnabled(switchRealm.isChecked());
                aaaConfig.setRealm(etRealm.getText().toString().trim());
                break;
            case R.id.radioButtonPreSharedKey:
                installSummary.setSecurity("1");
                if (smType == SMType.ePMP) {
                    // The literal default label counts as valid and is saved as key type 0. Any
                    // other text must pass isValidWP2Key, and a valid key is saved as key type 1.
                    if (!etCustomWPA2.getText().toString().equals(getString(R.string.label_default))) {
                        if (!ValidationUtils.isValidWP2Key(etCustomWPA2.getText().toString())) {
                            tilCustomWPA2.setError(getString(R.string.invalid_key));
                            result = false;
                        } else {
                            etCustomWPA2.setError(null);
                            result = true;
                        }
                    } else {
                        result = true;
                    }

                    if (pskConfig == null) {
                        pskConfig = new PSKConfig();
                    }
                    pskConfig.setPskType(etCustomWPA2.getText().toString().equals(getString(R.string.label_default)) ? 0 : 1);
                    pskConfig.setKey(etCustomWPA2.getText().toString());
                    pskConfig.setPskType256(0);
                } else {
                    // The 128-bit check sets the result, and the 256-bit check can only lower it.
                    // Example: 128 left at the default label and 256 set to "XYZ" gives true, then
                    // false if "XYZ" fails isHexString.
                    if (!etCustomKey.getText().toString().equals(getString(R.string.label_default))) {
                        if (!ValidationUtils.isHexString(etCustomKey.getText().toString())) {
                            tilPSKCustomKey128.setError(getString(R.string.invalid_key_128));
                            result = false;
                        } else {
                            tilPSKCustomKey128.setError(null);
                            result = true;
                        }
                    } else {
                        result = true;
                    }

                    if (!etCustomKey256.getText().toString().equals(getString(R.string.label_default))) {
                        if (!ValidationUtils.isHexString(etCustomKey256.getText().toString())) {
                            tilPSKCustomKey256.setError(getString(R.string.invalid_key_256));
                            result = false;
                        } else {
                            tilPSKCustomKey256.setError(null);
                        }
                    }

                    if (pskConfig == null) {
                        pskConfig = new PSKConfig();
                    }
                    pskConfig.setPskType(!etCustomKey.getText().toString().equals(getString(R.string.label_default)) ? 1 : 0);
                    pskConfig.setKey(etCustomKey.getText().toString());

                    pskConfig.setPskType256(etCustomKey256.getText().toString().equals(getString(R.string.label_default)) ? 0 : 1);
                    pskConfig.setKey256(etCustomKey256.getText().toString());
                }
                // Hold temp, not going to be persisted yet
                break;
            default:
                installSummary.setSecurity("0");
                pskConfig = null;
                aaaConfig = null;
                result = true;
                break;
        }
        // Security of the selected AP must match the configured security
        if (smType == SMType.ePMP) {
            if (mSelectedEpmpAP != null && !EPMPUtils.meetsCriteria(mSelectedEpmpAP, installSummary)) {
                result = false;
                showSnackbar("Preferred AP security doesn't match with your configuration");
            }
        } else {
            if ((pmpApScanModel != null && !PMPUtils.isSecurityMatching(pmpApScanModel, installSummary.getSecurity()))
                    || (nearByApAuthType > -1 && !NearbyAPAdapter.meetsAuthCriteria(new APModel(smType, nearByApAuthType), installSummary.getSecurity()))) {
                result = false;
                showSnackbar("Selected AP security doesn't match with your configuration");
            }
        }
        return result;
    }

    @Override
    protected void onNextButtonInflated(Button btnActionNext) {
        // Records the SM type on the summary as soon as the Next button exists, before any save.
        if (installSummary != null) {
            installSummary.setSmType(smType);
        }
    }

    @Override
    protected void onNextButtonClicked(View v) {
        // Validation must pass before anything is written. After it, the summary is saved and then
        // navigation happens. Any exception is logged and swallowed, so the user stays on this
        // screen.
        try {
            if (!validateInputData()) {
                return;
            }
            createInstallSummary();
            moveToNextScreen();
        } catch (Exception e) {
            InstallerLog.d(TAG, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The summary and SM type go to the configuration screen as extras. PMP also sends the color
     * code and the selected AP, which may be null. ePMP sends its AP, plus "ap_name" only when the
     * SSID field has text.
     */
    private void moveToNextScreen() {
        Intent intent;
        if (smType == SMType.PMP) {
            intent = new Intent(this, NormalInstallationPMPConfiguration.class);
            intent.putExtra("color_code", getColorCode());
            intent.putExtra("AP", pmpApScanModel);
        } else {
            intent = new Intent(this, NormalInstallationEPMPConfiguration.class);
            intent.putExtra("AP", mSelectedEpmpAP);
            if (!TextUtils.isEmpty(etEpmpAPssid.getText().toString())) {
                intent.putExtra("ap_name", etEpmpAPssid.getText().toString());
            }
        }
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }


    @Override
    public int getColorCode() {
        String colorCodeText = etColorCode.getText().toString();
        // An empty field gives 0; otherwise the text is parsed as a decimal integer.
        return TextUtils.isEmpty(colorCodeText) ? 0 : Integer.parseInt(colorCodeText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan stores the returned tower tag and opens the selection screen for it. A
        // failed or cancelled scan only shows an error.
        if (requestCode == REQ_PMP_AP_SCAN || requestCode == REQ_EPMP_AP_SCAN) {
            if (resultCode == RESULT_OK) {
                InstallerLog.d(TAG, "AP Scan completed");
                screenTag = data.getStringExtra("TowerTag");
                showAPSelection(screenTag);
            } else {
                InstallerLog.e(TAG, "AP Scan NOT completed");
                showSnackbar(R.string.err_ap_scan);
            }
        } else if (requestCode == REQ_EPMP_NEARBY_AP) {
            if (data != null && data.hasExtra("AP")) {
                APePMPScanModel apModel = data.getParcelableExtra("AP");
                mSelectedEpmpAP = apModel;
                if (mSelectedEpmpAP != null) {
                    etEpmpAPssid.setText(mSelectedEpmpAP.getSSID());
                }
                Toast.makeText(getApplicationContext(), "AP Selected : " + mSelectedEpmpAP.getSSID(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQ_PMP_NEARBY_AP) {
            if (data != null && data.hasExtra("color_code")) {
                etColorCode.setText("" + data.getIntExtra("color_code", 0));
                nearByApAuthType = data.getIntExtra("AUTH_TYPE", -1);
                Toast.makeText(getApplicationContext(), "Color code : " + data.getIntExtra("color_code", 0), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQ_EPMP_AP_SELECTION) {
            // A selection screen returns either a chosen AP or a "ScanResult" extra asking for a
            // new scan. The new scan leads back to selection through the scan request code, so the
            // two screens can alternate until an AP is picked.
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("AP")) {
                    InstallerLog.d(TAG, "AP Selection completed");
                    mSelectedEpmpAP = data.getParcelableExtra("AP");
                    etEpmpAPssid.setText(mSelectedEpmpAP.getSSID());
                    Toast.makeText(getApplicationContext(), mSelectedEpmpAP.getSSID(), Toast.LENGTH_LONG).show();
                } else if (data != null && data.hasExtra("ScanResult")) {
                    InstallerLog.d(TAG, "AP Re-Scan requested");
                    startAPScan();
                }
            } else {
                InstallerLog.e(TAG, "AP selection error");
                showSnackbar(R.string.err_ap_selection);
            }
        } else if (requestCode == REQ_PMP_AP_SELECTION) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("AP")) {
                    InstallerLog.d(TAG, "PMP AP Selection completed");
                    pmpApScanModel = data.getParcelableExtra("AP");
                    etColorCode.setText("" + pmpApScanModel.getColorCode());
                    Toast.makeText(getApplicationContext(), pmpApScanModel.getApMacAddress(), Toast.LENGTH_LONG).show();
                } else if (data != null && data.hasExtra("ScanResult")) {
                    InstallerLog.d(TAG, "AP Re-Scan requested");
                    startAPScan();
                }
            } else {
                InstallerLog.e(TAG, "AP selection error");
                showSnackbar(R.string.err_ap_selection);
            }
        }
    }

    /**
     * Writes name, height, IP mode, VLANs and server identity onto the summary, then updates its
     * row by database ID. createInstallSummary must have inserted the row first. The matching
     * static or PPPoE row is then inserted or updated, and the other mode's row is deleted, so a
     * summary keeps at most one of the two.
     */
    private void saveIpSettingInInstallSummary() {
        installSummary.setSmName(etSMName.getText().toString().trim());
        int smHeight = 0;
        try {
            smHeight = Integer.parseInt(etSMHeight.getText().toString().trim());
        } catch (NumberFormatException e) {
            // height stays 0 when not numeric
        }
        installSummary.setSmHeight(smHeight);
        switch (selectedIPConfig) {
            case 1:
                installSummary.setIpSetting("Static");
                break;
            case 2:
                installSummary.setIpSetting("PPPoE");
                break;
            default:
                installSummary.setIpSetting("DHCP");
        }

        int vlan;
        // Validation only checks that a VLAN is not empty, so unparsable text falls back here.
        // Example: "12a" on PMP stores VLAN 1.
        if (switchVLAN.isChecked()) {
            try {
                vlan = Integer.valueOf(etVLAN.getText().toString());
                installSummary.setManagementVLAN(vlan);
            } catch (NumberFormatException e) {
                installSummary.setManagementVLAN(defaultVLAN);
            }
        } else {
            installSummary.setManagementVLAN(defaultVLAN);
        }
        if (switchVLANData.isChecked()) {
            try {
                vlan = Integer.valueOf(etVLANData.getText().toString());
                installSummary.setDataVLAN(vlan);
            } catch (NumberFormatException e) {
                installSummary.setDataVLAN(defaultVLAN);
            }
        } else {
            installSummary.setDataVLAN(defaultVLAN);
        }

        String serverURL = CNMaestroUtils.getCnMaestroServerURL();
        String userId = "";
        String cambiumId = "";
        String serverType = CNMaestroUtils.getServerType();

        // Server type "1" reads the cloud user and ID preferences. Type "2" reads the on-premises
        // user and uses a fixed ID. Any other type stores empty strings.
        switch (serverType) {
            case "1":
                userId = getPrefManager().getString("UserID");
                cambiumId = getPrefManager().getString("cambiumID");
                break;
            case "2":
                userId = getPrefManager().getString("onPremisesUserID");
                cambiumId = "cnmaestro_on_premises";
                break;
        }

        installSummary.setServerURL(serverURL);
        installSummary.setUserID(userId);
        installSummary.setCambiumID(cambiumId);
        new InstallSummaryTable().updateByDbId(installSummary);
        int summaryId = installSummary.getDbID();

        // These are looked up before the switch, so whether a row already exists decides update
        // versus insert and which leftover row gets deleted.
        StaticIpConfig staticIpConfig = new InstallSummaryStaticIPConfigTable().get(summaryId);
        PPPoEConfig pppoEConfig = new InstallSummaryPPPoEConfigTable().get(summaryId);
        switch (selectedIPConfig) {
            case 1:
                installSummary.setIpSetting("Static");
                StaticIpConfig newStaticIpConfig = new StaticIpConfig();
                newStaticIpConfig.setSummaryId(summaryId);
                newStaticIpConfig.setIp(etIpAddress.getText().toString().trim());
                newStaticIpConfig.setSubnet(etSubnet.getText().toString().trim());
                newStaticIpConfig.setGateway(etGateway.getText().toString().trim());
                newStaticIpConfig.setPrefDns(etPrefDNS.getText().toString().trim());
                if (staticIpConfig != null) {
                    new InstallSummaryStaticIPConfigTable().update(newStaticIpConfig);
                } else {
                    new InstallSummaryStaticIPConfigTable().insert(newStaticIpConfig);
                }
                if (pppoEConfig != null) {
                    new InstallSummaryPPPoEConfigTable().delete(summaryId);
                }
                break;
            case 2:
                installSummary.setIpSetting("PPPoE");
                PPPoEConfig newPppoEConfig = new PPPoEConfig();
                newPppoEConfig.setSummaryId(summaryId);
                newPppoEConfig.setAccessConcentrator(etPPPoEAccessConcentrator.getText().toString().trim());
                newPppoEConfig.setServiceName(etPPPoEServiceName.getText().toString().trim());
                if (smType == SMType.ePMP) {
                    // ePMP maps positions 1 and 2 to "PAP" and "CHAP" and anything else to "All".
                    // PMP stores "chap/pap" or "none". fillIPConfigWorkOrderData reads "chap/pap"
                    // back as position 1.
                    switch (spinAuthType.getSpinner().getSelectedItemPosition()) {
                        case 1:
                            newPppoEConfig.setAuthType("PAP");
                            break;
                        case 2:
                            newPppoEConfig.setAuthType("CHAP");
                            break;
                        default:
                            newPppoEConfig.setAuthType("All");
                            break;
                    }
                } else {
                    newPppoEConfig.setAuthType(spinAuthType.getSpinner().getSelectedItemPosition() == 1 ? "chap/pap" : "none");
                }
                newPppoEConfig.setUsername(etPPPoEUsername.getText().toString().trim());
                newPppoEConfig.setPassword(etPPPoEPassword.getText().toString());

                if (pppoEConfig != null) {
                    new InstallSummaryPPPoEConfigTable().update(newPppoEConfig);
                } else {
                    new InstallSummaryPPPoEConfigTable().insert(newPppoEConfig);
                }

                if (staticIpConfig != null) {
                    new InstallSummaryStaticIPConfigTable().delete(summaryId);
                }
                break;
            default:
                installSummary.setIpSetting("DHCP");
                if (staticIpConfig != null) {
                    new InstallSummaryStaticIPConfigTable().delete(summaryId);
                }
                if (pppoEConfig != null) {
                    new InstallSummaryPPPoEConfigTable().delete(summaryId);
                }
                break;
        }
    }

    /**
     * Rebuilds the security config from the current views and links it to this summary through
     * forType "INSTALL_SUMMARY" and the summary's database ID. It chooses between update and
     * insert by the config's own database ID. The none branch only changes the in-memory state.
     * The summary ID must already exist, which is why createInstallSummary calls this last.
     */
    private void updateInstallSummaryWithSecurity() {
        InstallerLog.d(TAG, "updating InstallSummary from Prefs...");
        int summaryId = installSummary.getDbID();
        switch (securityRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radioButtonAAA:
                installSummary.setSecurity(String.valueOf(2));
                pskConfig = null;
                aaaConfig = new AAAConfig();
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(summaryId);
                aaaConfig.setAaaSecurityType(spinnerAAAType.getSpinner().getSelectedItemPosition());
                aaaConfig.setUsername(etAAAUsername.getText().toString());
                aaaConfig.setPassword(etAAAPassword.getText().toString());

                aaaConfig.setPhase1(spinPhase1.getSpinner().getSelectedItemPosition());
                aaaConfig.setPhase2(spinPhase2.getSpinner().getSelectedItemPosition());

                aaaConfig.setIdentity(etIdentity.getText().toString());
                aaaConfig.setRealmEnabled(switchRealm.isChecked());
                aaaConfig.setRealm(etRealm.getText().toString());
                aaaConfig.setForId(installSummary.getDbID());
                if (aaaConfig.getDbID() > 0) {
                    InstallerLog.d(TAG, "Updating AAAConfig for Summary id: " + installSummary.getDbID());
                    new AAATable().updateById(aaaConfig);
                } else {
                    InstallerLog.d(TAG, "Inserting AAAConfig for Summary id: " + installSummary.getDbID());
                    new AAATable().insert(aaaConfig);
                }
                break;
            case R.id.radioButtonPreSharedKey:
                installSummary.setSecurity(String.valueOf(1));
                aaaConfig = null;

                pskConfig = new PSKConfig();
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(installSummary.getDbID());
                if (smType == SMType.ePMP) {
                    pskConfig.setPskType(etCustomWPA2.getText().toString().equals(getString(R.string.label_default)) ? 0 : 1);
                    pskConfig.setKey(etCustomWPA2.getText().toString());
                    pskConfig.setPskType256(0);
                } else {
                    int key128Type = etCustomKey.getText().toString().equals(getString(R.string.label_default)) ? 0 : 1;
                    int key256Type = etCustomKey256.getText().toString().equals(getString(R.string.label_default)) ? 0 : 1;
                    pskConfig.setPskType(key128Type);
                    pskConfig.setPskType256(key256Type);
                    pskConfig.setKey(etCustomKey.getText().toString());
                    pskConfig.setKey256(etCustomKey256.getText().toString());
                }

                if (pskConfig.getDbID() > 0) {
                    InstallerLog.d(TAG, "Updating PSKConfig for Summary id: " + installSummary.getDbID());
                    new PSKTable().updateById(pskConfig);
                } else {
                    InstallerLog.d(TAG, "Inserting PSKConfig for Summary id: " + installSummary.getDbID());
                    new PSKTable().insert(pskConfig);
                }
                break;
            default:
                installSummary.setSecurity(String.valueOf(0));
                aaaConfig = null;
                pskConfig = null;
                break;
        }
    }

    /**
     * PMP reads "keySecurityType", defaulting to "0". Other types read "keySecurityTypeEPMP". "1"
     * restores the pre-shared key settings and "2" the AAA settings, and each then fills the
     * views. Any other value selects None and clears both configs.
     */
    private void updateSecurityViewFromPrefs() {
        String installSummarySecurity;
        if (smType == SMType.PMP) {
            installSummarySecurity = getPrefManager().getString("keySecurityType", "0");
        } else {
            installSummarySecurity = getPrefManager().getString("keySecurityTypeEPMP");
        }

        switch (installSummarySecurity) {
            case "1":
                securityRadioGroup.check(R.id.radioButtonPreSharedKey);
                aaaConfig = null;
                pskConfig = new PSKConfig();
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(installSummary.getDbID());
                if (smType == SMType.PMP) {
                    int key128Type = getPrefManager().getInt("PSK_KEY_TYPE", 0);
                    int key256Type = getPrefManager().getInt("PSK_KEY_TYPE_256", 0);
                    pskConfig.setPskType(key128Type);
                    pskConfig.setPskType256(key256Type);
                    pskConfig.setKey(getPrefManager().getString("PSK_KEY_VALUE", null));
                    pskConfig.setKey256(getPrefManager().getString("PSK_KEY_VALUE_256", null));
                } else {
                    pskConfig.setPskType(getPrefManager().getInt("PSK_KEY_TYPE_ePMP"));
                    pskConfig.setKey(getPrefManager().getString("PSK_KEY_VALUE_ePMP", ""));
                    pskConfig.setPskType256(0);
                }

                fillPSKData();
                break;
            case "2":
                securityRadioGroup.check(R.id.radioButtonAAA);
                pskConfig = null;
                aaaConfig = new AAAConfig();
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(installSummary.getDbID());
                aaaConfig.setAaaSecurityType(getPrefManager().getInt("AAASecurityType"));
                aaaConfig.setUsername(getPrefManager().getString("AAA_USERNAME"));
                // When a preference is missing, AAA falls back to password "password", phase 1
                // position 0 and phase 2 position 2. Identity and realm come from string
                // resources, and the realm switch defaults to on.
                aaaConfig.setPassword(getPrefManager().getString("AAA_PASSWORD", "password"));

                aaaConfig.setPhase1(getPrefManager().getInt("PHASE1", 0));
                aaaConfig.setPhase2(getPrefManager().getInt("PHASE2", 2));

                aaaConfig.setIdentity(getPrefManager().getString("IDENTITY", getString(R.string.identity_default_value)));
                aaaConfig.setRealmEnabled(getPrefManager().getBoolean("REALM_ENABLED", true));
                aaaConfig.setRealm(getPrefManager().getString("REALM", getString(R.string.realm_default_value)));
                fillAAAData();
                break;
            default:
                securityRadioGroup.check(R.id.radioButtonNone);
                aaaConfig = null;
                pskConfig = null;
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are hidden again on returning from the scan, map and settings screens this
        // activity opens.
        hideSystemUI();
        if (isTransactionPending) {
            InstallerLog.d(TAG, "Completing pending transaction");
            isTransactionPending = false;
            stopProgress(true);
        }
    }

    /**
     * Both validators run before their results are combined, so every invalid field shows its
     * error in one pass. For PMP, validateColorCode is evaluated first in the condition, so it
     * also always runs.
     */
    private boolean validateInputData() {
        boolean result = false;

        boolean validIP = validateIpData();
        boolean validateSecurity = validateSecurityData();
        if (validateSecurity && validIP) {
            result = true;
        }

        if (smType == SMType.PMP) {
            if (!validateColorCode() || !result) result = false;
        }
        return result;
    }

    private void showOnBoardingKeyDialog() {
        // The positive button opens the cnMaestro settings screen so the onboarding key can be
        // entered. Cancel only closes the dialog.
        DialogUtil.alert(this,
                R.string.alert,
                R.string.provide_onboarding_key,
                R.string.fix, R.string.btn_cancel, (dialog, i) ->
                        startActivity(new Intent(SMInputActivity.this, CnMaestroSettings.class)));
    }


    /**
     * Outside demo mode, a cloud server ("1") with no onboarding key stops here: the dialog is
     * shown and no field errors are set. Height must be between 0 and 500 inclusive, so 500 passes
     * and 501 fails. Non-numeric text, such as the CBRS label, raises no error. VLAN fields are
     * only checked for emptiness.
     */
    private boolean validateIpData() {
        if (!isDemoMode()) {
            if ("1".equals(CNMaestroUtils.getServerType()) && TextUtils.isEmpty(CNMaestroUtils.getOnBoardingKeyCloud())) {
                showOnBoardingKeyDialog();
                return false;
            }
        }
        boolean result = true;
        final String smName = etSMName.getText().toString().trim();
        if (TextUtils.isEmpty(smName)) {
            tilSMName.setError(getString(R.string.err_sm_name));
            result = false;
        } else {
            tilSMName.setErrorEnabled(false);
        }
        try {
            if (TextUtils.isEmpty(etSMHeight.getText().toString())) {
                tilSMHeight.setError("Enter height from ground level");
                result = false;
            } else {
                int height = Integer.parseInt(etSMHeight.getText().toString().trim());
                if (height < 0 || height > 500) {
                    tilSMHeight.setError("Height can be upto 500 meters");
                    result = false;
                } else {
                    tilSMHeight.setErrorEnabled(false);
                }
            }
        } catch (NumberFormatException e) {
            // non-numeric height is not reported here
        }

        switch (selectedIPConfig) {
            case 1:
                // The sub-validator is called before the && so its field errors appear even when
                // an earlier check already failed.
                result = validateStaticIPConfig() && result;
                break;
            case 2:
                result = validatePPPoE() && result;
                break;
        }

        // validate VLAN
        if (switchVLAN.isChecked()) {
            String vlan = etVLAN.getText().toString();
            if (TextUtils.isEmpty(vlan)) {
                etVLAN.setError(getString(R.string.err_vlan));
                result = false;
            }
        }

        if (switchVLANData.isChecked()) {
            String vlanData = etVLANData.getText().toString();
            if (TextUtils.isEmpty(vlanData)) {
                etVLANData.setError(getString(R.string.err_vlan_data));
                result = false;
            }
        }
        return result;
    }

    /**
     * The IP address, subnet mask, gateway and preferred DNS are each checked, and each gets its
     * own error or has its error cleared, so all mistakes show at once.
     */
    private boolean validateStaticIPConfig() {
        final String ipAddress = etIpAddress.getText().toString();
        final String subnetMask = etSubnet.getText().toString();
        final String gatewayAddress = etGateway.getText().toString();
        boolean result = true;
        if (TextUtils.isEmpty(ipAddress.trim()) || !ValidationUtils.isValidIP(ipAddress)) {
            inputLayoutIPAddress.setError(getString(R.string.err_invalid_ip));
            result = false;
        } else {
            inputLayoutIPAddress.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(subnetMask.trim()) || !ValidationUtils.isValidIP(subnetMask)) {
            inputLayoutSubnetMask.setError(getString(R.string.err_invalid_subnet));
            result = false;
        } else {
            inputLayoutSubnetMask.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(gatewayAddress.trim()) || !ValidationUtils.isValidIP(gatewayAddress)) {
            inputLayoutGatewayIP.setError(getString(R.string.err_invalid_gateway_ip));
            result = false;
        } else {
            inputLayoutGatewayIP.setErrorEnabled(false);
        }

        String prefDns = etPrefDNS.getText().toString();
        if (TextUtils.isEmpty(prefDns) || !ValidationUtils.isValidIP(prefDns)) {
            tilPrefDNS.setError(getString(R.string.err_pref_dns_ip));
            result = false;
        } else {
            tilPrefDNS.setErrorEnabled(false);
        }

        return result;
    }


    /**
     * The required credentials match what onItemChosen shows: ePMP always requires a username and
     * password, while PMP requires them only when auth position 1 is selected.
     */
    private boolean validatePPPoE() {
        boolean result = true;
        if (smType == SMType.ePMP) {
            if (TextUtils.isEmpty(etPPPoEUsername.getText())) {
                tilPPPoEUsername.setError(getString(R.string.err_username));
                result = false;
            } else {
                tilPPPoEUsername.setErrorEnabled(false);
            }
            if (TextUtils.isEmpty(etPPPoEPassword.getText())) {
                tilPPPoEPassword.setError(getString(R.string.err_password));
                result = false;
            } else {
                tilPPPoEPassword.setErrorEnabled(false);
            }
        } else {
            if (spinAuthType.getSpinner().getSelectedItemPosition() == 1) {
                if (TextUtils.isEmpty(etPPPoEUsername.getText())) {
                    tilPPPoEUsername.setError(getString(R.string.err_username));
                    result = false;
                } else {
                    tilPPPoEUsername.setErrorEnabled(false);
                }
                if (TextUtils.isEmpty(etPPPoEPassword.getText())) {
                    tilPPPoEPassword.setError(getString(R.string.err_password));
                    result = false;
                } else {
                    tilPPPoEPassword.setErrorEnabled(false);
                }
            }
        }
        return result;
    }


    /**
     * Saves the summary, inserting it the first time, then delegates to the IP and security
     * savers, which key their rows by its ID. The insert returns a Uri whose last path segment is
     * the new row ID; for example ".../15" sets the ID to 15. This is also called before opening
     * the scan and nearby-AP screens, and later calls update that same row.
     */
    private void createInstallSummary() {
        InstallerLog.d(TAG, "creating InstallSummary from WorkOrderID :: " + installSummary.getWorkOrderID());
        installSummary.setSmName(etSMName.getText().toString());
        String strSmHeight = etSMHeight.getText().toString();
        if (!TextUtils.isEmpty(strSmHeight)) {
            try {
                installSummary.setSmHeight(Integer.parseInt(strSmHeight));
            } catch (NumberFormatException e) {
                // with CBRS on the field holds label text; saveIpSettingInInstallSummary stores 0
            }
        }
        // The location comes only from the launching intent's "Location" extra. Without it, the
        // latitude and longitude stay as they were.
        Location location = getIntent().getParcelableExtra("Location");
        if (location != null) {
            installSummary.setLatitude(location.getLatitude());
            installSummary.setLongitude(location.getLongitude());
        }

        if (installSummary.getDbID() > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
            new InstallSummaryTable().updateByDbId(installSummary);
        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
            Uri uri = new InstallSummaryTable().insert(installSummary);
            int dbID = Integer.valueOf(uri.getLastPathSegment());
            installSummary.setDbID(dbID);
        }

        saveIpSettingInInstallSummary();
        updateInstallSummaryWithSecurity();
    }

    /**
     * Public with a single View parameter, the signature a layout's onClick attribute requires.
     * The show and hide buttons swap visibility along with the advanced AAA panel.
     */
    public void expandableAaaAdvanceView(View view) {
        findViewById(R.id.expandableButtonAAAShow).setVisibility(View.GONE);
        findViewById(R.id.expandableButtonAAAHide).setVisibility(View.VISIBLE);
        linearLayoutAAAAdvanced.setVisibility(View.VISIBLE);
    }

    public void collapseAaaAdvanceView(View view) {
        findViewById(R.id.expandableButtonAAAShow).setVisibility(View.VISIBLE);
        findViewById(R.id.expandableButtonAAAHide).setVisibility(View.GONE);
        linearLayoutAAAAdvanced.setVisibility(View.GONE);
    }

    private void populateFieldWithWorkOrderData() {
        // IP fields are filled before security ones. The NAT switch set there rebuilds the IP list
        // before the spinner position is chosen.
        fillIPConfigWorkOrderData();
        fillSecurityWithWorkOrderData();
    }


    /**
     * Copies the work order's security code onto the summary and checks the matching radio button.
     * The AAA or PSK row is loaded by work order ID and retargeted to "INSTALL_SUMMARY" with the
     * summary's ID, so a later save writes it under the summary. If the row is missing, progress
     * stops with an error and the radio stays checked. An unknown code leaves the radio group
     * unchanged.
     */
    private void fillSecurityWithWorkOrderData() {
        InstallerLog.d(TAG, "creating InstallSummary from WorkOrder...");
        installSummary.setSecurity(workOrder.getSecurity());
        // 0 : none, 1 : PSK, 2 : AAA
        int workOrderSecurityType = -1;

        switch (workOrder.getSecurity()) {
            case "0":
                workOrderSecurityType = 0;
                break;
            case "1":
                workOrderSecurityType = 1;
                break;
            case "2":
                workOrderSecurityType = 2;
                break;
        }

        switch (workOrderSecurityType) {
            case 2:
                aaaRadioButton.setChecked(true);
                aaaConfig = new AAATable().get("WORK_ORDER", workOrderId);
                if (aaaConfig == null) {
                    stopProgressWithError("No AAA Config found for work order.");
                    break;
                }
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(installSummary.getDbID());

                fillAAAData();
                break;
            case 1:
                pskRadioButton.setChecked(true);
                aaaConfig = null;
                pskConfig = new PSKTable().get("WORK_ORDER", workOrderId);
                if (pskConfig == null) {
                    stopProgressWithError("No PSK Config found for work order.");
                    break;
                }
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(installSummary.getDbID());
                fillPSKData();
                break;
            case 0:
                noneRadioButton.setChecked(true);
                aaaConfig = null;
                pskConfig = null;
                break;
        }

        if (!TextUtils.isEmpty(workOrder.getEpmpApSsid())) {
            etEpmpAPssid.setText(workOrder.getEpmpApSsid());
        }

    }

    private void fillIPConfigWorkOrderData() {
        etSMName.setText(workOrder.getSmName());
        etSMHeight.setText(String.valueOf(workOrder.getSmHeight()));
        // If the NAT state changes, onCheckedChanged rebuilds the IP list, so PPPoE exists as
        // position 2 before the selection below.
        switchNAT.setChecked(workOrder.isNatEnabled());
        if (workOrder.getColorCode() > 0) {
            etColorCode.setText("" + workOrder.getColorCode());
        }
        if (workOrder.getColorCode() > 0) {
            etColorCode.setText(String.valueOf(workOrder.getColorCode()));
        }

        // The work order's IP setting is matched by text against the NAT list resource. Unmatched
        // text gives -1, which falls back to position 0 (DHCP).
        List<String> workOrderIpTypes = Arrays.asList(getResources().getStringArray(R.array.ip_settings_nat));
        int spinIPPosition = workOrderIpTypes.indexOf(workOrder.getIpSetting());
        spinIPPosition = (spinIPPosition == -1) ? 0 : spinIPPosition;
        spinIP.setSelection(spinIPPosition);

        if (spinIPPosition == 1) {
            StaticIpConfig staticIpConfig = new StaticConfigTable().get(workOrder.getDbID());
            if (staticIpConfig != null) {
                etIpAddress.setText(staticIpConfig.getIp());
                etSubnet.setText(staticIpConfig.getSubnet());
                etGateway.setText(staticIpConfig.getGateway());
                etPrefDNS.setText(staticIpConfig.getPrefDns());
            } else {
                InstallerLog.e(TAG, "WorkOrder has static config but no saved data");
            }
        } else if (spinIPPosition == 2) {
            PPPoEConfig pppoEConfig = new PPPoEConfigTable().get(workOrder.getDbID());

            if (pppoEConfig != null) {
                etPPPoEAccessConcentrator.setText(pppoEConfig.getAccessConcentrator());
                etPPPoEServiceName.setText(pppoEConfig.getServiceName());
                spinAuthType.setSelection(pppoEConfig.getAuthType().equalsIgnoreCase("chap/pap") ? 1 : 0);
                etPPPoEUsername.setText(pppoEConfig.getUsername());
                etPPPoEPassword.setText(pppoEConfig.getPassword());
            } else {
                InstallerLog.e(TAG, "WorkOrder has PPPoE config but no saved data");
            }
        }

        // vlan
        switchVLAN.setChecked(workOrder.isManagementVLANEnabled());
        etVLAN.setText(String.valueOf(workOrder.getManagementVLAN()));
        switchVLANData.setChecked(workOrder.isDataVLANEnabled());
        etVLANData.setText(String.valueOf(workOrder.getDataVLAN()));
    }


    /**
     * Both scans run with is_optimized_flow on and nearby-AP off. The result comes back under the
     * scan request code, and on success onActivityResult opens the selection screen.
     */
    private void startAPScan() {
        if (smType == SMType.PMP) {
            Intent scanIntent = new Intent(this, ScanPMPAPScreen.class);
            scanIntent.putExtra("WorkOrderID", workOrderId);
            scanIntent.putExtra("InstallSummary", installSummary);
            scanIntent.putExtra("SM_TYPE", smType);
            scanIntent.putExtra("is_optimized_flow", true);
            scanIntent.putExtra("show_nearby_ap", false);
            startActivityForResult(scanIntent, REQ_PMP_AP_SCAN);
        } else {
            Intent scanIntent = new Intent(this, ScanAPePMP.class);
            scanIntent.putExtra("WorkOrderID", workOrderId);
            scanIntent.putExtra("InstallSummary", installSummary);
            scanIntent.putExtra("is_optimized_flow", true);
            scanIntent.putExtra("show_nearby_ap", false);
            scanIntent.putExtra("SM_TYPE", smType);
            startActivityForResult(scanIntent, REQ_EPMP_AP_SCAN);
        }
    }

    private void showNearByAP() {
        Intent intent = new Intent(SMInputActivity.this, NearByAPonMaps.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        // The request code decides whether the result is read as a PMP color code and auth type or
        // as an ePMP AP.
        startActivityForResult(intent, smType == SMType.PMP ? REQ_PMP_NEARBY_AP : REQ_EPMP_NEARBY_AP);
    }

    /**
     * Reverts the SNMP permission on a PMP SM when the user cancels the install locally.
     *
     * @return always false
     */
    @Override
    protected boolean handleBackPress() {
        // This happens only for PMP, and only while the summary's config status is NO_CONFIG or
        // NO_CN_MAESTRO. Cancel analytics are skipped in demo mode.
        if (smType == SMType.PMP) {
            switch (installSummary.getConfigStatus()) {
                case NO_CONFIG:
                case NO_CN_MAESTRO:
                    changeSNMPPermissionOnSM(false);
                    if (!isDemoMode()) Analytics.logInstallCancel(installSummary);
                    break;
            }
        }
        return false;
    }


    private void showAPSelection(String towerTag) {
        Intent apScan = new Intent(this, smType == SMType.PMP ? ScanPMPAPResultScreen.class : ScanResultAPePMP.class);
        // With no tower tag from a scan, the selection screen gets tag "Eval 1" and is asked to
        // read results from the SM. "TAG_VALUE" 1 is also stored in preferences.
        if (towerTag == null || TextUtils.isEmpty(towerTag)) {
            getPrefManager().putInt("TAG_VALUE", 1);
            apScan.putExtra("TowerTag", "Eval 1");
            apScan.putExtra("ReadResultFromSM", true);
        } else {
            apScan.putExtra("TowerTag", towerTag);
        }
        apScan.putExtra("WorkOrderID", workOrderId);
        apScan.putExtra("InstallSummary", installSummary);
        apScan.putExtra("SM_TYPE", smType);
        startActivityForResult(apScan, smType == SMType.PMP ? REQ_PMP_AP_SELECTION : REQ_EPMP_AP_SELECTION);
    }


    /**
     * Applies the layout-stable and sticky-immersive flags to the decor view cached in onCreate.
     * It is called at start-up, from onResume, and whenever the visibility listener sees the flags
     * cleared.
     */
    public void hideSystemUI() {
        systemUIView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


}
