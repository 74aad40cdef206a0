/*
 * Runs an automated installation of a subscriber module, driven by a work order. On first data
 * load it builds and stores an install summary from the work order. It then makes sure a color
 * code is known, from the work order, an AP scan and selection, or a nearby-AP screen, before the
 * parent class writes security and IP settings. Alignment and link test run as child activities
 * whose results arrive in onActivityResult. After that, headless fragments for Wi-Fi DHCP, server
 * login and onboarding report back through callbacks, and the flow ends on the notes screen. Each
 * step hands the next one the shared installSummary, and mFragment tracks whichever step fragment
 * is current.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.NormalInstallationPMPConfiguration;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.ipconfig.DHCPCallback;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCPFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.OnBoardFragment;
import com.dallator.cnArcher.features.onboard.OnboardHelper;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.features.scan.NearByAPonMaps;
import com.dallator.cnArcher.features.scan.NearbyAPAdapter;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.scanresult.ScanPMPAPResultScreen;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.ProgressStatus;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Auto workflow for
 * Scan -> AP Selection -> Alignment -> Link Test -> On-Boarding -> Installer Notes Screen
 */

public class AutoInstallActivity extends NormalInstallationPMPConfiguration implements DHCPCallback,
        CloudLoginFragment.OnDeviceFetchedListener, OnBoardFragment.FragmentCallback {

    /**
     * Each request code sends a child activity's result to its own branch in onActivityResult, so
     * the values only need to differ from one another.
     */
    private static final int REQ_AP_SCAN = 2;
    private static final int REQ_AP_SELECTION = 4;
    private static final int REQ_ALIGNMENT = 8;
    private static final int REQ_LINK_TEST = 16;
    private static final int REQ_NEARBY_AP = 64;

    private static final String TAG = AutoInstallActivity.class.getSimpleName();
    /**
     * Every step fragment is added with add(fragment, tag) under this one tag, with no container
     * view. mFragment keeps a reference to the current one so the next step can remove it.
     */
    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";

    /**
     * Handle to the repeating internet check started in checkInternet; the scheduled task cancels
     * itself through this field once it succeeds or times out.
     */
    private Future<?> future;
    /**
     * Start of the current internet-check attempt. The polling task compares elapsed time against
     * 120000 ms (2 * 60 * 1000).
     */
    private long startTimeInMillis;

    /**
     * The last onboarding status and detail are kept separately and concatenated into one progress
     * row. screenTag holds the tower tag returned by the AP scan, so reopening AP selection from
     * the dialog reuses it.
     */
    private String onBoardStatus = "", onBoardDetail = "", screenTag = "";

    // prevents repeating the setup when onBaseDataLoaded is called again
    private boolean isBaseDataLoadedOnce = false;

    /**
     * The first "start AP scan" choice opens the selection screen directly; every later choice
     * runs a fresh scan through startAPScan.
     */
    private boolean isScanForAPBtnClickedOnce;
    /** Set when the link test returns while the activity is not visible; onResume then connects. */
    private boolean isDHCPPending;

    /**
     * A summary whose onboarding was deferred skips scan, alignment and link test and goes
     * straight to onboarding. onBaseDataLoaded checks the same flag, so the normal flow is not
     * started as well.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (installSummary.hasDeferredOnBoarding()) {
            onBoardDeferredSM();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Finishes the DHCP step that proceedToPostLinkTestScreen postponed while the activity was
     * hidden. The flag is cleared first, so a later resume does not add a second DHCP fragment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InstallerLog.d(TAG, "lifecycle onresume");
        if (isDHCPPending) {
            isDHCPPending = false;
            enableWifiDHCP();
        }
    }

    /**
     * Starts the normal flow only with a work order, no deferred onboarding and no earlier run. A
     * color code of 0 is treated as missing and opens the AP selection dialog; any other value
     * goes straight to writing security settings.
     */
    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        if ((workOrder != null) && (!installSummary.hasDeferredOnBoarding()) && !isBaseDataLoadedOnce) {
            // Runs before setSmType. It returns early when the summary already has a positive
            // database id, so a summary that was already stored is not inserted twice.
            createInstallSummaryFromWorkOrder();
            installSummary.setSmType(smType);
            // Color code missing in the workOrder: ask for AP selection
            if (workOrder.getColorCode() == 0)
                showAPSelectionDialogInterface();
            else if (workOrder.getColorCode() != 0) {   // Color code already available
                writeSecuritySettings();
            }

            isBaseDataLoadedOnce = true;
        }
    }

    /**
     * Like the other progress methods, this runs on the UI thread and creates the adapter on first
     * use, because callers may report progress before the list has an adapter. If there is no
     * RecyclerView the message is dropped.
     */
    @Override
    public void publishWarning(String s) {
        runOnUiThread(() -> {
            if (recyclerView == null) {
                return;
            }
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            adapter.publishWaring(s);
        });
    }

    /**
     * While a DHCP, login or onboarding fragment is current, the incoming text is ignored and a
     * fixed step label is shown instead; every other step delegates to the parent.
     */
    @Override
    public void publishProgress(String s) {
        runOnUiThread(() -> {
            if (recyclerView == null) {
                return;
            }
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            // Progress text depends on the currently running fragment
            if (mFragment instanceof TurnOnWifiWithDHCPFragment) {
                adapter.publishProgress("Connecting to cnMaestro.");
            } else if (mFragment instanceof CloudLoginFragment) {
                adapter.publishProgress("Checking onboarding status.");
            } else if (mFragment instanceof OnBoardFragment) {
                adapter.publishProgress("On-Boarding Device.");
            } else {
                super.publishProgress(s);
            }
            // The scroll is posted so it runs after the new row is laid out; any exception here is
            // only logged.
            try {
                parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
            } catch (Exception e) {
                InstallerLog.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * A success while the onboarding fragment is current fills the summary's comment, software and
     * configuration fields from the work order and opens the notes screen. A success from any
     * other step goes to the parent. A failure only marks the last row as an error.
     */
    @Override
    public void stopProgress(boolean isSuccess) {
        runOnUiThread(() -> {
            if (recyclerView == null) {
                return;
            }
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (isSuccess) {
                if (mFragment instanceof OnBoardFragment) {
                    adapter.publishSuccess();
                    installSummary.setInstallerComment(workOrder.getComments());
                    // An empty firmware field records "Not Configured". A firmware value X records
                    // "Applied software version : X".
                    if (TextUtils.isEmpty(workOrder.getFirmware())) {
                        installSummary.setSoftwareUpgrade("Not Configured");
                    } else {
                        installSummary.setSoftwareUpgrade("Applied software version : " + workOrder.getFirmware());
                    }
                    if (TextUtils.isEmpty(workOrder.getTemplate())) {
                        installSummary.setConfigurationUpgrade("Not Configured");
                    } else {
                        // The configuration text from the onboarding fragment is used only when
                        // both the Config object and its inner config are non-null; otherwise "Not
                        // Configured" is recorded.
                        Config config = ((OnBoardFragment) mFragment).getConfig();
                        if (config != null && config.getConfig() != null) {
                            installSummary.setConfigurationUpgrade(config.getConfig().toString());
                        } else {
                            installSummary.setConfigurationUpgrade("Not Configured");
                        }
                    }
                    showNotesScreen();
                } else {
                    super.stopProgress(isSuccess);
                }
            } else {
                adapter.publishError();
            }
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    /**
     * An empty message is ignored entirely. During the DHCP step, Retry first checks for internet:
     * if it is reachable, the DHCP step counts as done and login starts; if not, the DHCP fragment
     * runs again.
     */
    @Override
    public void stopProgressWithError(String s) {
        runOnUiThread(() -> {
            if (recyclerView == null) {
                return;
            }
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (!TextUtils.isEmpty(s)) {
                if (mFragment instanceof TurnOnWifiWithDHCPFragment) {
                    showSnackbar(s, getString(R.string.retry), v -> {
                        if (NetworkUtil.isInternetAvailable()) {
                            onDHCPTestComplete(true);
                        } else {
                            enableWifiDHCP();
                        }
                    });
                } else {
                    super.stopProgressWithError(s);
                }
            }
        });
    }

    /**
     * The flow advances through activity results and fragment callbacks, so the Next button is
     * hidden and its clicks do nothing.
     */
    @Override
    protected void onNextButtonInflated(Button button) {
        // Hide Next button
        button.setVisibility(View.GONE);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        // DO nothing
    }

    /**
     * Copies the work order's name, height, NAT, IP, VLAN and security fields, plus any "Location"
     * extra, into the summary. It inserts the summary and then copies the matching security config
     * and server details under the new id.
     */
    private void createInstallSummaryFromWorkOrder() {
        if (installSummary.getDbID() > 0) {
            InstallerLog.e(TAG, "InstallSummary :: " + installSummary.getDbID() + " exists for WorkOrderID :: " + installSummary.getWorkOrderID());
            return;
        }
        InstallerLog.d(TAG, "creating InstallSummary from WorkOrderID :: " + installSummary.getWorkOrderID());

        // WorkOrder :: installSummary
        installSummary.setSmName(workOrder.getSmName());
        installSummary.setSmHeight(workOrder.getSmHeight());

        // Updating Location to Installsummary
        Location location = getIntent().getParcelableExtra("Location");
        if (location != null) {
            installSummary.setLatitude(location.getLatitude());
            installSummary.setLongitude(location.getLongitude());
        }

        installSummary.setNatEnabled(workOrder.isNatEnabled());

        // WorkOrder's IP Configuration to installSummary
        installSummary.setIpSetting(workOrder.getIpSetting());

        installSummary.setManagementVLAN(workOrder.getManagementVLAN());
        installSummary.setDataVLAN(workOrder.getDataVLAN());
        // WorkOrder's Security Configuration
        installSummary.setSecurity(workOrder.getSecurity());

        // Save to DB
        String insertUri = new InstallSummaryTable().insert(installSummary).getLastPathSegment();

        if ((insertUri != null) && !TextUtils.isEmpty(insertUri)) {
            int summaryID = Integer.parseInt(insertUri);
            InstallerLog.d(TAG, "Created InstallSummary(id:" + summaryID + ") for workOrderId:" + workOrderId);
            // The id must be set before the security copies below, because each copy is stored
            // with the summary's id as its owner.
            installSummary.setDbID(summaryID);

            // Copy WorkOrder's AAA / PSK security configuration to installSummary
            switch (workOrder.getSecurity()) {
                case "2": {
                    InstallerLog.d(TAG, "creating AAAConfig for InstallSummary:" + summaryID);
                    AAAConfig aaaConfig = new AAATable().get("WORK_ORDER", workOrderId);
                    // The fetched work-order config object is re-keyed to the summary before
                    // insert: its id is cleared and its owner type and id are replaced.
                    aaaConfig.setDbID(0);
                    aaaConfig.setForType("INSTALL_SUMMARY");
                    aaaConfig.setForId(installSummary.getDbID());
                    new AAATable().insert(aaaConfig);
                }
                break;
                case "1": {
                    InstallerLog.d(TAG, "creating PSKConfig for InstallSummary:" + summaryID);
                    PSKConfig pskConfig = new PSKTable().get("WORK_ORDER", workOrderId);
                    pskConfig.setDbID(0);
                    pskConfig.setForType("INSTALL_SUMMARY");
                    pskConfig.setForId(installSummary.getDbID());
                    new PSKTable().insert(pskConfig);
                }
                break;
            }

            // Adding cnMaestro Server information
            String serverURL = CNMaestroUtils.getCnMaestroServerURL();
            String userID = "";
            String cambiumID = "";

            // Server type "1" reads the user and ID from preferences, and "2" takes the
            // on-premises user with a fixed ID string. "3" and unknown values leave both as empty
            // strings.
            switch (CNMaestroUtils.getServerType()) {
                case "1":
                    userID = getPrefManager().getString("UserID");
                    cambiumID = getPrefManager().getString("cambiumID");
                    break;
                case "2":
                    userID = getPrefManager().getString("onPremisesUserID");
                    cambiumID = "cnmaestro_on_premises";
                    break;
                case "3":
                    // cloud settings none
                    break;
            }

            // These three fields are set after the insert, so the row written above does not carry
            // them yet.
            installSummary.setServerURL(serverURL);
            installSummary.setUserID(userID);
            installSummary.setCambiumID(cambiumID);

        } else {
            // No usable id came back, so an error is reported and the summary keeps id 0.
            stopProgressWithError(getString(R.string.err_wo_id));
        }
    }

    /**
     * Advances the workflow: scan leads to selection, selection or nearby AP leads to security
     * settings, alignment leads to the link test, and the link test leads to the post-link-test
     * step. A failure returns to the AP dialog for scan, selection and nearby AP, and offers a
     * retry snackbar for alignment and link test.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_AP_SCAN:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "AP Scan completed");
                    // Kept in screenTag so that choosing "start AP scan" from the dialog later
                    // reopens selection for the same tower.
                    screenTag = data.getStringExtra("TowerTag");
                    showAPSelection(screenTag);
                } else {
                    InstallerLog.e(TAG, "AP Scan NOT completed");
                    showAPSelectionDialogInterface();
                }
                break;
            case REQ_AP_SELECTION:
                if (resultCode == RESULT_OK) {
                    // A successful result carrying "AP" selects that AP and writes security
                    // settings, while one carrying "ScanResult" starts a new scan. With neither
                    // extra nothing happens.
                    if ((data != null) && data.hasExtra("AP")) {
                        InstallerLog.d(TAG, "AP Selection completed");
                        apObject = ((APScanResultModel) data.getParcelableExtra("AP"));
                        Toast.makeText(getApplicationContext(), "AP Selected - " + apObject.getApMacAddress(), Toast.LENGTH_LONG).show();
                        writeSecuritySettings();
                    } else if ((data != null) && data.hasExtra("ScanResult")) {
                        InstallerLog.d(TAG, "AP Re-Scan requested");
                        startAPScan();
                    }
                } else {
                    InstallerLog.e(TAG, "AP selection error");
                    showAPSelectionDialogInterface();
                }
                break;
            case REQ_ALIGNMENT: {
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "Alignment completed");
                    // Each child activity receives the summary as an extra and returns an updated
                    // copy. Replacing the field here lets the link test start from the alignment's
                    // results.
                    installSummary = data.getParcelableExtra("InstallSummary");
                    adapter.publishProgress("Running Link Test.");
                    runLinkTest();
                } else {
                    InstallerLog.e(TAG, "Alignment interrupted");
                    adapter.publishError();
                    showSnackbar(R.string.err_alignment, R.string.retry, v -> checkAlignment());
                }
            }
            break;
            case REQ_LINK_TEST:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "Link Test completed successfully");
                    installSummary = data.getParcelableExtra("InstallSummary");
                    InstallerLog.d(TAG, "Preparing Install Summary");
                    // Posted to the view's queue, so the decision runs after onActivityResult
                    // returns. If the activity is still not visible then, the DHCP step is left
                    // for onResume.
                    parentScroll.post(() -> proceedToPostLinkTestScreen());
                } else {
                    InstallerLog.e(TAG, "Link Test interrupted");
                    adapter.publishError();
                    showSnackbar(R.string.err_link_test, R.string.retry, v -> runLinkTest());
                }
                break;
            case REQ_NEARBY_AP:
                // A missing color code reads as 0. A missing AUTH_TYPE reads as -1, which makes
                // writeSecuritySettings skip the nearby-AP authentication check.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("color_code")) {
                    int colorCode = data.getIntExtra("color_code", 0);
                    setColorCode(colorCode);
                    nearByApAuthType = data.getIntExtra("AUTH_TYPE", -1);
                    writeSecuritySettings();
                } else {
                    showAPSelectionDialogInterface();
                }
                break;
        }
    }

    /**
     * When none of the cases below applies, the DHCP fragment is started now or on the next
     * resume, and it leads on to login and onboarding.
     */
    private void proceedToPostLinkTestScreen() {
        boolean directToSummary = false;

        /*
         * Direct to Installer Notes Screen
         * 1. Cloud settings None
         * 2. Demo Mode
         * 3. On-Boarding deferred or skipped
         */

        if (CNMaestroUtils.getServerType().equals("3") || isDemoMode() ||
                installSummary.getOnBoardingStatus().equals("Deferred OnBoarding") ||
                        installSummary.getOnBoardingStatus().equals("Skipped OnBoarding") ) {
            directToSummary = true;
        }

        if (directToSummary) {
            showNotesScreen();
        } else {
            // When the activity is not visible, enableWifiDHCP waits for onResume.
            if (isVisible()) {
                enableWifiDHCP();
            } else {
                isDHCPPending = true;
            }
        }
    }

    /**
     * The current step fragment is removed before the scan screen opens, and a failure to remove
     * it is only logged. The scan reports back under REQ_AP_SCAN, carrying a tower tag.
     */
    private void startAPScan() {
        adapter.publishProgress("AP Evaluation.");
        try {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().remove(mFragment).commit();
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
        }
        Intent intent = new Intent(AutoInstallActivity.this, ScanPMPAPScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        intent.putExtra("is_optimized_flow", true);
        startActivityForResult(intent, REQ_AP_SCAN);
    }

    /**
     * With a tower tag, selection opens for that tag. Without one, the preference TAG_VALUE is set
     * to 1 and selection opens "Eval 1", reading results from the SM. REQ_AP_SCAN is passed as an
     * extra, while the result itself returns under REQ_AP_SELECTION.
     */
    private void showAPSelection(String towerTag) {
        Intent goToAPSelection = new Intent(AutoInstallActivity.this, ScanPMPAPResultScreen.class);
        if ((towerTag != null) && !TextUtils.isEmpty(towerTag)) {
            goToAPSelection.putExtra("TowerTag", towerTag);
        } else {
            getPrefManager().putInt("TAG_VALUE", 1);
            goToAPSelection.putExtra("TowerTag", "Eval 1");
            goToAPSelection.putExtra("ReadResultFromSM", true);
        }
        goToAPSelection.putExtra("RequestCode", REQ_AP_SCAN);

        goToAPSelection.putExtra("WorkOrderID", workOrderId);
        goToAPSelection.putExtra("InstallSummary", installSummary);
        goToAPSelection.putExtra("SM_TYPE", smType);
        startActivityForResult(goToAPSelection, REQ_AP_SELECTION);
    }

    /**
     * Runs only when currentSMState is "REGISTERED"; otherwise a snackbar retries this same
     * method. Without a selected AP, it reads the scan result from the SM instead of opening
     * alignment.
     */
    @Override
    protected void checkAlignment() {
        if (currentSMState.equals("REGISTERED")) {
            // Read the AP from the SM when no AP object is available
            if (apObject == null) {
                readScanAPResultFromSM();
            } else {
                adapter.publishProgress("Checking Alignment.");

                FragmentManager manager = getSupportFragmentManager();
                manager.beginTransaction().remove(mFragment).commit();

                Intent goToAlignScreen = new Intent(AutoInstallActivity.this, AlignmentActivity.class);
                goToAlignScreen.putExtra("AP", apObject);
                goToAlignScreen.putExtra("WorkOrderID", workOrderId);
                // Update installSummary with the selected AP
                installSummary.updateInstallSummary(apObject);
                goToAlignScreen.putExtra("InstallSummary", installSummary);
                goToAlignScreen.putExtra("SM_TYPE", smType);
                startActivityForResult(goToAlignScreen, REQ_ALIGNMENT);
            }
        } else {
            showSnackbar("SM is not registered", "RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAlignment();
                }
            });
        }
    }

    /**
     * Sends the summary as it came back from alignment. The result returns under REQ_LINK_TEST,
     * whose retry snackbar calls this method again.
     */
    private void runLinkTest() {
        Intent runLinkTest = new Intent(AutoInstallActivity.this, SMLinkTest.class);
        runLinkTest.putExtra("WorkOrderID", workOrderId);
        runLinkTest.putExtra("InstallSummary", installSummary);
        runLinkTest.putExtra("SM_TYPE", smType);
        startActivityForResult(runLinkTest, REQ_LINK_TEST);
    }

    /**
     * Removes the current fragment and adds a fresh DHCP fragment in one transaction. The outcome
     * arrives in onDHCPTestComplete. This is called after the link test, from onResume, and from
     * retries.
     */
    private void enableWifiDHCP() {
        adapter.publishProgress("Connecting to cnMaestro.");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(mFragment);
        mFragment = new TurnOnWifiWithDHCPFragment();
        transaction.add(mFragment, FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * On success the DHCP fragment is removed before login begins. On failure, Retry skips
     * straight to login when internet is already reachable and otherwise repeats the DHCP step.
     */
    @Override
    public void onDHCPTestComplete(boolean isSuccess) {
        if (isSuccess) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().remove(mFragment).commit();
            cloudLogin();
        } else {
            adapter.publishError();

            showSnackbar(R.string.err_wifi_dhcp, R.string.retry, v -> {
                if (NetworkUtil.isInternetAvailable()) {
                    onDHCPTestComplete(true);
                } else {
                    enableWifiDHCP();
                }
            });
        }
    }

    /**
     * Nothing is removed here: onDHCPTestComplete removes the DHCP fragment before calling this,
     * and the deferred path has added no fragment. The login fragment reports back through
     * onDeviceFetched.
     */
    private void cloudLogin() {

        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);

        // Fragment logs in to cnMaestro and fetches the device
        adapter.publishProgress("Checking onboarding status.");
        mFragment = CloudLoginFragment.newInstance(smMACAddress, installSummary);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().add(mFragment, FRAGMENT_TAG).commit();
    }

    /**
     * isCloud marks a device already managed on the server, and the summary is filled in as
     * already onboarded. Such a device is still onboarded when the work order has a template and
     * the server version supports config updates, so the template can be applied; without those it
     * goes to notes. A device that is not yet managed is always onboarded.
     */
    @Override
    public void onDeviceFetched(Device dev, boolean isCloud) {
        adapter.publishSuccess();

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().remove(mFragment).commit();

        if (isCloud) {
            installSummary.setInstallerComment("");
            installSummary.setOnBoardingStatus("Already OnBoarded");
            installSummary.setOnBoardingDetails("SM was already cloud managed and onboarded");
            installSummary.setSoftwareUpgrade("n/a");
            installSummary.setConfigurationUpgrade("n/a");
        }

        boolean isCnMaestroSuitsForConfigUpdate = OnboardHelper.doesCnMaestroVersionSuitsForConfigUpdate(installSummary.getServerType());

        if (isCloud && !TextUtils.isEmpty(workOrder.getTemplate()) && isCnMaestroSuitsForConfigUpdate) {
            onBoardDevice(dev, isCloud);
        } else if (isCloud) {
            InstallerLog.d(TAG, "SM is cloud managed. Finishing installation.");

            showNotesScreen();
        } else {
            onBoardDevice(dev, isCloud);
        }
    }

    /**
     * A null template-variables object throws NullPointerException, which is caught so an empty
     * string is passed instead. The finally block creates the fragment in either case.
     */
    private void onBoardDevice(Device dev, boolean isCloud) {
        adapter.publishProgress("On-Boarding Device.");

        String templateVarsStr = "";
        try {
            templateVarsStr = workOrder.getTemplateVariables().toString();
        } catch (NullPointerException e) {
            // no template variables
        } finally {
            mFragment = OnBoardFragment.newInstance(
                    dev,
                    workOrder.getComments(),
                    workOrder.getFirmware(),
                    workOrder.getTemplate(),
                    templateVarsStr,
                    smType, isCloud,
                    installSummary);
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(mFragment, FRAGMENT_TAG).commit();
        }
    }

    /**
     * The status is always stored, but the row and summary change only while an adapter exists.
     * The two final statuses show status plus detail and are recorded in the summary; for example,
     * "OnBoarded" with detail " ok" shows "OnBoarded ok". Other statuses show only a non-empty
     * detail.
     */
    @Override
    public void onUpdateOnBoardStatus(String status) {
        onBoardStatus = status;

        if (adapter != null) {
            switch (status) {
                case "OnBoarded":
                case "OnBoarded With Errors":
                    adapter.updateLastItem(ProgressStatus.IN_PROGRESS, onBoardStatus + onBoardDetail);
                    installSummary.setOnBoardingStatus(status);
                    break;
                default:
                    if (!TextUtils.isEmpty(onBoardDetail)) {
                        adapter.updateLastItem(ProgressStatus.IN_PROGRESS, onBoardDetail);
                    }
                    break;
            }
        }
    }

    /**
     * The detail is stored and recorded in the summary only while an adapter exists; the row shows
     * the last status followed by this detail.
     */
    @Override
    public void onUpdateOnBoardDetail(String detail) {
        if (adapter != null) {
            onBoardDetail = detail;
            installSummary.setOnBoardingDetails(detail);
            adapter.updateLastItem(ProgressStatus.IN_PROGRESS, onBoardStatus + onBoardDetail);
        }
    }

    /**
     * Each configuration-update message replaces the text of the last progress row.
     */
    @Override
    public void onConfigUpdate(String s) {
        if (adapter != null) {
            adapter.updateLastItem(ProgressStatus.IN_PROGRESS, s);
        }
    }

    /**
     * Opened with startActivity, so no result comes back here, and this activity stays underneath
     * the notes screen.
     */
    private void showNotesScreen() {
        btnNext.setEnabled(true);
        Intent gotToNote = new Intent(AutoInstallActivity.this, InstallerNotesScreen.class);
        gotToNote.putExtra("WorkOrderID", workOrderId);
        gotToNote.putExtra("InstallSummary", installSummary);
        gotToNote.putExtra("SM_TYPE", smType);
        startActivity(gotToNote);
    }

    /**
     * A best dBm of 0 is treated as no alignment reading yet, so alignment runs first. Otherwise
     * the installation summary screen opens with the deferred status recorded.
     */
    @Override
    protected void deferOnBoarding() {
        installSummary.setOnBoardingStatus("Deferred OnBoarding");
        installSummary.setOnBoardingDetails("Not onboarded yet!");
        toggleDeferOnBoarding(false, "");

        if (installSummary.getBestDbm() != 0) {
            Intent gotToSummary = new Intent(AutoInstallActivity.this, InstallationSummary.class);
            gotToSummary.putExtra("WorkOrderID", workOrderId);
            gotToSummary.putExtra("InstallSummary", installSummary);
            gotToSummary.putExtra("SM_TYPE", smType);
            startActivity(gotToSummary);
        } else {
            checkAlignment();
        }
    }

    /**
     * Same check as deferOnBoarding, but with a reading it opens the notes screen instead of the
     * summary screen.
     */
    @Override
    protected void skipOnBoarding() {
        installSummary.setOnBoardingStatus("Skipped OnBoarding");
        installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
        toggleDeferOnBoarding(false, "");

        if (installSummary.getBestDbm() != 0) {
            showNotesScreen();
        } else {
            checkAlignment();
        }
    }

    /**
     * With an empty server URL or in demo mode, onboarding is not possible and the notes screen
     * opens. A cloud URL waits for internet before logging in; any other URL logs in directly.
     */
    private void onBoardDeferredSM() {
        if (TextUtils.isEmpty(installSummary.getServerURL()) || isDemoMode()) {
            InstallerLog.d(TAG, "Deferred OnBoarding: serverType: None or Demo Mode.");
            showNotesScreen();
        } else {
            NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);

            if (ValidationUtils.isCloudURL(installSummary.getServerURL())) {
                InstallerLog.d(TAG, "Deferred OnBoarding: serverType: CLOUD");
                checkInternet();
            } else {
                InstallerLog.d(TAG, "Deferred OnBoarding: serverType: ON_PREMISES");
                cloudLogin();
            }
        }
    }

    /**
     * Does nothing without an adapter. The first check runs after 2 s and then every 30 s. Once
     * internet is reachable the task cancels itself and starts login on the UI thread. Checks run
     * at about 2, 32, 62, 92 and 122 s, so the one at 122 s is the first past 120000 ms: it
     * cancels polling and shows a Retry snackbar that restarts the timer.
     */
    private void checkInternet() {
        startTimeInMillis = System.currentTimeMillis();
        if (adapter != null) {
            adapter.publishProgress("Trying to connect to cnMaestro");
            future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
                boolean isNetworkAvailable = (NetworkUtil.isInternetAvailable());
                InstallerLog.d(TAG, "isInternetAvailable : " + isNetworkAvailable);

                if (isNetworkAvailable) {
                    // Cancelling from inside the task stops further runs; cancel(true) may also
                    // interrupt the run in progress.
                    if ((future != null) && !future.isCancelled()) {
                        future.cancel(true);
                    }

                    runOnUiThread(() -> {
                        cloudLogin();
                    });
                } else if (System.currentTimeMillis() - startTimeInMillis > 2 * 60 * 1000L) {
                    if ((future != null) && !future.isCancelled()) {
                        future.cancel(true);
                    }

                    runOnUiThread(() -> {
                        Snackbar snackBar = createSnackbar("Unable to connect to cnMaestro.Check you network and retry.");
                        snackBar.setAction("Retry", view -> {
                            adapter.updateLastItem(ProgressStatus.IN_PROGRESS);
                            checkInternet();
                            snackBar.dismiss();
                        }).show();
                    });
                }
            }, 2, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Offers three choices: scan or select an AP, open nearby APs from the server, or quit. The
     * nearby choice needs a server type other than "3"; otherwise an alert explains why and closes
     * the activity, as the "No" choice does.
     */
    private void showAPSelectionDialogInterface() {
        DialogUtil.alert(this, "AP Selection",
                "Color code needs to be configured to continue with installation", "Yes, start AP scan", "Yes, show nearby AP (cnMaestro)", "No",
                // positive
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!isScanForAPBtnClickedOnce) {
                            isScanForAPBtnClickedOnce = true;
                            showAPSelection(screenTag);
                        } else {
                            startAPScan();
                        }
                    }
                },
                // neutral
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!"3".equals(CNMaestroUtils.getServerType())) {
                            showNearByAP();
                        } else {
                            DialogUtil.alert(AutoInstallActivity.this, "ALERT", "cnMaestro is not enabled. Please modify your cloud settings",
                                    "CLOSE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                        }
                    }
                },
                //negative
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    private void showNearByAP() {
        Intent goToAPScreen = new Intent(AutoInstallActivity.this, NearByAPonMaps.class);
        goToAPScreen.putExtra("WorkOrderID", workOrderId);
        goToAPScreen.putExtra("InstallSummary", installSummary);
        goToAPScreen.putExtra("SM_TYPE", smType);
        startActivityForResult(goToAPScreen, REQ_NEARBY_AP);
    }

    /**
     * Demo mode returns 99. Otherwise the selected AP's color code is used, falling back to the
     * work order's when no AP is selected.
     */
    @Override
    public int getColorCode() {
        return isDemoMode() ? 99 : apObject != null ? apObject.getColorCode() : workOrder.getColorCode();
    }

    /**
     * Stops the flow when a selected AP's security does not match the summary's, or when a nearby
     * AP's authentication type fails the criteria; the alert's only button closes the activity. A
     * nearby auth type of -1 skips the second check.
     */
    @Override
    protected void writeSecuritySettings() {

        if ((apObject != null && !PMPUtils.isSecurityMatching(apObject, installSummary.getSecurity())) ||
                (nearByApAuthType > -1 && !NearbyAPAdapter.meetsAuthCriteria(new APModel(smType, nearByApAuthType),
                                                                             installSummary.getSecurity()))) {
            DialogUtil.alert(this, "ALERT", getString(R.string.selected_ap_security_mismatch_pmp), "CANCEL",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else
            super.writeSecuritySettings();
    }

    /**
     * For Static and PPPoE, a config already stored for the summary is updated. Otherwise the work
     * order's config is copied and inserted under the summary id. DHCP and other settings store
     * nothing extra. The summary row is then saved by work order id before the parent writes to
     * the device.
     */
    @Override
    protected void writeIPConfig() {

        switch (installSummary.getIpSetting()) {
            case "DHCP":
                break;
            case "Static":
                InstallSummaryStaticIPConfigTable ipConfigTable = new InstallSummaryStaticIPConfigTable();
                StaticIpConfig staticIpConfig = ipConfigTable.get(installSummary.getDbID());
                boolean stored = staticIpConfig != null;
                if (staticIpConfig == null) {
                    staticIpConfig = new StaticConfigTable().get(workOrderId);
                }

                // The stored case updates the same object that was just read, so an existing
                // summary config is written back unchanged rather than refreshed from the work
                // order.
                if (stored) {
                    ipConfigTable.update(staticIpConfig);
                } else {
                    staticIpConfig.setSummaryId(installSummary.getDbID());
                    ipConfigTable.insert(staticIpConfig);
                }
                break;
            case "PPPoE":
                InstallSummaryPPPoEConfigTable pppoeConfigTable = new InstallSummaryPPPoEConfigTable();
                PPPoEConfig pppoeConfig = pppoeConfigTable.get(installSummary.getDbID());
                stored = pppoeConfig != null;

                if (pppoeConfig == null) {
                    pppoeConfig = new PPPoEConfigTable().get(workOrderId);
                }

                if (stored) {
                    pppoeConfigTable.update(pppoeConfig);
                } else {
                    pppoeConfig.setSummaryId(installSummary.getDbID());
                    pppoeConfigTable.insert(pppoeConfig);
                }
                break;
        }
        InstallerLog.d(TAG, "Updating Summary:" + installSummary.getDbID() + " with WorkOrderId:" + workOrderId);
        new InstallSummaryTable().updateByWorkOrderId(installSummary);

        super.writeIPConfig();
    }
}
