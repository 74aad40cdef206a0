/*
 * Final screen of an install: on first creation it marks the current install summary complete,
 * creates a work order for it when none exists, moves link test results and security config onto
 * that work order, and shows the result as a list of rows. The inherited installSummary,
 * workOrderId, smType and workOrder fields carry the shared state. updateInstallSummary must run
 * before getStatusData, because the workOrderId it may assign decides which rows appear. The Done
 * button, or back, may first sync the summary to a server and then restarts the home screen in a
 * fresh task; the share and detail links build an email or open a detail view.
 */
package com.dallator.cnArcher.features.installsummary;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class InstallationSummary extends BaseDrawerActivity implements GenerateMailTask.EmailCallback {

    private final String TAG = InstallationSummary.class.getSimpleName();
    private RecyclerView rvInstallSummary;
    /**
     * Captured once when the activity object is built, so the summary here and the work order
     * written in onBaseDataLoaded get the same completion time.
     */
    private long completedTime = System.currentTimeMillis();
    /**
     * Set only on a fresh start, so the background write in onBaseDataLoaded updates the work
     * order once; it is cleared after that write and stays false after a recreation.
     */
    private boolean flagUpdateWorkOrder;
    private InstallImagesLayout installImagesLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPermission(16);
        setContentView(R.layout.activity_installation_summary, false);
        installImagesLayout = findViewById(R.id.installImagesLayout);

        TextView tvDetailedSummary = findViewById(R.id.tvDetailedSummary);
        TextView tvShare = findViewById(R.id.tvShare);
        tvDetailedSummary.setOnClickListener(this);
        tvShare.setOnClickListener(this);

        rvInstallSummary = findViewById(R.id.rvInstallSummary);
        rvInstallSummary.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvInstallSummary.setLayoutManager(layoutManager);

        // The database writes run only on first creation; after a recreation
        // onRestoreInstanceState rebuilds the list and images instead, so the summary isn't marked
        // complete or given a work order twice.
        if (savedInstanceState == null) {
            flagUpdateWorkOrder = true;
            // Must come before getStatusData, which reads the workOrderId this call may assign.
            updateInstallSummary();
            SummeryAdapter statusAdapter = new SummeryAdapter(getStatusData());
            rvInstallSummary.setAdapter(statusAdapter);

            installImagesLayout.setActivity(this,workOrderId);
            installImagesLayout.refresh();
        }
        parentScroll.getParent().requestChildFocus(parentScroll, parentScroll);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SummeryAdapter statusAdapter = new SummeryAdapter(getStatusData());
        rvInstallSummary.setAdapter(statusAdapter);

        installImagesLayout.setActivity(this,workOrderId);
        installImagesLayout.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image capture results go to the images layout; every other request code goes to the base
        // activity.
        if(installImagesLayout.isInstallImageRequest(requestCode)) {
            installImagesLayout.onActivityResult(requestCode, resultCode, data);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Marks the summary complete and, when no work order exists yet (workOrderId 0), builds one
     * from the summary, stores it and attaches the data saved without one; the summary row is then
     * updated by its database id and an install event is logged unless in demo mode.
     */
    private void updateInstallSummary() {
        InstallSummaryTable installSummaryTable = new InstallSummaryTable();

        installSummary.setCompletedTimeStamp(completedTime);
        installSummary.setCompleted(true);
        if(isDemoMode()){
            // Demo installs carry this marker in the installer comment, and a work order created
            // below gets the same marker.
            installSummary.setInstallerComment("IsDemoMode");
        }

        if (workOrderId == 0) {
            InstallerLog.d(TAG, "Creating WorkOrder for InstallSummary:" + installSummary.getDbID());
            WorkOrder workOrder = installSummary.toWorkOrder();
            if(isDemoMode()){
                workOrder.setComments("IsDemoMode");
            }
            // A work order converted from the summary may already carry a database id; then it is
            // updated in place, otherwise inserted.
            if (workOrder.getDbID() > 0) {
                InstallerLog.d(TAG, "Updating PSKConfig for Summary id: " + installSummary.getDbID());

                WorkOrderTable workOrderTable = new WorkOrderTable();
                workOrderTable.update(workOrder);
            } else {
                InstallerLog.d(TAG, "Inserting PSKConfig for Summary id: " + installSummary.getDbID());
                WorkOrderTable workOrderTable = new WorkOrderTable();
                // The insert returns a content URI whose last path segment is the new row id, e.g.
                // a URI ending in /42 gives workOrderId 42; a non-numeric segment would throw
                // NumberFormatException.
                workOrderId = Integer.valueOf(workOrderTable.insert(workOrder).getLastPathSegment());
            }
            InstallerLog.d(TAG, "WorkOrder created! id:" + workOrderId);

            // cnRanger installs skip both the link test reassignment and the security copy.
            if (smType != SMType.cnRanger) {
                // Attach link test results that were saved without a work order
                LinkTestResultTable linkTestResultTable = new LinkTestResultTable();
                ContentValues contentValues = new ContentValues();
                contentValues.put("WorkOrderID", workOrderId);
                // Rows are matched only by WorkOrderID 0, so every such row at this point is
                // reassigned to the new work order.
                int linkTestRowsUpdated = linkTestResultTable.update(contentValues, "WorkOrderID = ? ", new String[]{"0"});
                InstallerLog.d(TAG, linkTestRowsUpdated + " link test result rows updated with work order id :: " + workOrderId);

                // Security "0" needs no config; "1" copies the summary's pre-shared-key config and
                // "2" its AAA config to the work order; any other value copies nothing.
                switch (installSummary.getSecurity()) {
                    case "0":
                        break;
                    case "1":
                        InstallerLog.d(TAG, "Creating PSKConfig from summary:" + installSummary.getDbID() + " for WorkOrder:" + workOrderId);
                        PSKTable pskTable = new PSKTable();
                        PSKConfig pskConfig = pskTable.get("INSTALL_SUMMARY", installSummary.getDbID());
                        // With the id reset to 0 and the owner switched to WORK_ORDER and the new
                        // id, the inserted copy is tied to the work order; the summary's own
                        // record is only read here.
                        pskConfig.setDbID(0);
                        pskConfig.setForType("WORK_ORDER");
                        pskConfig.setForId(workOrderId);
                        pskTable.insert(pskConfig);
                        break;
                    case "2":
                        InstallerLog.d(TAG, "Creating AAAConfig from summary:" + installSummary.getDbID() + " for WorkOrder:" + workOrderId);
                        AAATable aaaTable = new AAATable();
                        AAAConfig aaaConfig = aaaTable.get("INSTALL_SUMMARY", installSummary.getDbID());
                        // Same copy as in the pre-shared-key case, applied to the AAA config.
                        aaaConfig.setDbID(0);
                        aaaConfig.setForType("WORK_ORDER");
                        aaaConfig.setForId(workOrderId);
                        aaaTable.insert(aaaConfig);
                        break;
                }
            }
            // For an install without a prior work order, customer id and name are filled from the
            // device MAC and SM name; getStatusData then shows these rows because workOrderId is
            // now above 0.
            installSummary.setWorkOrderID(workOrderId);
            installSummary.setCustomerId(installSummary.getMac());
            installSummary.setCustomerName(installSummary.getSmName());
            installSummary.setMode(workOrder.getMode());
        }

        // Runs in both branches, persisting the completion flags and any work order link set
        // above.
        installSummaryTable.updateByDbId(installSummary);

        // Demo installs log nothing to analytics; deferred onboarding is logged as its own event
        // instead of a completed install.
        if (!isDemoMode()) {
            if(installSummary.hasDeferredOnBoarding()){
                Analytics.logInstallDeferred(installSummary);
            }else {
                Analytics.logInstallComplete(installSummary);
            }

        }
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();

        // The work order write runs on a new thread, off the UI thread; the flag limits it to one
        // write even if this callback fires again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (workOrder != null && flagUpdateWorkOrder) {
                    workOrder.setCompletedTimeStamp(completedTime);
                    workOrder.setCompleted(true);
                    if(isDemoMode()){
                        workOrder.setComments("IsDemoMode");
                    }
                    WorkOrderTable workOrderTable = new WorkOrderTable();
                    workOrderTable.update(workOrder);
                    flagUpdateWorkOrder = false;
                }
            }
        }).start();
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(getString(R.string.btn_done));
    }

    @Override
    protected void onNextButtonClicked(View view) {
        // Disabled at once so a second tap or back press cannot start completion again; nothing on
        // this screen enables it again.
        btnNext.setEnabled(false);
        boolean isEligibleForInstallSummarySync = doesServerSuitsInstallSummarySync(installSummary);
        // Sync is skipped for deferred onboarding, demo mode, server type "3" or a server version
        // that doesn't qualify; when it does run, completion follows whatever success or error the
        // callback reports.
        if ((installSummary.hasDeferredOnBoarding()) || (isDemoMode()) || "3".equals(installSummary.getServerType()) || !isEligibleForInstallSummarySync) {
            onSMInstallationComplete();
        } else {
            if (isEligibleForInstallSummarySync) {
                InstallSummaryUpload.syncWithCloud(installSummary, new InstallSummaryUpload.SummaryUploadCallback() {
                    @Override
                    public void callback(boolean success, String error) {
                        InstallerLog.i(TAG, "Syncing Complete");
                        onSMInstallationComplete();

                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts as Done, but only while the button is still enabled; once completion has
        // started, back does nothing.
        if (btnNext.isEnabled()) {
            btnNext.callOnClick();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDetailedSummary:
                Intent detailedSummary = new Intent(this, DetailedSummary.class);
                detailedSummary.putExtra("WorkOrderID", workOrderId);
                detailedSummary.putExtra("InstallSummary", installSummary);
                detailedSummary.putExtra("SM_TYPE", smType);
                detailedSummary.putExtra("IsCurrentInstalation", true);
                startActivity(detailedSummary);
                break;
            case R.id.tvShare:
                // The progress dialog stays up until the mail task calls onEmailReady.
                startProgressDialog();
                new GenerateMailTask(installSummary, this).execute();
                break;
            default:
                super.onClick(v);
        }
    }

    private void onSMInstallationComplete() {
        InstallerLog.d(TAG, "SM installation is completed.");
        // Empties the DHCPStaticIp preference at the end of each completed install.
        getPrefManager().put("DHCPStaticIp", "");
        Intent intent = new Intent(InstallationSummary.this, HomeActivity.class);
        // These flags clear the back stack and start home in a new task, so back cannot return to
        // this or earlier install screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_RESET_WIFI", true);
        finish();
        startActivity(intent);
    }

    /**
     * Builds the rows shown in the list: cnRanger devices get a fixed device list; others get
     * customer rows only when a work order exists, then device, location, antenna, security, IP
     * and AP rows, plus onboarding rows when cnMaestro is selected.
     */
    public List<SummeryModel> getStatusData() {
        List<SummeryModel> summeryModels = new ArrayList<>();
        if (smType == SMType.cnRanger) {
            summeryModels = getCnRangerInstallSummary(installSummary);
        } else {

            int cbrs = installSummary.getCbrsEnabled();

            if (workOrderId > 0) {
                summeryModels.add(new SummeryModel("Customer ID", installSummary.getCustomerId(), 1));
                summeryModels.add(new SummeryModel("Customer Name", installSummary.getCustomerName(), 1));
                if (!TextUtils.isEmpty(installSummary.getAddress())) {
                    summeryModels.add(new SummeryModel("Address", installSummary.getAddress(), 1));
                }

                if (!TextUtils.isEmpty(installSummary.getPhone())) {
                    summeryModels.add(new SummeryModel("Phone", installSummary.getPhone(), 1));
                }
            }
            summeryModels.add(new SummeryModel("Device Name", installSummary.getSmName(), 1));
            if (isCnMestroSelected()) {
                summeryModels.add(new SummeryModel("cnMaestro Username", installSummary.getUserID(), 1));
            }
            // With CBRS enabled (value 1), location and antenna show the set_by_cpi text instead
            // of the summary's values.
            if (cbrs == 1){
                summeryModels.add(new SummeryModel("Device Location", getString(R.string.set_by_cpi), 2));
                summeryModels.add(new SummeryModel("External Antenna", getString(R.string.set_by_cpi), 1));
            }else{
                // Latitude 0 counts as no location, so an exact 0 latitude shows n/a.
                if (0 != installSummary.getLatitude()) {
                    String location = installSummary.getLatitude() + ","
                            + installSummary.getLongitude();
                    summeryModels.add(new SummeryModel("Device Location", location, 1));
                }else{
                    summeryModels.add(new SummeryModel("Device Location", "n/a", 2));
                }

                // A positive gain is shown as its number, e.g. 5 gives "5"; with no gain the text
                // is the same either way and only the row's second value depends on whether
                // antenna type is 1.
                if (installSummary.getAntennaGain() > 0) {
                    summeryModels.add(new SummeryModel("External Antenna", installSummary.getAntennaGain()+"", 1));
                }else if (1 == installSummary.getAntennaType()){
                    summeryModels.add(new SummeryModel("External Antenna", "No External Antenna", 2));
                }else {
                    summeryModels.add(new SummeryModel("External Antenna", "No External Antenna", 1));
                }
            }
            String securityData = getSecurityData(installSummary);
            summeryModels.add(new SummeryModel("Security", securityData, 1));

            String ipSettings = getIPSettings(installSummary);
            summeryModels.add(new SummeryModel("IP Configured", ipSettings, 1));
            summeryModels.add(new SummeryModel("Registered AP", installSummary.getRegisteredAPMac(), 1));

            if (isCnMestroSelected()) {
                // Any status other than the four listed, including an empty one, shows as
                // OnBoarded With Errors.
                switch (installSummary.getOnBoardingStatus()) {
                    case "OnBoarded":
                        summeryModels.add(new SummeryModel("OnBoarded", 1));
                        break;
                    case "Already OnBoarded":
                        summeryModels.add(new SummeryModel("Already OnBoarded", 2));
                        break;
                    case "Deferred OnBoarding":
                        summeryModels.add(new SummeryModel("Deferred OnBoarding", 2));
                        break;
                    case "Skipped OnBoarding":
                        summeryModels.add(new SummeryModel("Skipped OnBoarding", 2));
                        break;
                    default:
                        summeryModels.add(new SummeryModel("OnBoarded With Errors", 2));
                }
            }
        }
        return summeryModels;
    }

    /**
     * Device name comes from the product field here, and a latitude of 0 shows N/A.
     */
    private List<SummeryModel> getCnRangerInstallSummary(InstallSummary installSummary) {
        List<SummeryModel> summeryModels = new ArrayList<>();
        summeryModels.add(new SummeryModel("Device Name", installSummary.getProduct(), 1));
        summeryModels.add(new SummeryModel("MAC", installSummary.getMac(), 1));
        summeryModels.add(new SummeryModel("IMSI", installSummary.getImsi(), 1));
        summeryModels.add(new SummeryModel("IMEI", installSummary.getImei(), 1));
        summeryModels.add(new SummeryModel("PCI", installSummary.getPci(), 1));
        summeryModels.add(new SummeryModel("Host Name", installSummary.getHostName(), 1));
        if (0 != installSummary.getLatitude()) {
            summeryModels.add(new SummeryModel("Device Location", installSummary.getLatitude()
                    + "," + installSummary.getLongitude(), 1));
        } else {
            summeryModels.add(new SummeryModel("Device Location", "N/A", 1));
        }

        return summeryModels;

    }

    /**
     * With a work order the stored summary value is used, otherwise the keySecurityType preference
     * with default "0"; e.g. "2" gives the AAA label and any unknown value falls back to None.
     */
    private String getSecurityData(InstallSummary installSummary) {
        String security;
        if (workOrderId > 0) {
            security = installSummary.getSecurity();
        } else {
            security = getPrefManager().getString("keySecurityType", "0");
        }
        switch (security) {
            case "0":
                return getString(R.string.none);
            case "1":
                return getString(R.string.pre_shared_key);
            case "2":
                return getString(R.string.aaa);
            default:
                return getString(R.string.none);
        }

    }

    /**
     * With a work order the summary's IP setting text is returned, and a value matching Static
     * ignoring case gains the configured IP, e.g. "static" becomes "Static <ip>"; otherwise the
     * IPSetting preference maps 0, 1 and 2 to DHCP, static and PPPoE, and any other value to an
     * empty string.
     */
    private String getIPSettings(InstallSummary installSummary) {

        if (workOrderId > 0) {
            String ipSetting = installSummary.getIpSetting();
            if ("Static".equalsIgnoreCase(ipSetting)) {
                ipSetting = "Static" + " " + getConfiguredSMIP();
            }
            return ipSetting;
        } else {
            int ipSetting = getPrefManager().getInt("IPSetting");
            switch (ipSetting) {
                case 0:
                    return "DHCP";
                case 1:
                    String ip = "Static" + " " + getConfiguredSMIP();
                    return ip;
                case 2:
                    return "PPPoE";
                default:
                    return "";

            }
        }
    }

    private String getConfiguredSMIP() {
        // Reads the static IP record keyed by the summary's database id.
        return new InstallSummaryStaticIPConfigTable().get(installSummary.getDbID()).getIp();
    }

    @Override
    public void onEmailReady(String error) {
        stopProgressDialog();
        // An empty or null error means the attachment is ready, and the images layout sends the
        // email for this summary.
        if (TextUtils.isEmpty(error)) {

            installImagesLayout.sendEmail(installSummary);

        } else {
            InstallerLog.e(TAG, "EMAIL ERROR: " + error);
            Toast.makeText(this, "Email attachment " + error, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * True only when the stored version for the summary's server passes the 2.4.1-a27 check and
     * either fails the 3.0.0-a42 check or the user is a cloud subscriber; server type "2" reads
     * the on-premises version, any other type the cloud one, and a null summary gives false.
     */
    public static boolean doesServerSuitsInstallSummarySync(InstallSummary installSummary) {
        if(installSummary != null) {
            String cilentServerVeresion = "";

            if (installSummary.getServerType().equals("2")) {
                cilentServerVeresion = PrefManager.getInstance().getString("on_premises_server_version");
            } else {
                cilentServerVeresion = PrefManager.getInstance().getString("cloud_server_version");
            }
            boolean flagEligibleVersion = Utility.checkIfServerVersionSuits("3.0.0-a42", cilentServerVeresion);
            boolean flagNonEligibleVersion = Utility.checkIfServerVersionSuits("2.4.1-a27", cilentServerVeresion);
            boolean flagIsCloudHandleSubbedUser = PrefManager.getInstance().getBoolean("is_cloud_subbscribed_user");
            if (!flagEligibleVersion && flagNonEligibleVersion) {
                return true;
            } else if (flagIsCloudHandleSubbedUser && flagNonEligibleVersion) {
                return true;
            }
        }
        return false;
    }
}
