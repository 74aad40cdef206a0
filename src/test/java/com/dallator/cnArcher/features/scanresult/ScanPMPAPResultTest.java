package com.dallator.cnArcher.features.scanresult;

import android.app.Activity;
import android.content.Intent;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.SMInputActivity;
import com.dallator.cnArcher.database.APScanResultModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the AP for a PMP install: SM input's colour-code menu, "Scan for AP", the SM's AP table, pick one. */
@RunWith(RobolectricTestRunner.class)
public class ScanPMPAPResultTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void apChosenFromScanResultFillsColorCode() throws Exception {
        Stand.radio("PMP");
        Intent start = Stand.startInstall();
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, start).setup().get();
        Stand.idle();
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        Intent scan = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanPMPAPResultScreen results = Robolectric.buildActivity(ScanPMPAPResultScreen.class, scan).setup().get();
        RecyclerView list = results.findViewById(R.id.apResultList);
        Stand.waitFor(() -> list.getAdapter().getItemCount() == 3, 30);
        Stand.row(results, R.id.apResultList, 2);
        Stand.click(results, com.dallator.cnMaestro.installer.R.id.btnNext);
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        Intent chosen = shadowOf(results).getResultIntent();
        assertEquals("0A:00:3E:B3:38:31", ((APScanResultModel) chosen.getParcelableExtra("AP")).getApMacAddress());
        shadowOf(input).receiveResult(scan, Activity.RESULT_OK, chosen);
        assertEquals("42", Stand.text(input, R.id.etColorCode));
    }
}
