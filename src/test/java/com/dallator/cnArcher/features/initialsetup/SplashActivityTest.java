/*
 * Starts the splash screen on a fresh app and waits for it to fill the database and open the legal
 * terms. The wait polls up to 100 times at 100 ms, about ten seconds, idling the main looper. It
 * stops once an activity has started and the splash is finishing, and it takes the started intent
 * only once, because getNextStartedActivity removes it.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.legal.LegalContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartFillsTheBandTablesAndOpensTheTerms() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // The splash starts the next screen and then finishes, both off the main thread.
        for (int i = 0; i < 100 && (next == null || !splash.isFinishing()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null) next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen moved on", next);
        assertEquals(LegalContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("Message", 0));
        assertTrue(next.getBooleanExtra("ACCEPT_TNC", false));
        // The database flag is checked only after the splash has moved on.
        assertTrue(PrefManager.getInstance().getBoolean("IsDbPopulated"));
        assertTrue(splash.isFinishing());
    }
}
