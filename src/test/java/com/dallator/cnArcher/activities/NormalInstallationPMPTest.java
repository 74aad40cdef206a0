package com.dallator.cnArcher.activities;

import android.content.Intent;

import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Writing the settings of a manual PMP install: security, IP configuration, AP details, then alignment. */
@RunWith(RobolectricTestRunner.class)
public class NormalInstallationPMPTest {

    @After
    public void stopRadio() {
        Stand.stop();
    }

    @Test
    public void settingsWrittenToSmThenAlignmentOpens() throws Exception {
        Stand.radio("PMP");
        Intent intent = Stand.smInput("Smith roof", "36");
        NormalInstallationPMPConfiguration config = Robolectric.buildActivity(NormalInstallationPMPConfiguration.class, intent).setup().get();
        Stand.waitFor(() -> shadowOf(config).peekNextStartedActivity() != null, 90);
        Intent align = Stand.started(config, AlignmentActivity.class);
        assertEquals("Smith roof", Stand.radio.get("siteName"));
        assertEquals("int:12", Stand.radio.get("height"));
        assertEquals("int:1", Stand.radio.get("landhcpstate"));
        assertNotNull(align.getParcelableExtra("AP"));
    }
}
