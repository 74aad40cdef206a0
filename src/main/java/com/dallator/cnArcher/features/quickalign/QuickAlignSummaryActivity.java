/*
 * Shows the closing summary of a quick-align install and finalises the stored records. On creation
 * it stamps the install summary and loaded work order complete with one shared time, creating a
 * work order first when none exists (workOrderId 0) and moving link-test rows, PSK or AAA config
 * onto it. showData then builds row models, from the cnRanger or the detailed builder, into
 * QuickAlignSummaryPageAdapter, whose row taps come back through onClick() to open
 * DetailedSummary. Done and Back both optionally sync the summary to the cloud and then restart
 * QuickAlignActivity in a fresh task. Share builds an email through GenerateMailTask, and the
 * result arrives in onEmailReady.
 */
package com.dallator.cnArcher.features.quickalign;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultModel;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.installsummary.DetailedSummary;
import com.dallator.cnArcher.features.installsummary.GenerateMailTask;
import com.dallator.cnArcher.features.installsummary.InstallImagesLayout;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.installsummary.InstallSummaryUpload;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.ipconfig.CBRSViewModel;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.NATStatus;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;

import java.util.ArrayList;
import java.util.List;

public class QuickAlignSummaryActivity extends BaseDrawerActivity implements
        QuickAlignSummaryPageAdapter.RecyclerViewOnclickListener,
        GenerateMailTask.EmailCallback {

    private final String TAG = QuickAlignSummaryActivity.class.getSimpleName();
    private InstallImagesLayout installImagesLayout;
    private RecyclerView rvInstallSummary;
    private CBRSViewModel cbrsViewModel;
    /**
     * Captured once when the activity is built so the install summary and the work order get the
     * same completion timestamp.
     */
    private long completedTime = System.currentTimeMillis();
    /**
     * True only on a fresh start (no saved state), so a recreated activity does not mark the work
     * order complete again; cleared after the one background update.
     */
    private boolean flagUpdateWorkOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPermission(16);
        setContentView(R.layout.activity_quick_align_summary,false);
        installImagesLayout = (InstallImagesLayout) findViewById(R.id.installImagesLayout);

        TextView tvDetailedSummary = (TextView) findViewById(R.id.tvDetailedSummary);
        tvDetailedSummary.setPaintFlags(tvDetailedSummary.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        TextView tvShare=(TextView)findViewById(R.id.tvShare);

        tvDetailedSummary.setOnClickListener(this);
        tvShare.setOnClickListener(this);

        rvInstallSummary = (RecyclerView) findViewById(R.id.rvInstallSummary);
        rvInstallSummary.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvInstallSummary.setLayoutManager(layoutManager);

        // Left false when restoring from saved state; see onBaseDataLoaded.
        if (savedInstanceState == null) {
            flagUpdateWorkOrder = true;
        }

        // Asks the parent to bring parentScroll itself into focus, keeping the scroll view from
        // jumping to a focused child such as the list.
        parentScroll.getParent().requestChildFocus(parentScroll,parentScroll);

        changeSNMPPermissionOnSM(false);

        if(! isDemoMode()){
            Analytics.logQAFinish(smType);
        }

        // Runs before the view model is fetched; the list rows do not depend on it.
        showData();

        cbrsViewModel = ViewModelProviders.of(this).get(CBRSViewModel.class);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After recreation the image layout is re-bound to the current work order and the rows are
        // rebuilt from the restored summary.
        super.onRestoreInstanceState(savedInstanceState);
        installImagesLayout.setActivity(this, workOrderId);
        installImagesLayout.refresh();
        initData(installSummary);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes owned by the install-images layout (photo capture or pick) go to it; every
        // other result goes to the base activity.
        if(installImagesLayout.isInstallImageRequest(requestCode)) {
            installImagesLayout.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * cnRanger devices get a short radio-identity list; every other SM type gets the detailed
     * list. A new adapter is set on each call, replacing any earlier list.
     */
    private void initData(InstallSummary installSummary) {
        List<QuickAlignSummaryModel> installSummeryList;
        if (smType == SMType.cnRanger) {
            installSummeryList = getCnRangerInstallSummary(installSummary);
        } else {
            installSummeryList = getDetailedInstallationSummary(installSummary);
        }
        QuickAlignSummaryPageAdapter adapter = new QuickAlignSummaryPageAdapter(this, installSummeryList);
        rvInstallSummary.setAdapter(adapter);
    }

    /**
     * Marks the summary complete and, when no work order exists yet (workOrderId 0), creates one
     * from the summary and rewires related rows to it before saving the summary by its DB id.
     */
    private void updateInstallSummary(){
        InstallSummaryTable installSummaryTable = new InstallSummaryTable();
        installSummary.setCompletedTimeStamp(completedTime);
        installSummary.setCompleted(true);
        if(workOrderId == 0) {
            InstallerLog.d(TAG, "Creating WorkOrder for InstallSummary:" + installSummary.getDbID());
            WorkOrder newWorkorder = installSummary.toWorkOrder();
            WorkOrderTable woTable = new WorkOrderTable();
            Uri uri = woTable.insert(newWorkorder);
            // The id of the inserted work order is the last path segment of the returned content
            // URI, e.g. ".../42" gives 42.
            workOrderId = Integer.valueOf(uri.getLastPathSegment());
            InstallerLog.d(TAG, "WorkOrder created! ID:" + workOrderId);
            InstallerLog.i(TAG, "Updating workOrderId to " + workOrderId + " for Link Test Results");
            ContentValues values = new ContentValues();
            values.put("WorkOrderID", workOrderId);
            LinkTestResultTable linkTestResultTable = new LinkTestResultTable();
            // Link tests run before a work order existed were stored with WorkOrderID 0; all such
            // rows are moved to the new id, so the Link Test row can find them later.
            int count = linkTestResultTable.update(values, "WorkOrderID=?", new String[]{String.valueOf(0)});
            InstallerLog.i(TAG, "Link Tests updated: " + count);

            // Security "1" is PSK, "2" is AAA; copy the config over to the new work order
            switch (installSummary.getSecurity()){
                case "1":
                    InstallerLog.d(TAG, "Creating PSKConfig from summary:" + installSummary.getDbID() + " for WorkOrder:" + workOrderId);
                    PSKTable pskTable = new PSKTable();
                    PSKConfig pskConfig = pskTable.get("INSTALL_SUMMARY", installSummary.getDbID());
                    if (pskConfig != null) {
                        // Resetting the DB id to 0 makes insert add a new row owned by the work
                        // order instead of overwriting the summary's row.
                        pskConfig.setDbID(0);
                        pskConfig.setForType("WORK_ORDER");
                        pskConfig.setForId(workOrderId);
                        pskTable.insert(pskConfig);
                    }
                    break;
                case "2":
                    InstallerLog.d(TAG, "Creating AAAConfig from summary:" + installSummary.getDbID() + " for WorkOrder:" + workOrderId);
                    AAATable aaaTable = new AAATable();
                    AAAConfig aaa = aaaTable.get("INSTALL_SUMMARY", installSummary.getDbID());
                    if (aaa != null) {
                        aaa.setDbID(0);
                        aaa.setForType("WORK_ORDER");
                        aaa.setForId(workOrderId);
                        aaaTable.insert(aaa);
                    }
                    break;
                default:
            }
            installSummary.setWorkOrderID(workOrderId);
            installSummary.setMode("QUICK_ALIGN");
            // In quick-align mode the customer fields come from the newly built work order;
            // otherwise they are set to "N/A".
            if(isQuickAlignMode()){
                installSummary.setCustomerId(newWorkorder.getCustomerId());
                installSummary.setCustomerName(newWorkorder.getCustomerName());
            }else{
                installSummary.setCustomerId("N/A");
                installSummary.setCustomerName("N/A");
            }
            installSummary.setOnBoardingDetails("N/A");
        }
        installSummaryTable.updateByDbId(installSummary);
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        new Thread(() -> {
            if(workOrder != null) {
                if(flagUpdateWorkOrder) {
                    workOrder.setCompletedTimeStamp(completedTime);
                    workOrder.setCompleted(true);
                    WorkOrderTable workOrderTable=new WorkOrderTable();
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
        // The cloud sync is skipped when onboarding was deferred, in demo mode, for server type
        // "3", or when the server cannot take summary sync. In the remaining case the callback
        // ignores the response and error, so the flow always finishes even if the upload fails.
        boolean smSupported = InstallationSummary.doesServerSuitsInstallSummarySync(installSummary);
        if (installSummary.hasDeferredOnBoarding() || isDemoMode() ||("3".equals(installSummary.getServerType()))|| !smSupported) {
            onSMInstallationComplete();
        } else if (smSupported) {
            InstallSummaryUpload.SummaryUploadCallback callback=new InstallSummaryUpload.SummaryUploadCallback() {
                @Override
                public void callback(boolean response, String error) {
                    InstallerLog.i(TAG, "Syncing Complete");
                    onSMInstallationComplete();
                }
            };
            InstallSummaryUpload.syncWithCloud(installSummary, callback);
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts the same as the Done button, so the sync and restart path cannot be bypassed.
        btnNext.callOnClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDetailedSummary:
                openDetailedSummaryActivity();
                break;
            case R.id.tvShare:
                // The progress dialog started here is stopped in onEmailReady when the mail task
                // reports back.
                startProgressDialog();
                GenerateMailTask task=new GenerateMailTask(installSummary,this);
                task.execute();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Clears the saved static DHCP IP and restarts QuickAlignActivity as the root of a new,
     * cleared task, with a flag asking it to reset Wi-Fi.
     */
    private void onSMInstallationComplete() {
        InstallerLog.d(TAG, "Quick align is completed.");
        getPrefManager().put("DHCPStaticIp", "");
        Intent i = new Intent(this, QuickAlignActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("EXTRA_RESET_WIFI", true);
        // finish runs before startActivity; the clear-task flags also remove any earlier
        // activities from the stack.
        finish();
        startActivity(i);
    }

    /**
     * Passes the current work order id, the summary object, the SM type and the quick-align flag
     * read from this activity's own launch intent.
     */
    private void openDetailedSummaryActivity() {
        Intent detailedSummaryIntent = new Intent(QuickAlignSummaryActivity.this, DetailedSummary.class);
        detailedSummaryIntent.putExtra("WorkOrderID", workOrderId);
        detailedSummaryIntent.putExtra("IsCurrentInstalation", true);
        detailedSummaryIntent.putExtra("isQuickAlignMode",getIntent().getBooleanExtra("isQuickAlignMode",false));
        detailedSummaryIntent.putExtra("InstallSummary", installSummary);
        detailedSummaryIntent.putExtra("SM_TYPE", smType);
        startActivity(detailedSummaryIntent);
    }

    /**
     * Builds one header row (item type 1, empty value) followed by key/value rows.
     */
    private List<QuickAlignSummaryModel> getDetailedInstallationSummary(InstallSummary installSummary) {
        List<QuickAlignSummaryModel> data = new ArrayList<>();
        data.add(new QuickAlignSummaryModel(1, "Installation Summary", ""));
        data.add(new QuickAlignSummaryModel("Device Name", installSummary.getSmName()));
        data.add(new QuickAlignSummaryModel("MAC", installSummary.getMac()));
        // This CBRS check reads the activity field rather than the parameter; initData always
        // passes that same field.
        if (this.installSummary.getCbrsEnabled() == 1) {
            data.add(new QuickAlignSummaryModel("Device Location", getString(R.string.set_by_cpi)));
            data.add(new QuickAlignSummaryModel("External Antenna", getString(R.string.set_by_cpi)));
        } else {
            String latLong;
            // A latitude of exactly 0 shows "N/A" whatever the longitude, e.g. (0, 12.5) shows N/A
            // while (45.1, 12.5) shows "45.1,12.5".
            if (installSummary.getLatitude() == 0) {
                latLong = "N/A";
            } else {
                latLong = installSummary.getLatitude() + "," + installSummary.getLongitude();
            }
            data.add(new QuickAlignSummaryModel("Device Location", latLong));
            // An antenna gain of -1 means the value could not be read; otherwise, e.g., 14 becomes
            // "14 dBi".
            String externalAntenna = (installSummary.getAntennaGain() == -1) ? "read-error" : String.valueOf(installSummary.getAntennaGain()) + " dBi";
            data.add(new QuickAlignSummaryModel("External Antenna", externalAntenna));
        }

        // Only ePMP maps the security code: "1" to PSK, "2" to AAA, and "0" or any other code to
        // None. Other SM types keep the not-changed-by-cnArcher text.
        String security = getString(R.string.not_changed_by_cnArcher);
        if (smType == SMType.ePMP) {
            if (!security.equals("read-error")) {
                switch (installSummary.getSecurity()) {
                    case "1":
                        security = "PSK";
                        break;
                    case "2":
                        security = "AAA";
                        break;
                    case "0":
                    default:
                        security = "None";
                        break;
                }
            } else {
                security = "read-error";
            }
        }
        data.add(new QuickAlignSummaryModel("Security", security));
        // NATStatus.ERROR shows read-error; any other status shows Enabled or Disabled based on
        // isNatEnabled.
        String natDescription = !installSummary.getNatEnabled().equals(NATStatus.ERROR) ? (installSummary.isNatEnabled() ? "Enabled" : "Disabled") : "read-error";
        data.add(new QuickAlignSummaryModel("NAT", natDescription));
        data.add(new QuickAlignSummaryModel("IP Config", installSummary.getIpSetting()));
        data.add(new QuickAlignSummaryModel("Registered AP", installSummary.getRegisteredAPMac()));
        data.add(new QuickAlignSummaryModel("Received RSSI", installSummary.getCurrentDbm() + " dBm"));
        LinkTestResultTable linkTestResultDB = new LinkTestResultTable();
        // Results are ordered by TestTime descending, so index 0 is the newest test for this work
        // order.
        List<LinkTestResultModel> result = DbUtil.getListAndCloseCursor(linkTestResultDB.query("WorkOrderID = ? ",
                new String[]{String.valueOf(workOrderId)}, "TestTime desc "), linkTestResultDB);
        try {
            LinkTestResultModel linkTestResult = result.get(0);
            // The trailing space is kept on purpose: the adapter puts the downlink icon over the
            // last character and the uplink icon over the character just before "/", e.g. "50 / 40
            // " keeps both numbers visible.
            String linkTestThroughputResult = linkTestResult.getUplinkThroughput() + " / " + linkTestResult.getDownlinkThroughput() + " ";
            data.add(new QuickAlignSummaryModel("Link Test", linkTestThroughputResult));
        } catch (Exception e) {
            InstallerLog.e(TAG, "No Link test data found in db for workOrderID:" + workOrderId, e);
            data.add(new QuickAlignSummaryModel("Link Test", ""));
        }
        return data;
    }

    /**
     * Uses the product name as Device Name and adds IMSI, IMEI and PCI; the location uses the same
     * zero-latitude rule as the detailed list.
     */
    private List<QuickAlignSummaryModel> getCnRangerInstallSummary(InstallSummary installSummary) {
        List<QuickAlignSummaryModel> installSummeryList = new ArrayList<>();
        installSummeryList.add(new QuickAlignSummaryModel(1, "Installation Summary", ""));
        installSummeryList.add(new QuickAlignSummaryModel("Device Name", installSummary.getProduct()));
        installSummeryList.add(new QuickAlignSummaryModel("MAC", installSummary.getMac()));
        installSummeryList.add(new QuickAlignSummaryModel("IMSI", installSummary.getImsi()));
        installSummeryList.add(new QuickAlignSummaryModel("IMEI", installSummary.getImei()));
        installSummeryList.add(new QuickAlignSummaryModel("PCI", installSummary.getPci()));
        String latLong;
        if (installSummary.getLatitude() == 0) {
            latLong = "N/A";
        } else {
            latLong = installSummary.getLatitude() + "," + installSummary.getLongitude();
        }
        installSummeryList.add(new QuickAlignSummaryModel("Device Location", latLong));
        return installSummeryList;
    }

    @Override
    public void onClick() {
        openDetailedSummaryActivity();
    }

    private void showData(){
        // Called from onCreate on the UI thread, so the block runs at once. updateInstallSummary
        // must come first: it may create the work order and move link tests to it, and both the
        // Link Test lookup and the image layout use the resulting workOrderId.
        runOnUiThread(() -> {
            stopProgressDialog();
            updateInstallSummary();
            initData(installSummary);
            installImagesLayout.setActivity(this, workOrderId);
        });
    }

    @Override
    public void onSNMPPermissionChanged(boolean successful) {
        InstallerLog.d(TAG, "onSNMPPermissionChanged: " + successful);
        PMPHttpHelper.getInstance().logout(null);
    }

    @Override
    public void onSNMPPermissionError(boolean showLog, String errorMsg) {
        InstallerLog.e(TAG, "onSNMPPermissionError:(" + showLog + "): " + errorMsg);
        InstallerLog.e(TAG, "ignoring SNMP Permission error");
        PMPHttpHelper.getInstance().logout(null);
    }
    @Override
    public void onEmailReady(String response) {
        stopProgressDialog();
        // An empty response means the attachment is ready and the email is sent; any other text is
        // shown to the user as the error.
        if(TextUtils.isEmpty(response))
            this.installImagesLayout.sendEmail(true,installSummary);
        else {
            InstallerLog.e(TAG, "EMAIL ERROR: " + response);
            Toast.makeText(this, "Email attachment " + response, Toast.LENGTH_LONG).show();
        }
    }
}
