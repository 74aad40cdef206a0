/*
 * Tests the nearby-AP map screen under Robolectric. A first launch must set the map-loaded flag in
 * preferences. Opened for a result from SM input, it must list the one synced AP near a simulated
 * GPS fix and return that AP's colour code, which the test then hands back to the form with
 * receiveResult, because separately built activities do not exchange results on their own. The
 * second test fills the frequency and AP tables itself before opening the form.
 */
package com.dallator.cnArcher.features.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.SMInputActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.APTable;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The nearby-AP map: its first launch caches the map; from SM input it lists the synced APs and returns the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class NearByAPonMapsTest {

    /** One PMP AP as the cloud's device sync returns it, facing east from (30.2672, -97.7431). */
    private static final String SYNCED_APS = "{\"data\":{\"devices\":[{\"mac\":\"0A:00:3E:B1:32:31\",\"mode\":\"ap\","
            + "\"eType\":\"PMP\",\"tid\":\"Main Tower\",\"loc\":{\"coordinates\":[-97.7431,30.2672]},"
            + "\"cfg\":{\"name\":\"Main-AP-1\",\"authType\":1,\"maxrange\":15,\"colorCode\":\"17\",\"azimuth\":90,\"beamWidth\":90},"
            + "\"radio\":{\"rfFreq\":\"5740.0\",\"chWidth\":\"20 MHz\",\"txPower\":22}}]}}";

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void firstLaunchLoadsMapAndRecordsIt() {
        Intent intent = new Intent().putExtra("launch_for_first_time", true);
        // Only launch_for_first_time is passed; setup() alone must record the flag.
        Robolectric.buildActivity(NearByAPonMaps.class, intent).setup();

        // The default is false, so this passes only if the screen wrote the flag.
        assertTrue(PrefManager.getInstance().getBoolean(PrefManager.IS_MAP_LOADED_FOR_FIRST_TIME, false));
    }

    @Test
    public void apChosenFromNearbyListReturnsItsColorCode() throws Exception {
        Stand.radio("PMP");
        PrefManager.getInstance().putString("keyServerType", "2");
        // As the first start (the splash screen's frequency table) and the cloud AP sync fill them.
        Utility.insertFrequencyData(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands), SMType.PMP);
        // The single AP parsed from SYNCED_APS carries colour code "17", the value the form should
        // end up with.
        new APTable().bulkInsert(APModel.createFromJSON(SYNCED_APS));
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, Stand.startInstall()).setup().get();
        Stand.click(input, R.id.colorCodeMenuOptions);
        // Item 0 of the colour-code popup opens the map for a result; item 1 opens the AP scan
        // results instead.
        Stand.popupItem(0);
        Intent open = shadowOf(input).getNextStartedActivityForResult().intent;
        NearByAPonMaps map = Robolectric.buildActivity(NearByAPonMaps.class, open).setup().get();

        // Placed 0.01° of longitude east of the AP, about 0.96 km at this latitude, which lies in
        // the AP's eastward azimuth 90 beam of 90°.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2672);
        fix.setLongitude(-97.7331);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        RecyclerView list = map.findViewById(R.id.listNearbyAPs);
        // The list fills after the location arrives; exactly one AP is expected.
        Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 30);
        // The progress shown while the SM's box type is read is gone with the list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Stand.row(map, R.id.listNearbyAPs, 0);
        Stand.click(map, com.dallator.cnMaestro.installer.R.id.btnNext);

        // The colour code comes back as an int extra; the 0 default would fail the check if it
        // were missing.
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(17, shadowOf(map).getResultIntent().getIntExtra("color_code", 0));
        // The map's result is passed to SM input by hand, and the form shows the code as text.
        shadowOf(input).receiveResult(open, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals("17", Stand.text(input, R.id.etColorCode));
    }
}
