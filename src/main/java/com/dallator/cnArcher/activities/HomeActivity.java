/*
 * Drives the home screen that waits for an SM to be reached over Wi-Fi, shows its product, serial
 * numbers, software version and antenna, and starts the install flow from there. Detection runs as
 * a chain of callbacks: onCommunityStringDetected adds an SmStatusFragment, onSMStateChanged adds
 * and starts an SmInfoFragment, and onSMInfoCollected fills the views and enables the Start
 * button. smType, installSummary, workOrder and selectedAntenna are shared by these callbacks and
 * by the click handlers. Start leads to checkInstall, which either asks for a preferred software
 * upgrade, opens quick align, or adds a config fragment. When that config fragment reports success
 * in stopProgress, it is replaced by a radio scan fragment.
 */
package com.dallator.cnArcher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.base.ui.HomeCardView;
import com.dallator.cnArcher.database.APTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.antenna.SelectAntenna;
import com.dallator.cnArcher.features.download.ImageDownloadActivity;
import com.dallator.cnArcher.features.home.CSCallback;
import com.dallator.cnArcher.features.home.CSFragment;
import com.dallator.cnArcher.features.home.EPMPConfigFragment;
import com.dallator.cnArcher.features.home.EditSettingActivity;
import com.dallator.cnArcher.features.home.PMPConfigFragment;
import com.dallator.cnArcher.features.initialsetup.ListOfFrequenciesScreen;
import com.dallator.cnArcher.features.initialsetup.SplashActivity;
import com.dallator.cnArcher.features.initialsetup.TurnOnWiFiScreen;
import com.dallator.cnArcher.features.ipconfig.CBRSViewModel;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.features.scan.NearByAPonMaps;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.features.workorder.DistanceComparator;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.ConfigStatus;
import com.dallator.cnArcher.model.Range;
import com.dallator.cnArcher.model.ResultState;
import com.dallator.cnArcher.model.SMInfo;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends WifiAwareActivity implements SmInfoFragment.ISMInfoCollected,
        PMPHttpHelper.PingTestCallback, CompoundButton.OnCheckedChangeListener,
        ConfigureRadioScanFragment.Callback, CSCallback {

    /**
     * Log tag, and the bundle key under which the chosen antenna survives recreation.
     */
    private static final String TAG = HomeActivity.class.getSimpleName();
    private static final String KEY_ANTENNA = "KEY_ANTENNA";
    /**
     * Tag under which the current config or radio scan fragment is added, so the two can be
     * swapped in place.
     */
    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";

    /**
     * Config fragment currently added under FRAGMENT_TAG. It starts as a PMP or ePMP config
     * fragment or a radio scan fragment, and configScanList later replaces it with a radio scan
     * fragment.
     */
    private CambiumBaseFragment mFragment;
    private static final int REQUEST_CODE_CHOOSE_ANTENNA = 1;
    private TextView txtHelpSM;
    private CardView cardAntenna, cardImsi;
    private Antenna selectedAntenna;
    private View llWorkOrder;
    private CheckBox cbWorkOrder;
    private TextView txtHelp, txtChange, txtMobileData, tvProduct, tvMSN, tvESN, txtSoftwareVersion,
            txtErrorNoAntennaSelection, txtAntennaName, txtAntennaDesc, txtAntennaGainDesc,
            txtImsi, lbSoftware;
    private ImageView antennaImage, simImage;
    private ViewFlipper mFlipper;
    private HomeCardView ipConfigView, csStringView, wifiView;
    /**
     * Set when a config step succeeds while the activity is not visible; onResume then runs the
     * deferred switch to the radio scan.
     */
    private boolean isTransactionPending;
    private SmInfoFragment smInfoFragment;
    /**
     * Last SM state string passed to onSMStateChanged. onSMNotDetected resets it to "Not
     * Detected", so the next detection is treated as a change and restarts the info requests.
     */
    private String currentSMState = "Not Detected";
    /**
     * Raised by onConnectivityChanged so that the next SM state callback also refreshes the mobile
     * data warning. updateMobileDataAlertView lowers it once a Wi-Fi address is present.
     */
    private boolean smStatusUpdateOnConnectivityChange;
    /**
     * Written from the asynchronous internet check through onInternetTestDone and read on the UI
     * thread; volatile makes the latest write visible there.
     */
    private volatile boolean isInternet;
    private CBRSViewModel cbrsViewModel;
    boolean hasInitialConfigFile;

    /**
     * Users who have not accepted the terms are sent to the splash screen. The flags clear the
     * task, so this activity is not left underneath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDeviceInfo();
        enableAutoDisableMobileDataForFirstTime();
        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);
        if (!NewUserHelper.INSTANCE.isTNCAccepted()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            Toast.makeText(this, "Please accept T&C first", Toast.LENGTH_LONG).show();
            startActivity(intent);
        }

        // isInternet is only updated by an asynchronous check, so this icon reflects the last
        // known result; onResume repeats the same choice.
        if (isInternet) {
            ipConfigView.setIcon(R.drawable.ic_sm_ip);
        } else {
            ipConfigView.setIcon(R.drawable.ic_warning_black);
        }
        cbrsViewModel = ViewModelProviders.of(this).get(CBRSViewModel.class);
    }

    /**
     * Writes one line to the installer log made of the phone's brand, model, device code name and
     * Android release, followed by the app name and the version literal.
     */
    private void logDeviceInfo() {
        String deviceInfo = Build.BRAND +
                " " +
                Build.MODEL +
                " (" +
                Build.DEVICE +
                ") " +
                Build.VERSION.RELEASE +
                " " +
                "cnArcher" +
                " " +
                "1.6.16";

        InstallerLog.i(TAG, deviceInfo);

    }

    /**
     * Looks up every view, wires click listeners and shows flipper child 1, the child also used
     * when no SM is detected. It then restores the saved antenna or falls back to a placeholder
     * with zero internal and external gain.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setContentView(R.layout.home_activity, false);
        mFlipper = findViewById(com.dallator.cnMaestro.installer.R.id.flipper);

        cardAntenna = findViewById(R.id.cardAntenna);
        cardImsi = findViewById(R.id.cardImsi);
        llWorkOrder = findViewById(R.id.llWorkOrder);
        cbWorkOrder = findViewById(R.id.cbWorkOrder);
        wifiView = findViewById(R.id.wifiView);
        ipConfigView = findViewById(R.id.ipConfigView);
        csStringView = findViewById(R.id.csStringView);

        wifiView.setOnClickListener(this);
        ipConfigView.setOnClickListener(this);
        csStringView.setOnClickListener(this);

        tvProduct = findViewById(R.id.txtProduct);
        tvMSN = findViewById(R.id.txtMSN);
        tvESN = findViewById(R.id.txtESN);
        txtSoftwareVersion = findViewById(R.id.txtSoftwareVersion);
        txtImsi = findViewById(R.id.txtImsi);
        antennaImage = findViewById(R.id.antennaImage);
        simImage = findViewById(R.id.simImage);
        txtAntennaName = findViewById(R.id.txtAntennaName);
        txtAntennaDesc = findViewById(R.id.txtAntennaDesc);
        txtAntennaGainDesc = findViewById(R.id.txtAntennaGainDesc);
        txtChange = findViewById(R.id.txtChange);
        txtErrorNoAntennaSelection = findViewById(R.id.txtErrorNoAntennaSelection);
        txtHelp = findViewById(R.id.txtHelp);
        txtHelpSM = findViewById(R.id.txtHelpSM);
        txtMobileData = findViewById(R.id.txtMobileData);
        lbSoftware = findViewById(R.id.lbSoftware);

        cardAntenna.setOnClickListener(this);
        cbWorkOrder.setOnCheckedChangeListener(this);

        mFlipper.setDisplayedChild(1);

        findViewById(R.id.smData).setOnClickListener(this);

        setupTextViewClicks();

        // The antenna is saved only when non-null, so a missing key means either a fresh start or
        // a state where toggleAntenna had cleared it.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ANTENNA)) {
            selectedAntenna = savedInstanceState.getParcelable(KEY_ANTENNA);
        } else {
            selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                    R.string.no_external_antenna), "", 0, 0);
        }

        showSelectedAntenna();
    }

    /**
     * Caches whether a usable initial config file exists for the current smType; hasInitConfig is
     * also called directly elsewhere.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hasInitialConfigFile = hasInitConfig();

    }

    /**
     * The extra tells the map screen that it is being opened from this first-launch prompt.
     */
    private void showNearByAP() {
        Intent intent = new Intent(this, NearByAPonMaps.class);
        intent.putExtra("launch_for_first_time", true);
        startActivity(intent);
    }

    /**
     * Start stays disabled until onSMInfoCollected enables it, and each later onSMNotDetected
     * disables it again.
     */
    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(getString(R.string.start));
        btnNext.setEnabled(false);
    }

    /**
     * Blocks a cnRanger install when the collected IMSI is empty. Otherwise it records a config
     * status chosen by server type, NO_CN_MAESTRO for "3" and NO_CONFIG for any other value, and
     * hands over to checkInstall.
     */
    @Override
    protected void onNextButtonClicked(View v) {
        String serverType = CNMaestroUtils.getServerType();
        if (smType == SMType.cnRanger && TextUtils.isEmpty(smInfoFragment.getSmInfo().getIMSI())) {
            showSnackbar("No SIM card found.");
            return;
        }
        if ("3".equals(serverType)) {
            installSummary.setConfigStatus(ConfigStatus.NO_CN_MAESTRO);
        } else {
            installSummary.setConfigStatus(ConfigStatus.NO_CONFIG);
        }
        checkInstall();
    }

    /**
     * Alerts the user that the SM is not on the preferred version stored for its type; PMP uses
     * one key and every other type uses the ePMP key. Upgrade opens the image download screen with
     * the manifest code for PMP or the product type otherwise. Skip calls displayView(0).
     */
    private void showPrefSWDialog() {
        String dialogMessage;
        String prefVersionKey = smType == SMType.PMP ? "PREF_VERSION_PMP" : "PREF_VERSION_ePMP";
        String preferredVersion = getPrefManager()
                .getString(prefVersionKey);
        dialogMessage = getString(R.string.pref_dialog_msg, preferredVersion);
        DialogUtil.alert(this, getString(R.string.alert), dialogMessage, getString(R.string.upgrade),
                getString(R.string.skip), (dialog, which) -> {
                    SMInfo smInfo = smInfoFragment.getSmInfo();
                    Intent intent = new Intent(HomeActivity.this, ImageDownloadActivity.class);
                    intent.putExtra("SM_TYPE", smType);
                    if (smType == SMType.PMP) {
                        intent.putExtra("SM_CODE", smInfo.getManifestCode());
                    } else {
                        intent.putExtra("SM_CODE", smInfo.getProductType());
                    }
                    startActivity(intent);
                }, (dialog, which) -> {
                    displayView(0);
                });
    }

    /**
     * Skips the key when selectedAntenna is null, as happens after toggleAntenna clears it, so
     * restoring then falls back to the default placeholder.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedAntenna != null) {
            outState.putParcelable(KEY_ANTENNA, selectedAntenna);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Runs a deferred scan switch left pending by stopProgress and refreshes the Wi-Fi, IP and
     * link texts. The first resume adds a headless CSFragment; later resumes reuse the same
     * instance and re-run its community string check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isTransactionPending) {
            isTransactionPending = false;
            configScanList();
        }
        // The SM help text is shown when no initial config file exists. QuickAlignActivity, a
        // subclass, skips this.
        if (!(this instanceof QuickAlignActivity)) {
            if (!hasInitConfig()) {
                txtHelpSM.setVisibility(View.VISIBLE);
            }
        }
        setupTextViewClicks();
        FragmentManager fragmentManager = getSupportFragmentManager();
        CSFragment instance = (CSFragment) fragmentManager.findFragmentByTag(CSFragment.TAG);
        if (instance == null) {
            instance = new CSFragment();
            fragmentManager.beginTransaction().add(instance, CSFragment.TAG).commitAllowingStateLoss();
        } else {
            instance.checkCommunityString();
        }
        if (isInternet) {
            ipConfigView.setIcon(R.drawable.ic_sm_ip);
        } else {
            ipConfigView.setIcon(R.drawable.ic_warning_black);
        }
        // The map prompt appears while the preference is false and at least one AP row is stored.
        // The preference is not set here, so the prompt repeats on each resume until something
        // else sets it.
        boolean isMapLoadedForFirstTime = getPrefManager().getBoolean("IS_MAP_LOADED_FOR_FIRST_TIME", false);
        if (!isMapLoadedForFirstTime && new APTable().getAll().size() > 0) {
            DialogUtil.alert(this, "ALERT",
                    "You may need to launch Nearby AP in Maps atleast once to use in offline mode. Please make sure that you have internet connectivity", "LAUNCH", "DISMISS",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showNearByAP();
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * May be called off the UI thread, so only installSummary is updated directly and all view
     * changes are posted. The antenna is re-derived only while its external gain is 0, which keeps
     * a gain the user picked from being overwritten by a later refresh.
     */
    @Override
    public void onSMInfoCollected(final SMInfo smInfo) {
        installSummary.updateInstallSummary(smInfo);
        if (smType == SMType.cnRanger) {
            installSummary.setProduct(smInfo.getProductType());
        }
        runOnUiThread(() -> {
            if (selectedAntenna != null && selectedAntenna.getExternalGain() == 0) {
                updateAntennaInfo(smInfo);
            }
            btnNext.setEnabled(true);
            // Child 0 of the flipper holds the SM details; child 1 is the not-detected or checking
            // state and child 2 the loading state.
            mFlipper.setDisplayedChild(0);
            if (smType == SMType.cnRanger) {
                cardAntenna.setVisibility(View.GONE);
                txtHelpSM.setVisibility(View.GONE);
            }
            updateBottomViews();
            updateProductInfo(smInfo);
        });
    }

    @Override
    public void onSMInfoCollectedError(String errorMessage) {
        onSMNotDetected(errorMessage);
    }

    /**
     * Returns the screen to the not-detected state with Start disabled. Resetting currentSMState
     * lets the next onSMStateChanged restart the info requests even if the state string repeats.
     */
    @Override
    public void onSMNotDetected(final String message) {
        super.onSMNotDetected(message);
        runOnUiThread(() -> {
            InstallerLog.d(TAG, "Hiding views: " + message);
            showSingleNextButton();
            btnNext.setEnabled(false);
            mFlipper.setDisplayedChild(1);
            currentSMState = "Not Detected";
            if (smStatusUpdateOnConnectivityChange) {
                updateMobileDataAlertView();
            }
        });
    }

    /**
     * Requests are restarted only when the state string differs from the last one seen, so
     * repeated status polls with the same state do nothing. The SmInfoFragment is found by tag or
     * created once and reused.
     */
    @Override
    public void onSMStateChanged(String currentState, SMType smType) {
        super.onSMStateChanged(currentState, smType);
        this.smType = smType;
        runOnUiThread(() -> {
            if (!currentState.equals(this.currentSMState)) {
                InstallerLog.d(TAG, "SM state changed: " + currentState);
                mFlipper.setDisplayedChild(2);
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                smInfoFragment = (SmInfoFragment) supportFragmentManager
                        .findFragmentByTag(SmInfoFragment.TAG);
                if (smInfoFragment == null) {
                    smInfoFragment = SmInfoFragment.newInstance(this.smType);
                    supportFragmentManager.beginTransaction().add(smInfoFragment, SmInfoFragment.TAG)
                            .commitAllowingStateLoss();
                }
                smInfoFragment.startRequests(this.smType);
                currentSMState = currentState;
            }
            // Runs only after a connectivity change; updateMobileDataAlertView lowers the flag
            // once Wi-Fi has an address.
            if (smStatusUpdateOnConnectivityChange) {
                updateMobileDataAlertView();
            }
        });
    }

    /**
     * Stores the IMEI in the summary and reveals the IMEI row with its value.
     */
    @Override
    public void onSMImeiDetected(String imei) {
        installSummary.setImei(imei);
        findViewById(R.id.imeiLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtIMEI)).setText(imei);

    }

    /**
     * Only non-empty fields overwrite their views, so a field missing from a later update keeps
     * the earlier text. cnRanger shows its product type in place of the product name. The minimum
     * version check is skipped in demo mode and for PTP and cnRanger.
     */
    protected void updateProductInfo(SMInfo smInfo) {
        if (!TextUtils.isEmpty(smInfo.getProductName())) {
            tvProduct.setText(smType == SMType.cnRanger ? smInfo.getProductType() : smInfo
                    .getProductName());
        }

        if (!TextUtils.isEmpty(smInfo.getMsn())) {
            tvMSN.setText(smInfo.getMsn());
        }

        if (!TextUtils.isEmpty(smInfo.getEsn())) {
            tvESN.setText(smInfo.getEsn());
        }

        if (!TextUtils.isEmpty(smInfo.getSoftwareVersion())) {
            txtSoftwareVersion.setText(smInfo.getSoftwareVersion());
            if (!isDemoMode()) {
                if (!((smType == SMType.PTP) || (smType == SMType.cnRanger))) {
                    checkSwUpgrade(smInfo);
                }
            }

        }
        // For cnRanger the SIM card replaces the antenna card. A non-empty IMSI shows the grey SIM
        // image and stores the IMSI, while an empty one shows the red image with a not-found
        // message.
        if (smType == SMType.cnRanger) {
            if (!TextUtils.isEmpty(smInfo.getIMSI())) {
                installSummary.setImsi(smInfo.getIMSI());
                simImage.setImageResource(R.drawable.sim_grey);
                cardImsi.setVisibility(View.VISIBLE);
                txtImsi.setText(getString(R.string.cnRangerImsi, smInfo.getIMSI()));
                cardAntenna.setVisibility(View.GONE);

            } else {
                simImage.setImageResource(R.drawable.sim_red);
                cardImsi.setVisibility(View.VISIBLE);
                txtImsi.setText("SIM Card not found");
                cardAntenna.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the connection tiles and the clickable link texts. It also starts the asynchronous
     * internet test whose result lands in onInternetTestDone, so the IP tile icon changes only on
     * a later resume.
     */
    private void setupTextViewClicks() {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = NetworkUtil.parseSSID(manager.getConnectionInfo().getSSID().trim());

        String ipConfig = Utility.readSMIP();
        // Android reports this placeholder SSID when no network name is available, which is
        // treated as not connected.
        if (ssid.equals("<unknown ssid>")) {
            wifiView.setTitle(getString(R.string.no_ssid_connected));
            wifiView.setIcon(R.drawable.ic_warning_black);
        } else {
            wifiView.setTitle(ssid);
            wifiView.setIcon(R.drawable.ic_wifi_black);
        }
        PMPHttpHelper.isInternetAvailableAsync(this);
        ipConfigView.setTitle(ipConfig);
        csStringView.setTitle("Canopy/private");

        SpannableString ss = new SpannableString(getString(R.string.sm_help_msg));

        SpannableString noAntenna = new SpannableString(getString(R.string.no_antenna_connected));
        SpannableString change = new SpannableString(getString(R.string.change));
        SpannableString warningMobileDataSpannable =
                new SpannableString(getString(R.string.alert_mobile_data_on));

        ClickableSpan spanSettings = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                Intent intent = new Intent(HomeActivity.this, CnArcherSettings.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        // Gives a range the link colours without any click action of its own.
        ClickableSpan spanEmpty = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }

            @Override
            public void onClick(@NonNull View textView) {
            }
        };

        ClickableSpan spanHotSpotEnabled = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                openMobileDataSetting();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        // The settings link covers the nine characters that end just before the last character of
        // the help message. For a 60-character message the span runs from index 50 up to, but not
        // including, 59.
        ss.setSpan(spanSettings, ss.length() - 10, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noAntenna.setSpan(spanEmpty, noAntenna.length() - 6, noAntenna.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        change.setSpan(spanEmpty, 0, change.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        txtHelp.setMovementMethod(LinkMovementMethod.getInstance());
        txtHelpSM.setMovementMethod(LinkMovementMethod.getInstance());
        txtHelpSM.setText(ss);
        txtChange.setText(change);
        txtChange.setMovementMethod(LinkMovementMethod.getInstance());
        // The change link is hidden for ePMP and for 450b devices, whose antenna cannot be changed
        // from here.
        if (smType != SMType.ePMP) {
            if (smInfoFragment != null && smInfoFragment.is450bDevice()) {
                txtChange.setVisibility(View.INVISIBLE);
            }
        } else {
            txtChange.setVisibility(View.INVISIBLE);
        }


        // "Click here" is 10 characters long, so the link spans exactly that phrase wherever it
        // appears in the warning text.
        String s = warningMobileDataSpannable.toString();
        int start = s.indexOf("Click here");
        warningMobileDataSpannable.setSpan(spanHotSpotEnabled, start, start + 10, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMobileData.setText(warningMobileDataSpannable);
        txtMobileData.setMovementMethod(LinkMovementMethod.getInstance());
        txtMobileData.setOnClickListener(this);
    }

    /**
     * Routes clicks for this screen's views; any other id goes to the superclass. Apply and Skip
     * both record a config status before checkInstall, and Apply also stores the config file name
     * saved for ePMP or for the other types.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnProceed:
                installSummary.setConfigStatus(ConfigStatus.APPLIED);
                String configNamePrefKey = smType == SMType.ePMP ? "epmp_config_file_name" : "pmp_config_file_name";
                installSummary.setConfigName(getPrefManager().getString(configNamePrefKey));
                checkInstall();
                break;

            case com.dallator.cnMaestro.installer.R.id.btnSkip:
                installSummary.setConfigStatus(ConfigStatus.SKIPPED);
                checkInstall();
                break;

            case R.id.txtSoftwareVersion:
                if (!isDemoMode() && smInfoFragment != null && smInfoFragment.getSmInfo() != null) {
                    Intent intent = new Intent(HomeActivity.this, ImageDownloadActivity.class);
                    intent.putExtra("SM_TYPE", smType);
                    // ePMP images are keyed by product type and the other types by manifest code.
                    intent.putExtra("SM_CODE", smType == SMType.ePMP ? smInfoFragment.getSmInfo().getProductType() : smInfoFragment.getSmInfo().getManifestCode());
                    startActivity(intent);
                }
                break;
            // For ePMP, a non-connectorized SM only gets a toast and the picker is not opened.
            // Otherwise the antenna picker opens with the SM info, and for ePMP also with the
            // minimum antenna gain parsed as an int.
            case R.id.cardAntenna:
                if (smType == SMType.ePMP) {
                    if (!smInfoFragment.isSMConnectorizedEPMP()) {
                        Toast.makeText(getApplicationContext(), "SM is Non-connectorized. Internal Gain is read-only.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                Intent intent = new Intent(this, SelectAntenna.class);
                intent.putExtra("SmInfo", smInfoFragment.getSmInfo());
                intent.putExtra("SM_TYPE", smType);
                if (smType == SMType.ePMP) {
                    intent.putExtra("MIN_ANTENNA_GAIN", Integer
                            .valueOf(smInfoFragment.getSmInfo().getMinAntennaGain()).intValue());
                }
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_ANTENNA);
                break;
            case R.id.csStringView:
                onSettingClick("UserCommunityString");
                break;
            case R.id.ipConfigView:
                onSettingClick("UserConfiguredIP");
                break;
            // The switch-scoped intent declared in the cardAntenna case is reused here.
            case R.id.wifiView:
                intent = new Intent(this, TurnOnWiFiScreen.class);
                startActivity(intent);
                break;
            default:
                super.onClick(v);
        }

    }


    /**
     * On RESULT_OK the picked antenna replaces the current one. The card is redrawn in every case,
     * so a cancelled pick shows the previous choice again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_ANTENNA) {
            if (resultCode == Activity.RESULT_OK) {
                selectedAntenna = data.getParcelableExtra("Antenna");
            }
            showSelectedAntenna();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the antenna, SM type, install summary and location to the next screen. The work order
     * id goes along only while a work order is loaded and its checkbox is ticked. Outside demo
     * mode the install start is also logged to analytics.
     */
    @Override
    protected void setExtras(Intent intent) {
        super.setExtras(intent);
        intent.putExtra("Antenna", selectedAntenna);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("InstallSummary", installSummary);
        if (workOrder != null && cbWorkOrder.isChecked()) {
            intent.putExtra("WorkOrderID", workOrderId);
        }
        intent.putExtra("Location", location);

        // initiate log
        if (!isDemoMode()) {
            Analytics.logInstallStart(installSummary);
        }
    }

    /**
     * Chooses the default antenna from the SM's reported antenna type. Type 1 means no external
     * antenna with zero gain, and type 0 is decided per product. PTP hides the card and ePMP goes
     * straight to showSelectedAntenna. Any other antenna type leaves the current antenna and card
     * visibility unchanged.
     */
    private void updateAntennaInfo(SMInfo smInfo) {
        if (this instanceof QuickAlignActivity) {
            cardAntenna.setVisibility(View.GONE);
            return;
        }

        if (smType == SMType.PTP) {
            cardAntenna.setVisibility(View.GONE); //For PTP devices
        } else if (smType == SMType.ePMP) {
            showSelectedAntenna();
            return;
        } else {
            if (1 == smInfo.getAntType()) {
                selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                        R.string.no_external_antenna), "", 0, 0);
            } else if (smInfo.getAntType() == 0) {
                if (!TextUtils.isEmpty(smInfo.getProductType())) {
                    // Whitespace is stripped before matching, so "PMP 450b" and "PMP450b" select
                    // the same case.
                    String productType = smInfo.getProductType().replaceAll("\\s+", "");
                    String productFreq = smInfo.getFrequency();
                    switch (productType) {
                        case "PMP450b":
                            cardAntenna.setVisibility(View.VISIBLE);
                            break;
                        case "PMP450d":
                            //Antenna Tile gone
                            cardAntenna.setVisibility(View.GONE);
                            break;
                        case "PMP450i":
                            cardAntenna.setVisibility(View.GONE);
                            break;
                        case "PMP450":
                            // internal gain depends on the band: 8 dBi for 2.4/3 GHz, 9 dBi for 5 GHz
                            if (productFreq.equals("2.4 GHz") || productFreq.startsWith("3")) {
                                selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                                        R.string.no_external_antenna), "8 dBi internal gain.", 8, 0);
                            } else if (productFreq.startsWith("5")) {
                                selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                                        R.string.no_external_antenna), "9 dBi internal gain.", 9, 0);
                            } else {
                                selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                                        R.string.no_external_antenna), "", 0, 0);
                            }
                            cardAntenna.setVisibility(View.VISIBLE);
                            break;
                        default:
                            cardAntenna.setVisibility(View.VISIBLE);
                            break;
                    }

                } else
                    cardAntenna.setVisibility(View.VISIBLE);
            }
        }

        showSelectedAntenna();
    }

    /**
     * Draws the antenna card from selectedAntenna and the SM info. ePMP has its own branch that
     * returns early: connectorized units show the external gain or a prompt to set it, and others
     * show the internal gain read from the SM. The other types show the antenna's image, name and
     * description.
     */
    private void showSelectedAntenna() {
        InstallerLog.i(TAG, "showSelectedAntenna: " + (selectedAntenna == null ? "null" : selectedAntenna.toString()));

        if (smType == SMType.ePMP) {
            txtChange.setVisibility(View.INVISIBLE);

            // ePMP needs the info fragment to decide, so it is looked up by tag when not yet held;
            // without it nothing is drawn.
            if (smInfoFragment == null) {
                smInfoFragment = (SmInfoFragment) getSupportFragmentManager()
                        .findFragmentByTag(SmInfoFragment.TAG);
            }
            if (smInfoFragment == null) {
                return;
            }
            if (smInfoFragment.isSMConnectorizedEPMP()) {
                if (selectedAntenna == null || selectedAntenna.getExternalGain() == 0) {
                    txtAntennaDesc.setText("Set External Gain");
                } else {
                    txtAntennaDesc.setText("External Gain: " + selectedAntenna.getExternalGain());
                }
            } else {
                String internalGain = smInfoFragment.getSmInfo().getAntenaGain();
                // Builds the antenna from the SM's internal gain string, for example "14" gives
                // "14 dBi internal gain." with internal gain 14 and external gain 0.
                if (selectedAntenna == null) {
                    selectedAntenna = new Antenna(R.drawable.ic_antenna, "", getString(
                            R.string.no_external_antenna), internalGain + " dBi internal gain.", Integer
                            .valueOf(internalGain), 0);
                }
                txtAntennaDesc.setText(getString(R.string.internal_gain_dBi, internalGain));
            }
            txtErrorNoAntennaSelection.setVisibility(View.GONE);
            return;
        } else {
            if (selectedAntenna != null) {
                antennaImage.setImageResource(selectedAntenna.getImage());
                txtAntennaName.setText((selectedAntenna.getModelNumber() + " " + selectedAntenna.getName()).trim());
                txtAntennaDesc.setText(selectedAntenna.getDesc());

                cardAntenna.setOnClickListener(this);
                // The combined gain line appears only when both gains are non-zero. For example
                // internal 8 and external 0 hide it, while internal 8 and external 17 show both.
                if (selectedAntenna.getInternalGain() == 0 || selectedAntenna.getExternalGain() == 0) {
                    txtAntennaGainDesc.setText(R.string.empty);
                    txtAntennaGainDesc.setVisibility(View.GONE);
                } else {
                    String txtDesc = getString(R.string.antenna_gain_desc,
                            selectedAntenna.getInternalGain(),
                            selectedAntenna.getExternalGain());
                    txtAntennaGainDesc.setText(txtDesc);
                    txtAntennaGainDesc.setVisibility(View.VISIBLE);
                }
            }
        }

        // For 450b the internal gain from the SM replaces the antenna name and description. The
        // card stays clickable only for the retro variant.
        if (smInfoFragment != null && smInfoFragment.is450bDevice()) {
            txtAntennaName.setText(R.string.empty);
            txtAntennaDesc.setText(getString(R.string.internal_gain_dBi,
                    smInfoFragment.getSmInfo().getAntenaGain()));
            txtAntennaGainDesc.setText(R.string.empty);

            if (!smInfoFragment.is450bRetroDevice()) {
                cardAntenna.setOnClickListener(null);
            }
        }
        // The missing-antenna error is shown while the SM reports antenna type 1 and no antenna
        // with a non-zero external gain is chosen.
        if (smInfoFragment != null && smInfoFragment.getSmInfo() != null
                && 1 == smInfoFragment.getSmInfo().getAntType() && (selectedAntenna == null ||
                selectedAntenna.getExternalGain() == 0)) {
            txtErrorNoAntennaSelection.setVisibility(View.VISIBLE);
        } else {
            txtErrorNoAntennaSelection.setVisibility(View.GONE);
        }
    }


    /**
     * Compares the SM's version with a fixed minimum, 3.5.2 for ePMP and 15.2 for the other types.
     * A lower version switches the screen into upgrade-required mode and any other result restores
     * normal mode. Independently, the label's warning icon tracks whether the preferred version
     * matches. Any exception is logged and shown as a toast rather than propagated.
     */
    private void checkSwUpgrade(SMInfo smInfo) {
        if (smType != SMType.cnRanger) {
            try {
                InstallerLog.d(TAG, "Version: " + smInfo.getSoftwareVersion());
                if (TextUtils.isEmpty(smInfo.getSoftwareVersion()) || smType == SMType.UNKNOWN) {
                    return;
                }

                ComparableVersion currentVersion;
                ComparableVersion requiredVersion;

                if (smType == SMType.ePMP) {
                    InstallerLog.d(TAG, "ePMP version comparison");
                    currentVersion = new ComparableVersion(smInfo.getSoftwareVersion());
                    requiredVersion = new ComparableVersion("3.5.2");
                } else {
                    InstallerLog.d(TAG, "PMP version comparison");
                    currentVersion = new ComparableVersion(smInfo.getSoftwareVersion());
                    requiredVersion = new ComparableVersion("15.2");
                }
                InstallerLog.d(TAG, "current SM version: " + currentVersion + ", min required version: " + requiredVersion);

                if (currentVersion.compareTo(requiredVersion) < 0) { // less than
                    InstallerLog.e(TAG, "Software update is needed for SM");
                    showSWUpgradeRequired(smInfo);
                } else {
                    InstallerLog.d(TAG, "Software upgrade not required for version: "
                            + currentVersion);
                    hideSWUpgradeRequired();
                }

                if (hasPrefVersion()) {
                    hidePreferredVersionWarning();
                } else {
                    showPreferredVersionWarning();
                }
            } catch (Exception e) {
                e.printStackTrace();
                String message = "error in version comparision: " + e.getMessage();
                InstallerLog.e(TAG, message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ticking the box loads a work order through the loader when none is held yet. Unticking drops
     * the work order and refreshes the options menu.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cbWorkOrder) {
            if (isChecked) {
                if (workOrder == null) {
                    initLoader(Constants.Loaders.LOADER_WORK_ORDER);
                }
            } else {
                workOrder = null;
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * After base data loads, the work order row is refreshed and the customer details are copied
     * into the install summary.
     */
    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        handleWorkOrder();
        if (workOrder != null) {
            installSummary.setCustomerId(workOrder.getCustomerId());
            installSummary.setCustomerName(workOrder.getCustomerName());
            installSummary.setAddress(workOrder.getAddress());
            installSummary.setPhone(workOrder.getPhone());
            installSummary.setMode(workOrder.getMode());
        }
    }

    /**
     * The checkbox label is the customer id, followed by the name in parentheses when one exists,
     * for example "C-12 (Jane)". It is ticked whenever a work order is present.
     */
    private void handleWorkOrder() {
        if (llWorkOrder != null) {
            if (workOrder != null) {
                llWorkOrder.setVisibility(View.VISIBLE);
                cbWorkOrder.setChecked(true);
                StringBuilder builder = new StringBuilder(workOrder.getCustomerId());
                if (!TextUtils.isEmpty(workOrder.getCustomerName())) {
                    builder.append(" (");
                    builder.append(workOrder.getCustomerName());
                    builder.append(")");
                }
                cbWorkOrder.setText(builder.toString());
            } else {
                llWorkOrder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Location updates stop after the first fix. If no work order is chosen yet, pending orders
     * with a non-zero latitude are measured against the fix and those within
     * AppConfig.WORK_ORDER_SELECT_DISTANCE are kept. The first one after sorting with
     * DistanceComparator is selected. For cnRanger the fix is also stored in the install summary.
     */
    @Override
    public void onLocationUpdate(Location location) {
        stopLocationUpdates();
        if (location != null) {
            if (workOrderId > 0) {
                InstallerLog.d(TAG, "workOrder already selected");
                return;
            }
            //custom implementation of location for "cnRanger"
            if (smType == SMType.cnRanger) {
                installSummary.setLatitude(location.getLatitude());
                installSummary.setLongitude(location.getLongitude());
            }
            List<WorkOrder> workOrders = new WorkOrderTable().getAllPendingWithAddress();
            ArrayList<WorkOrder> filterList = new ArrayList<>();
            for (WorkOrder o : workOrders) {
                if (o.getLatitude() != 0.0) {
                    float distance = o.getLocation().distanceTo(location);
                    o.setDistance(distance);
                    if (distance <= AppConfig.WORK_ORDER_SELECT_DISTANCE) {
                        filterList.add(o);
                    }
                }
            }

            if (filterList.size() > 0) {
                Collections.sort(filterList, new DistanceComparator());
                WorkOrder workOrder = filterList.get(0);
                StringBuilder builder = new StringBuilder(workOrder.getCustomerId());
                if (!TextUtils.isEmpty(workOrder.getCustomerName())) {
                    builder.append(" (");
                    builder.append(workOrder.getCustomerName());
                    builder.append(")");
                }
                String message = getString(R.string.work_order_auto_select, builder.toString());
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                InstallerLog.d(TAG, "Auto selecting WorkOrder id:" + workOrder.getDbID());
                workOrderId = workOrder.getDbID();
                this.workOrder = workOrder;
                // Re-running the base-data hook shows the auto-selected order and copies its
                // customer details into the summary.
                onBaseDataLoaded();
            } else {
                InstallerLog.d(TAG, "No nearby WorkOrder found for current location");
            }
        }
    }

    /**
     * Opens the setting editor for the given preference key.
     */
    protected void onSettingClick(String key) {
        Intent intent = new Intent(this, EditSettingActivity.class);
        intent.putExtra("key", key);
        startActivity(intent);
    }

    /**
     * Shows flipper child 1 while the community string is being checked. The null check covers
     * calls that arrive before initView has run.
     */
    @Override
    public void onCommunityStringCheckStart() {
        runOnUiThread(() -> {
            if (mFlipper != null) {
                mFlipper.setDisplayedChild(1);
            }
        });
    }

    /**
     * Records the detected type, then starts watching the CBRS state. A Success result sets the
     * antenna card from its boolean, and any other state treats CBRS as off. A fresh
     * SmStatusFragment for the new type replaces any existing one under the same tag.
     */
    @Override
    public void onCommunityStringDetected(SMType smType) {
        InstallerLog.d(TAG, "onCommunityStringDetected: " + smType.toString());
        this.smType = smType;
        runOnUiThread(() -> {
            cbrsViewModel.isCBRSEnabled().observe(HomeActivity.this, networkState -> {
                        InstallerLog.i(TAG, "CBRS State: " + networkState.toString());
                        if(networkState instanceof ResultState.Success){
                            boolean isCBRS=(Boolean)((ResultState.Success) networkState).getData();
                            toggleAntenna(isCBRS);
                        }else {
                            toggleAntenna(false);
                        }
                    }
            );
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            statusFragment = (SmStatusFragment) supportFragmentManager
                    .findFragmentByTag(SmStatusFragment.TAG);
            if (statusFragment != null) {
                supportFragmentManager.beginTransaction().remove(statusFragment)
                        .commitAllowingStateLoss();
            }
            statusFragment = SmStatusFragment.newInstance(smType);
            supportFragmentManager.beginTransaction().add(statusFragment, SmStatusFragment.TAG)
                    .commitAllowingStateLoss();
        });
    }

    /**
     * Puts the screen into the not-detected state and stops any status polling.
     */
    @Override
    public void onCommunityStringFailed() {
        onSMNotDetected("Community string test failed");
        if (statusFragment != null) {
            statusFragment.stopStatusUpdates();
        }
    }

    /**
     * With a status fragment present, polling restarts and the mobile data warning waits for the
     * next SM state callback. Without one, the warning is refreshed at once.
     */
    @Override
    protected void onConnectivityChanged() {
        // Connectivity has changed, try to get connected to SM
        InstallerLog.i(TAG, "onConnectivityChanged");
        if (statusFragment != null) {
            // start sm status & sm info
            smStatusUpdateOnConnectivityChange = true;
            statusFragment.startStatusUpdates();
        } else {
            updateMobileDataAlertView();
        }
    }

    /**
     * When CBRS is on, the antenna card is disabled, shows a set-by-CPI label, hides the gain and
     * change texts, and clears selectedAntenna. When it is off, the card is enabled again and
     * redrawn. QuickAlignActivity is left untouched.
     */
    private void toggleAntenna(boolean isCbrs) {
        if (!(this instanceof QuickAlignActivity)) {
            InstallerLog.i(TAG, "toggleAntenna: " + isCbrs);
            boolean enabled = !isCbrs;
            cardAntenna.setOnClickListener(enabled ? this : null);
            cardAntenna.setEnabled(enabled);
            txtAntennaName.setText(isCbrs ? R.string.set_by_cpi : R.string.empty);
            txtAntennaDesc.setVisibility(isCbrs ? View.INVISIBLE : View.VISIBLE);
            txtAntennaGainDesc.setVisibility(isCbrs ? View.INVISIBLE : View.VISIBLE);
            txtChange.setVisibility(isCbrs ? View.INVISIBLE : View.VISIBLE);

            if (isCbrs) {
                antennaImage.setImageResource(R.drawable.ic_antenna);
                selectedAntenna = null;
            } else {
                showSelectedAntenna();
            }
        }
    }

    protected void updateMobileDataAlertView() {
        String wifiIp;
        wifiIp = CommonUtility.wifiIpAddress(this);
        InstallerLog.d(TAG, "Currently connected wifi ip address" + wifiIp);
        if (!(TextUtils.isEmpty(wifiIp) || wifiIp.equals("0.0.0.0"))) {
            smStatusUpdateOnConnectivityChange = false;
            if (currentSMState.equals("Not Detected") && CommonUtility.isMobileDataEnabled(this)
                    && NetworkUtil.isWifiEnabled()) {
                // Binding callbacks are posted to the UI thread. Success hides the warning,
                // failure shows it, and start opens a progress dialog.
                NetworkBinding networkBinding =
                        new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
                            @Override
                            public void onBindingSuccessful() {
                                runOnUiThread(() -> {
                                    stopProgressDialog();
                                    txtMobileData.setVisibility(View.GONE);
                                });
                            }

                            @Override
                            public void onBindingNotSuccessful(int errorCode, String msg) {
                                runOnUiThread(() -> {
                                    stopProgressDialog();
                                    txtMobileData.setVisibility(View.VISIBLE);
                                });

                            }

                            @Override
                            public void onBindingStarted() {
                                InstallerLog.d(TAG, "Wifi network onBindingStarted invoked");
                                runOnUiThread(() -> {
                                    startProgressDialog(getString(R.string.enabling_wifi_binding));
                                });
                            }
                        });

                networkBinding.bindToWifi();
            } else {
                txtMobileData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty preferred version counts as satisfied. Otherwise only an exact match passes, so a
     * current version newer than the preferred one also returns false.
     */
    private boolean hasPrefVersion() {
        String currentVersionString = smInfoFragment.getSmInfo().getSoftwareVersion();

        ComparableVersion currentVersion = new ComparableVersion(currentVersionString);
        ComparableVersion prefVersion;


        String prefVersionKey = smType == SMType.PMP ? "PREF_VERSION_PMP" : "PREF_VERSION_ePMP";
        String prefVersionString = getPrefManager()
                .getString(prefVersionKey);

        if (TextUtils.isEmpty(prefVersionString)) {
            return true;
        } else {
            prefVersion = new ComparableVersion(prefVersionString);

            int compare = prefVersion.compareTo(currentVersion);

            return compare == 0;
        }

    }

    /**
     * A yellow error icon on the software label marks a version that differs from the preferred
     * one.
     */
    private void showPreferredVersionWarning() {
        lbSoftware.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_yellow, 0);
    }

    private void hidePreferredVersionWarning() {
        lbSoftware.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Marks the version red without underline, tints the right-hand icon, hides the antenna card
     * and points the help text at the image download screen. Start is rewired to open that screen
     * with the manifest code for PMP or the product type otherwise. The view tag records the
     * upgrade-required state.
     */
    private void showSWUpgradeRequired(SMInfo smInfo) {
        cardAntenna.setVisibility(View.GONE);
        txtSoftwareVersion.setTag(true);
        txtSoftwareVersion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
        txtSoftwareVersion.setTextColor(Color.RED);
        txtSoftwareVersion.setPaintFlags(txtSoftwareVersion.getPaintFlags()
                & ~Paint.UNDERLINE_TEXT_FLAG);
        // Compound drawables come back as left, top, right, bottom, so index 2 is the icon set on
        // the right just above.
        DrawableCompat.setTint(txtSoftwareVersion.getCompoundDrawables()[2],
                ContextCompat.getColor(this, R.color.color_red));

        String requiredVersion = smType == SMType.ePMP ? "3.5.2" : "15.2";

        SpannableString span =
                new SpannableString(getString(R.string.sw_dialog_message, requiredVersion));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                Intent intent = new Intent(HomeActivity.this, ImageDownloadActivity.class);
                intent.putExtra("SM_TYPE", smType);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }


        };
        // The link runs from "Settings" through the end of "Images", which is 6 characters long.
        span.setSpan(clickableSpan,
                span.toString().indexOf("Settings"),
                span.toString().indexOf("Images") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtHelpSM.setText(span);
        txtHelpSM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0);
        DrawableCompat.setTint(txtHelpSM.getCompoundDrawables()[0], ContextCompat.getColor(this,
                R.color.color_red));

        btnNext.setText(R.string.upgrade_software);
        btnNext.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, ImageDownloadActivity.class);
            intent.putExtra("SM_TYPE", smType);
            if (smType == SMType.PMP) {
                intent.putExtra("SM_CODE", smInfo.getManifestCode());
            } else {
                intent.putExtra("SM_CODE", smInfo.getProductType());
            }
            startActivity(intent);
        });
    }

    /**
     * Restores the normal look and makes the version clickable for downloads. Outside
     * QuickAlignActivity it also shows the antenna card again and returns Start to
     * onNextButtonClicked, undoing showSWUpgradeRequired.
     */
    private void hideSWUpgradeRequired() {
        txtSoftwareVersion.setTag(false);
        txtSoftwareVersion
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_upgrade, 0);
        txtSoftwareVersion.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        txtSoftwareVersion
                .setPaintFlags(txtSoftwareVersion.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSoftwareVersion.setOnClickListener(this);
        if (!(this instanceof QuickAlignActivity)) {
            cardAntenna.setVisibility(View.VISIBLE);
            btnNext.setText(R.string.start);
            btnNext.setOnClickListener(_v -> {
                onNextButtonClicked(_v);
            });
        }
    }

    /**
     * Runs once: on the first launch it turns on the auto-disable-mobile-data preference and marks
     * the setup done, so later launches keep the user's own choice.
     */
    private void enableAutoDisableMobileDataForFirstTime() {
        boolean firstTime =
                getPrefManager().getBoolean("is_wifi_auto_binding_enabled_first_time");
        if (!firstTime) {
            getPrefManager().putBoolean("auto_disable_mobile_data", true);
            getPrefManager().putBoolean("is_wifi_auto_binding_enabled_first_time", true);
        }
    }

    /**
     * Picks the bottom buttons. QuickAlignActivity gets a single button. Demo mode, no initial
     * config, cnRanger or PTP also get a single action, labelled quick align for PTP and start
     * otherwise. Every other case shows Skip and Apply for the initial configuration.
     */
    private void updateBottomViews() {
        if (this instanceof QuickAlignActivity) {
            txtHelpSM.setVisibility(View.GONE);
            showSingleNextButton();
        } else if (isDemoMode() || !hasInitConfig() || smType == SMType.cnRanger || smType == SMType.PTP) {
            if (smType == SMType.PTP) {
                txtHelpSM.setVisibility(View.GONE);
                btnNext.setText(R.string.quick_align);
            } else {
                btnNext.setText(R.string.start);
                showSingleNextButton();
            }
        } else {
            showSkipButton();
            btnProceed.setText(R.string.apply);
            txtNext.setText(R.string.initial_configuration);
            txtHelpSM.setVisibility(View.GONE);
        }

    }

    /**
     * Server type "3" never uses a local config, and only PMP and ePMP have a file name. The file
     * in the app's files directory must exist and be non-empty, so a 0-byte file counts as absent.
     */
    private boolean hasInitConfig() {
        boolean configExists = false;
        String serverType = CNMaestroUtils.getServerType();
        InstallerLog.i(TAG, "hasInitConfig: serverType: " + serverType);
        // Check for saved initial configurations
        if ("3".equals(serverType)) {
            return false;
        }
        String configFileName = "";
        switch (smType) {
            case PMP:
                configFileName = "pmp.cfg";
                break;
            case ePMP:
                configFileName = "epmp.json";
                break;
            default:
                return false;
        }
        File configFile = new File(getFilesDir(), configFileName);
        boolean exists = configFile.exists();
        InstallerLog.i(TAG, "hasInitConfig: fileExists: " + exists);
        if (exists) {
            long fileSize = configFile.length();
            InstallerLog.i(TAG, "hasInitConfig: fileSize: " + fileSize);
            if (fileSize > 0)
                configExists = true;
        }
        return configExists;
    }

    private void checkInstall() {
        InstallerLog.i(TAG, "Initial Config Status: " + installSummary.getConfigStatus());
        // The preferred-version check comes first and is skipped in demo mode and for PTP and
        // cnRanger. When it fails, the dialog replaces the rest of the flow until the user upgrades
        // or skips.
        if (!isDemoMode() && smType != SMType.PTP && smType != SMType.cnRanger && !hasPrefVersion()) {
            showPrefSWDialog();
        } else if (smType == SMType.PTP) {
            startActivity(new Intent(this, QuickAlignActivity.class));
        } else if (smType == SMType.cnRanger) {
            displayView(0);
        } else {
            // Status polling stops before the configuration fragment is added.
            statusFragment.stopStatusUpdates();
            startSMConfiguration();
        }
    }

    /**
     * Callback from the asynchronous internet test started in setupTextViewClicks.
     */
    @Override
    public void onInternetTestDone(boolean isInternet) {
        this.isInternet = isInternet;
    }

    /**
     * Progress updates may come from a worker thread, so the dialog is started on the UI thread.
     */
    @Override
    public void publishProgress(String message) {
        super.publishProgress(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startProgressDialog(message);
            }
        });
    }

    /**
     * When the PMP or ePMP config step succeeds, the flow moves on to the radio scan, or it is
     * deferred to onResume when the activity is not visible. When the radio scan succeeds, the
     * dialog closes and displayView(0) runs. Any failure shows a generic error.
     */
    @Override
    public void stopProgress(boolean isSuccess) {
        super.stopProgress(isSuccess);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    if (mFragment instanceof PMPConfigFragment) {
                        InstallerLog.d(TAG, "Initial Config Applied");
                        if (isVisible()) {
                            configScanList();
                        } else {
                            isTransactionPending = true;
                        }
                    } else if (mFragment instanceof EPMPConfigFragment) {
                        InstallerLog.d(TAG, "Initial Config Applied");
                        if (isVisible()) {
                            configScanList();
                        } else {
                            isTransactionPending = true;
                        }
                    } else if (mFragment instanceof ConfigureRadioScanFragment) {
                        InstallerLog.d(TAG, "radio config completed");
                        stopProgressDialog();
                        displayView(0);
                    }
                } else {
                    stopProgressWithError("Error");
                }
            }
        });
    }

    /**
     * Closes the dialog and shows the message on the UI thread.
     */
    @Override
    public void stopProgressWithError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProgressDialog();
                showSnackbar(message);
            }
        });
    }

    /**
     * Staging config from the work order takes precedence, then the saved initial config when
     * Apply was chosen. In either case PMP gets the PMP fragment and every other type the ePMP
     * one. Otherwise the radio scan starts directly, with a progress dialog when the config was
     * skipped.
     */
    private void startSMConfiguration() {
        if (workOrder != null && !TextUtils.isEmpty(workOrder.getStagingConfig())) {
            if (smType == SMType.PMP) {
                // use staging config
                mFragment = PMPConfigFragment
                        .newInstance(installSummary.getMac(), workOrder.getStagingConfig(),
                                installSummary.getSoftwareVersion());
            } else {
                mFragment = EPMPConfigFragment.newInstance(workOrder.getStagingConfig());
            }
        } else if (ConfigStatus.APPLIED == installSummary.getConfigStatus()) {
            if (smType == SMType.PMP) {
                mFragment = PMPConfigFragment.newInstance(installSummary.getMac(),
                        installSummary.getSoftwareVersion());
            } else {
                mFragment = EPMPConfigFragment.newInstance();
            }
        } else {
            mFragment = ConfigureRadioScanFragment.newInstance(smType, this);
            if (ConfigStatus.SKIPPED == installSummary.getConfigStatus()) {
                startProgressDialog(getString(R.string.config_skipped));
            }
        }

        // The fragment has no container, and commitAllowingStateLoss lets the step start even
        // after the instance state was saved.
        getSupportFragmentManager().beginTransaction()
                .add(mFragment, FRAGMENT_TAG).commitAllowingStateLoss();

    }

    /**
     * Removes the finished config fragment and adds a radio scan fragment under the same tag in
     * one transaction.
     */
    private void configScanList() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(mFragment);
        mFragment = ConfigureRadioScanFragment.newInstance(smType, this);
        fragmentTransaction.add(mFragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }


    /**
     * Offers a PROCEED action that opens the frequency list for the failing range with the 3 GHz
     * band preselected. Request code 100 is not handled by this class's onActivityResult and goes
     * to the superclass.
     */
    @Override
    public void onFreqListError(final Range range, int maxFreqCount) {
        showSnackbar(getString(R.string.err_frequency_restart), "PROCEED", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InstallerLog.i(TAG, "Select Frequencies clicked");
                Intent intent = new Intent(HomeActivity.this, ListOfFrequenciesScreen.class);
                intent.putExtra("RANGE", range);
                intent.putExtra("SelectedBand", getString(R.string.three_ghz));

                startActivityForResult(intent, 100);
            }
        });
    }
}
