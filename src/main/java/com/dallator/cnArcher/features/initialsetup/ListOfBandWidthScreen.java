/*
 * Lists the bandwidths stored for one band and SM type, each as a row with a switch, and lets the
 * user turn them on or off before moving on to that band's frequencies. readFromDatabase loads the
 * rows into bandwidthList, and the adapter wraps that same list object, so a tap changes the model
 * in place. Changes are held in memory and written back by saveToDatabase on Next, on back and in
 * onSaveInstanceState. The band and SM type come from the intent extras "SelectedBand" and
 * "SM_TYPE" and are passed on unchanged to ListOfFrequenciesScreen.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

public class ListOfBandWidthScreen extends CambiumBaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Replaced by readFromDatabase, then shared with the adapter; saveToDatabase writes back
     * whatever statuses the rows hold.
     */
    private List<BandwidthModel> bandwidthList = new ArrayList<>();

    private String band;
    private SMType smType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandwidths);

        if (getIntent() != null) {
            band = getIntent().getStringExtra("SelectedBand");
            smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        }

        setupToolbar();

        // Must run before the adapter is built: readFromDatabase assigns a new list, so an adapter
        // built first would keep the old empty list.
        readFromDatabase();

        BandsAdapter bandsAdapter = new BandsAdapter(bandwidthList);
        TextView tvHeading = findViewById(R.id.tvHeading);

        //Set Title to Selected Band
        tvHeading.setText(getString(R.string.bandwidths_list, band));

        LinearLayoutManager layoutManager;
        int orientation = this.getResources().getConfiguration().orientation;
        // Landscape shows 3 columns of bandwidths; portrait shows a single list.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        } else {
            layoutManager = new LinearLayoutManager(getApplicationContext());
        }

        RecyclerView bandsRecyclerView = findViewById(R.id.bandWidthList);
        bandsRecyclerView.setLayoutManager(layoutManager);

        bandsRecyclerView.setVerticalScrollBarEnabled(true);
        bandsRecyclerView.setScrollbarFadingEnabled(false);
        bandsRecyclerView.setAdapter(bandsAdapter);

        findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextButtonClicked();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves first so the frequency screen, which reads from the database, sees the toggles just
     * made.
     */
    private void onNextButtonClicked() {
        saveToDatabase();
        Intent intent = new Intent(ListOfBandWidthScreen.this, ListOfFrequenciesScreen.class);
        intent.putExtra("SelectedBand", band);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }

    /**
     * Writes the current toggles before the system may destroy the activity, since they are not
     * put into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveToDatabase();
        super.onSaveInstanceState(outState);
    }

    /**
     * Selects rows whose bands column equals the chosen band and whose deviceType equals the SM
     * type's string form; the helper builds the list and closes the cursor.
     */
    public void readFromDatabase() {
        BandwidthTable bandwidthTable = new BandwidthTable();
        String selection = "bands = ? AND deviceType = ?";
        Cursor cursor = bandwidthTable.query(selection, new String[]{band, smType.toString()});
        bandwidthList = DbUtil.getListAndCloseCursor(cursor, bandwidthTable);

        InstallerLog.d(TAG, "Bandwidth Read From DB Total count : " + bandwidthList.size());
    }

    private void saveToDatabase() {
        BandwidthTable bandwidthTable = new BandwidthTable();
        bandwidthTable.updateAll(bandwidthList);
    }

    /**
     * Saves before leaving so toggles also reach the database on back, which the band screen's
     * onStart then counts.
     */
    @Override
    public void onBackPressed() {
        saveToDatabase();
        super.onBackPressed();
    }

    class BandsAdapter extends RecyclerView.Adapter<BandsAdapter.BandViewHolder> {
        private List<BandwidthModel> mBands;

        BandsAdapter(List<BandwidthModel> bands) {
            mBands = bands;
        }

        @Override
        public void onBindViewHolder(final BandViewHolder holder, int position) {
            holder.bandWidth.setText(mBands.get(position).getBandwidths());

            // A status of 0 shows the switch off; any other value shows it on.
            if (mBands.get(position).getStatus() == 0)
                holder.switchBandwidth.setChecked(false);

            else
                holder.switchBandwidth.setChecked(true);
            // The whole row toggles, flipping the switch and setting the model's status to 0 or 1
            // to match. The current adapter position is read at tap time, not the position that
            // was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.switchBandwidth.isChecked()) {
                        holder.switchBandwidth.setChecked(false);
                        mBands.get(holder.getAdapterPosition()).setStatus(0);
                    } else {
                        holder.switchBandwidth.setChecked(true);
                        mBands.get(holder.getAdapterPosition()).setStatus(1);

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty list view instead of an exception.
            return (mBands != null) ? mBands.size() : 0;
        }

        @Override
        public BandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_bandwidths, parent, false);
            return new BandViewHolder(view);
        }

        class BandViewHolder extends RecyclerView.ViewHolder {
            private TextView bandWidth;
            private SwitchCompat switchBandwidth;

            BandViewHolder(View itemView) {
                super(itemView);
                bandWidth = itemView.findViewById(R.id.tvFreq);
                switchBandwidth = itemView.findViewById(R.id.switchBandwidth);
            }
        }

    }
}
