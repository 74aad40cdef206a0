/*
 * Shows a list of ePMP access points from a scan, lets the user pick one, and passes that choice
 * on. onCreate sets up the list. It then either loads scan rows already stored for the current
 * install summary, or, in demo mode or when the intent asks to read from the SM, first pulls an
 * SNMP table from the device, inserts each row into the database, and then loads the list the same
 * way. Tapping a card toggles the selection held in mSelectedAP, and the card's prefer button
 * hands it to selectAP. A link in the hint text finishes with a "ScanResult" flag so the caller
 * can restart the scan.
 */
package com.dallator.cnArcher.features.scanresult;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.features.registersm.RegisterAPePMP;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;

/**
 * Display the ePMP AP list
 */
public class ScanResultAPePMP extends BaseDrawerActivity {

    public static final String TAG = ScanResultAPePMP.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Tower tag from the launching intent; it is stamped on each row read over SNMP and shown on a
     * card when more than one tower is present.
     */
    private String tagName;
    /**
     * AP picked in the list, or null when none is picked; it is set and cleared by Holder.onClick
     * and cleared again by the next button.
     */
    private APePMPScanModel mSelectedAP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_pmpap_result);
        setupTextViewClicks();
        recyclerView = (RecyclerView) findViewById(R.id.apResultList);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // Defaults to false when the extra is absent, so the stored rows are shown directly.
        boolean readFromSM = getIntent().getBooleanExtra("ReadResultFromSM", false);
        tagName = getIntent().getStringExtra("TowerTag");
        // The adapter is only built in onTableFinished after the SNMP rows are written, so the
        // list stays empty while the table is being read.
        if (isDemoMode() || readFromSM) {
            readAPScanResultTable();
        } else {
            setAPScanResultAdapter();
        }
    }

    private void setAPScanResultAdapter() {
        APePMPScanResultTable table = new APePMPScanResultTable();
        // Reads the rows stored under the current install summary's database id, so installSummary
        // must already be set. Each call builds a new adapter, so any earlier selection is
        // dropped.
        List<APePMPScanModel> list = table.getScansBySummary(installSummary.getDbID(), "RSSI");
        ResultAdapter adapter = new ResultAdapter(list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(R.string.continue_);
        // The next button is hidden; an AP is chosen through the prefer button on the selected
        // card instead.
        btnNext.setVisibility(View.GONE);
    }

    @Override
    protected void onNextButtonClicked(View w) {
        // Clearing first means this path always proceeds with no AP: quick-align registration
        // starts without an "AP" extra, and otherwise the result has no "AP" extra.
        mSelectedAP = null;
        selectAP();
    }

    /**
     * Tracks whether the SM last reported a registered state; it is written only by
     * onSMStateChanged.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    @Override
    public void onSMStateChanged(String state, SMType type) {
        super.onSMStateChanged(state, type);
        // Putting the constant first makes a null state count as not registered instead of
        // throwing; every state other than "REGISTERED" (any case) sets false.
        if ("REGISTERED".equalsIgnoreCase(state)) {
            isConnected.set(true);
        } else {
            isConnected.set(false);
        }
    }

    private void selectAP() {
        // In quick-align mode this activity stays open and starts registration with the work
        // order, summary and SM type. Otherwise it finishes with RESULT_OK, adding "AP" only when
        // one is selected.
        if (isQuickAlignMode()) {
            Intent intent = new Intent(this, RegisterAPePMP.class);
            if (mSelectedAP != null)
                intent.putExtra("AP", mSelectedAP);
            intent.putExtra("WorkOrderID", workOrderId);
            intent.putExtra("InstallSummary", installSummary);
            intent.putExtra("SM_TYPE", smType);
            startActivity(intent);
        } else {
            if (mSelectedAP != null) {
                setResult(RESULT_OK, new Intent().putExtra("AP", mSelectedAP));
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    private void setupTextViewClicks() {
        TextView txtView = (TextView) findViewById(R.id.txtRestart);
        String text = getString(R.string.hint_restart_ap_eval);
        SpannableString ss = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                InstallerLog.d(TAG, "Restart AP scan clicked");
                ScanResultAPePMP.this.restartAPScan();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };
        // The string resource must contain "Restart". The span runs from its first occurrence to
        // the end of the text, and the -1 that indexOf returns when the word is missing would make
        // setSpan throw.
        ss.setSpan(clickableSpan, text.indexOf("Restart"), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtView.setText(ss);
        // Without LinkMovementMethod, touches on the TextView would not reach the ClickableSpan.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void restartAPScan() {
        // The caller tells a restart request apart from an AP choice by this "ScanResult" extra
        // being true.
        setResult(RESULT_OK, new Intent().putExtra("ScanResult", true));
        finish();
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.Holder> {

        private final int colorGray;
        private final int colorWhite;
        private List<APePMPScanModel> list;
        /**
         * Adapter position of the expanded, selected card; -1 means none.
         */
        private int lastCheckedPosition = -1;
        /**
         * Number of distinct tower values in the list; the tag label is shown only when this is
         * above one.
         */
        private int tagCount;

        public ResultAdapter(List<APePMPScanModel> data) {
            colorGray = ContextCompat.getColor(ScanResultAPePMP.this, R.color.light_gray);
            colorWhite = ContextCompat.getColor(ScanResultAPePMP.this, R.color.white);
            list = new ArrayList<>(data);
            Set<String> tagSet = new HashSet<>();
            for (APePMPScanModel s : list) {
                tagSet.add(s.getTower());
            }
            InstallerLog.d(TAG, "TAGs: " + tagSet.toString());
            // For example, rows with towers A, A and B give tagCount 2. A null tower counts as one
            // entry, and an empty list gives 0.
            tagCount = tagSet.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan_ap_result_epmp, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            APePMPScanModel ap = list.get(position);
            holder.txtSSID.setText(ap.getSSID());
            holder.txtMAC.setText(ap.getBSSID());
            holder.txtFrequency.setText(getString(R.string.ap_frequency_bandwidth_units, ap.getFrequency(), ap.getBandwidth()));
            holder.txtSignal.setText(ap.getRSSI());
            holder.txtTag.setText(ap.getTower());
            if (tagCount <= 1) {
                holder.txtTag.setVisibility(View.GONE);
            } else {
                holder.txtTag.setVisibility(View.VISIBLE);
            }
            // The RSSI text is parsed as a float, so a non-numeric value throws
            // NumberFormatException here.
            setSignalRes(holder.imgSignal, Float.valueOf(ap.getRSSI()));
            holder.txtSecurity.setText(getString(R.string.security_, ap.getAuthMethod()));
            // Outside quick-align mode the criteria are checked against the install summary; in
            // quick-align mode the model's own flag is used. The warning shows only when the
            // criteria are not met.
            if (!isQuickAlignMode()) {
                holder.txtCriteria.setVisibility(!EPMPUtils.meetsCriteria(ap, installSummary) ? View.VISIBLE : View.GONE);
            } else {
                holder.txtCriteria.setVisibility(!ap.meetsCriteria() ? View.VISIBLE : View.GONE);
            }
            holder.buttonLayout.setVisibility(View.GONE);
            // Both branches reset elevation, padding and button visibility because holders are
            // recycled. The selected card gets elevation 16, no bottom padding and the visible
            // buttons; the others get elevation 8 and 10 bottom padding.
            if (position == lastCheckedPosition) {
                holder.cardView.setCardElevation(16);
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.cardView.setContentPadding(0, 0, 0, 0);
            } else {
                holder.cardView.setCardElevation(8);
                holder.cardView.setContentPadding(0, 0, 0, 10);
                holder.buttonLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private CardView cardView;
            private TextView txtSSID, txtMAC, txtFrequency, txtSecurity, txtCriteria, txtTag, txtSignal;
            private ImageView imgSignal;
            private View buttonLayout;

            Holder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.card);
                txtSSID = (TextView) itemView.findViewById(R.id.txtSSID);
                txtMAC = (TextView) itemView.findViewById(com.dallator.cnMaestro.installer.R.id.txtMAC);
                txtFrequency = (TextView) itemView.findViewById(R.id.txtFrequency);
                txtSecurity = (TextView) itemView.findViewById(R.id.txtSecurity);
                txtCriteria = (TextView) itemView.findViewById(R.id.txtCriteria);
                txtTag = (TextView) itemView.findViewById(R.id.txtTag);
                txtSignal = (TextView) itemView.findViewById(R.id.txtSignal);
                imgSignal = (ImageView) itemView.findViewById(R.id.imgSignal);
                buttonLayout = itemView.findViewById(R.id.buttonLayout);
                itemView.setOnClickListener(this);
                itemView.findViewById(R.id.btnPrefer).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() != R.id.btnPrefer) {
                    // clicked on list item
                    if (getAdapterPosition() == lastCheckedPosition) {
                        lastCheckedPosition = -1;
                        mSelectedAP = null;
                        btnNext.setText(R.string.continue_);
                    } else {
                        lastCheckedPosition = getAdapterPosition();
                        APePMPScanModel selected = list.get(lastCheckedPosition);
                        mSelectedAP = selected;
                        InstallerLog.d(TAG, "selected AP: " + selected.getSSID());
                        btnNext.setText(R.string.continue_);
                    }
                    // Rebinds every row so the previously expanded card collapses and the new one
                    // expands.
                    notifyDataSetChanged();
                } else { // clicked on prefer button
                    // The prefer button is only visible on the selected card, so mSelectedAP is
                    // that card's AP when this runs.
                    selectAP();
                }
            }
        }
    }

    /**
     * Maps RSSI in dBm to bars: -80 gives 1, -70 gives 2, -60 gives 3 and -50 gives 4. A NaN fails
     * every comparison and keeps the 4-bar default.
     */
    private void setSignalRes(ImageView signalImg, float signal) {
        int drawable = R.drawable.ic_signal_4;
        if (signal <= -75) drawable = R.drawable.ic_signal_1;
        else if (signal <= -65) drawable = R.drawable.ic_signal_2;
        else if (signal <= -55) drawable = R.drawable.ic_signal_3;
        else if (signal > -55) drawable = R.drawable.ic_signal_4;
        signalImg.setImageResource(drawable);
    }

    private void readAPScanResultTable() {
        startProgressDialog("Fetching AP list... ");
        // The order of these columns sets the order of the data array each row hands to the
        // APePMPScanModel constructor.
        final OID[] colsToRead = {
                EPMPConstants.connectedAPSSID,
                EPMPConstants.connectedAPBSSID,
                EPMPConstants.connectedAPFrequency,
                EPMPConstants.connectedAPBandwidth,
                EPMPConstants.connectedAPRSSI,
                EPMPConstants.connectedAPAuthenticationMethod,
                EPMPConstants.connectedAPMeetNEAttemptCriteria,
        };

        getSnmpManager().getTable(123, colsToRead, new SNMPTableResponseListener() {
            @Override
            public void onRowReceived(int tag, Object[] data) {
                // Each row is written to the database as it arrives, tagged with the summary id
                // and tower. This callback does no UI work, unlike the other two, which post to
                // the UI thread.
                APePMPScanModel model = new APePMPScanModel(data);
                model.setSummaryID(installSummary.getDbID());
                model.setTower(tagName);
                new APePMPScanResultTable().insert(model);
            }

            @Override
            public void onTableRetrieveError(int id, final String error) {
                InstallerLog.e(TAG, "table read erro" + error);
                // On error the dialog is dismissed and a snackbar is shown. No adapter is set, so
                // the list stays empty until the user retries.
                ScanResultAPePMP.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        showSnackbar("Error while fetching AP table. " + error + ", Please try again.");
                    }
                });
            }

            @Override
            public void onTableFinished(int id) {
                // The list is loaded from the database after all rows arrive, so it shows the new
                // rows together with any stored earlier under the same summary.
                ScanResultAPePMP.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        setAPScanResultAdapter();
                    }
                });
            }
        });
    }
}
