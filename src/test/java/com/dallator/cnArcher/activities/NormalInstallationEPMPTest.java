package com.dallator.cnArcher.activities;

import android.content.Intent;

import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.model.APePMPScanModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Writing the settings of a manual ePMP install: security, preferred AP, IP configuration, then alignment. */
@RunWith(RobolectricTestRunner.class)
public class NormalInstallationEPMPTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void settingsWrittenToSmThenAlignmentOpens() throws Exception {
        Stand.radio("ePMP");
        Intent intent = Stand.smInput("Jones barn", "standin-ap");
        NormalInstallationEPMPConfiguration config = Robolectric.buildActivity(NormalInstallationEPMPConfiguration.class, intent).setup().get();
        Stand.waitFor(() -> shadowOf(config).peekNextStartedActivity() != null, 60);
        Intent align = Stand.started(config, AlignmentActivity.class);
        // The AP SSID typed on SM input becomes the SM's preferred AP, open as the security chosen (none).
        assertEquals("standin-ap", Stand.radio.get("prefferedListTableEntrySSID.1"));
        assertEquals("int:6", Stand.radio.get("prefferedListTableSecurityMethod.1"));
        assertEquals("Jones barn", Stand.radio.get("systemConfigDeviceName"));
        assertEquals("12", Stand.radio.get("systemDeviceLocHeight"));
        assertEquals("int:1", Stand.radio.get("cambiumpmp80211DeviceReboot"));
        // The VLAN switches were left off: the SM's VLANs stay off.
        assertEquals("int:0", Stand.radio.get("dataVLANEnable"));
        assertEquals("int:0", Stand.radio.get("mgmtVLANEnable"));
        assertEquals("00:04:56:b2:35:31", ((APePMPScanModel) align.getParcelableExtra("AP")).getBSSID());
    }
}
