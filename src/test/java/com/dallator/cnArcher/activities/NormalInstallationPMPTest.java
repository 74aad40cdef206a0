/*
 * Drives NormalInstallationPMPConfiguration through Robolectric against a PMP radio brought up by
 * Stand.radio, then reads the written settings back with Stand.radio.get. Each test either takes a
 * ready intent from Stand.configured or builds one with Stand.smInput, which can fill the SM input
 * form through a callback first. The writes finish in the background, so progress is polled with
 * Stand.waitFor rather than asserted at once. The @After hook stops the radio after every test.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.widget.RadioButton;

import com.dallator.cnArcher.R;

import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Writing the settings of a manual PMP install: security (none, pre-shared key), IP configuration, AP details, then alignment. */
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
        // Numeric settings come back tagged "int:", while the site name above comes back as the
        // plain string that was typed.
        assertEquals("int:12", Stand.radio.get("height"));
        assertEquals("int:1", Stand.radio.get("landhcpstate"));
        assertNotNull(align.getParcelableExtra("AP"));
    }

    @Test
    public void presharedKeyWrittenToSm() throws Exception {
        Stand.radio("PMP");
        String key = "00112233445566778899AABBCCDDEEFF";
        // The callback ticks the pre-shared key option and types a 32-digit key for 128 bits and
        // the same key twice (64 digits) for 256 bits before Next is pressed.
        Intent intent = Stand.smInput("Smith roof", "36", input -> {
            ((RadioButton) input.findViewById(R.id.radioButtonPreSharedKey)).setChecked(true);
            Stand.type(input, R.id.etCustomKey, key);
            Stand.type(input, R.id.etCustomKey256, key + key);
        });
        NormalInstallationPMPConfiguration config = Robolectric.buildActivity(NormalInstallationPMPConfiguration.class, intent).setup().get();
        // The 128-bit key is awaited, not asserted, because it is written in the background. The
        // 256-bit key gets its own shorter wait below, as it may land after this one.
        Stand.waitFor(() -> key.equals(Stand.radio.get("authKeySm")), 60);
        assertEquals("int:1", Stand.radio.get("authKeyOption"));
        Stand.waitFor(() -> (key + key).equals(Stand.radio.get("authKeySm256")), 20);
    }

    @Test
    public void stepFinishedInBackgroundGoesOnWhenResumed() throws Exception {
        Stand.radio("PMP");
        Intent intent = Stand.smInput("Smith roof", "36");
        // Pausing straight after setup puts the screen in the background while the configuration
        // runs, so the finished step is expected to be held as pending instead of starting the
        // next screen.
        ActivityController<NormalInstallationPMPConfiguration> screen = Robolectric.buildActivity(NormalInstallationPMPConfiguration.class, intent).setup().pause();
        Stand.waitFor(() -> screen.get().isTransactionPending, 60);
        // Resuming must pick up the pending step and open AlignmentActivity; otherwise the next
        // wait runs out after 60 seconds.
        screen.resume();
        Stand.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null, 60);
        Stand.started(screen.get(), AlignmentActivity.class);
    }
}
