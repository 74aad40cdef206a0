/*
 * Lets the user choose which frequencies of one band and device type are enabled, storing the
 * choice as a status flag per database row. readFromDatabase loads every matching row into
 * totalFrequencyList and puts the rows to display, the same objects, into frequencyAdapterList,
 * which the grid adapter edits directly. saveToDatabase then writes each row's status back in one
 * batch on a background thread, setting rows that were not displayed to 0. It runs on pause, on
 * state save, on back without a range, and on Done, where it also navigates. For the 3 GHz band a
 * limited adapter caps the checked count at 100 and the header checkbox only clears.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.Range;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

public class ListOfFrequenciesScreen extends CambiumBaseActivity {

    /**
     * Log tag for this screen and its inner adapters.
     */
    private static final String TAG = ListOfFrequenciesScreen.class.getSimpleName();
    /**
     * Rows shown in the grid, a subset of totalFrequencyList holding the same instances, so
     * toggling a row here changes what saveToDatabase reads.
     */
    private ArrayList<FrequencyModel> frequencyAdapterList = new ArrayList<>();
    private FrequencyAdapter mBandsAdapter;
    /**
     * Every row read for this band and device type, including rows hidden by the country filter;
     * at save time hidden rows are written back with status 0.
     */
    private ArrayList<FrequencyModel> totalFrequencyList = new ArrayList<>();

    private CheckBox cbSelectAll;
    /**
     * Computed by readFromDatabase and used once to set the initial state of the select-all
     * checkbox.
     */
    private boolean isAllSelected;
    private TextView txtLimit;

    private String mBand;
    /**
     * Optional range from the caller. When present, out-of-range rows are grayed by the limited
     * adapter, back skips its own save, and Done returns RESULT_OK instead of opening the band
     * list.
     */
    private Range mRange;

    private SMType smType;
    /**
     * Set just before a row click unchecks the select-all box, so its listener ignores that one
     * change instead of clearing every row.
     */
    private boolean manualSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequencies);

        TextView tvHeading = (TextView) findViewById(R.id.tvHeading);
        cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
        RecyclerView frequencyListView = (RecyclerView) findViewById(R.id.frequencyListView);
        txtLimit = (TextView) findViewById(R.id.txtLimit);

        setupToolbar();

        Intent intent = getIntent();
        if (intent != null) {
            // Both the band and the device type are needed: mBand is compared with equals below
            // and smType is used in every query and update.
            mBand = getIntent().getStringExtra("SelectedBand");
            smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
            mRange = getIntent().getParcelableExtra("RANGE");
        }

        if (mRange != null) {
            InstallerLog.i(TAG, "Range received!");
            Toast.makeText(getApplicationContext(), "Frequencies outside range are grayed out",
                    Toast.LENGTH_LONG).show();
        }

        // Must run before the adapters are built, because LimitedFrequencyAdapter counts checked
        // rows in its constructor and isAllSelected is read just below.
        readFromDatabase();

        // Set before any listener is attached, so restoring the state does not trigger select-all
        // or clear-all.
        cbSelectAll.setChecked(isAllSelected);
        tvHeading.setText(tvHeading.getText() + " (" + mBand + ")");

        //For 3GHz band, impose restriction:  Max 100 frequencies can be selected
        if (mBand.equals(getString(R.string.three_ghz))) {
            txtLimit.setVisibility(View.VISIBLE);
            // The callback keeps the limit label in step with each check or uncheck made in the
            // grid.
            LimitedFrequencyAdapter adapter =
                    new LimitedFrequencyAdapter(frequencyAdapterList, cbSelectAll, 100,
                            new CountChangeListener() {
                                @Override
                                public void onCountChanged(final int count, final int limit) {
                                    txtLimit.setText(getString(R.string.freq_limit, count, limit));
                                }
                            }, mRange);
            mBandsAdapter = adapter;
            // The initial count comes from the rows the adapter constructor found with status 1.
            txtLimit.setText(getString(R.string.freq_limit, adapter.checkedCount, 100));
            cbSelectAll.setText(R.string.btn_clearall);

        } else {
            mBandsAdapter = new FrequencyAdapter(frequencyAdapterList, cbSelectAll);
        }
        RecyclerView.LayoutManager layoutManager;

        // Landscape shows 6 columns, portrait 3.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getApplicationContext(), 6);
        } else {
            layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        }

        frequencyListView.setLayoutManager(layoutManager);
        frequencyListView.setVerticalScrollBarEnabled(true);
        frequencyListView.setScrollbarFadingEnabled(false);
        frequencyListView.setAdapter(mBandsAdapter);

        if (mBand.equals(getString(R.string.three_ghz))) {
            // On 3 GHz the checkbox works as a one-shot clear: checking it clears all rows and
            // resets the label to 0, then it is unchecked at once; that uncheck calls this
            // listener again with false, which does nothing more.
            cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtLimit.setText(getString(R.string.freq_limit, 0, 100));
                    clearAllFreq();
                }

                cbSelectAll.setChecked(false);
            });

        } else {
            cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Skips the change made programmatically by a row click, leaving the other rows as
                // they are.
                if (manualSet) {
                    manualSet = false;
                    return;
                }

                if (isChecked) {
                    selectAllFreq();
                } else {
                    clearAllFreq();
                }
            });
        }

        // Done saves with a progress dialog and then navigates from the save thread.
        findViewById(com.dallator.cnMaestro.installer.R.id.btnDone)
                .setOnClickListener(v -> onDoneButtonClicked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onDoneButtonClicked() {
        // With no listed rows Done does nothing, neither saving nor navigating.
        if (frequencyAdapterList != null && frequencyAdapterList.size() > 0) {
            saveToDatabase(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (mRange == null) {
            // When no range was supplied, the status is saved before leaving; onPause saves again
            // as the activity finishes.
            saveToDatabase(false);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Each call starts its own thread, so several saves can run one after another or overlap.
        saveToDatabase(false);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveToDatabase(false);
        super.onSaveInstanceState(outState);
    }

    private void selectAllFreq() {
        if (mBandsAdapter instanceof LimitedFrequencyAdapter) {
            Toast.makeText(this, "Can't select all. Limit:" +
                    ((LimitedFrequencyAdapter) mBandsAdapter).limit, Toast.LENGTH_SHORT).show();
            cbSelectAll.setChecked(false);
            return;
        }
        // Marks every listed row as selected; notifyDataSetChanged rebinds the visible cells so
        // their checkboxes follow the new status.
        for (FrequencyModel item : frequencyAdapterList) {
            item.setStatus(1);
        }

        mBandsAdapter.notifyDataSetChanged();
    }

    private void clearAllFreq() {
        for (FrequencyModel item : frequencyAdapterList) {
            item.setStatus(0);
        }

        // Resets the limited adapter's counter to match the cleared rows; the label is updated by
        // the caller.
        if (mBandsAdapter instanceof LimitedFrequencyAdapter) {
            ((LimitedFrequencyAdapter) mBandsAdapter).checkedCount = 0;
        }
        mBandsAdapter.notifyDataSetChanged();
    }

    /**
     * Queries rows matching the current band and device type and fills both lists; the country
     * value stored under keyCountry decides which rows are listed.
     */
    public void readFromDatabase() {
        FrequencyTable frequencyTable = new FrequencyTable();

        String country = getPrefManager().getString("keyCountry");

        String selection = "bands = ? AND deviceType = ?";
        String[] selectionArgs = new String[]{mBand, smType.toString()};

        // The cursor is closed in the finally block even if reading a row throws.
        Cursor cursor = frequencyTable.query(selection, selectionArgs);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FrequencyModel frequencyModel = frequencyTable.toModelItem(cursor);
                    totalFrequencyList.add(frequencyModel);

                    // Comparing the size before and after the switch tells whether this row was
                    // listed.
                    int previousLength = frequencyAdapterList.size();

                    switch (country) {
                    case "2":
                        /* For this country only frequencies from 5825.5 to 5872.5
                         are listed in the 5.7 GHz band. */
                        if (!mBand.equals(getString(R.string.five_dot_seven_ghz))) {
                            // Example for country 2 on the 5.7 GHz band: 5830 is listed, while
                            // 5880 stays only in totalFrequencyList and is saved as 0.
                            frequencyAdapterList.add(frequencyModel);
                        } else if (Double.valueOf(frequencyModel.getFrequency()) >=
                                5825.5 && Double.valueOf(
                                frequencyModel.getFrequency()) <= 5872.5) {
                            frequencyAdapterList.add(frequencyModel);
                        }
                        break;
                    default:
                        frequencyAdapterList.add(frequencyModel);
                    }

                    // Only listed rows count. The flag follows the first listed row and becomes
                    // false once any later listed row has status 0. With no rows it stays false.
                    if ((frequencyAdapterList.size() - previousLength) == 1) {
                        if (frequencyAdapterList.size() == 1) {
                            isAllSelected = frequencyModel.getStatus() != 0;
                        } else {
                            int status = frequencyModel.getStatus();
                            if (status == 0) {
                                isAllSelected = false;
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        InstallerLog.d(TAG, "Frequency read From DB Total count : " + frequencyAdapterList.size());
    }

    /**
     * Builds one update per row in totalFrequencyList, matched on band, frequency and device type.
     * Listed rows keep their current status and unlisted rows get 0. With show true a progress
     * dialog is shown, and after the batch the screen either returns to the caller or opens the
     * band list.
     */
    private void saveToDatabase(final boolean show) {
        if (show) {
            startProgressDialog("Saving selected Frequency.Please wait.");
        }
        new Thread() {
            @Override
            public void run() {
                FrequencyTable frequencyTable = new FrequencyTable();

                /*
                 * Restore's updated status to frequencies table .
                 * */

                ArrayList<ContentProviderOperation> oparations = new ArrayList<>();
                for (FrequencyModel dbItem : totalFrequencyList) {
                    // The listed entries are the very objects added from totalFrequencyList, so
                    // this lookup finds a displayed row and gives back its edited status.
                    int indexOfSelectedFrequency = frequencyAdapterList.indexOf(dbItem);
                    if (indexOfSelectedFrequency >= 0 && indexOfSelectedFrequency <
                            frequencyAdapterList.size()) {
                        FrequencyModel frequencyModel =
                                frequencyAdapterList.get(indexOfSelectedFrequency);

                        oparations.add(
                                ContentProviderOperation.newUpdate(frequencyTable.getUri())
                                        .withValue("status",
                                                frequencyModel.getStatus())
                                        .withSelection(
                                                "bands = ? and frequencies = ? and deviceType = ? ",
                                                new String[]{
                                                        mBand,
                                                        dbItem.getFrequency(),
                                                        smType.toString()
                                                })
                                        .build());

                    } else {
                        oparations.add(
                                ContentProviderOperation.newUpdate(frequencyTable.getUri())
                                        .withValue("status", 0)
                                        .withSelection(
                                                "bands = ? and frequencies = ? and deviceType = ? ",
                                                new String[]{
                                                        mBand,
                                                        dbItem.getFrequency(),
                                                        smType.toString()
                                                })
                                        .build());
                    }
                }

                try {
                    // All updates go in one batch; a failure is only logged, and the navigation
                    // below still runs.
                    frequencyTable.bulkOperation(oparations);
                } catch (RemoteException | OperationApplicationException e) {
                    InstallerLog.e(TAG, e);
                }

                if (show) {
                    // The async variant is used because this code runs on the worker thread.
                    stopProgressDialogAsync();

                    if (mRange != null) {
                        // return to the caller when a range was supplied
                        setResult(RESULT_OK);
                        finish();

                    } else {
                        Intent frequencyScreen = new Intent(ListOfFrequenciesScreen.this,
                                ListOfBandScreen.class);
                        frequencyScreen.putExtra("SM_TYPE", smType);
                        // CLEAR_TOP returns to an existing band list screen and removes the
                        // activities above it, this one included.
                        frequencyScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(frequencyScreen);
                    }
                }
            }
        }.start();
    }

    /**
     * Caches the views of one grid cell; root is kept so the limited adapter can change its
     * background.
     */
    private static class FreqViewHolder extends RecyclerView.ViewHolder {

        private TextView frequency;
        private CheckBox cbFrequency;
        private View root;

        FreqViewHolder(View v) {
            super(v);
            root = v;
            frequency = (TextView) v.findViewById(R.id.tvFreq);
            cbFrequency = (CheckBox) v.findViewById(R.id.cbFreq);
        }
    }

    /**
     * Binds one checkbox cell per model in mList, which is the same list as frequencyAdapterList,
     * so bulk changes from the activity show after notifyDataSetChanged.
     */
    private class FrequencyAdapter extends RecyclerView.Adapter<FreqViewHolder> {

        List<FrequencyModel> mList;
        CheckBox cbSelectAll;

        FrequencyAdapter(List<FrequencyModel> list, CheckBox cbSelectAll) {
            mList = list;
            this.cbSelectAll = cbSelectAll;
        }

        @Override
        public FreqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_frequencies, parent, false);

            return new FreqViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FreqViewHolder holder, int position) {

            holder.frequency.setText(mList.get(position).getFrequency());

            // Views are recycled, so the checkbox is always set from the model here; a status
            // other than 0 shows as checked.
            if (mList.get(position).getStatus() == 0) {
                holder.cbFrequency.setChecked(false);
            } else {
                holder.cbFrequency.setChecked(true);
            }

            // The position is read at click time through getAdapterPosition, not from the bound
            // position, so the right model is changed.
            holder.itemView.setOnClickListener((view) -> {
                if (holder.cbFrequency.isChecked()) {
                    holder.cbFrequency.setChecked(false);
                    // Unchecking any row means not all rows are selected, so the header is
                    // unchecked without clearing the others.
                    if (cbSelectAll.isChecked()) {
                        manualSet = true;
                        cbSelectAll.setChecked(false);
                    }
                    mList.get(holder.getAdapterPosition()).setStatus(0);
                } else {
                    holder.cbFrequency.setChecked(true);
                    mList.get(holder.getAdapterPosition()).setStatus(1);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList != null ? mList.size() : 0;
        }
    }

    /**
     * Reports the current checked count and the limit after each change in the limited grid.
     */
    private interface CountChangeListener {
        void onCountChanged(final int count, final int limit);
    }

    /**
     * Adds a cap on checked rows and, when a range is given, grays out cells outside it; gray
     * cells can still be toggled.
     */
    private class LimitedFrequencyAdapter extends FrequencyAdapter {
        /**
         * Starts as the number of rows with status exactly 1, then moves by one per click;
         * clearAllFreq resets it to 0.
         */
        int checkedCount = 0;
        final int limit;
        final Range range;

        CountChangeListener callback;

        LimitedFrequencyAdapter(List<FrequencyModel> list, CheckBox cbSelectAll, int limit,
                CountChangeListener listener, Range range) {
            super(list, cbSelectAll);
            this.limit = limit;
            this.callback = listener;
            this.range = range;
            for (FrequencyModel item : list) {
                if (item.getStatus() == 1) {
                    checkedCount++;
                }
            }
        }

        @Override
        public void onBindViewHolder(FreqViewHolder holder, final int position) {
            holder.frequency.setText(mList.get(position).getFrequency());

            if (mList.get(position).getStatus() == 0) {
                holder.cbFrequency.setChecked(false);
            } else {
                holder.cbFrequency.setChecked(true);
            }

            if (range != null) {
                float freq = Float.valueOf(mList.get(position).getFrequency());
                // Example with a range of 3550 to 3700: 3800 is grayed, while 3600 gets the normal
                // selector background.
                if (freq < range.getStart() || freq > range.getEnd()) {
                    InstallerLog.d(TAG, "Out of range: " + freq);
                    holder.root.setBackgroundColor(Color.GRAY);
                } else {
                    // The background must be reset here because a recycled cell may still be gray
                    // from an earlier out-of-range row.
                    holder.root.setBackgroundResource(R.drawable.item_selector);
                }
            }

            holder.itemView.setOnClickListener((view) -> {
                if (holder.cbFrequency.isChecked()) {
                    holder.cbFrequency.setChecked(false);
                    if (cbSelectAll.isChecked()) {
                        manualSet = true;
                        cbSelectAll.setChecked(false);
                    }
                    mList.get(holder.getAdapterPosition()).setStatus(0);
                    checkedCount -= 1;
                } else {
                    // Refuse to check more frequencies than the limit allows
                    if (checkedCount + 1 > limit) {
                        Context context = CambiumApplication.getAppContext();
                        Toast.makeText(context, context.getString(R.string.warning_freq_limit,
                                limit), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    holder.cbFrequency.setChecked(true);
                    mList.get(holder.getAdapterPosition()).setStatus(1);
                    checkedCount += 1;
                }

                // Runs after either change, so the label always shows the current count.
                callback.onCountChanged(checkedCount, limit);
            });
        }
    }
}
