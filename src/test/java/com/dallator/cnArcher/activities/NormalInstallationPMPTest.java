package com.dallator.cnArcher.activities;

import android.content.Intent;

import com.dallator.cnArcher.Stand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Writing the settings of a manual PMP install: security, IP configuration, AP details, then alignment. */
@RunWith(RobolectricTestRunner.class)
public class NormalInstallationPMPTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void settingsWrittenToSmThenAlignmentOpens() throws Exception {
        Stand.radio("PMP");
        Intent align = Stand.configured("Smith roof");
        assertEquals("Smith roof", Stand.radio.get("siteName"));
        assertEquals("int:12", Stand.radio.get("height"));
        assertEquals("int:1", Stand.radio.get("landhcpstate"));
        assertNotNull(align.getParcelableExtra("AP"));
    }
}
