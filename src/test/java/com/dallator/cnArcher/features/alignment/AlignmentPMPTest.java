package com.dallator.cnArcher.features.alignment;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.SMLinkTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dallator.cnArcher.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** PMP alignment after the settings are written: live power over SNMP, best kept and cleared, Next to the link test. */
@RunWith(RobolectricTestRunner.class)
public class AlignmentPMPTest {

    @After
    public void stopRadio() {
        Stand.stop();
    }

    @Test
    public void livePowerShownBestKeptAndCleared() throws Exception {
        Stand.radio("PMP");
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, Stand.pmpConfigured("Smith roof")).setup().get();
        Stand.waitFor(() -> "-52".equals(text(align, R.id.tvCurrent)), 30);
        assertEquals("-52", text(align, R.id.tvBest));
        Stand.radio.put("radioDbm", "-60.5");
        Stand.waitFor(() -> "-60".equals(text(align, R.id.tvCurrent)), 30);
        assertEquals("-52", text(align, R.id.tvBest));
        Stand.click(align, R.id.btnClearBest);
        assertEquals("-60", text(align, R.id.tvBest));
        Stand.click(align, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(() -> shadowOf(align).peekNextStartedActivity() != null, 30);
        Stand.started(align, SMLinkTest.class);
    }
}
