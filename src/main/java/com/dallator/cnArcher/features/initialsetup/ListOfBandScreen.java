/*
 * Shows the scan bands for the chosen SM type, each with its count of selected channels, and leads
 * either into one band's bandwidth list or on to the next setup step. onCreate fixes the SM type
 * and builds the list, BandsAdapter chooses the band labels, and onStart recomputes channelCount
 * from FrequencyTable each time the screen becomes visible. The adapter looks counts up by band
 * label, so onStart and the adapter must pick the same band array from the same "keyCountry"
 * preference and SM type. Tapping a band opens ListOfBandWidthScreen, and Done leaves this screen
 * for the download or settings screen.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.features.download.ImageDownloadActivity;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.HashMap;

public class ListOfBandScreen extends CambiumBaseActivity {

    /**
     * Used as the log tag for the channel-count dump in onStart.
     */
    private static final String TAG = ListOfBandScreen.class.getSimpleName();

    private BandsAdapter mBandsAdapter;
    /**
     * Chosen once in onCreate, then used for the band array and passed as "SM_TYPE" to every
     * screen this one starts.
     */
    private SMType smType;

    /**
     * Maps a band label to its number of selected channels; onStart replaces the whole map on each
     * call.
     */
    private HashMap<String, Integer> channelCount = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bands);

        // The intent action, if present, decides the SM type.
        String action = getIntent().getAction();

        // An action of "com.dallator.cnArcher.SCAN_CHANNEL_CONFIG" gives PMP and any other
        // non-null action gives ePMP, so only a launch without an action reads the "SM_TYPE"
        // extra.
        if (action != null) {
            smType = (action.equals("com.dallator.cnArcher.SCAN_CHANNEL_CONFIG"))
                    ? SMType.PMP : SMType.ePMP;
        } else {
            smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        }

        RecyclerView bandsRecyclerView = findViewById(R.id.bandList);
        TextView tvHeading = findViewById(R.id.tvHeading);

        //Set Title to List Of Bands
        tvHeading.setText(getString(R.string.channel_scan_list, smType.toString()));

        int orientation = this.getResources().getConfiguration().orientation;

        LinearLayoutManager layoutManager;
        // Landscape lays bands out in a grid of 4 columns; portrait uses a single list.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getApplicationContext(), 4);
        } else {
            layoutManager = new LinearLayoutManager(getApplicationContext());
        }

        bandsRecyclerView.setLayoutManager(layoutManager);

        bandsRecyclerView.setVerticalScrollBarEnabled(true);
        bandsRecyclerView.setScrollbarFadingEnabled(false);

        mBandsAdapter = new BandsAdapter(smType);

        bandsRecyclerView.setAdapter(mBandsAdapter);

        setupToolbar();

        // When the app is not configured and demo mode is off, Done continues to image download
        // with "CANCEL_ON_EXIT" set; otherwise it returns to settings, clearing the screens above
        // it. Either way this screen finishes.
        findViewById(com.dallator.cnMaestro.installer.R.id.btnDone).setOnClickListener(v -> {
            boolean appConfigured = NewUserHelper.INSTANCE.isAppConfigured();

            if (!isDemoMode() && !appConfigured) {
                Intent intent = new Intent(ListOfBandScreen.this, ImageDownloadActivity.class);
                intent.putExtra("CANCEL_ON_EXIT", true);
                intent.putExtra("SM_TYPE", smType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ListOfBandScreen.this, CnArcherSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            finish();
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
     * Runs on every return to this screen, so counts changed in the bandwidth or frequency screens
     * show up here without rebuilding the adapter.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FrequencyTable frequencyTable = new FrequencyTable();
        new BandwidthTable();

        String country = getPrefManager().getString("keyCountry");

        switch (country) {
            // Country "2" counts channels per band and country over the India band list, matching
            // the array the adapter shows for that country.
            case "2":
                channelCount = frequencyTable.getSelectedFrequenciesPerBandPerCountry(
                        getResources().getStringArray(R.array.bands_india), country);
                break;

            default:
                channelCount = frequencyTable.getSelectedFrequenciesPerBand(
                        getResources().getStringArray(smType == SMType.ePMP
                                ? R.array.bands_epmp : R.array.bands), smType);
                break;
        }

        InstallerLog.d(TAG, "Channels: " + channelCount.toString());

        // The band labels are unchanged, so a full rebind only refreshes the count text of each
        // row.
        mBandsAdapter.notifyDataSetChanged();
    }

    private class BandsAdapter extends RecyclerView.Adapter<BandsAdapter.BandViewHolder> {

        private String[] mBands;

        /**
         * Picks the labels by the same country and SM type rules as onStart, which keeps every
         * shown label a possible key in channelCount.
         */
        BandsAdapter(SMType smType) {
            String country = getPrefManager().getString("keyCountry");
            switch (country) {
                case "2":
                    mBands = getResources().getStringArray(R.array.bands_india);
                    break;
                default:
                    if (smType == SMType.ePMP)
                        mBands = getResources().getStringArray(R.array.bands_epmp);
                    else
                        mBands = getResources().getStringArray(R.array.bands);
                    break;
            }
        }

        @Override
        public void onBindViewHolder(BandViewHolder holder, final int position) {
            final String band = mBands[position];
            holder.band.setText(band);
            int channels = 0;
            // A band with no entry in channelCount makes get return null, and unboxing it throws;
            // the empty catch leaves the count at 0.
            try {
                channels = channelCount.get(band);
            } catch (Exception e) {
            }
            holder.selectedChannel.setText(channels + " Channels");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Passes the band label and SM type on, which the bandwidth screen uses to
                    // query its rows.
                    Intent intent = new Intent(ListOfBandScreen.this, ListOfBandWidthScreen.class);
                    intent.putExtra("SelectedBand", mBands[position]);
                    intent.putExtra("SM_TYPE", smType);

                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBands.length;
        }

        @Override
        public BandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_bands, parent, false);
            return new BandViewHolder(view);
        }

        class BandViewHolder extends RecyclerView.ViewHolder {

            TextView band;
            TextView selectedChannel;

            BandViewHolder(View itemView) {
                super(itemView);
                band = itemView.findViewById(R.id.tvBand);
                selectedChannel = itemView.findViewById(R.id.tvSelectedChannel);
            }
        }
    }
}
