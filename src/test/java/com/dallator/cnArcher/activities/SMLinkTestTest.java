/*
 * Starts SMLinkTest from the intent that Stand.aligned returns, once for a PMP radio and once for
 * an ePMP radio. Each test waits until the ViewFlipper shows child 1, the results page, before
 * reading the speeds and modulation codes it shows. Every finished run adds one row to
 * LinkTestResultTable, which is counted through query(0, "TestTime desc "). The PMP test runs a
 * second time to show that the history grows, then presses Next.
 */
package com.dallator.cnArcher.activities;

import android.widget.ViewFlipper;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dallator.cnArcher.Stand.text;
import static org.junit.Assert.assertEquals;

/** The link test after alignment: run, results from the stand-in SM, run again, history stored, Done. */
@RunWith(RobolectricTestRunner.class)
public class SMLinkTestTest {

    /**
     * Like Next, the flipper's id comes from the installer module's R class.
     */
    private static final int FLIPPER = com.dallator.cnMaestro.installer.R.id.flipper;

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void pmpLinkTestRunsTwiceAndKeepsHistory() throws Exception {
        Stand.radio("PMP");
        SMLinkTest test = Robolectric.buildActivity(SMLinkTest.class, Stand.aligned("Smith roof")).setup().get();
        ViewFlipper flipper = test.findViewById(FLIPPER);
        // Child 1 of the flipper holds the results, so waiting for it (up to 40 seconds) means the
        // run has finished.
        Stand.waitFor(() -> flipper.getDisplayedChild() == 1, 40);
        // Link test type 0 (mode 3): the extrapolated rates of the stand-in, 76088523 and 24307942 bit/s.
        assertEquals("76.0", text(test, R.id.tvDownLinkSpeed));
        // Speeds are shown in Mbit/s with one decimal: 24307942 bit/s gives 24.3, and 76088523
        // bit/s above gives 76.0, so the second decimal is dropped rather than rounded up.
        assertEquals("24.3", text(test, R.id.tvUpLinkSpeed));
        assertEquals("8X", text(test, R.id.txtUplinkCode));
        // The first run stores exactly one row of history.
        assertEquals(1, new LinkTestResultTable().query(0, "TestTime desc ").getCount());
        // Run again as the test type that shows the efficiency (the stand-in's 85 %).
        ((LabelledSpinner) test.findViewById(R.id.linkTestType)).getSpinner().setSelection(1);
        // The inner spinner is set to type 1 before Run again, so the second run uses that type.
        Stand.click(test, R.id.btnRunAgain);
        Stand.waitFor(() -> flipper.getDisplayedChild() == 1, 40);
        assertEquals("Efficiency: 85%", text(test, R.id.txtUplinkEffcy));
        // The second run adds a row instead of replacing the first, which makes two.
        assertEquals(2, new LinkTestResultTable().query(0, "TestTime desc ").getCount());
        Stand.click(test, com.dallator.cnMaestro.installer.R.id.btnNext);
        // No cloud server is set up (server type 3): on to the installer notes.
        Stand.started(test, InstallerNotesScreen.class);
    }

    @Test
    public void epmpLinkTestShowsResultAndCodes() throws Exception {
        Stand.radio("ePMP");
        SMLinkTest test = Robolectric.buildActivity(SMLinkTest.class, Stand.aligned("Jones barn")).setup().get();
        ViewFlipper flipper = test.findViewById(FLIPPER);
        Stand.waitFor(() -> flipper.getDisplayedChild() == 1, 40);
        // ePMP shows whole rates with ".0", and gives the codes of both directions as "MCS"
        // followed by the index.
        assertEquals("98.0", text(test, R.id.tvDownLinkSpeed));
        assertEquals("45.0", text(test, R.id.tvUpLinkSpeed));
        assertEquals("MCS 15", text(test, R.id.txtDownlinkCode));
        assertEquals("MCS 15", text(test, R.id.txtUplinkCode));
        assertEquals(1, new LinkTestResultTable().query(0, "TestTime desc ").getCount());
    }
}
