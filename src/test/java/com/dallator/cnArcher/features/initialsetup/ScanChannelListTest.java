/*
 * Drives the PMP first-setup screens under Robolectric, from device choice through the band,
 * bandwidth and frequency lists, then checks what the frequency and bandwidth tables hold. The
 * @Before step fills the tables only if they are empty, because they outlive each test in this
 * class. It then clears every selection and resets two preferences, so each test starts with
 * nothing chosen. Each screen is built from the intent its predecessor started, so the steps must
 * run in the order a user would take them. The row helper forces a layout so RecyclerView holders
 * exist before they are clicked.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Scan channel lists: band, bandwidth and frequency choices stored in the tables the SM's scan list is built from. */
@RunWith(RobolectricTestRunner.class)
public class ScanChannelListTest {

    private final FrequencyTable frequencies = new FrequencyTable();
    private List<String> bands;

    @Before
    public void firstStartTables() {
        // The same band names feed the table fill here and the selected-frequency query in the
        // first test.
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands);
        bands = Arrays.asList(names);
        // Once, as the first start does (the tables outlive a test in this class).
        if (frequencies.getAll().isEmpty()) {
            Utility.insertBandWidthData(names, SMType.PMP);
            Utility.insertFrequencyData(names, SMType.PMP);
        }
        // Selections are cleared on every run: the first test expects exactly all-but-one
        // frequencies selected, and the second expects its counter to start from zero.
        frequencies.updateAllRowsDeselected();
        new BandwidthTable().updateAllRowsDeselected();
        // Resets the stored country key and the configured flag, so values left by another test do
        // not carry over.
        PrefManager.getInstance().putString("keyCountry", "0");
        PrefManager.getInstance().putBoolean("IsApplicationConfigured", false);
    }

    @Test
    public void bandBandwidthAndFrequencyChoicesAreStored() throws Exception {
        Activity devices = Robolectric.buildActivity(DeviceSelectionScreen.class).setup().get();
        devices.findViewById(R.id.pmp).performClick();
        devices.findViewById(R.id.btnNext).performClick();
        Intent bandIntent = shadowOf(devices).getNextStartedActivity();
        Activity bandList = Robolectric.buildActivity(ListOfBandScreen.class, bandIntent).setup().get();
        // Position 1 of the band list; the assertion on the started intent pins it to 5.4 GHz.
        row(bandList, R.id.bandList, 1).performClick();

        Intent bandwidthIntent = shadowOf(bandList).getNextStartedActivity();
        assertEquals("5.4 GHz", bandwidthIntent.getStringExtra("SelectedBand"));
        Activity bandwidths = Robolectric.buildActivity(ListOfBandWidthScreen.class, bandwidthIntent).setup().get();
        // The first bandwidth's label is read before the click, so it can be compared with the
        // stored BandwidthModel at the end.
        String bandwidth = ((TextView) row(bandwidths, R.id.bandWidthList, 0).findViewById(R.id.tvFreq)).getText().toString();
        row(bandwidths, R.id.bandWidthList, 0).performClick();
        bandwidths.findViewById(R.id.btnNext).performClick();

        Intent frequencyIntent = shadowOf(bandwidths).getNextStartedActivity();
        Activity frequencyList = Robolectric.buildActivity(ListOfFrequenciesScreen.class, frequencyIntent).setup().get();
        assertEquals("Frequencies (5.4 GHz)", ((TextView) frequencyList.findViewById(R.id.tvHeading)).getText().toString());
        // Select-all marks every frequency, and the click on row 0 then turns that one off. If the
        // 5.4 GHz PMP list has N rows, N-1 stay selected.
        frequencyList.findViewById(R.id.cbSelectAll).performClick();
        row(frequencyList, R.id.frequencyListView, 0).performClick();
        frequencyList.findViewById(R.id.btnDone).performClick();
        // Done completes asynchronously. The loop polls up to 200 times at 20 ms, about four
        // seconds, idling the main looper each time. If nothing starts, back stays null and the
        // next assertion throws.
        Intent back = null;
        for (int i = 0; i < 200 && back == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            back = shadowOf(frequencyList).getNextStartedActivity();
        }
        assertEquals(ListOfBandScreen.class.getName(), back.getComponent().getClassName());

        // Counts every 5.4 GHz PMP row in the table, selected or not, as the expected total.
        int all = frequencies.getAll().stream().filter(f -> "5.4 GHz".equals(f.getBand()) && "PMP".equals(f.getDeviceType())).toArray().length;
        // The query covers all bands, but only 5.4 GHz rows were chosen after the reset, so the
        // result must be all - 1.
        assertEquals(all - 1, frequencies.getSelectedFrequencies(bands, SMType.PMP).size());
        assertEquals(1, new BandwidthTable().getSelectedBandwidths(SMType.PMP).size());
        BandwidthModel chosen = new BandwidthTable().getSelectedBandwidths(SMType.PMP).get(0);
        assertEquals("5.4 GHz/" + bandwidth, chosen.getBand() + "/" + chosen.getBandwidths());
        // Seen again, the list is not all selected: its first frequency is off.
        Activity again = Robolectric.buildActivity(ListOfFrequenciesScreen.class, frequencyIntent).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cbSelectAll)).isChecked());
        // Relaunched with the intent Done started, row 1 shows the stored count, for example "23
        // Channels" when 24 rows exist.
        Activity bandsAgain = Robolectric.buildActivity(ListOfBandScreen.class, back).setup().get();
        assertEquals((all - 1) + " Channels",
                ((TextView) row(bandsAgain, R.id.bandList, 1).findViewById(R.id.tvSelectedChannel)).getText().toString());
    }

    @Test
    public void threeGhzTakesAtMostOneHundredFrequencies() {
        // The intent is built directly, skipping the screens before the frequency list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListOfFrequenciesScreen.class)
                .putExtra("SelectedBand", "3 GHz").putExtra("SM_TYPE", SMType.PMP);
        Activity frequencyList = Robolectric.buildActivity(ListOfFrequenciesScreen.class, intent).setup().get();
        // i runs from 0 to 100 inclusive, so there are 101 clicks. The 101st is refused with a
        // toast, and the counter stays at 100.
        for (int i = 0; i <= 100; i++) {
            row(frequencyList, R.id.frequencyListView, i).performClick();
        }
        assertEquals("100 of 100 selected", ((TextView) frequencyList.findViewById(R.id.txtLimit)).getText().toString());
        assertEquals("You can select at most 100 frequencies.", ShadowToast.getTextOfLatestToast());
    }

    /** The list's row at a position, laid out as on a tall screen. */
    private static android.view.View row(Activity activity, int list, int position) {
        // measure(0, 0) followed by a 1080 x 60000 layout binds enough rows that
        // findViewHolderForAdapterPosition finds position 100. Rows that are not laid out have no
        // holder, which would make this line throw.
        RecyclerView view = activity.findViewById(list);
        view.measure(0, 0);
        view.layout(0, 0, 1080, 60000);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }
}
