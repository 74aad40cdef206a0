/*
 * Fills the band, bandwidth and frequency tables for PMP and ePMP before each test, then checks
 * lookups against them. A frequency must map back to the band name at the same array index, and
 * bandwidth labels must be ones the radio helpers accept. Every band named by a supported-band
 * list must hold at least one frequency.
 */
package com.dallator.cnArcher.utils;

import android.content.res.Resources;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.SMType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The band, bandwidth and frequency tables that the first start fills from R.array.bands and
 * R.array.bands_epmp, and the names and labels that other code looks up in them.
 */
@RunWith(RobolectricTestRunner.class)
public class BandTablesTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final FrequencyTable frequencyTable = new FrequencyTable();

    @Before
    public void populateAsTheFirstStartDoes() {
        String[] bands = res.getStringArray(R.array.bands);
        String[] ePMPBands = res.getStringArray(R.array.bands_epmp);
        // Bandwidths are inserted before frequencies, each once per device type from its own band
        // array.
        Utility.insertBandWidthData(bands, SMType.PMP);
        Utility.insertBandWidthData(ePMPBands, SMType.ePMP);
        Utility.insertFrequencyData(bands, SMType.PMP);
        Utility.insertFrequencyData(ePMPBands, SMType.ePMP);
    }

    @Test
    public void eachBandNameHoldsTheRangeAtItsIndex() {
        String[] bands = res.getStringArray(R.array.bands);
        // Each value lies inside the band at the same index of R.array.bands, so indices 0 through
        // 7 each resolve to their own name.
        String[] pmpFirst = {"5727.5", "5472.5", "5252.5", "5152.5", "4942.5", "3302.5", "2415.0", "906.0"};
        for (int i = 0; i < pmpFirst.length; i++) {
            assertEquals(bands[i], frequencyTable.getBandForFrequency(pmpFirst[i], SMType.PMP));
        }
        // 5922.5 also falls in band 0, while 921.0 lies in no PMP band and gives null.
        assertEquals(bands[0], frequencyTable.getBandForFrequency("5922.5", SMType.PMP));
        assertNull(frequencyTable.getBandForFrequency("921.0", SMType.PMP));
        // Names that other screens compare with the band names.
        assertEquals(res.getString(R.string.five_dot_seven_ghz), bands[0]);
        assertEquals(res.getString(R.string.three_ghz), bands[5]);
        assertEquals(res.getString(R.string.nine_hundred_mhz), bands[7]);

        String[] ePMPBands = res.getStringArray(R.array.bands_epmp);
        // ePMP frequencies are whole numbers here, each inside the band at the same index of
        // R.array.bands_epmp.
        String[] ePMPInside = {"6215", "5730", "5480", "5360", "5255", "5160", "4920", "2505", "2407"};
        for (int i = 0; i < ePMPInside.length; i++) {
            assertEquals(ePMPBands[i], frequencyTable.getBandForFrequency(ePMPInside[i], SMType.ePMP));
        }
    }

    @Test
    public void bandwidthLabelsAreTheOnesTheRadioCodeUses() {
        Set<String> ePMPLabels = new HashSet<>();
        List<String> pmpLabels = Arrays.asList(res.getStringArray(R.array.bandwidth3));
        for (BandwidthModel model : new BandwidthTable().getAll()) {
            if (SMType.ePMP.toString().equals(model.getDeviceType())) {
                // Throws for a label that has no scan-list OID.
                EPMPUtils.getBandwidthOID(model.getBandwidths());
                ePMPLabels.add(model.getBandwidths());
            } else {
                // The SM reports its bandwidth as a 1-based index into bandwidth3.
                assertTrue(model.getBandwidths(), pmpLabels.contains(model.getBandwidths()));
            }
        }
        // getWritableBandwidth combines the set of ePMP labels into one value, which must equal
        // 0x1F for the labels the table holds.
        assertEquals(0x1F, EPMPUtils.getWritableBandwidth(ePMPLabels));
        assertTrue(pmpLabels.containsAll(Arrays.asList("10MHz", "20MHz")));
    }

    @Test
    public void supportedBandListsNameBandsThatHoldFrequencies() {
        List<String> all = new ArrayList<>();
        for (FrequencyModel model : frequencyTable.getAll()) all.add(model.getFrequency());
        // Selecting every stored frequency first means getSelectedFrequencies returns everything
        // each band holds.
        frequencyTable.selectAllFrequencies(all);

        // Each sub-band getSubBandsByModel returns for these model numbers must match at least one
        // selected ePMP frequency.
        for (int model : new int[]{12, 3, 8, 16, 19}) {
            for (String band : EPMPUtils.getSubBandsByModel(model)) {
                assertFalse(band, frequencyTable.getSelectedFrequencies(Arrays.asList(band), SMType.ePMP).isEmpty());
            }
        }
        int[] pmpLists = {R.array.valid_band_for_pmp_450_5, R.array.valid_band_for_pmp_450_i_4,
                R.array.valid_band_for_pmp_450_i_3_type_1, R.array.valid_band_for_pmp_450_i_3_type_2,
                R.array.valid_band_for_pmp_450_i_3_type_3, R.array.valid_band_for_pmp_450_i_2,
                R.array.valid_band_for_pmp_450_i_900, R.array.bands_india};
        for (int list : pmpLists) {
            for (String band : res.getStringArray(list)) {
                assertFalse(band, frequencyTable.getSelectedFrequencies(Arrays.asList(band), SMType.PMP).isEmpty());
            }
        }
        // In India only part of the 5.7 GHz band counts.
        int india = frequencyTable.getSelectedFrequenciesPerBandPerCountry(
                res.getStringArray(R.array.bands_india), "2").get(res.getString(R.string.five_dot_seven_ghz));
        assertTrue(india > 0 && india < 79);
    }
}
