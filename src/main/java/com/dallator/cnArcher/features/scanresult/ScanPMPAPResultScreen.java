/*
 * Lists the access points found by an AP scan and lets the installer pick one. On a first launch
 * it either reads the scan table from the subscriber module over SNMP or, outside demo mode when
 * the intent asks for it, loads saved results straight from the database. SNMP rows collect in
 * mReceivedAPList until onTableFinished bulk-inserts them. It then reloads the summary's scans
 * from the database, matches them to known device names and hands them to the adapter. The list is
 * also stored in a retained fragment, so a recreated activity reuses it instead of querying again.
 * Tapping a card selects or deselects an AP and enables Next. Next either opens registration
 * (quick align) or returns the AP to the caller.
 */
package com.dallator.cnArcher.features.scanresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.RetainedFragment;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.APScanResultTable;
import com.dallator.cnArcher.database.APTable;
import com.dallator.cnArcher.features.registersm.RegisterSMToAP;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.OID;

public class ScanPMPAPResultScreen extends BaseDrawerActivity implements SNMPTableResponseListener {

    /**
     * Tag under which the retained fragment is added and later looked up, so the same fragment
     * instance is found again after recreation.
     */
    public static final String TAG_RETAINED_FRAGMENT = "RetainedFragment";
    /**
     * Request code that onActivityResult handles itself; any other code goes to the superclass.
     */
    public static final int REQUEST_CODE_EDIT_SECURITY = 8;
    public static final int REQUEST_CODE_SCAN_RESULT = 2;
    private final String TAG = getClass().getSimpleName();
    private RetainedFragment mRetainedFragment;
    /**
     * Null until a card is tapped, and reset to null when the selected card is tapped again; Next
     * refuses to proceed while it is null.
     */
    private APScanResultModel mSelectedAP;
    /**
     * List the adapter reads from. It is replaced as a whole rather than edited in place, so every
     * swap must be followed by notifyDataSetChanged.
     */
    private List<APScanResultModel> mAPResultList;
    /**
     * Collects one model per SNMP row while the table is streaming; it is only written to the
     * database once the whole table has finished.
     */
    private final List<APScanResultModel> mReceivedAPList = new ArrayList<>();
    private APResultListAdapter mApResultListAdapter;
    /**
     * Used only for the bulk insert; the database reads elsewhere each create their own
     * APScanResultTable.
     */
    private APScanResultTable apScanResultTable = new APScanResultTable();
    private View progressLayout;
    /**
     * Tower tag from the intent, copied onto every received row; it is only read when the retained
     * fragment is first created.
     */
    private String tagName;
    /**
     * Number of distinct tags for the current install summary; each row's tag label is shown only
     * when this is greater than one.
     */
    private int tagCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_pmpap_result);
        progressLayout = findViewById(R.id.progressLayout);
        setupTextViewClicks();

        RecyclerView listView = (RecyclerView) findViewById(R.id.apResultList);
        listView.setNestedScrollingEnabled(false);

        // Defaults to true, so an intent without this extra reads results from the subscriber
        // module.
        boolean isReadResultFromSM = getIntent().getBooleanExtra("ReadResultFromSM", true);
        mAPResultList = new ArrayList<>();
        mApResultListAdapter = new APResultListAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(mApResultListAdapter);
        FragmentManager fm = getSupportFragmentManager();
        mRetainedFragment = (RetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);
        // Check to see if we have retained the worker fragment.
        if (mRetainedFragment == null) {
            // If not retained (or first time running), we need to create it.
            mRetainedFragment = new RetainedFragment();
            // Tell the framework to try to keep this fragment around
            // during a configuration change.
            fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT).commit();
            tagName = getIntent().getStringExtra("TowerTag");

            // Demo mode always takes the SNMP path, even when the intent asks for database
            // results.
            if (!isDemoMode() && !isReadResultFromSM) {
                generateAPListFromDB();
            } else {
                readScanAPResultFromSM();
            }
        } else if (installSummary != null) {
            tagCount = new APScanResultTable().getTagCount(installSummary.getDbID());
            InstallerLog.i(TAG, "Unique TAGs: " + tagCount);
            // Unchecked cast; the only data stored in the fragment here is the scan list set in
            // updateAPResultOnUI.
            mAPResultList = (List<APScanResultModel>) mRetainedFragment.getData();
            mApResultListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNextButtonInflated(Button button) {
        button.setText(R.string.proceed_with_selected_ap);
        // Stays disabled until selectAP runs after a card tap.
        button.setEnabled(false);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        if (mSelectedAP == null) {
            Toast.makeText(this, "Select AP first", Toast.LENGTH_SHORT).show();
            btnNext.setEnabled(false);
            return;
        }
        installSummary.getSecurity();
        nextStep();
    }

    /**
     * In quick align mode, starts registration with the AP, work order, summary and SM type, and
     * this screen stays open. Otherwise it returns the AP and its color code as RESULT_OK and
     * finishes.
     */
    private void nextStep() {
        if (isQuickAlignMode()) {
            Intent intent = new Intent(this, RegisterSMToAP.class);
            intent.putExtra("AP", mSelectedAP);
            intent.putExtra("WorkOrderID", workOrderId);
            intent.putExtra("InstallSummary", installSummary);
            intent.putExtra("SM_TYPE", smType);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("AP", mSelectedAP);
            intent.putExtra("color_code", mSelectedAP.getColorCode());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void restartAPScan() {
        // Also returns RESULT_OK, but carries ScanResult true instead of an AP, which is how a
        // restart request differs from a selection.
        setResult(Activity.RESULT_OK, new Intent().putExtra("ScanResult", true));
        finish();
    }

    /**
     * Makes the hint text clickable from the word "Restart" to the end of the string; tapping it
     * ends this screen with a restart result.
     */
    private void setupTextViewClicks() {
        TextView txtRestart = (TextView) findViewById(R.id.txtRestart);

        final String textToDisplay = getString(R.string.hint_restart_ap_eval);
        SpannableString ss = new SpannableString(textToDisplay);

        // The string resource must contain "Restart". Otherwise indexOf returns -1 and setSpan
        // rejects the negative start index.
        int continueIndex = textToDisplay.indexOf(
                "Restart"); //indexOf() gives you the index of the first occurrence of the substring.
        ss.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View texView) {
                        InstallerLog.d(TAG, "Restart AP scan clicked");
                        restartAPScan();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        setupLinkTextColors(ds);
                    }
                },
                continueIndex, textToDisplay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtRestart.setText(ss);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, and
        // the link would do nothing.
        txtRestart.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void readScanAPResultFromSM() {

        // The order of these columns fixes the rowValues indexes read in onRowReceived; reordering
        // here means changing those indexes too.
        OID[] columns = {
                // Scan AP Result Table
                SnmpConstants.evalFrequency,  //0
                SnmpConstants.evalESN, //1
                SnmpConstants.evalBeaconReceivePowerCombined, //2
                SnmpConstants.evalColorCode, //3
                SnmpConstants.evalSectorUserCount, //4
                SnmpConstants.evalAuthentication, //5
                SnmpConstants.evalAuthFail, //6
                SnmpConstants.evalChannelBandwidth //7
        };
        // This activity is the listener. Each table row arrives in onRowReceived, then either
        // onTableFinished or onTableRetrieveError ends the read.
        getSnmpManager().getTable(SnmpConstants.SCAN_AP_RESULT_TABLE_ID, columns, this);
    }

    @Override
    public void onRowReceived(int rowIndex, Object[] rowValues) {

        InstallerLog.d(TAG, "onRowReceived with columns count " + rowValues.length);
        if (rowValues.length > 0) {
            APScanResultModel scanAPResultModel = new APScanResultModel();
            scanAPResultModel.setApFrequencyInFloat("" + rowValues[0]);
            scanAPResultModel.setApMacAddress("" + rowValues[1]);
            scanAPResultModel.setDlRSSI(Utility.parseStringToFloat("" + rowValues[2]));
            scanAPResultModel.setColorCode(Utility.parseStringToInt("" + rowValues[3]));
            scanAPResultModel.setRegisteredSMCount(Utility.parseStringToInt("" + rowValues[4]));
            scanAPResultModel.setApAuthEnabled(Utility.parseStringToInt("" + rowValues[5]) == 1);
            scanAPResultModel.setApAuthFailCount(Utility.parseStringToInt("" + rowValues[6]));
            scanAPResultModel.setApBandwidthByBand(Utility.parseStringToInt("" + rowValues[7]));
            scanAPResultModel.setTowerName(tagName);
            scanAPResultModel.setSummaryID(installSummary.getDbID());

            mReceivedAPList.add(scanAPResultModel);
            InstallerLog.d(TAG, "AP Objects details --- " + scanAPResultModel.toString());
        }
    }

    @Override
    public void onTableRetrieveError(int errorCode, String err) {
        // On failure nothing is saved or loaded; the progress view is hidden and the message is
        // shown in a snackbar.
        InstallerLog.e(TAG, "onTableRetrieveError :: Scan AP Result." + err);
        showError(err);
    }

    @Override
    public void onTableFinished(int tableId) {
        // Saving must come before the reload, so that the database query includes the rows just
        // received along with any already stored for this summary.
        InstallerLog.d(TAG, "onTableFinished :: Scan AP Result.");
        saveAPResult(apScanResultTable);
        generateAPListFromDB();
    }

    private void generateAPListFromDB() {
        // Passed to getScansBySummary as its condition string, asking for the strongest RSSI
        // first.
        String whereCondition = "RSSI desc ";
        final List<APScanResultModel> scans =
                new APScanResultTable().getScansBySummary(installSummary.getDbID(), whereCondition);
        // The list swap, name lookup and adapter refresh are posted to the UI thread, because this
        // can be called from the SNMP table callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAPResultList = scans;
                setFetchedAPName();
                updateAPResultOnUI();
            }
        });
    }

    /**
     * Fills in display names by comparing each scanned MAC, ignoring case, with the names APTable
     * returns for those MACs. The first match wins, and rows with no match keep an empty name, so
     * the adapter shows their MAC instead. An empty or null list is left untouched.
     */
    private void setFetchedAPName() {
        if (mAPResultList != null && mAPResultList.size() > 0) {
            List<String> macList = new ArrayList<>();
            for (APScanResultModel scanResultModel : mAPResultList) {
                macList.add(scanResultModel.getApMacAddress());
            }
            List<APModel> modelList = new APTable().getAllNames(macList);
            for (APScanResultModel scanResultModel : mAPResultList) {
                for (APModel model : modelList) {
                    if (scanResultModel.getApMacAddress().equalsIgnoreCase(model.getMac())) {
                        scanResultModel.setName(model.getDeviceName());
                        break;
                    }
                }
            }
        }
    }

    private void showError(final String errorMessage) {
        InstallerLog.d("ShowError", errorMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProgress();
                showSnackbar(errorMessage);
            }
        });
    }

    /**
     * Insert failures are only logged. The following reload then shows whatever the database
     * already holds for the summary.
     */
    private void saveAPResult(APScanResultTable apScanResultTable) {
        try {
            apScanResultTable.bulkInsert(mReceivedAPList);
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
        }
    }

    private void updateAPResultOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // tagCount is refreshed before notifyDataSetChanged so the rebound rows use the
                // current tag count. The list is also stored in the retained fragment for a later
                // recreation.
                stopProgress();
                tagCount = new APScanResultTable().getTagCount(installSummary.getDbID());
                InstallerLog.i(TAG, "Unique TAGs: " + tagCount);
                mRetainedFragment.setData(mAPResultList);
                mApResultListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    protected boolean handleBackPress() {
        // For automated work orders, the caller receives RESULT_CANCELED before the default back
        // handling runs.
        if (workOrder != null && workOrder.isAutomated(this)) {
            setResult(Activity.RESULT_CANCELED);
        }
        return super.handleBackPress();
    }

    /**
     * Shows msg in an alert with a single OK button; the selectedAP argument is not read.
     */
    private void showSecurityDialog(final String msg, final APScanResultModel selectedAP) {
        DialogUtil.alert(ScanPMPAPResultScreen.this, "Alert!",
                msg, "OK");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result replaces installSummary, whose security setting drives the criteria warning
        // when rows are next bound.
        if (requestCode == REQUEST_CODE_EDIT_SECURITY) {
            if (resultCode == Activity.RESULT_OK) {
                installSummary = data.getParcelableExtra("InstallSummary");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps downlink RSSI in dBm to a bar icon: above -55 gives four bars, -65 < rssi <= -55 three,
     * -75 < rssi <= -65 two, and -75 or below one. For example, -60 gives three bars, -70 two and
     * -80 one. NaN fails every comparison and keeps the four-bar default.
     */
    private void setSignalRes(ImageView imgSignal, float rssi) {
        int resID = R.drawable.ic_signal_4;
        if (rssi > -55) {
            resID = R.drawable.ic_signal_4;
        } else {
            if (rssi <= -75) {
                resID = R.drawable.ic_signal_1;
            } else {
                if (rssi <= -65) {
                    resID = R.drawable.ic_signal_2;
                } else if (rssi <= -55) {
                    resID = R.drawable.ic_signal_3;
                }
            }
        }
        imgSignal.setImageResource(resID);
    }

    /**
     * Records the choice and enables Next; the adapter handles the highlight separately.
     */
    private void selectAP(APScanResultModel apModel) {
        mSelectedAP = apModel;
        btnNext.setEnabled(true);
    }

    /**
     * Single-selection adapter over mAPResultList. The selected row is tracked by position only,
     * and each tap redraws every card with notifyDataSetChanged.
     */
    class APResultListAdapter extends RecyclerView.Adapter<APResultListAdapter.APResultViewHolder> {

        /**
         * -1 means no card is selected.
         */
        private int lastCheckedPosition = -1;
        private final int colorGray = ContextCompat.getColor(ScanPMPAPResultScreen.this, R.color.light_gray);
        private final int colorWhite = ContextCompat.getColor(ScanPMPAPResultScreen.this, R.color.white);


        @Override
        public int getItemCount() {
            // A null list shows as zero rows.
            return mAPResultList != null ? mAPResultList.size() : 0;
        }

        @Override
        public void onBindViewHolder(APResultViewHolder holder, int position) {
            APScanResultModel apScanResultModel = mAPResultList.get(position);
            // Without a known name the MAC becomes the title and the separate MAC line is hidden,
            // so the address does not appear twice.
            if (TextUtils.isEmpty(apScanResultModel.getName())) {
                holder.txtAPName.setText(apScanResultModel.getApMacAddress());
                holder.txtMAC.setVisibility(View.GONE);
            } else {
                String APName = apScanResultModel.getName();
                holder.txtAPName.setText(APName);
                holder.txtMAC.setText(apScanResultModel.getApMacAddress());
                holder.txtMAC.setVisibility(View.VISIBLE);
            }

            holder.txtColorCode.setText(String.valueOf(apScanResultModel.getColorCode()));
            holder.txtFrequency.setText(getString(R.string.ap_frequency_bandwidth,
                    apScanResultModel.getApFrequency(),
                    apScanResultModel.getApBandwidth()));
            holder.txtTag.setText(apScanResultModel.getTowerName());

            // Tags only help when results come from more than one tower tag, so with zero or one
            // distinct tag the label is hidden.
            if (tagCount <= 1) {
                holder.txtTag.setVisibility(View.GONE);
            } else {
                holder.txtTag.setVisibility(View.VISIBLE);
            }
            holder.txtSignal.setText(String.valueOf(apScanResultModel.getDlRSSI()));
            setSignalRes(holder.imgSignal, apScanResultModel.getDlRSSI());

            // The selected card is drawn raised and gray, and all others flat and white. Because
            // every card is rebound, the old selection loses its highlight.
            if (position == lastCheckedPosition) {
                holder.cardView.setCardElevation(16);
                holder.cardView.setCardBackgroundColor(colorGray);
            } else {
                holder.cardView.setCardElevation(8);
                holder.cardView.setCardBackgroundColor(colorWhite);
            }

            // Outside quick align, the criteria warning appears when PMPUtils reports that the
            // AP's security does not match the install summary's security type. In quick align
            // mode it is always hidden.
            String securityType = installSummary.getSecurity();
            if (!isQuickAlignMode()) {
                if (PMPUtils.isSecurityMatching(apScanResultModel, securityType)) {
                    holder.txtSecurityScriteria.setVisibility(View.GONE);
                } else {
                    holder.txtSecurityScriteria.setVisibility(View.VISIBLE);
                }
            } else {
                holder.txtSecurityScriteria.setVisibility(View.GONE);
            }
        }

        @Override
        public APResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan_ap_result,
                    parent, false);
            return new APResultViewHolder(itemView);
        }

        class APResultViewHolder extends RecyclerView.ViewHolder {

            private CardView cardView;
            private TextView txtAPName;
            private TextView txtMAC;
            private TextView txtColorCode;
            private TextView txtFrequency;
            private TextView txtTag;
            private TextView txtSignal;
            private ImageView imgSignal;
            private TextView txtSecurityScriteria;

            APResultViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.card);
                txtAPName = (TextView) itemView.findViewById(R.id.txtAPName);
                txtMAC = (TextView) itemView.findViewById(com.dallator.cnMaestro.installer.R.id.txtMAC);
                txtColorCode = (TextView) itemView.findViewById(R.id.txtColorCode);
                txtFrequency = (TextView) itemView.findViewById(R.id.txtFrequency);
                txtTag = (TextView) itemView.findViewById(R.id.txtTag);
                txtSignal = (TextView) itemView.findViewById(R.id.txtSignal);
                imgSignal = (ImageView) itemView.findViewById(R.id.imgSignal);
                txtSecurityScriteria = (TextView) itemView.findViewById(R.id.txtCriteria);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the selected card clears the selection and disables Next.
                        // Tapping another card moves the selection to it and enables Next.
                        if (getAdapterPosition() == lastCheckedPosition) {
                            lastCheckedPosition = -1;
                            mSelectedAP = null;
                            btnNext.setEnabled(false);
                            notifyDataSetChanged();
                        } else {
                            lastCheckedPosition = getAdapterPosition();
                            APScanResultModel apModel = mAPResultList.get(lastCheckedPosition);
                            InstallerLog.d(TAG, "selected AP: " + apModel.getApMacAddress());
                            selectAP(apModel);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
