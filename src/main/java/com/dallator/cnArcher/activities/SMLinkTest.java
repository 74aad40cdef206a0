/*
 * Runs a subscriber-module link test and shows its results. A retained SMLinkTestFragment does the
 * test work and reports back through startProgress, stopProgress, stopProgressWithError and
 * publishWarning. Each of these runs on the UI thread and switches the flipper between the
 * progress page (child 0) and the results page (child 1). After each finished test, the stored
 * results for the work order are reloaded into a RecyclerView whose first row is a header. The
 * chosen test type is saved under LINK_TEST_TYPE. The Done button stays disabled until a test
 * ends, then routes to the caller, TurnOnWifiWithDHCP or InstallerNotesScreen, depending on
 * automation, quick-align mode, CBRS state and onboarding status.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.database.LinkTestResultModel;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.features.ipconfig.CBRSViewModel;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCP;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.model.ResultState;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.satsuware.usefulviews.LabelledSpinner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SMLinkTest extends LocationDrawerActivity {
    private static final String TAG = SMLinkTest.class.getSimpleName();
    /**
     * Pattern of the stored TestTime strings; dfDB parses with it in UTC (set in onCreate) so
     * history rows can be shown as local short times.
     */
    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Found by tag in onCreate and reused when the activity is re-created, so a running test is
     * not restarted; stopProgress reads the result values from it.
     */
    protected SMLinkTestFragment mRetainedFragment;
    private ViewFlipper flipper;
    private TextView tvDownLinkSpeed, tvUpLinkSpeed, tvDownLinkCode, tvUpLinkCode, txtHistory, txtDownlinkEffcy, txtUplinkEffcy, txtSNRDown, txtSNRUp;
    private View warning;
    /**
     * MAC handed to TurnOnWifiWithDHCP in quick-align mode; it is taken from saved state first, so
     * re-creation keeps it, and from the launching intent otherwise.
     */
    private String claimedSMMacAddress;
    private HistoryAdapter adapter = new HistoryAdapter();
    /**
     * Backing data for HistoryAdapter, replaced as a whole by fetchLinkTestResults, newest run
     * first.
     */
    private List<LinkTestResultModel> list = new ArrayList<>();

    private DateFormat dfDB = new SimpleDateFormat(DB_FORMAT);
    private DateFormat dfLocal = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private View cardHistory;
    private LabelledSpinner spinner;
    private CBRSViewModel cbrsViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sm_link_test);

        flipper = findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        tvDownLinkSpeed = findViewById(R.id.tvDownLinkSpeed);
        tvUpLinkSpeed = findViewById(R.id.tvUpLinkSpeed);
        txtHistory = findViewById(R.id.txtHistory);
        tvDownLinkCode = findViewById(R.id.txtDownlinkCode);
        tvUpLinkCode = findViewById(R.id.txtUplinkCode);
        cardHistory = findViewById(R.id.cardHistory);
        warning = findViewById(R.id.warning);
        spinner = findViewById(R.id.linkTestType);
        txtSNRDown = findViewById(R.id.txtSNRDown);
        txtSNRUp = findViewById(R.id.txtSNRUp);
        txtUplinkEffcy = findViewById(R.id.txtUplinkEffcy);
        txtDownlinkEffcy = findViewById(R.id.txtDownlinkEfcy);


        if (savedInstanceState != null) {
            claimedSMMacAddress = savedInstanceState.getString("ClaimedSMMacAddress");
        } else {
            claimedSMMacAddress = getIntent().getStringExtra("ClaimedSMMacAddress");
        }

        // The stored index sets both the spinner's starting selection and the test type the
        // fragment is created with; for ePMP the spinner and warning are hidden, so the stored
        // value is passed without being shown.
        int linkTestType = getPrefManager().getInt("LINK_TEST_TYPE");
        if (smType == SMType.ePMP) {
            spinner.setVisibility(View.GONE);
            warning.setVisibility(View.GONE);
        } else {
            spinner.setSelection(linkTestType);
        }

        // Stored times are read as UTC and printed in the device zone, so a run stored at 12:00
        // UTC is shown in the local zone in short time style.
        dfDB.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfLocal.setTimeZone(TimeZone.getDefault());

        RecyclerView recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        spinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is also the index that makes stopProgress show the efficiency fields;
                // every pick is saved, so the screen next opens with the same type.
                if (position == 1)
                    warning.setVisibility(View.VISIBLE);
                else
                    warning.setVisibility(View.GONE);

                getPrefManager().putInt("LINK_TEST_TYPE", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A fragment that already exists under the tag means the activity was re-created; no new
        // test is started and the screen returns to the progress page until the fragment reports
        // back.
        FragmentManager fm = getSupportFragmentManager();
        mRetainedFragment = (SMLinkTestFragment) fm.findFragmentByTag(SMLinkTestFragment.TAG);
        if (mRetainedFragment == null) {
            mRetainedFragment = SMLinkTestFragment.newInstance(smType, workOrderId, linkTestType, isQuickAlignMode());
            fm.beginTransaction().add(mRetainedFragment, SMLinkTestFragment.TAG).commit();
        } else
            startProgress(null);

        txtHistory.setOnClickListener(this);
        findViewById(R.id.btnRunAgain).setOnClickListener(this);

        // Scoped to this activity; both onNextButtonClicked and onLocationUpdate observe its CBRS
        // state.
        cbrsViewModel = ViewModelProviders.of(this).get(CBRSViewModel.class);
    }


    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(getString(R.string.btn_done));
        // Enabled again only by stopProgress or stopProgressWithError, so Done cannot be pressed
        // while a test runs.
        btnNext.setEnabled(false);
    }

    @Override
    protected void onNextButtonClicked(View v) {
        // Normal flow: an automated work order returns RESULT_OK with the work order, summary and
        // SM type to the caller; any other work order goes through proceedToNextScreen.
        if (!isQuickAlignMode()) {
            Intent intent = new Intent();
            intent.putExtra("WorkOrderID", workOrderId);
            intent.putExtra("InstallSummary", installSummary);
            intent.putExtra("SM_TYPE", smType);

            if (workOrder != null && workOrder.isAutomated(this)) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                proceedToNextScreen();
            }
        } else {

            // Quick-align flow. CBRS enabled goes to notes. CBRS disabled opens TurnOnWifiWithDHCP
            // only outside demo mode, with cnMaestro enabled and a nonzero latitude; a latitude of
            // 0 counts as no location, and with cnMaestro enabled the user is told the location
            // can't be updated before notes open. An error shows a snackbar and stays on this
            // screen.
            cbrsViewModel.isCBRSEnabled().observe(this, cbrsState -> {
                InstallerLog.i(TAG, "CBRS State: " + cbrsState.toString());
                if (cbrsState instanceof ResultState.Success) {
                    boolean isCbrsEnabled = ((ResultState.Success<Boolean>) cbrsState).getData();
                    if (isCbrsEnabled) {
                        proceedWithInstallerNoteScreen();
                    } else {
                        if (!isDemoMode() && mRetainedFragment.isCnMaestroEnabled() && installSummary.getLatitude() != 0) {
                            openTurnOnWifiWithDHCP();
                        } else {
                            if (mRetainedFragment.isCnMaestroEnabled() && installSummary.getLatitude() == 0) {
                                Toast.makeText(getApplicationContext(), "Location not available. Unable to update location in cnMaestro", Toast.LENGTH_LONG).show();
                            }
                            proceedWithInstallerNoteScreen();
                        }
                    }
                } else if (cbrsState instanceof ResultState.Error) {
                    InstallerLog.e(TAG, "CBRS: Error");
                    showSnackbar(R.string.err_cbrs);
                }
            });
        }
    }


    @Override
    public void onLocationUpdate(Location location) {
        InstallerLog.i(TAG, "onLocationUpdate");
        // Only the first fix is used. It is ignored when null, outside quick-align mode, or while
        // the ViewModel is not yet set.
        stopLocationUpdates();
        if (location == null || !isQuickAlignMode() || cbrsViewModel == null) {
            return;
        }

        // CBRS enabled only records the flag as 1. Disabled records 0, copies the coordinates into
        // the summary (the latitude that onNextButtonClicked checks) and has the fragment write
        // the location to the SM.
        cbrsViewModel.isCBRSEnabled().observe(SMLinkTest.this, cbrsState -> {
            InstallerLog.i(TAG, "CBRS State: " + cbrsState.toString());
            if (cbrsState instanceof ResultState.Success) {
                boolean isCbrsEnabled = ((ResultState.Success<Boolean>) cbrsState).getData();
                if (isCbrsEnabled) {
                    if (installSummary != null) {
                        installSummary.setCbrsEnabled(1);
                        InstallerLog.i(TAG, "CBRS: Enabled");
                    }
                } else {
                    if (installSummary != null) {
                        installSummary.setCbrsEnabled(0);
                        InstallerLog.i(TAG,"CBRS: Disabled");
                        installSummary.setLatitude(location.getLatitude());
                        installSummary.setLongitude(location.getLongitude());
                    }
                    if (mRetainedFragment != null) {
                        mRetainedFragment.writeSMLocation(location);
                    }
                }
            } else if (cbrsState instanceof ResultState.Error) {
                InstallerLog.e(TAG, "CBRS: Error");
                showSnackbar(R.string.err_cbrs);
            }
        });
    }

    /**
     * Passes claimedSMMacAddress unchanged, unlike proceedToNextScreen, which builds the MAC from
     * the install summary.
     */
    private void openTurnOnWifiWithDHCP() {
        Intent intent = new Intent(this, TurnOnWifiWithDHCP.class);
        intent.putExtra("ClaimedSMMacAddress", claimedSMMacAddress);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("isQuickAlignMode", isQuickAlignMode());
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }

    private void proceedWithInstallerNoteScreen() {
        Intent intent = new Intent(this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        // Forwards the quick-align flag from the launching intent, defaulting to false when
        // absent.
        intent.putExtra("isQuickAlignMode", getIntent().getBooleanExtra("isQuickAlignMode", false));
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }


    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        // Automated work orders relabel Done as Proceed, matching onNextButtonClicked, which
        // returns to the caller for them.
        if (workOrder != null && workOrder.isAutomated(this)) {
            btnNext.setText(R.string.proceed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRunAgain:
                onRunAgainButtonClicked();
                break;
            case R.id.txtHistory:
                // Toggles the history card and swaps the arrow icon to show whether it is
                // expanded.
                if (cardHistory.getVisibility() == View.VISIBLE) {
                    cardHistory.setVisibility(View.GONE);
                    txtHistory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_left, 0, 0, 0);
                } else {
                    cardHistory.setVisibility(View.VISIBLE);
                    txtHistory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, 0, 0);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    private void onRunAgainButtonClicked() {
        // A rerun uses the spinner's current position, not the stored preference, and shows the
        // progress page at once; results come back through stopProgress.
        mRetainedFragment.startLinkTestByIndex(spinner.getSpinner().getSelectedItemPosition());
        btnNext.setEnabled(false);
        flipper.setDisplayedChild(0);
    }

    /**
     * Position 0 is always the header and position n shows list entry n-1; the count is
     * list.size()+1, so the header shows even when there is no history.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ITEM_TYPE_HEADER = 1;
        private static final int ITEM_TYPE_DATA = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEM_TYPE_HEADER)
                return new VHHeader(getLayoutInflater().inflate(R.layout.header_link_test_history, parent, false));
            else
                return new VHItem(getLayoutInflater().inflate(R.layout.list_item_link_test_history, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VHItem) {
                VHItem item = (VHItem) holder;
                // Offset past the header: position 1 reads list index 0.
                LinkTestResultModel result = list.get(position - 1);

                try {
                    // If the stored time doesn't match DB_FORMAT, the raw string is shown instead
                    // of failing.
                    Date sqlTime = dfDB.parse(result.getTime());
                    item.txtTime.setText(dfLocal.format(sqlTime));
                } catch (ParseException e) {
                    item.txtTime.setText(result.getTime());
                }

                item.txtDownlink.setText(result.getDownlinkThroughput());
                item.txtUplink.setText(result.getUplinkThroughput());
                // Rows alternate by adapter position, so the first data row (position 1) is white
                // and the second (position 2) is light gray.
                item.container.setBackgroundResource(position % 2 == 0 ? R.color.light_gray : R.color.white);
            }
        }

        @Override
        public int getItemCount() {
            return list.size() + 1; /* 1 for the header item */
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_DATA;
        }
    }

    private class VHHeader extends RecyclerView.ViewHolder {

        public VHHeader(View itemView) {
            super(itemView);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder {

        private View container;
        private TextView txtTime, txtDownlink, txtUplink;

        public VHItem(View itemView) {
            super(itemView);
            container = itemView;

            txtTime = itemView.findViewById(R.id.txtTime);
            txtDownlink = itemView.findViewById(R.id.txtDownlink);
            txtUplink = itemView.findViewById(R.id.txtUplink);
        }
    }

    private void fetchLinkTestResults() {
        LinkTestResultTable table = new LinkTestResultTable();
        // Results for this work order, newest first; the helper closes the cursor, and the new
        // list takes effect when the adapter is notified.
        Cursor cursor = table.query(workOrderId, "TestTime desc ");
        list = DbUtil.getListAndCloseCursor(cursor, table);
    }

    @Override
    public void startProgress(String statusMessage) {
        runOnUiThread(() -> {
            // Guards against a callback arriving before onCreate has found the views.
            if (flipper == null) {
                return;
            }
            btnNext.setEnabled(false);
            flipper.setDisplayedChild(0);
        });
    }

    @Override
    public void stopProgress(boolean success) {
        runOnUiThread(() -> {
            if (flipper == null) {
                return;
            }
            flipper.setDisplayedChild(1);
            btnNext.setEnabled(true);

            tvDownLinkSpeed.setText(mRetainedFragment.getDownLinkSpeed());
            tvUpLinkSpeed.setText(mRetainedFragment.getUpLinkSpeed());
            tvUpLinkCode.setText(mRetainedFragment.getUplinkCode());

            // PTP shows N/A for both codes. ePMP shows both codes from the fragment. Other types
            // show N/A downlink, the uplink code and, when a result exists, V/H SNR for both
            // directions. Efficiency appears only when the spinner is on position 1.
            if (smType == SMType.PTP) {
                tvDownLinkCode.setText(R.string.na);
                tvDownLinkCode.setEnabled(false);

                tvUpLinkCode.setText(R.string.na);
                tvUpLinkCode.setEnabled(false);
            } else {
                if (smType == SMType.ePMP) {
                    tvDownLinkCode.setText(mRetainedFragment.getDownlinkCode());
                    tvDownLinkCode.setEnabled(true);

                    tvUpLinkCode.setText(mRetainedFragment.getUplinkCode());
                    tvUpLinkCode.setEnabled(true);
                } else {
                    tvDownLinkCode.setText(R.string.na);
                    tvDownLinkCode.setEnabled(false);

                    tvUpLinkCode.setText(mRetainedFragment.getUplinkCode());
                    tvUpLinkCode.setEnabled(true);

                    if (mRetainedFragment.getLinkTestResult() != null) {
                        txtSNRDown.setVisibility(View.VISIBLE);
                        txtSNRUp.setVisibility(View.VISIBLE);

                        LinkTestResultModel result = mRetainedFragment.getLinkTestResult();

                        txtSNRDown.setText(getString(R.string.snr_v_h, result.getDownlinkSNRV(), result.getDownlinkSNRH()));
                        txtSNRUp.setText(getString(R.string.snr_v_h, result.getUplinkSNRV(), result.getUplinkSNRH()));

                        if (spinner.getSpinner().getSelectedItemPosition() == 1) {
                            txtUplinkEffcy.setVisibility(View.VISIBLE);
                            txtDownlinkEffcy.setVisibility(View.VISIBLE);

                            txtUplinkEffcy.setText(getString(R.string.efficiency, result.getUplinkEfficiency()));
                            txtDownlinkEffcy.setText(getString(R.string.efficiency, result.getDownlinkEfficiency()));
                        } else {
                            txtUplinkEffcy.setVisibility(View.GONE);
                            txtDownlinkEffcy.setVisibility(View.GONE);
                        }
                    } else {
                        txtSNRDown.setVisibility(View.GONE);
                        txtSNRUp.setVisibility(View.GONE);
                        txtUplinkEffcy.setVisibility(View.GONE);
                        txtDownlinkEffcy.setVisibility(View.GONE);
                    }
                }
            }

            // Reloads history after each completed run so the new result appears at the top.
            fetchLinkTestResults();
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void stopProgressWithError(String errorMessage) {
        // Shows the message and returns to the results page, leaving the previous values and
        // history unchanged.
        runOnUiThread(() -> {
            showSnackbar(errorMessage);
            btnNext.setEnabled(true);
            flipper.setDisplayedChild(1);
        });
    }

    @Override
    public void publishWarning(String warning) {
        runOnUiThread(() -> showSnackbar(warning));
    }

    private void proceedToNextScreen() {
        String serverType = CNMaestroUtils.getServerType();
        // Converts the MAC to colon-separated upper case, e.g. "aa-bb-cc" becomes "AA:BB:CC".
        String mac = installSummary.getMac().replace("-", ":").toUpperCase();
        Intent myIntent;
        // Demo mode, server type "3", or deferred or skipped onboarding go straight to notes;
        // every other case goes to TurnOnWifiWithDHCP with the converted MAC.
        if (isDemoMode() || serverType.equals("3")
                || installSummary.getOnBoardingStatus().equals("Deferred OnBoarding") || installSummary.getOnBoardingStatus().equals("Skipped OnBoarding")) {
            myIntent = new Intent(this, InstallerNotesScreen.class);
            myIntent.putExtra("WorkOrderID", workOrderId);
            myIntent.putExtra("InstallSummary", installSummary);
            myIntent.putExtra("SM_TYPE", smType);
            startActivity(myIntent);
        } else {
            myIntent = new Intent(this, TurnOnWifiWithDHCP.class);
            myIntent.putExtra("ClaimedSMMacAddress", mac);
            myIntent.putExtra("WorkOrderID", workOrderId);
            myIntent.putExtra("InstallSummary", installSummary);
            myIntent.putExtra("SM_TYPE", smType);
            startActivity(myIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the MAC after re-creation instead of relying on the
        // intent.
        outState.putString("ClaimedSMMacAddress", claimedSMMacAddress);
        super.onSaveInstanceState(outState);
    }
}
