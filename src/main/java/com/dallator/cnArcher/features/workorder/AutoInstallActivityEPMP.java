/*
 * Runs an automated ePMP subscriber-module installation as a chain of child activities and
 * headless fragments, all sharing `installSummary`, `apObject`, `workOrder` and the progress
 * `adapter`. Once base data loads, it creates and persists an install summary from the work order,
 * then picks an AP from the work order, a scan, a result list or the nearby-AP map before checking
 * security. The Next button starts alignment, then the link test. Unless cnMaestro is off or
 * onboarding was deferred or skipped, the flow then runs a Wi-Fi DHCP fragment, a cloud login
 * fragment and an onboarding fragment. Each step's fragment replaces `mFragment` under one tag,
 * and every path ends by finishing into the installer notes or summary screen.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.NormalInstallationEPMPConfiguration;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.ipconfig.DHCPCallback;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCPFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.OnBoardFragment;
import com.dallator.cnArcher.features.onboard.OnboardHelper;
import com.dallator.cnArcher.features.scan.NearByAPonMaps;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scanresult.ScanResultAPePMP;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.ProgressStatus;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkUtil;

/**
 * Receives results from the child activities through onActivityResult and from the headless
 * fragments through the three listener interfaces it implements.
 */
public class AutoInstallActivityEPMP extends NormalInstallationEPMPConfiguration implements CloudLoginFragment.OnDeviceFetchedListener, DHCPCallback, OnBoardFragment.FragmentCallback {
    private static final String TAG = AutoInstallActivityEPMP.class.getSimpleName();
    /**
     * Request codes for the child activities; onActivityResult switches on them, so each must stay
     * distinct.
     */
    private static final int REQ_AP_SELECTION = 4;
    private static final int REQ_AP_SCAN = 2;
    private static final int REQ_EPMP_NEARBY_AP = 32;
    private static final int REQ_ALIGNMENT = 8;
    protected static final int REQ_LINK_TEST = 16;
    /**
     * Every headless step fragment is added under this same tag; only one of them is meant to be
     * attached at a time, held in `mFragment`.
     */
    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";
    /**
     * Last status and detail reported by the onboarding fragment; each update to the progress row
     * joins the two strings.
     */
    private String onBoardStatus;
    private String onBoardDetail;
    /**
     * False until the first "start AP scan" dialog answer. The first answer opens the result list,
     * and later answers run a fresh scan.
     */
    private boolean isScanForAPBtnClickedOnce;
    /**
     * Makes onBaseDataLoaded's setup run once, so repeated callbacks do not insert a second
     * install summary or reopen AP selection.
     */
    private boolean isBaseDataLoadedOnce;
    /** Set when the link test returns while the activity is not visible; onResume then connects. */
    private boolean isDHCPPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InstallerLog.d(TAG, "lifecycle onresume");
        // Clears the flag before connecting, so that a second resume does not start the DHCP
        // fragment again.
        if (isDHCPPending) {
            isDHCPPending = false;
            enableWifiDHCP();
        }
    }

    @Override
    protected void onBaseDataLoaded() {
        // Without a work order there is nothing to copy into the summary, so setup waits for a
        // later callback.
        if (workOrder == null || isBaseDataLoadedOnce) {
            return;
        }

        // A summary with deferred onboarding is resumed by other code, so the fresh-install flow
        // is skipped.
        if (installSummary.hasDeferredOnBoarding()) {
            return;
        }

        if (!isBaseDataLoadedOnce) {
            InstallerLog.d(TAG, "onBaseDataLoaded");
            createInstallSummaryFromWorkOrder();
            installSummary.setSmType(smType);
            isBaseDataLoadedOnce = true;

            // With no preset SSID the installer must choose an AP. Otherwise a scan model is built
            // from the SSID alone and goes straight to the security check.
            if (workOrder.getEpmpApSsid() == null) {
                showAPSelectionDialogInterface();
            } else {
                apObject = new APePMPScanModel(workOrder.getEpmpApSsid());
                writeSecuritySettings();
            }
        }
    }

    @Override
    public void publishProgress(final String action) {
        // Fragments may report progress from other threads, so the update is posted to the UI
        // thread; the adapter is created lazily on first use.
        runOnUiThread(() -> {
            if (recyclerView == null) return;

            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }

            // The progress text is picked by which step fragment is current, and the caller's text
            // is ignored for these three. Any other fragment falls back to the inherited handling.
            if (mFragment instanceof TurnOnWifiWithDHCPFragment) {
                adapter.publishProgress("Connecting to cnMaestro.");
            } else if (mFragment instanceof CloudLoginFragment) {
                adapter.publishProgress("Checking onboarding status.");
            } else if (mFragment instanceof OnBoardFragment) {
                adapter.publishProgress("On-Boarding Device.");
            } else {
                super.publishProgress(action);
            }

            // Scrolling is posted so it runs after the new row has been laid out.
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void stopProgress(final boolean success) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;

            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }

            if (success) {
                // Only a finished onboarding fragment fills the upgrade fields and ends the
                // activity. Other successes go to the inherited handling, and failures only mark
                // the last row as an error.
                if (mFragment instanceof OnBoardFragment && !mFragment.inProgress()) {
                    adapter.publishSuccess();
                    installSummary.setInstallerComment(workOrder.getComments());

                    // For example, an empty firmware gives "Not Configured", and a firmware of "X"
                    // gives "Applied software version : X".
                    if (TextUtils.isEmpty(workOrder.getFirmware())) {
                        installSummary.setSoftwareUpgrade("Not Configured");
                    } else {
                        installSummary.setSoftwareUpgrade("Applied software version" + " : " + workOrder.getFirmware());
                    }

                    if (TextUtils.isEmpty(workOrder.getTemplate())) {
                        installSummary.setConfigurationUpgrade("Not Configured");
                    } else {
                        // With a template set, the applied config text is taken from the
                        // onboarding fragment. If that config or its body is null, the field falls
                        // back to "Not Configured".
                        Config config = ((OnBoardFragment) mFragment).getConfig();
                        if (config != null && config.getConfig() != null) {
                            installSummary.setConfigurationUpgrade(config.getConfig().toString());
                        } else {
                            installSummary.setConfigurationUpgrade("Not Configured");
                        }
                    }
                    proceedToInstallerNotesScreen();
                } else {
                    super.stopProgress(success);
                }
            } else {
                adapter.publishError();
            }

            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void stopProgressWithError(final String action) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;

            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }

            // An empty action shows nothing. For the DHCP step, a retry snackbar replaces the
            // inherited error handling.
            if (adapter != null && !TextUtils.isEmpty(action)) {
                if (mFragment instanceof TurnOnWifiWithDHCPFragment) {
                    showSnackbar(action, getString(R.string.retry), view -> {
                        boolean networkConnected = false;
                        // On retry, a working internet link is treated as a passed DHCP test and
                        // moves on to cloud login. Otherwise the DHCP fragment runs again.
                        if (NetworkUtil.isInternetAvailable()) {
                            networkConnected = true;
                        }

                        if (networkConnected) {
                            onDHCPTestComplete(true);
                        } else {
                            enableWifiDHCP();
                        }
                    });
                } else {
                    super.stopProgressWithError(action);
                }
            }
        });
    }

    private void createInstallSummaryFromWorkOrder() {
        // A positive database id means this summary is already persisted, so no fields are copied
        // and no rows are inserted again.
        if (installSummary.getDbID() > 0) {
            InstallerLog.e(TAG, "InstallSummary :: " + installSummary.getDbID() + " exists for WorkOrderID :: " + installSummary.getWorkOrderID());
            return;
        }

        InstallerLog.d(TAG, "creating InstallSummary from WorkOrderID :: " + installSummary.getWorkOrderID());

        installSummary.setSmName(workOrder.getSmName());
        installSummary.setSmHeight(workOrder.getSmHeight());
        // Location comes from the launching intent's "Location" extra. If it is missing, latitude
        // and longitude stay as they were.
        Location location = getIntent().getParcelableExtra("Location");
        if (location != null) {
            installSummary.setLatitude(location.getLatitude());
            installSummary.setLongitude(location.getLongitude());
        }
        installSummary.setNatEnabled(workOrder.isNatEnabled());
        installSummary.setIpSetting(workOrder.getIpSetting());
        installSummary.setManagementVLAN(workOrder.getManagementVLAN());
        installSummary.setDataVLAN(workOrder.getDataVLAN());
        installSummary.setSecurity(workOrder.getSecurity());

        // The insert returns a content Uri whose last path segment is the new row id. It is parsed
        // into an int and kept on the summary, so the security copies below can point at it.
        Uri insert = new InstallSummaryTable().insert(installSummary);
        int insertedId = Integer.valueOf(insert.getLastPathSegment());
        InstallerLog.d(TAG, "Created InstallSummary(id:" + insertedId + ") for workOrderId:" + workOrderId);
        installSummary.setDbID(insertedId);

        // Copy the work order's security config over to the new install summary
        final String security = workOrder.getSecurity();
        // Security "2" copies the AAA row and "1" copies the PSK row. Any other value copies
        // nothing.
        switch (security) {
            case "2":
                InstallerLog.d(TAG, "creating AAAConfig for InstallSummary:" + insertedId);
                final AAAConfig aaaConfig = new AAATable().get("WORK_ORDER", workOrderId);
                // Resetting the id and retargeting the type and owner makes the insert add a new
                // row for the summary. The work order's own row is not changed.
                aaaConfig.setDbID(0);
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(installSummary.getDbID());
                new AAATable().insert(aaaConfig);
                break;
            case "1":
                InstallerLog.d(TAG, "creating PSKConfig for InstallSummary:" + insertedId);
                final PSKConfig pskConfig = new PSKTable().get("WORK_ORDER", workOrderId);
                pskConfig.setDbID(0);
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(installSummary.getDbID());
                new PSKTable().insert(pskConfig);
                break;
        }

        String serverURL = CNMaestroUtils.getCnMaestroServerURL();
        String serverType = CNMaestroUtils.getServerType();
        String userId = "";
        String cambiumId = "";
        // Server type "1" takes the cloud user and cambium id from preferences, and "2" takes the
        // on-premises user with a fixed id. Any other type leaves both as empty strings.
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A finished scan returns a tower tag that picks which result set to show. A cancelled
            // scan brings the AP choice dialog back.
            case REQ_AP_SCAN:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "AP Scan completed");
                    screenTag = data.getStringExtra("TowerTag");
                    showAPSelection(screenTag);
                } else {
                    InstallerLog.e(TAG, "AP Scan NOT completed");
                    showAPSelectionDialogInterface();
                }
                break;
            case REQ_AP_SELECTION:
                // An "AP" extra means an AP was picked, and a "ScanResult" extra asks for a
                // rescan. An OK result with neither extra does nothing.
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("AP")) {
                        InstallerLog.d(TAG, "AP Selection completed");
                        apObject = data.getParcelableExtra("AP");
                        Toast.makeText(getApplicationContext(), apObject.getSSID(), Toast.LENGTH_LONG).show();

                        writeSecuritySettings();
                    } else if (data != null && data.hasExtra("ScanResult")) {
                        InstallerLog.d(TAG, "AP Re-Scan requested");
                        startAPScan();
                    }
                } else {
                    InstallerLog.e(TAG, "AP selection error");
                    showAPSelectionDialogInterface();
                }
                break;
            case REQ_ALIGNMENT:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "Alignment completed");
                    // The alignment screen returns an updated summary, which replaces the local
                    // one before the link test receives it.
                    installSummary = data.getParcelableExtra("InstallSummary");

                    adapter.publishProgress("Running Link Test.");
                    runLinkTest();
                } else {
                    InstallerLog.e(TAG, "Alignment interrupted");
                    adapter.publishError();
                    showSnackbar(R.string.err_alignment, R.string.retry, view -> checkAlignment());
                }
                break;
            case REQ_LINK_TEST:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "Link Test completed successfully");
                    installSummary = data.getParcelableExtra("InstallSummary");

                    InstallerLog.d(TAG, "Preparing Install Summary");
                    // Posting runs the next step after this callback has returned. When the
                    // activity is hidden, the next step sets the pending flag that onResume acts
                    // on.
                    parentScroll.post(() -> proceedToPostLinkTestScreen());
                } else {
                    InstallerLog.e(TAG, "Link Test interrupted");
                    adapter.publishError();
                    showSnackbar(R.string.err_link_test, R.string.retry, view -> runLinkTest());
                }
                break;
            case REQ_EPMP_NEARBY_AP:
                // The result code is not checked here; only the presence of an "AP" extra decides
                // between the security check and the dialog again.
                if (data != null && data.hasExtra("AP")) {
                    apObject = data.getParcelableExtra("AP");
                    if (apObject != null) {
                        Toast.makeText(getApplicationContext(), "AP Selected : " + apObject.getSSID(), Toast.LENGTH_LONG).show();
                    }
                    writeSecuritySettings();
                } else {
                    showAPSelectionDialogInterface();
                }
                break;

        }
    }

    private void startAPScan() {
        adapter.publishProgress("AP Evaluation.");
        try {
            // The current step fragment is detached before leaving. Any failure to remove it is
            // printed and ignored, so the scan still starts.
            getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent apScan = new Intent(this, ScanAPePMP.class);
        apScan.putExtra("WorkOrderID", workOrderId);
        apScan.putExtra("InstallSummary", installSummary);
        apScan.putExtra("SM_TYPE", smType);
        apScan.putExtra("is_optimized_flow", true);
        startActivityForResult(apScan, REQ_AP_SCAN);
    }

    private void showAPSelection(String screenTag) {
        final Intent apSelectionIntent = new Intent(this, ScanResultAPePMP.class);
        // With no tower tag, the preference TAG_VALUE is set to 1 and the list opens on "Eval 1"
        // with the ReadResultFromSM extra set.
        if (screenTag != null && !TextUtils.isEmpty(screenTag)) {
            apSelectionIntent.putExtra("TowerTag", screenTag);
        } else {
            getPrefManager().putInt("TAG_VALUE", 1);
            apSelectionIntent.putExtra("TowerTag", "Eval 1");
            apSelectionIntent.putExtra("ReadResultFromSM", true);
        }
        apSelectionIntent.putExtra("WorkOrderID", workOrderId);
        apSelectionIntent.putExtra("InstallSummary", installSummary);
        apSelectionIntent.putExtra("SM_TYPE", smType);
        apSelectionIntent.putExtra("is_optimized_flow", true);
        startActivityForResult(apSelectionIntent, REQ_AP_SELECTION);
    }

    @Override
    protected void writeIPConfig() {
        String ipSetting = installSummary.getIpSetting();
        // For Static or PPPoE, the summary's own config row is updated if one exists. Otherwise
        // the work order's config is copied, linked to the summary id and inserted, so a rerun
        // updates rather than duplicates. Other settings skip these tables.
        switch (ipSetting) {
            case "Static":
                InstallSummaryStaticIPConfigTable iSConfigTable = new InstallSummaryStaticIPConfigTable();
                StaticIpConfig staticIpConfig = iSConfigTable.get(installSummary.getDbID());
                boolean stored = staticIpConfig != null;
                if (staticIpConfig == null) {
                    staticIpConfig = new StaticConfigTable().get(workOrderId);
                }

                if (stored) {
                    iSConfigTable.update(staticIpConfig);
                } else {
                    staticIpConfig.setSummaryId(installSummary.getDbID());
                    iSConfigTable.insert(staticIpConfig);
                }
                break;
            case "PPPoE":
                final InstallSummaryPPPoEConfigTable iSPPPOEConfigTable = new InstallSummaryPPPoEConfigTable();
                PPPoEConfig pppoEConfig = iSPPPOEConfigTable.get(installSummary.getDbID());
                stored = pppoEConfig != null;
                if (pppoEConfig == null) {
                    pppoEConfig = new PPPoEConfigTable().get(workOrderId);
                }

                if (stored) {
                    iSPPPOEConfigTable.update(pppoEConfig);
                } else {
                    pppoEConfig.setSummaryId(installSummary.getDbID());
                    iSPPPOEConfigTable.insert(pppoEConfig);
                }
                break;
        }

        // The summary row is matched by work order id and written before the inherited IP config
        // step runs.
        InstallerLog.d(TAG, "Updating Summary:" + installSummary.getDbID() + " with WorkOrderId:" + workOrderId);
        new InstallSummaryTable().updateByWorkOrderId(installSummary);
        super.writeIPConfig();
    }

    @Override
    protected void checkAlignment() {
        // Alignment needs the SM in the "REGISTERED" state. Otherwise a snackbar offers to
        // re-check, which runs this method again.
        if (currentSMState.equals("REGISTERED")) {

            // With no AP known yet, the connected AP table is read instead and alignment is not
            // started on this call.
            if (apObject == null) {
                readConnectedAPTable();
            } else {
                getSupportFragmentManager().beginTransaction().remove(mFragment).commit();

                Intent intent = new Intent(this, AlignmentActivity.class);
                intent.putExtra("AP", apObject);
                intent.putExtra("WorkOrderID", workOrderId);
                // The summary is updated with the AP before it is parcelled, so the alignment
                // screen receives the AP's data.
                installSummary.updateInstallSummary(apObject);
                intent.putExtra("InstallSummary", installSummary);
                intent.putExtra("SM_TYPE", smType);
                startActivityForResult(intent, REQ_ALIGNMENT);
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

    private void runLinkTest() {
        // The result comes back to onActivityResult under REQ_LINK_TEST, where success leads to
        // the post-link-test step.
        final Intent linkTest = new Intent(this, SMLinkTest.class);
        linkTest.putExtra("WorkOrderID", workOrderId);
        linkTest.putExtra("InstallSummary", (installSummary));
        linkTest.putExtra("SM_TYPE", smType);
        startActivityForResult(linkTest, REQ_LINK_TEST);
    }

    private void proceedToPostLinkTestScreen() {
        // cnMaestro steps run only when server type is not "3", demo mode is off, and onboarding
        // was neither deferred nor skipped; otherwise the flow goes straight to the notes screen.
        // A hidden activity waits for onResume, because committing a fragment transaction after
        // state is saved throws IllegalStateException.
        if (!CNMaestroUtils.getServerType().equals("3") && !isDemoMode() && !installSummary.getOnBoardingStatus().equals("Deferred OnBoarding") && !installSummary.getOnBoardingStatus().equals("Skipped OnBoarding")) {
            if (isVisible()) {
                enableWifiDHCP();
            } else {
                isDHCPPending = true;
            }
        } else {
            proceedToInstallerNotesScreen();
        }
    }

    private void enableWifiDHCP() {
        // Checks the cnMaestro conditions again, because this method is also reached from onResume
        // and from retry snackbars.
        if (!CNMaestroUtils.getServerType().equals("3") && !isDemoMode()) {
            if (isVisible()) {
                adapter.publishProgress("Connecting to cnMaestro.");
                // One transaction swaps the old step fragment for a new DHCP fragment, which
                // reports back through onDHCPTestComplete.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(mFragment);
                mFragment = new TurnOnWifiWithDHCPFragment();
                transaction.add(mFragment, FRAGMENT_TAG);
                transaction.commit();
            } else {
                isDHCPPending = true;
            }
        } else {
            proceedToInstallerNotesScreen();
        }
    }

    private void proceedToInstallerNotesScreen() {
        // The activity is finished first, so going back from the notes screen does not return to
        // this flow. The latest summary travels with the intent.
        finish();
        Intent notesScreen = new Intent(this, InstallerNotesScreen.class);
        notesScreen.putExtra("WorkOrderID", workOrderId);
        notesScreen.putExtra("InstallSummary", installSummary);
        notesScreen.putExtra("SM_TYPE", smType);
        startActivity(notesScreen);
    }

    @Override
    public void onAPConnected(final APePMPScanModel apModel) {
        // Stores the AP reported as connected, which later lets checkAlignment launch the
        // alignment screen.
        apObject = apModel;
    }

    @Override
    protected void onNextButtonInflated(Button mNextBtn) {
        // The Next button is kept invisible in this flow; onNextButtonClicked only calls
        // checkAlignment.
        mNextBtn.setVisibility(View.INVISIBLE);
        installSummary.setSmType(smType);
    }

    @Override
    protected void onNextButtonClicked(View v) {
        checkAlignment();
    }

    private void showNearByAP() {
        final Intent gotoscan = new Intent(this, NearByAPonMaps.class);
        gotoscan.putExtra("WorkOrderID", workOrderId);
        gotoscan.putExtra("InstallSummary", installSummary);
        gotoscan.putExtra("SM_TYPE", smType);
        // The result is handled under REQ_EPMP_NEARBY_AP, where only an "AP" extra counts as a
        // choice.
        startActivityForResult(gotoscan, REQ_EPMP_NEARBY_AP);
    }

    private void showAPSelectionDialogInterface() {
        // There are three choices. Scanning opens the result list the first time and a fresh scan
        // after that. Nearby AP needs server type other than "3", or the activity ends. "No" goes
        // to the security check with whatever `apObject` currently holds.
        DialogUtil.alert(this, "AP Selection", "Do you want to set preferred AP", "Yes, start AP scan", "Yes, show nearby AP (cnMaestro)", "No", new DialogInterface.OnClickListener() {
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
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!"3".equals(CNMaestroUtils.getServerType())) {
                    showNearByAP();
                } else {
                    showSnackbar("cnMaestro is not enabled. Please modify your cloud settings");
                    finish();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                writeSecuritySettings();
            }
        });
    }

    @Override
    public void onDHCPTestComplete(boolean success) {
        if (success) {
            // On success the DHCP fragment is removed before the cloud login fragment is added
            // under the same tag.
            getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
            cloudLogin();
        } else {
            adapter.publishError();
            showSnackbar(R.string.err_wifi_dhcp, R.string.retry, view -> enableWifiDHCP());
        }
    }

    @Override
    public void onUpdateOnBoardStatus(String onBoardStatus) {
        this.onBoardStatus = onBoardStatus;
        // Only "OnBoarded" and "OnBoarded With Errors" are saved to the summary, with the row
        // showing status plus detail. Other statuses only show the stored detail, and only when it
        // is non-empty.
        switch (onBoardStatus) {
            case "OnBoarded":
            case "OnBoarded With Errors":
                adapter.updateLastItem(ProgressStatus.IN_PROGRESS, this.onBoardStatus + onBoardDetail);
                installSummary.setOnBoardingStatus(onBoardStatus);
                break;
            default:
                if (!TextUtils.isEmpty(onBoardDetail)) {
                    adapter.updateLastItem(ProgressStatus.IN_PROGRESS, onBoardDetail);
                }
                break;
        }
    }

    @Override
    public void onUpdateOnBoardDetail(String onBoardDetail) {
        // Every detail is saved to the summary and shown after the last known status.
        this.onBoardDetail = onBoardDetail;
        installSummary.setOnBoardingDetails(onBoardDetail);
        adapter.updateLastItem(ProgressStatus.IN_PROGRESS, onBoardStatus + this.onBoardDetail);
    }

    @Override
    public void onConfigUpdate(String success) {
        adapter.updateLastItem(ProgressStatus.IN_PROGRESS, success);
    }

    private void cloudLogin() {
        adapter.publishProgress("Checking onboarding status.");
        // The login fragment looks up the SM by its MAC address and answers through
        // onDeviceFetched.
        mFragment = CloudLoginFragment.newInstance(smMACAddress, installSummary);
        getSupportFragmentManager().beginTransaction().add(mFragment, FRAGMENT_TAG).commit();
    }

    @Override
    public void onDeviceFetched(Device device, boolean isAlreadyManaged) {
        adapter.publishSuccess();
        getSupportFragmentManager().beginTransaction().remove(mFragment).commit();

        // For an SM that is already managed, the summary is prefilled so the notes screen shows it
        // as onboarded, with "n/a" upgrades.
        if (isAlreadyManaged) {
            installSummary.setInstallerComment("");
            installSummary.setOnBoardingStatus("Already OnBoarded");
            installSummary.setOnBoardingDetails("SM was already cloud managed and onboarded");

            installSummary.setSoftwareUpgrade("n/a");
            installSummary.setConfigurationUpgrade("n/a");
        }

        boolean doesCnMaestroVersionSuitsForConfigUpdate = OnboardHelper.doesCnMaestroVersionSuitsForConfigUpdate(installSummary.getServerType());

        // A managed SM still goes through onboarding when the work order has a template and the
        // server version allows config updates. Without that, the flow goes straight to the notes
        // screen. An unmanaged SM is always onboarded.
        if (isAlreadyManaged && !TextUtils.isEmpty(workOrder.getTemplate()) && doesCnMaestroVersionSuitsForConfigUpdate) {
            onBoardDevice(device);
        } else if (isAlreadyManaged) {
            InstallerLog.d(TAG, "SM is cloud managed. Finishing installation.");
            proceedToInstallerNotesScreen();
        } else {
            onBoardDevice(device);
        }
    }

    private void onBoardDevice(Device device) {
        adapter.publishProgress("On-Boarding Device.");
        String templateVariable = "";
        // Missing template variables raise a NullPointerException that is swallowed, leaving an
        // empty string. The finally block therefore always creates and adds the onboarding
        // fragment.
        try {
            templateVariable = workOrder.getTemplateVariables().toString();
        } catch (NullPointerException ignore) {
        } finally {
            mFragment = OnBoardFragment.newInstance(device, workOrder.getComments(), workOrder.getFirmware(), workOrder.getTemplate(), templateVariable, smType, device.isIsMgd(), installSummary);
            getSupportFragmentManager().beginTransaction().add(mFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void writeSecuritySettings() {

        // When the AP does not meet the summary's security criteria, the alert's only button ends
        // the activity.
        if (!EPMPUtils.meetsCriteria(apObject, installSummary)) {
            DialogUtil.alert(this, "ALERT", getString(R.string.selected_ap_security_mismatch_epmp), "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            // An AP without an auth method takes the summary's security code before the inherited
            // write uses it.
            if (apObject != null && apObject.getAuthMethod() == null) {
                apObject.setAuthMethod(installSummary.getSecurity());
            }
            super.writeSecuritySettings();
        }
    }

    @Override
    protected void deferOnBoarding() {
        installSummary.setOnBoardingStatus("Deferred OnBoarding");
        installSummary.setOnBoardingDetails("Not onboarded yet!");
        toggleDeferOnBoarding(false, "");
        // A non-zero best dBm opens the installation summary screen. A zero value leaves the
        // choice to the inherited deferral.
        if (installSummary.getBestDbm() != 0.0f) {
            final Intent summaryScreen = new Intent(this, InstallationSummary.class);
            summaryScreen.putExtra("WorkOrderID", workOrderId);
            summaryScreen.putExtra("InstallSummary", installSummary);
            summaryScreen.putExtra("SM_TYPE", smType);
            startActivity(summaryScreen);
        } else {
            super.deferOnBoarding();
        }
    }

    @Override
    protected void skipOnBoarding() {
        installSummary.setOnBoardingStatus("Skipped OnBoarding");
        installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
        toggleDeferOnBoarding(false, "");
        // As with deferral, a non-zero best dBm goes straight to the notes screen; otherwise the
        // inherited skip handles it.
        if (installSummary.getBestDbm() != 0.0f) {
            proceedToInstallerNotesScreen();
        } else {
            super.skipOnBoarding();
        }
    }
}
