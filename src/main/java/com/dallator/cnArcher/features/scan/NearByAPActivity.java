/*
 * Lists access points near the device's last location and returns the one the user picks to the
 * calling activity. A location fix triggers the first load. For cnRanger, nearby APs are listed at
 * once; other types first read a box type over SNMP from the subscriber module and pass it to
 * Utility.getNearbyAPs. setAdapter then shows either the list or a no-AP message. Picking an AP
 * reveals the next button, and its click returns a color code, a PCI or a stored ePMP scan entry
 * in the result intent.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.List;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class NearByAPActivity extends BaseDrawerActivity implements NearbyAPAdapter.NearbyAPInterface {


    private static final String TAG = NearByAPActivity.class.getSimpleName();
    /**
     * mLastLocation, boxType and apList are shared with subclasses; apList stays null until the
     * first successful load.
     */
    protected Location mLastLocation;
    protected String boxType;
    protected List<APModel> apList;
    private RecyclerView listNearbyAPs;
    private APModel selectedAP;
    private NearbyAPAdapter nearbyAPAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Must run before onLocationFetched or showList, since both dereference listNearbyAPs.
     */
    protected void initSuperViews() {
        listNearbyAPs = findViewById(R.id.listNearbyAPs);
        listNearbyAPs.setLayoutManager(new LinearLayoutManager(this));
        listNearbyAPs.setNestedScrollingEnabled(false);
    }

    /**
     * Needs a non-null apList. Demo mode shows the adapter even for an empty list. The first call
     * builds the adapter, and later calls hand it the new list and reattach it. An empty list
     * detaches the adapter and replaces the spinner with a message.
     */
    private void setAdapter() {
        if (listNearbyAPs.getAdapter() == null) {
            if (apList.size() > 0 || isDemoMode()) {
                nearbyAPAdapter = new NearbyAPAdapter(apList, this, installSummary.getSecurity());
                listNearbyAPs.setAdapter(nearbyAPAdapter);
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            } else {
                listNearbyAPs.setAdapter(null);
                findViewById(R.id.progressImg).setVisibility(View.GONE);
                TextView textView = findViewById(R.id.progressTxt);
                textView.setText("No nearby Access Point found.");
            }

        } else {
            if (apList.size() > 0 || isDemoMode()) {
                nearbyAPAdapter.setApList(apList);
                listNearbyAPs.setAdapter(nearbyAPAdapter);
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            } else {
                listNearbyAPs.setAdapter(null);
                findViewById(R.id.progressImg).setVisibility(View.GONE);
                TextView textView = findViewById(R.id.progressTxt);
                textView.setText("No nearby Access Point found.");
            }

        }
    }

    protected void onLocationFetched(Location location) {
        mLastLocation = location;
        // Only the first fix, or one that arrives while no list or adapter exists, starts a load;
        // later fixes just update mLastLocation.
        if (listNearbyAPs.getAdapter() == null || apList == null) {
            showList();
        }
    }


    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setVisibility(View.GONE);
    }

    @Override
    protected void onNextButtonClicked(View v) {
        // A PMP pick with an empty or 0 color code is refused. With no pick at all, the result is
        // RESULT_OK with no extras. The code must be a decimal integer string, as parseInt throws
        // NumberFormatException otherwise.
        if (smType == SMType.PMP) {
            if (selectedAP != null && (TextUtils.isEmpty(selectedAP.getColorCode()) || selectedAP.getColorCode().equals("0")))
                showSnackbar("Invalid color code");
            else {
                Intent returnIntent = new Intent();
                if (selectedAP != null) {
                    returnIntent.putExtra("color_code", Integer.parseInt(selectedAP.getColorCode()));
                    returnIntent.putExtra("AUTH_TYPE", selectedAP.getAuthType());
                }
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } else if (smType == SMType.cnRanger) {
            // The same rule applies to cnRanger, where the stored value is a PCI returned under
            // the pci key.
            if (selectedAP != null && (TextUtils.isEmpty(selectedAP.getColorCode()) || selectedAP.getColorCode().equals("0")))
                showSnackbar("Invalid PCI");
            else {
                Intent returnIntent = new Intent();
                if (selectedAP != null) {
                    returnIntent.putExtra("pci", Integer.parseInt(selectedAP.getColorCode()));
                }
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } else {
            // Other types return the saved ePMP scan entry found by the selected AP's MAC and
            // frequency. If nothing is selected or no entry matches, the intent carries no AP
            // extra.
            APePMPScanModel model = null;
            if (selectedAP != null) {
                APePMPScanResultTable apePMPScanResultTable = new APePMPScanResultTable();
                model = apePMPScanResultTable.getAP(selectedAP.getMac(), selectedAP.getFrequency());
            }
            Intent returnIntent = new Intent();
            if (model != null) returnIntent.putExtra("AP", model);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

    }

    @Override
    public void onAPSelected(APModel ap) {
        selectedAP = ap;
        btnNext.setVisibility(View.VISIBLE);
        if (smType == SMType.ePMP) {
            btnNext.setText(R.string.btn_preferred);
        } else {
            btnNext.setText(R.string.proceed_with_selected_ap);
        }
    }

    /**
     * A null list starts a load; otherwise the existing list is bound again. cnRanger skips SNMP
     * and passes an empty box type.
     */
    public void showList() {
        if (apList == null) {
            if (smType == SMType.cnRanger) {
                apList = Utility.getNearbyAPs(mLastLocation, smType, "");
                onBoxTypeRetrieved();
            } else {
                retrieveBoxType();
            }
        } else
            setAdapter();
    }

    /**
     * Reads one OID from the subscriber module at Utility.readSMIP(): the hardware info OID for
     * ePMP, and the box device type OID for other types. On success, the first binding's text
     * becomes boxType and is passed to getNearbyAPs, so the response must carry at least one
     * binding.
     */
    protected void retrieveBoxType() {
        startProgressDialog("Fetching nearby AP");
        final OID oid;
        if (smType == SMType.ePMP) {
            oid = EPMPConstants.cambiumHWInfo;
        } else {
            oid = SnmpConstants.boxDeviceType;
        }
        SnmpManager snmpManager = SnmpManager.getInstance(Utility.readSMIP());
        snmpManager.get(oid, new SNMPResponseListener() {
            @Override
            public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
                String response = vector.get(0).getVariable().toString();
                InstallerLog.d(TAG, ((oid == EPMPConstants.cambiumHWInfo) ? "cambiumHWInfo: " : "boxDeviceType") + response);
                boxType = response;
                apList = Utility.getNearbyAPs(mLastLocation, smType, response);
                // The dialog is closed with the async variant and the list update is posted
                // through runOnUiThread, so both work on whichever thread delivers the response.
                stopProgressDialogAsync();
                runOnUiThread(() -> onBoxTypeRetrieved());
            }

            @Override
            public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String errorMessage) {
                InstallerLog.e(TAG, "boxDeviceType Error: " + errorMessage);
                stopProgressDialogAsync();
                // apList stays null here, so the next location fix calls showList again and
                // retries the SNMP read.
                runOnUiThread(() -> onBoxTypeNotRetrieved(errorMessage));
            }
        });
    }

    public void onBoxTypeRetrieved() {
        setAdapter();
    }

    /**
     * Detaches any list after a failed read; the error text is only logged by the listener.
     */
    public void onBoxTypeNotRetrieved(String s) {
        listNearbyAPs.setAdapter(null);
    }


}
