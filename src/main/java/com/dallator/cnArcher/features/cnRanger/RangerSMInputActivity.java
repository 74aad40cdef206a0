/*
 * Collects a subscriber module's host name, bridging choice and PCI, and lets the user pick an
 * access point either from a scan or from a near-by list. The shared installSummary is saved to
 * the database before the scan, selection, near-by and configuration screens are opened, so its
 * database id is set once and later saves update the same row. A popup menu starts either the
 * near-by flow or the scan flow. Results come back through onActivityResult, which chains scan,
 * selection and rescan by request code and fills the PCI field. Next validates the fields and
 * opens the configuration screen, while a successful progress end opens alignment.
 */
package com.dallator.cnArcher.features.cnRanger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.scan.NearByAPonMaps;
import com.dallator.cnArcher.features.scan.ScanApRanger;
import com.dallator.cnArcher.features.scanresult.ScanResultAPcnRanger;
import com.dallator.cnArcher.model.APcnRangerScanModel;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RangerSMInputActivity extends BaseDrawerActivity {

    private static final String TAG = RangerSMInputActivity.class.getSimpleName();

    /**
     * Request codes are kept distinct so onActivityResult can tell which child screen returned.
     */
    private static final int REQ_RANGER_AP_SCAN = 2;
    private static final int REQ_RANGER_AP_SCAN_RESULT = 4;
    private static final int REQ_RANGER_AP_NEAR_BY = 8;
    EditText etHostName;
    SwitchCompat switchBridging;
    private RangerConfigFragment fragment;
    private EditText etRangerPCI;
    /**
     * False until the first Scan-for-AP menu choice. That first choice opens AP selection
     * directly, and later choices start a new scan.
     */
    private boolean isScanForAPBtnClickedOnce;
    /**
     * Tower tag from the last successful scan. It stays empty until then, which makes
     * showAPSelection fall back to its default tag.
     */
    private String screenTag = "";
    private ImageButton imgBtnColorCodeMenu;
    /**
     * AP picked on the selection screen. It is null until one is returned, and while null the
     * configuration screen gets no AP extra.
     */
    private APcnRangerScanModel rangerApScanModel;
    /**
     * Guards populateFieldWithWorkOrderData so it runs at most once per activity instance.
     */
    private boolean isBaseDataLoadedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cnranger_config);

        etHostName = findViewById(R.id.etHostName);
        etRangerPCI = findViewById(R.id.etRangerPCI);
        switchBridging = findViewById(R.id.switchBridging);
        imgBtnColorCodeMenu = findViewById(R.id.colorCodeMenuOptions);
        imgBtnColorCodeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(RangerSMInputActivity.this, v);
                // Asks the popup to show item icons before inflating. If the reflective call
                // fails, the menu still opens.
                setForceShowIcon(menu);
                menu.getMenuInflater().inflate(R.menu.menu_color_code_option, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.item_nearbyAp:
                                // When the server type is "3" outside demo mode, the near-by map
                                // is not opened and a message is shown instead.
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
                        // Returning false reports the click as not consumed to the popup menu.
                        return false;
                    }
                });
                menu.show();
            }
        });
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {

    }

    @Override
    protected void onNextButtonClicked(View v) {
        // Stays on this screen while the host name is empty. validate copies the fields into
        // installSummary only when it passes, and the summary is then saved before moving on.
        if (validate()) {
            createInstallSummary();
            moveToConfigScreen();
        }
    }

    private void moveToConfigScreen() {
        Intent configIntent = new Intent(this, RangerSMConfigurationActivity.class);
        configIntent.putExtra("WorkOrderID", workOrderId);
        configIntent.putExtra("InstallSummary", installSummary);
        configIntent.putExtra("SM_TYPE", smType);
        // The AP and PCI extras are added only when present, so the configuration screen must cope
        // with either one missing.
        if (rangerApScanModel != null) {
            configIntent.putExtra("AP", rangerApScanModel);
        }
        if (!TextUtils.isEmpty(etRangerPCI.getText().toString())) {
            configIntent.putExtra("pci", etRangerPCI.getText().toString());
        }
        startActivity(configIntent);
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();

        // workOrder may still be null when base data arrives. The once flag stops a later call
        // from replacing what the user has typed.
        if (workOrder != null && !isBaseDataLoadedOnce) {

            isBaseDataLoadedOnce = true;

            populateFieldWithWorkOrderData();
        }
    }

    private void populateFieldWithWorkOrderData() {
        etHostName.setText(workOrder.getSmName());
        // Bridging is shown as the inverse of NAT, so a work order with NAT enabled leaves the
        // switch off.
        switchBridging.setChecked(!workOrder.isNatEnabled());
    }

    @Override
    public void publishProgress(String status) {
        super.publishProgress(status);
        // Closes any open dialog before opening a new one, so only the latest status is shown.
        stopProgressDialog();
        startProgressDialog(status);
    }

    @Override
    public void stopProgress(boolean success) {
        super.stopProgress(success);
        // Only success moves on to alignment; a failure leaves the user on this screen.
        if (success) {
            stopProgressDialog();
            startAlignmentOfCnRanger();
        }
    }

    @Override
    public void stopProgressWithError(String errorMessage) {
        super.stopProgressWithError(errorMessage);
        showSnackbar(errorMessage);
        stopProgressDialog();
    }

    /**
     * The host name is the only required field, and PCI and AP may be empty. Bridging on is stored
     * as NAT off.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(etHostName.getText().toString())) {
            return false;
        }
        installSummary.setNatEnabled(!switchBridging.isChecked());
        installSummary.setHostName(etHostName.getText().toString());

        return true;
    }

    private void createInstallSummary() {

        // A positive database id means the row already exists and is updated. Otherwise insert
        // returns a URI whose last segment is parsed as the new id and stored, so the next call
        // takes the update branch; a URI ending in 12 sets dbID to 12.
        if (installSummary.getDbID() > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
            InstallSummaryTable installSummaryTable = new InstallSummaryTable();
            installSummaryTable.updateByDbId(installSummary);
        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
            InstallSummaryTable installSummaryTable = new InstallSummaryTable();
            Uri uri = installSummaryTable.insert(installSummary);
            int installSummaryID = Integer.valueOf(uri.getLastPathSegment());

            installSummary.setDbID(installSummaryID);
        }

    }


    private void startAlignmentOfCnRanger() {
        Intent alignmentIntent = new Intent(RangerSMInputActivity.this, AlignmentActivity.class);
        alignmentIntent.putExtra("WorkOrderID", workOrderId);
        alignmentIntent.putExtra("InstallSummary", installSummary);
        alignmentIntent.putExtra("SM_TYPE", smType);
        startActivity(alignmentIntent);
    }

    /**
     * Finds the popup's private mPopup helper by reflection and calls its setForceShowIcon(true).
     * Any error, such as a missing field or method, is caught and printed, and the menu is left as
     * it is.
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

    private void showAPSelection(String towerId) {
        createInstallSummary();
        Intent scanResultIntent = new Intent(this, ScanResultAPcnRanger.class);
        // With no tower tag yet, the selection screen opens with the default tag "Eval 1", a
        // stored TAG_VALUE of 1 and a flag to read results from the SM.
        if (towerId != null && !TextUtils.isEmpty(towerId)) {
            scanResultIntent.putExtra("TowerTag", towerId);
        } else {
            getPrefManager().putInt("TAG_VALUE", 1);
            scanResultIntent.putExtra("TowerTag", "Eval 1");
            scanResultIntent.putExtra("ReadResultFromSM", true);
        }
        scanResultIntent.putExtra("WorkOrderID", workOrderId);
        scanResultIntent.putExtra("InstallSummary", installSummary);
        scanResultIntent.putExtra("SM_TYPE", smType);
        startActivityForResult(scanResultIntent, REQ_RANGER_AP_SCAN_RESULT);
    }

    private void startAPScan() {
        createInstallSummary();
        Intent scanIntent = new Intent(this, ScanApRanger.class);
        scanIntent.putExtra("WorkOrderID", workOrderId);
        scanIntent.putExtra("InstallSummary", installSummary);
        scanIntent.putExtra("SM_TYPE", smType);
        // Opens the scan screen in the optimized flow with its near-by option turned off.
        scanIntent.putExtra("is_optimized_flow", true);
        scanIntent.putExtra("show_nearby_ap", false);
        startActivityForResult(scanIntent, REQ_RANGER_AP_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_RANGER_AP_SCAN:
                if (resultCode == RESULT_OK) {
                    InstallerLog.d(TAG, "AP Scan completed");
                    // Keeps the returned tower tag so this and later AP selections reuse it
                    // instead of the default.
                    screenTag = data.getStringExtra("TowerTag");
                    showAPSelection(screenTag);
                } else {
                    InstallerLog.e(TAG, "AP Scan NOT completed");
                    showSnackbar(R.string.err_ap_scan);
                }
                break;
            case REQ_RANGER_AP_SCAN_RESULT:
                if (resultCode == RESULT_OK) {
                    // A returned AP is stored and fills the PCI field. A ScanResult extra instead
                    // starts another scan, whose result leads back to selection.
                    if (data != null && data.hasExtra("AP")) {
                        InstallerLog.d(TAG, "PMP AP Selection completed");
                        rangerApScanModel = data.getParcelableExtra("AP");
                        etRangerPCI.setText("" + rangerApScanModel.getPci());
                        Toast.makeText(getApplicationContext(), rangerApScanModel.getPci(), Toast.LENGTH_LONG).show();
                    } else if (data != null && data.hasExtra("ScanResult")) {
                        InstallerLog.d(TAG, "AP Re-Scan requested");
                        startAPScan();
                    }
                } else {
                    InstallerLog.e(TAG, "AP selection error");
                    showSnackbar(R.string.err_ap_selection);
                }
                break;
            case REQ_RANGER_AP_NEAR_BY:
                // The near-by result is read whatever the resultCode. Only a pci extra changes the
                // field, and it is read as an int with 0 as the default.
                if (data != null && data.hasExtra("pci")) {
                    etRangerPCI.setText(data.getIntExtra("pci", 0) + "");
                    Toast.makeText(getApplicationContext(), "PCI : " + data.getIntExtra("pci", 0), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void showNearByAP() {
        Intent scanResultIntent = new Intent(this, NearByAPonMaps.class);
        scanResultIntent.putExtra("WorkOrderID", workOrderId);
        scanResultIntent.putExtra("InstallSummary", installSummary);
        scanResultIntent.putExtra("SM_TYPE", smType);
        startActivityForResult(scanResultIntent, REQ_RANGER_AP_NEAR_BY);
    }
}
