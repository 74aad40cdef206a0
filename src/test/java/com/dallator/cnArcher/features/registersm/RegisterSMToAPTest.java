package com.dallator.cnArcher.features.registersm;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.scanresult.ScanPMPAPResultScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Registering the SM to a chosen AP (quick align on PMP): AP evaluation, pick an AP, the SM registers to it, alignment. */
@RunWith(RobolectricTestRunner.class)
public class RegisterSMToAPTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void smRegistersToChosenAp() throws Exception {
        Stand.radio("PMP");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Stand.row(home, R.id.left_drawer, 2);
        QuickAlignActivity quickAlign = Stand.next(home, QuickAlignActivity.class);
        View next = quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(next::isEnabled, 60);
        next.performClick();
        Stand.waitFor(() -> shadowOf(quickAlign).peekNextStartedActivity() != null, 30);
        // Quick align opens the AP evaluation; its Start scans again, then the list of APs heard.
        ScanPMPAPScreen scan = Stand.next(quickAlign, ScanPMPAPScreen.class);
        while (shadowOf(quickAlign).getNextStartedActivity() != null) {
            // one evaluation screen is opened per AP heard; the first is used
        }
        Stand.click(scan, R.id.btnProceed);
        Stand.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null, 60);
        ScanPMPAPResultScreen results = Stand.next(scan, ScanPMPAPResultScreen.class);
        RecyclerView list = results.findViewById(R.id.apResultList);
        Stand.waitFor(() -> list.getAdapter().getItemCount() == 3, 30);
        // Strongest first: colour codes 36, 40, 42; the second AP is chosen.
        Stand.row(results, R.id.apResultList, 1);
        Stand.click(results, com.dallator.cnMaestro.installer.R.id.btnNext);
        RegisterSMToAP register = Stand.next(results, RegisterSMToAP.class);
        Stand.waitFor(() -> "REGISTERED".equals(Stand.radio.get("sessionStatus")) && "40".equals(Stand.radio.get("currentColorCode")), 30);
        // Registered: after a short pause the screen moves on to alignment with that AP.
        Stand.waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return shadowOf(register).peekNextStartedActivity() != null;
        }, 30);
        Intent align = Stand.started(register, AlignmentActivity.class);
        assertEquals(40, ((APScanResultModel) align.getParcelableExtra("AP")).getColorCode());
    }
}
