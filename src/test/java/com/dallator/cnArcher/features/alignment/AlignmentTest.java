/*
 * Opens AlignmentActivity for PMP, cnRanger, PTP and ePMP radios, changes the received power with
 * Stand.radio.put, and waits for tvCurrent and tvBest to follow. Best keeps the strongest reading
 * until the clear button resets it to the current one, and Next goes on to SMLinkTest. PMP and
 * ePMP start from the Stand.configured intent, and Ranger from an empty InstallSummary with an
 * SM_TYPE extra. PTP goes from HomeActivity through QuickAlignActivity. Stand.stop runs after
 * every test.
 */
package com.dallator.cnArcher.features.alignment;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.radio.Radio;

import static com.dallator.cnArcher.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Alignment: live power (PMP and PTP over SNMP, ePMP over its web API), best kept and cleared, Next to the link test. */
@RunWith(RobolectricTestRunner.class)
public class AlignmentTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void pmpPowerShownBestKeptAndCleared() throws Exception {
        Stand.radio("PMP");
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, Stand.configured("Smith roof")).setup().get();
        // -52 is the radio's first reading, and it is also the best one so far.
        Stand.waitFor(() -> "-52".equals(text(align, R.id.tvCurrent)), 30);
        assertEquals("-52", text(align, R.id.tvBest));
        // "-60.5" is shown as "-60", with the fraction left off.
        Stand.radio.put("radioDbm", "-60.5");
        Stand.waitFor(() -> "-60".equals(text(align, R.id.tvCurrent)), 30);
        // -60 is weaker than -52, so the best stays at -52.
        assertEquals("-52", text(align, R.id.tvBest));
        Stand.click(align, R.id.btnClearBest);
        // Clearing sets the best to the current reading, -60.
        assertEquals("-60", text(align, R.id.tvBest));
        Stand.click(align, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(() -> shadowOf(align).peekNextStartedActivity() != null, 30);
        Stand.started(align, SMLinkTest.class);
    }

    @Test
    public void pmpBandwidthsRestoredWhenNoFrequenciesSaved() throws Exception {
        Stand.radio("PMP");
        Intent intent = Stand.configured("Smith roof");
        // The SM's scan list holds no frequencies, so only its bandwidths are saved.
        Stand.radio.stop();
        for (int i = 1; i <= 3; i++) Stand.radio.remove("rfScanListFrequency." + i);
        Stand.radio = Radio.start("PMP", Stand.radioDir);
        // The bandwidths are read before alignment so that they can be compared after Next.
        String bandwidths = Stand.radio.get("bandwidthScan");
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, intent).setup().get();
        Stand.waitFor(() -> "-52".equals(text(align, R.id.tvCurrent)), 30);
        Stand.click(align, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(() -> shadowOf(align).peekNextStartedActivity() != null, 30);
        // After Next, the bandwidth scan list on the SM must match what it held before.
        assertEquals(bandwidths, Stand.radio.get("bandwidthScan"));
    }

    @Test
    public void rangerWholeNumberPowerShown() throws Exception {
        Stand.radio("cnRanger");
        // The Ranger's power is read from this key, and the whole number "-80" is shown as it is.
        Stand.radio.put("tyndallradio/statistics.0/avgrsrp.0", "-80");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlignmentActivity.class)
                .putExtra("InstallSummary", new InstallSummary()).putExtra("SM_TYPE", SMType.cnRanger);
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, intent).setup().get();
        Stand.waitFor(() -> "-80".equals(text(align, R.id.tvCurrent)), 30);
    }

    @Test
    public void ptpPowerOverSnmp() throws Exception {
        Stand.radio("PTP");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button next = home.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // Next is only pressed once it is enabled and the SM image is visible, i.e. once Home has
        // found the radio.
        Stand.waitFor(() -> next.isEnabled() && home.findViewById(R.id.imgSM).getVisibility() == View.VISIBLE, 60);
        next.performClick();
        Stand.idle();
        QuickAlignActivity quickAlign = Stand.next(home, QuickAlignActivity.class);
        Button start = quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // The quick-align start button is enabled only once that screen is ready, so the test
        // waits for it before clicking.
        Stand.waitFor(start::isEnabled, 60);
        start.performClick();
        Stand.idle();
        AlignmentActivity align = Stand.next(quickAlign, AlignmentActivity.class);
        // The stand-in plays the slave end (BHS), aligned on its receive power over SNMP.
        Stand.waitFor(() -> "-57".equals(text(align, R.id.tvCurrent)), 30);
        assertEquals("-57", text(align, R.id.tvBest));
    }

    @Test
    public void epmpPowerFromWebApi() throws Exception {
        Stand.radio("ePMP");
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, Stand.configured("Jones barn")).setup().get();
        Stand.waitFor(() -> "-53".equals(text(align, R.id.tvCurrent)), 30);
        // -48 is stronger than the first reading of -53, so it becomes both the current value and
        // the best.
        Stand.radio.put("web.eAlignRSSIcombine", "-48");
        Stand.waitFor(() -> "-48".equals(text(align, R.id.tvCurrent)), 30);
        assertEquals("-48", text(align, R.id.tvBest));
        Stand.click(align, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.started(align, SMLinkTest.class);
    }
}
