/*
 * Walks from device selection with cnRanger chosen to the Wi-Fi step, tries to turn Wi-Fi
 * management on, and presses Done. The configured flag is cleared first so the device screen
 * starts a fresh setup. The skip-Wi-Fi preference stored by the refused switch is checked before
 * Done, and the configured flag is checked after.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Wi-Fi step of the first setup (reached here from the cnRanger device choice). On Android 10 and later (the
 * host runs 15) the app leaves Wi-Fi to the phone: managing it is refused and Done finishes the setup.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiStepTest {

    @Test
    public void unmanagedWifiThenDoneFinishesTheSetup() {
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("IsApplicationConfigured", false);
        Activity devices = Robolectric.buildActivity(DeviceSelectionScreen.class).setup().get();
        devices.findViewById(R.id.cnRanger).performClick();
        devices.findViewById(R.id.btnNext).performClick();
        Intent wifi = shadowOf(devices).getNextStartedActivity();
        assertEquals(TurnOnWiFiScreen.class.getName(), wifi.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(TurnOnWiFiScreen.class, wifi).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCnArcherCannotManageWifi).getVisibility());
        CompoundButton manage = screen.findViewById(R.id.switchManageWifi);
        // The click is refused: the switch stays unchecked, but the skip-Wi-Fi flag is stored.
        manage.performClick();
        assertFalse(manage.isChecked());
        assertTrue(prefs.getBoolean("IsSkipWifiModeActive"));

        screen.findViewById(R.id.btnDone).performClick();
        Intent home;
        // Skips started intents with no component until one names an activity. If the queue runs
        // out, home is null and the assertion below throws.
        do {
            home = shadowOf(screen).getNextStartedActivity();
        } while (home != null && home.getComponent() == null);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flag turns true only through Done, since it was set to false at the start.
        assertTrue(prefs.getBoolean("IsApplicationConfigured"));
    }
}
