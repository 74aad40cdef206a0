/*
 * Follows demo mode end to end in one test. The tip's clickable span on SlideScreen starts
 * DemoMode, whose start button sets IsDemoMode and starts Home, and Home then shows the demo MSN.
 * From the drawer, one item opens the spectrum screen and the exit item clears IsDemoMode and
 * returns to SlideScreen. Robolectric only records each started intent, so the test builds every
 * following activity from it.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.SpectrumTable;
import com.dallator.cnArcher.features.spectrum.SpectrumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Demo mode: entered from the setup slides' tip, Home shows the demo SM, left from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void enteredFromTheTipShowsTheDemoSmAndIsLeftFromTheDrawer() throws Exception {
        PrefManager prefs = PrefManager.getInstance();
        // Sets the two preferences the slide screen reads before it is built.
        prefs.putBoolean("IS_TNC_ACCEPTED", true);
        prefs.putBoolean("IsApplicationConfigured", false);
        SlideScreen slide = Robolectric.buildActivity(SlideScreen.class).setup().get();
        TextView tip = slide.findViewById(R.id.tvHintDemoMode);
        Spanned text = (Spanned) tip.getText();
        // Spans respond to touch positions, so the test calls the first ClickableSpan's onClick
        // directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tip);
        Intent demo = shadowOf(slide).getNextStartedActivity();
        assertEquals(DemoMode.class.getName(), demo.getComponent().getClassName());

        Activity start = Robolectric.buildActivity(DemoMode.class, demo).setup().get();
        start.findViewById(R.id.btnStartDemo).performClick();
        Intent homeIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(prefs.getBoolean("IsDemoMode"));

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        Activity home = controller.get();
        TextView msn = home.findViewById(R.id.txtMSN);
        // Up to 300 rounds of idling the looper and sleeping 50 ms while waiting for the demo MSN.
        for (int i = 0; i < 300 && !"6069QJ0AZR".equals(msn.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("6069QJ0AZR", msn.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvDemoMode).getVisibility());

        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        // Measuring and laying out the drawer at 1000x5000 creates the view holders, since
        // findViewHolderForAdapterPosition returns null for items that are not laid out.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1000, 5000);
        // The demo spectrum: each point is the mean of its two readings (-90.0 and -87.5 dBm avg) shifted by +100.
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        Activity spectrum = Robolectric.buildActivity(SpectrumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Next becomes enabled only after the demo spectrum has been read, and clicking it stores
        // the rows checked below.
        Stand.waitFor(() -> spectrum.findViewById(R.id.btnNext).isEnabled(), 30);
        spectrum.findViewById(R.id.btnNext).performClick();
        // Worked example: the mean of -90.0 and -87.5 is -88.75, and adding 100 gives 11.25,
        // compared within 0.01 on the first stored row.
        assertEquals(11.25f, new SpectrumTable().getAll().get(0).getAvg(), 0.01f);
        // The title check confirms that position 10 is the exit item before it is clicked.
        TextView exit = drawer.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.title);
        assertEquals(home.getString(R.string.exit_demo_mode), exit.getText().toString());
        drawer.findViewHolderForAdapterPosition(10).itemView.performClick();
        assertFalse(prefs.getBoolean("IsDemoMode"));
        Intent after;
        // Skips recorded starts that have no component until one with a component is found or the
        // list runs out. Running out leaves null, and the next line then fails.
        do {
            after = shadowOf(home).getNextStartedActivity();
        } while (after != null && after.getComponent() == null);
        assertEquals(SlideScreen.class.getName(), after.getComponent().getClassName());
        // Tears Home down at the end, since this test has no @After.
        controller.pause().stop().destroy();
    }
}
