/*
 * Runs the ePMP flows around RegisterAPePMP through the shared Stand helpers, which start a Radio
 * for a family, tap rows and buttons, wait on conditions and read the Radio's values. One test
 * walks from Home's drawer through quick align, the AP scan and its results to the registration
 * screen and then alignment on the preferred AP. The other opens the registration screen directly
 * with a hand-built AP and checks what it wrote to the Radio. The @After method stops the Radio
 * after each test.
 */
package com.dallator.cnArcher.features.registersm;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scanresult.ScanResultAPePMP;
import com.dallator.cnArcher.model.APePMPScanModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An ePMP SM and its AP in quick align: AP scan, prefer an AP, the registration screen waits for the SM's connection, alignment on that AP; outside quick align the preferred AP is saved and applied. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAPePMPTest {

    @After
    public void stopRadio() throws Exception {
        // Stops what Stand.radio started so the next test starts a fresh Radio.
        Stand.stop();
    }

    @Test
    public void alignsOnPreferredApOnceConnected() throws Exception {
        Stand.radio("ePMP");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Stand.row(home, R.id.left_drawer, 2);
        QuickAlignActivity quickAlign = Stand.next(home, QuickAlignActivity.class);
        View next = quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // The second argument is the limit handed to Stand.waitFor; Next is enabled only once the
        // SM is detected.
        Stand.waitFor(next::isEnabled, 60);
        next.performClick();
        // peek leaves the started intent in the queue for Stand.next to take.
        Stand.waitFor(() -> shadowOf(quickAlign).peekNextStartedActivity() != null, 30);
        ScanAPePMP scan = Stand.next(quickAlign, ScanAPePMP.class);
        Stand.click(scan, R.id.btnProceed);
        Stand.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null, 60);
        ScanResultAPePMP results = Stand.next(scan, ScanResultAPePMP.class);
        RecyclerView list = results.findViewById(R.id.apResultList);
        // The list fills asynchronously and its adapter may still be null when polling starts,
        // hence the null check; two APs are expected.
        Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 30);
        int row = -1;
        // The row is found by SSID instead of by position, so the order of the two APs does not
        // matter; layout is redone each pass so view holders exist, and row stays -1 if no SSID
        // matches.
        for (int i = 0; i < 2; i++) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            if ("standin-ap-2".equals(Stand.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.txtSSID))) row = i;
        }
        Stand.row(results, R.id.apResultList, row);
        // Laid out again after the row tap, which may rebind the list, before the row's Prefer
        // button is looked up.
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnPrefer).performClick();
        // Drains the main looper so the start of RegisterAPePMP is queued.
        Stand.idle();
        RegisterAPePMP register = Stand.next(results, RegisterAPePMP.class);
        View align = register.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(align::isEnabled, 60);
        align.performClick();
        // In quick align the SM keeps its settings: the screen waits for its connection, then alignment on the chosen AP.
        Intent alignment = Stand.started(register, AlignmentActivity.class);
        // This BSSID is standin-ap-2's, so alignment must carry the preferred AP and not the other
        // one.
        assertEquals("00:04:56:b2:35:31", ((APePMPScanModel) alignment.getParcelableExtra("AP")).getBSSID());
    }

    @Test
    public void normalInstallSavesAndAppliesThePreferredAp() throws Exception {
        Stand.radio("ePMP");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View sm = home.findViewById(R.id.imgSM);
        // The SM icon on Home becoming visible is the sign used here that the SM was detected
        // before registration opens.
        Stand.waitFor(() -> sm.getVisibility() == View.VISIBLE, 60);
        // Only the SSID and the Open auth method are set, so no key goes with the AP.
        APePMPScanModel ap = new APePMPScanModel();
        ap.setSSID("standin-ap-2");
        ap.setAuthMethod("Open");
        // Opened directly with the AP extra, skipping the scan and its results.
        RegisterAPePMP register = Robolectric.buildActivity(RegisterAPePMP.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterAPePMP.class).putExtra("AP", ap)).setup().get();
        View align = register.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(align::isEnabled, 60);
        // Outside quick align the preferred AP written to the SM is saved and applied.
        assertEquals("standin-ap-2", Stand.radio.get("prefferedListTableEntrySSID.1"));
        // The Radio returns values as typed strings, so the state is compared as "int:0".
        assertEquals("int:0", Stand.radio.get("cambiumpmp80211ConfigurationState"));
    }
}
