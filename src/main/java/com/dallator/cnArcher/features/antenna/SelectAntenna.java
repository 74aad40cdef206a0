/*
 * Lets the user pick an antenna and hands it back to the calling activity as an "Antenna" extra
 * with RESULT_OK, then closes. onCreate reads the SM type and SMInfo from the launching intent,
 * builds a list of preset antennas and shows it in a RecyclerView; tapping a row returns that
 * preset. The list builders also set otherAntennaInternalGain, which onCreate shows in the
 * custom-antenna label and onClick adds to the typed external gain when Done builds a custom
 * antenna. Because of that shared field, the list must be built before the label is set.
 */
package com.dallator.cnArcher.features.antenna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.model.SMInfo;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class SelectAntenna extends CambiumBaseActivity {
	public static final String TAG = SelectAntenna.class.getSimpleName();

	private static final String NO_EXTERNAL_ANTENNA = "No External Antenna";
	private static final String HK2022A = "HK2022A";
	private static final String CAM_DISH = "Cambium Dish";
	private static final String NINE_DBI_INT_GAIN = "9 dBi internal gain.";
	/**
	 * Internal gain used for the custom antenna when the chosen preset list has no fixed internal
	 * gain; a value of 0 also hides the internal-gain label and adds the word "external" to the
	 * custom description.
	 */
	private final int DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN = 0;
    private TextView tvCustomGainInputError;
	/**
	 * Set only as a side effect of the list builders; read by onCreate for the label and by
	 * onClick to sum the custom antenna's total gain.
	 */
	private int otherAntennaInternalGain;
    /**
     * Lower bound, exclusive, for the typed external gain. It is read from the intent only for the
     * ePMP type, so other types keep 0 and accept 1 to 40.
     */
    private int minAntennaGain = 0;
    private SMType smType;
	private EditText edOtherAntennaExternalGain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_antenna);
        setupToolbar();

		List<Antenna> antennaList;
		View llOtherAntennaView = findViewById(R.id.selectAntennaOther);
		// Callers pass "SM_TYPE" and "SmInfo" extras. A missing SmInfo gives null, which
		// initAntennaList answers with the full preset list.
		smType =  (SMType) getIntent().getSerializableExtra("SM_TYPE");
		SMInfo smInfo = (SMInfo) getIntent().getParcelableExtra("SmInfo");
		if (smType == SMType.ePMP) {
            antennaList = initAntennaListEPMP(smInfo, llOtherAntennaView);
            minAntennaGain = getIntent().getIntExtra("MIN_ANTENNA_GAIN", 0);
		} else {
			antennaList = initAntennaList(smInfo, llOtherAntennaView);
		}

		AntennaListAdapter antennaListAdapater = new AntennaListAdapter(antennaList);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvAntennaList);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(antennaListAdapater);

        TextView txtOtherAntennaInternalGFainDescriptor = (TextView)findViewById(R.id.txtOtherAntennaInternalGainDescriptor);
        // This check relies on the builder call above having already set otherAntennaInternalGain.
        // With an internal gain of 8, the label reads "8dBi internal +" in front of the
        // external-gain input.
        if (otherAntennaInternalGain != 0) {
            //TODO Add translation
            txtOtherAntennaInternalGFainDescriptor.setText(otherAntennaInternalGain+"dBi internal +");
            txtOtherAntennaInternalGFainDescriptor.setVisibility(View.VISIBLE);
        } else {
        	txtOtherAntennaInternalGFainDescriptor.setVisibility(View.GONE);
        }

		tvCustomGainInputError = findViewById(R.id.tvCustomGainInputError);

		// The error text is formatted with the current minAntennaGain, so it must run after the
		// ePMP branch has read that value.
		tvCustomGainInputError.setText(getString(R.string.value_must_be_greater_than_0, minAntennaGain));

	     edOtherAntennaExternalGain = (EditText) findViewById(R.id.edOtherAntennaExternalGain);

	     Button btnDone = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnDone);
	     btnDone.setOnClickListener(this);

        };

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	class AntennaListAdapter extends RecyclerView.Adapter<AntennaListAdapter.AntennaViewHolder> {

		private List<Antenna> mList;

		public AntennaListAdapter(List<Antenna> mList) {
			this.mList = mList;
		}

		@Override
		public int getItemCount() {
			// A null list is treated as empty, so the RecyclerView shows no rows instead of
			// failing.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public void onBindViewHolder(AntennaViewHolder holder, final int position) {
			final Antenna nwElement = mList.get(position);
			// An empty model string, used by the no-external-antenna entries, hides the model
			// label but keeps its space in the row layout.
			if (TextUtils.isEmpty(nwElement.getModelNumber())) {
				holder.tvAntennaModel.setVisibility(View.INVISIBLE);
			} else {
				holder.tvAntennaModel.setVisibility(View.VISIBLE);
			}
			holder.tvAntennaModel.setText(nwElement.getModelNumber());
			holder.antennaImage.setImageResource(nwElement.getImage());
			holder.txtAntennaName.setText(nwElement.getName());
			holder.txtAntennaDesc.setText(nwElement.getDesc());

            // The gain breakdown is shown only when both gains are nonzero. An entry with internal
            // 9 and external 0 hides it, and so does one with internal 0 and external 12.
            if (nwElement.getInternalGain() == 0 || nwElement.getExternalGain() == 0) {
                holder.txtAntennaGainDesc.setVisibility(View.INVISIBLE);
            } else {
	            String desc = getString(R.string.antenna_gain_desc, nwElement.getInternalGain(), nwElement.getExternalGain());
	            holder.txtAntennaGainDesc.setText(desc);
                holder.txtAntennaGainDesc.setVisibility(View.VISIBLE);

            }

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent data = new Intent();
					// The preset is taken again from mList at the bound position and returned
					// as-is, so the caller receives the same object the row displayed.
					data.putExtra("Antenna", mList.get(position));
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			});
		}

		@Override
		public AntennaViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_antenna, viewGroup, false);
			return new AntennaViewHolder(view);
		}

		class AntennaViewHolder extends RecyclerView.ViewHolder {

			private TextView tvAntennaModel;
			private ImageView antennaImage;
			private TextView txtAntennaName;
			private TextView txtAntennaDesc;
            private TextView txtAntennaGainDesc;

			AntennaViewHolder(View itemView) {
				super(itemView);
				tvAntennaModel = (TextView) itemView.findViewById(R.id.tvAntennaModel);
				antennaImage = (ImageView) itemView.findViewById(R.id.antennaImage);
				txtAntennaName = (TextView) itemView.findViewById(R.id.txtAntennaName);
				txtAntennaDesc = (TextView) itemView.findViewById(R.id.txtAntennaDesc);
                txtAntennaGainDesc = (TextView) itemView.findViewById(R.id.txtAntennaGainDesc);
            }
		}
	}

	@Override
	public void onClick(View v) {
		// Only the Done button is handled here; every other click goes to the base activity.
		if(v.getId() == com.dallator.cnMaestro.installer.R.id.btnDone) {
			int externalGain = Utility.parseStringToInt(edOtherAntennaExternalGain.getText().toString());
			// Accepted range is minAntennaGain < gain <= 40. With the default minimum of 0, a
			// value of 0 is rejected and 40 is accepted.
			if (externalGain <= minAntennaGain || externalGain > 40) {
                tvCustomGainInputError.setVisibility(View.VISIBLE);
			} else {
				tvCustomGainInputError.setVisibility(View.GONE);
				// The description shows the summed gain. With internal 8 and typed 10 it reads "18
				// dBi gain"; with internal 0 and typed 10 it reads "10 dBi external gain".
				StringBuilder desc = new StringBuilder()
                    .append(otherAntennaInternalGain + externalGain)
						.append(" dBi");
				if (otherAntennaInternalGain == 0) {
					desc.append(" external");
				}
				desc.append(" gain");
				Antenna antenna = new Antenna(R.drawable.ic_antenna, "", getString(R.string.other_antenna), desc.toString(), otherAntennaInternalGain, externalGain);
				Intent data = new Intent();
				data.putExtra("Antenna", antenna);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * For the ePMP type this returns an empty list and resets the custom internal gain to 0, so
	 * only the custom-gain entry is left to use.
	 */
	private List<Antenna> initAntennaListEPMP(SMInfo smInfo, View llOtherAntennaView) {
		List<Antenna> list = new ArrayList<>();
        otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
        return list;
    }

    private List<Antenna> initAntennaList(SMInfo smInfo, View llOtherAntennaView) {
        List<Antenna> list = new ArrayList<>();

	    // Without a known frequency and product type, the code cannot narrow the presets, so it
	    // offers the whole catalogue, including the no-external-antenna entry.
	    if (smInfo == null || TextUtils.isEmpty(smInfo.getFrequency()) || TextUtils.isEmpty(smInfo.getProductType())) {
			list = initFullAntennaList(list, true);
		} else {
			// Spaces are stripped so that a product type written with spaces still matches the
			// space-free, case-sensitive labels below.
			String productType = smInfo.getProductType().replaceAll(" ", "");
			String freq = smInfo.getFrequency();

	        InstallerLog.d(TAG, "ProductType: " + productType + " AntennaType: " + smInfo.getAntType() + " freq: " + freq);

            // Antenna type 0 chooses presets by product and frequency; type 1 offers at most one
            // fixed external preset; any other value falls back to the full list.
            switch (smInfo.getAntType()) {
				case 0:
                    switch (productType) {
						case "PMP450":
							list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, NINE_DBI_INT_GAIN, 9, 0));
							// Frequency bands are matched by the text's leading digit, so "3.5
							// GHz" and "3.65 GHz" both take this branch. "2.4 GHz" must match
							// exactly.
							if (freq.equals("2.4 GHz") || freq.startsWith("3")) {
								list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "20 dBi gain with PMP 450 "+ freq + " SM",8, 12));
								otherAntennaInternalGain = 8;
							} else if (freq.startsWith("5")) {
								list.add(new Antenna(R.drawable.ic_c050000d001a, "C050000D001A", "Cambium CLIP", "18 dBi gain with PMP 450 "+ freq + " SM", 9, 9));
								list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "25 dBi gain with PMP 450 "+ freq + " SM", 9, 16));
								otherAntennaInternalGain = 9;
							} else {
                                // The no-external entry was already added above, so false here
                                // keeps it from appearing twice.
                                list = initFullAntennaList(list, false);
                                otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
                            }
							break;
						case "PMP450b":
							if (freq.startsWith("5")) {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, "17 dBi internal gain", 17, 0));
								otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
							} else {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, NINE_DBI_INT_GAIN, 9, 0));
								// Outside the 5 GHz band this product offers only the built-in
								// antenna, so the custom-antenna entry is hidden. The null check
								// allows for a layout without that view.
								if (llOtherAntennaView != null) llOtherAntennaView.setVisibility(View.GONE);
							}
							break;
						case "PMP450d":
							if (freq.startsWith("5")) {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, "25 dBi internal gain", 25, 0));
								otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
							} else {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, NINE_DBI_INT_GAIN, 9, 0));
								if (llOtherAntennaView != null) llOtherAntennaView.setVisibility(View.GONE);
							}
							break;
						case "PMP450i":
							if (freq.startsWith("5")) {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, "23 dBi internal gain", 23, 0));
								otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
							} else if (freq.startsWith("3")) {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, "19 dBi internal gain", 19, 0));
								otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
							} else {
								list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, NINE_DBI_INT_GAIN, 9, 0));
								if (llOtherAntennaView != null) llOtherAntennaView.setVisibility(View.GONE);
							}
							break;
                        default:
							list = initFullAntennaList(list, true);
                    }
                    break;
				case 1:
					otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
					// Unlike the switch above, this check ignores case. Any other product or
					// frequency leaves the list empty apart from the custom entry.
					if (productType.equalsIgnoreCase("PMP450") && freq.equals("900 MHz")) {
						list.add(
                                new Antenna(R.drawable.ic_n009045d003a, "N009045D003A", "Cambium Yagi", "12 dBi gain with PMP 450 900MHz SM", 0, 12)
                        );
					}
					break;
                default:
			        list = initFullAntennaList(list, true);
            }
        }
        return list;
    }

	/**
	 * Appends to the given list and returns that same list, so entries already added are kept. It
	 * always resets the custom internal gain to 0, overriding any earlier value.
	 */
	private List<Antenna> initFullAntennaList(List<Antenna> list, boolean shouldAddNil) {
		if (shouldAddNil) {
			list.add(new Antenna(R.drawable.ic_antenna, "", NO_EXTERNAL_ANTENNA, NINE_DBI_INT_GAIN, 9, 0));
		}
		list.add(new Antenna(R.drawable.ic_c050000d001a, "C050000D001A", "Cambium CLIP", "18 dBi gain with PMP 450 5GHz SM", 9, 9));
		list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "25 dBi gain with PMP 450 5GHz SM", 9, 16));
		list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "20 dBi gain with PMP 450 3.5GHz SM", 8, 12));
		list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "20 dBi gain with PMP 450 3.65GHz SM", 8, 12));
		list.add(new Antenna(R.drawable.ic_hk2022a, HK2022A, CAM_DISH, "20 dBi gain with PMP 450 2.4GHz SM", 8, 12));
		list.add(new Antenna(R.drawable.ic_n009045d003a, "N009045D003A", "Cambium Yagi", "12 dBi gain with PMP 450 900MHZ SM", 0, 12));
		otherAntennaInternalGain = DEFAULT_OTHER_ANTENNA_INTERNAL_GAIN;
		return list;
	}
}
