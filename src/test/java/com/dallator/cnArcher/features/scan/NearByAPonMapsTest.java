package com.dallator.cnArcher.features.scan;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dallator.cnArcher.base.pref.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HomeActivity stops asking to open the map once it has been loaded here. */
@RunWith(RobolectricTestRunner.class)
public class NearByAPonMapsTest {

    @Test
    public void firstLaunchLoadsMapAndRecordsIt() {
        Intent intent = new Intent().putExtra("launch_for_first_time", true);
        Robolectric.buildActivity(NearByAPonMaps.class, intent).setup();

        assertTrue(PrefManager.getInstance().getBoolean(PrefManager.IS_MAP_LOADED_FOR_FIRST_TIME, false));
    }
}
